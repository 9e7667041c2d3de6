/*
 * Pairs a name with a value, both fixed at construction; toString gives "name=value", with a null
 * side shown as "null".
 */
package com.jalvelio.util;

/** A named value. */
public class NameValuePair<N, V> {

	private final N name;
	private final V value;

	public NameValuePair(N name, V value) {
		this.name = name;
		this.value = value;
	}

	public N getName() {
		return name;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
