package com.jalvelio.util.invoke.constructs;

/** A value computed on demand. */
public abstract class Function<T> {

	public abstract T invoke();
}
