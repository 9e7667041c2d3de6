package com.jalvelio.util.file;

import com.jalvelio.util.invoke.constructs.IoOperationWithSignal;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Runs operations over directory listings. */
public final class DirIteratorUtils
{
    /** What to do when the thread is interrupted during a listing. */
    public enum InterruptHandlingStrategy
    {
        /** Stop with an InterruptedIOException. */
        THROW,
        /** Go on to the end and leave the thread's interrupt flag set. */
        FLAG_INTERRUPT_AND_CONTINUE
    }

    private DirIteratorUtils()
    {
    }

    /**
     * Performs the operation on every entry of the directory (matching the pattern, if not null) until it returns
     * false. The interrupt flag is cleared while listing and handled by the strategy.
     */
    public static void forEach(String dir, String pattern, InterruptHandlingStrategy strategy,
                               IoOperationWithSignal<FileInfo> operation) throws IOException
    {
        boolean interrupted = Thread.interrupted();
        try (DirIterator it = DirIteratorFactory.createIterator(dir, pattern, true, false))
        {
            while (it.hasMoreFiles())
            {
                interrupted |= Thread.interrupted();
                if (interrupted && strategy == InterruptHandlingStrategy.THROW)
                    throw new InterruptedIOException("Directory listing interrupted");
                if (!Boolean.TRUE.equals(operation.perform(it.nextFile())))
                    break;
            }
        }
        finally
        {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }
}
