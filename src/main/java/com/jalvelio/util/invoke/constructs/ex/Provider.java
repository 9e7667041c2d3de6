package com.jalvelio.util.invoke.constructs.ex;

/** Supplies a value. */
public interface Provider<T> {

	T get();
}
