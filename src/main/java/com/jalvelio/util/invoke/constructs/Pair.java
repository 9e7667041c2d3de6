/*
 * Holds two values fixed at construction; toString prints them as "(left, right)", with "null" for
 * a missing one.
 */
package com.jalvelio.util.invoke.constructs;

/** Two values kept together. */
public class Pair<TLeft, TRight> {

	private final TLeft left;
	private final TRight right;

	public Pair(TLeft left, TRight right) {
		this.left = left;
		this.right = right;
	}

	public TLeft getLeft() {
		return left;
	}

	public TRight getRight() {
		return right;
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
