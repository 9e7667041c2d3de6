package com.jalvelio.util.invoke.constructs;

/** A condition on a value: a transform to Boolean. */
public abstract class Predicate<T> implements Transform<T, Boolean> {
}
