package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.IndexException;

/**
 * Wrapper for IndexException making it a runtime exception.
 * 
 *
 */
class RuntimeIndexException extends RuntimeException
{
    /**
     * Lets a checked IndexException pass through code that cannot declare it; callers unwrap it
     * with getInnerException.
     */
    private final IndexException innerException;
    
    /**
     * Creates a new instance of RuntimeIndexException.
     * 
     * @param cause inner exception cause
     */
    public RuntimeIndexException( IndexException cause )
    {
        super( cause );
        innerException = cause;
    }

    /**
     * Returns the inner index exception.
     * 
     * @return the inner index exception
     */
    public IndexException getInnerException()
    {
        return innerException;
    }
}
