package com.jalvelio.util.stream.decoupled;

/** Tells whether a stream of the given size is to be decoupled. */
public interface DecoupledIOCheck
{
    boolean evaluate(long size);
}
