/*
 * Keeps position, total and message in volatile fields, each written and read on its own, so a
 * reader may see one field updated and not another.
 */
package com.jalvelio.util.stream;

/** A plain progress; it may be read by other threads than the one updating it. */
public class ProgressImpl implements Progress
{
    private volatile long position;
    private volatile long total;
    private volatile String message = "";

    @Override
    public void clear()
    {
        reset(0);
    }

    @Override
    public void reset(long total)
    {
        this.position = 0;
        this.total = total;
    }

    @Override
    public void restart()
    {
        position = 0;
    }

    @Override
    public void update(long position)
    {
        this.position = position;
    }

    @Override
    public long getPosition()
    {
        return position;
    }

    @Override
    public long getTotal()
    {
        return total;
    }

    @Override
    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public double getPercentageComplete()
    {
        long t = total;
        // Total is read once so the check and the division use the same value; e.g. 50 of 200
        // gives 25.0, 300 of 200 is capped at 100, and a total of 0 or Long.MAX_VALUE gives 0.
        return t > 0 && t != Long.MAX_VALUE ? Math.min(100D, 100D * position / t) : 0;
    }
}
