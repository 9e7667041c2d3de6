/*
 * Holds one value, null until set, that a called method writes and its caller reads back.
 */
package com.jalvelio.util.invoke.constructs;

public class OutParam<T> implements OutParamI<T> {

	private T value;

	@Override
	public T get() {
		return value;
	}

	@Override
	public void set(T value) {
		this.value = value;
	}
}
