package com.jalvelio.util.invoke.constructs;

/** An action performed on a value. */
public interface Operation<T> {

	void perform(T input);
}
