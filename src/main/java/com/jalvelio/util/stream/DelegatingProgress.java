/*
 * Forwards every Progress call to the current delegate, so a progress handed out once can be
 * redirected to another one later. Each call reads the delegate afresh, so two calls in a row may
 * reach different delegates if it is swapped between them.
 */
package com.jalvelio.util.stream;

/** A progress that passes everything to a delegate that can be exchanged while the work goes on. */
public class DelegatingProgress implements Progress
{
    /**
     * Volatile so a swap made on one thread is seen by the threads reporting or reading progress;
     * it starts as a fresh ProgressImpl.
     */
    private volatile Progress delegate = new ProgressImpl();

    public Progress getDelegate()
    {
        return delegate;
    }

    public void setDelegate(Progress delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void clear()
    {
        delegate.clear();
    }

    @Override
    public void reset(long total)
    {
        delegate.reset(total);
    }

    @Override
    public void restart()
    {
        delegate.restart();
    }

    @Override
    public void update(long position)
    {
        delegate.update(position);
    }

    @Override
    public long getPosition()
    {
        return delegate.getPosition();
    }

    @Override
    public long getTotal()
    {
        return delegate.getTotal();
    }

    @Override
    public void setMessage(String message)
    {
        delegate.setMessage(message);
    }

    @Override
    public String getMessage()
    {
        return delegate.getMessage();
    }

    @Override
    public double getPercentageComplete()
    {
        return delegate.getPercentageComplete();
    }
}
