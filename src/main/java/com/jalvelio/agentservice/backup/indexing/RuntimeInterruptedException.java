/*
 * Wraps a checked InterruptedException in an unchecked one so it can pass through methods that
 * cannot declare it.
 */
package com.jalvelio.agentservice.backup.indexing;

public class RuntimeInterruptedException extends RuntimeException
{
    private final InterruptedException innerException;
    
    
    public RuntimeInterruptedException( InterruptedException cause )
    {
        super(cause);
        innerException = cause;
    }


    public InterruptedException getInnerException()
    {
        return innerException;
    }
}
