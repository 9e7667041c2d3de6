package com.jalvelio.util.stream;

/** A position within a total. */
public interface ProgressSource
{
    long getPosition();

    long getTotal();
}
