package com.jalvelio.util.invoke.constructs;

/** A holder through which a method hands a value back to its caller. */
public interface OutParamI<T> {

	T get();

	void set(T value);
}
