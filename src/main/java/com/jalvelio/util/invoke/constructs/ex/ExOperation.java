package com.jalvelio.util.invoke.constructs.ex;

/** An action on a value that may fail with any exception. */
public abstract class ExOperation<T> {

	public abstract void perform(T input) throws Exception;
}
