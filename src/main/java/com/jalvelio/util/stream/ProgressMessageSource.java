package com.jalvelio.util.stream;

/** Gives the message shown with a progress. */
public interface ProgressMessageSource
{
    String getMessage();
}
