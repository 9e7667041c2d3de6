package com.jalvelio.util.stream;

/** The progress of a piece of work: a position within a total, and a message. */
public interface Progress extends ProgressSource
{
    /** Sets position and total to 0. */
    void clear();

    /** Sets the position to 0 and the total to the given one. */
    void reset(long total);

    /** Sets the position to 0, keeping the total. */
    void restart();

    void update(long position);

    void setMessage(String message);

    String getMessage();

    /** @return the position in percent of the total, 0 when the total is unknown */
    double getPercentageComplete();
}
