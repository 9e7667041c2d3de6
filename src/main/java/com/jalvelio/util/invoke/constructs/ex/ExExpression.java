package com.jalvelio.util.invoke.constructs.ex;

/** A value computed on demand that may fail with any exception. */
public abstract class ExExpression<T> {

	public abstract T invoke() throws Exception;
}
