package com.jalvelio.util.invoke.constructs;

/** Maps an input value to an output value. */
public interface Transform<TInput, TOutput> {

	TOutput transform(TInput input);
}
