package com.jalvelio.util.stream;

/**
 * A total progress made of finished parts plus the part in work (the current progress).
 */
public interface SplitProgress extends Progress
{
    /** Adds the current part to the finished ones and clears it. */
    void commitCurrent();

    /** Like {@link #commitCurrent()}, for a part that was skipped. */
    void skipCurrent();

    /** Keeps what the current part did and starts it again from 0. */
    void restartCurrent();

    /** Keeps what the current part did and starts it again with a new total. */
    void resetCurrent(long total);

    void setMessageSource(ProgressMessageSource source);
}
