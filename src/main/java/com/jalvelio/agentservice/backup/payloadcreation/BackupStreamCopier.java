/*
 * Copies a file's content between streams while reporting the running byte count to a shared
 * progress object. copyStream resets progress to the expected size, and the decoupled-I/O check
 * then picks either a DecoupledStreamCopier that reports through a callback or a plain read/write
 * loop on the calling thread. Both paths return the number of bytes copied.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.decoupled.DecoupledIOCheck;
import com.jalvelio.util.stream.decoupled.DecoupledStreamCopier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BackupStreamCopier {

    private final DecoupledIOCheck decoupledIoCheck;
    private final Progress currentProgress;
    /**
     * One 65535-byte buffer per instance is reused by every in-thread copy, so a single copier
     * must not run two copies at once.
     */
    private final byte[] buffer = new byte[65535];

    public BackupStreamCopier(DecoupledIOCheck decoupledIoCheck, Progress currentProgress) {
        if (currentProgress == null) {
            throw new ArgumentNullException("currentProgress");
        }
        this.decoupledIoCheck = decoupledIoCheck;
        this.currentProgress = currentProgress;
    }

    public final long copyStream(final InputStream in, final OutputStream out, long fileSize) throws IOException, InterruptedException {
        currentProgress.reset(fileSize);
        if (decoupledIoCheck.evaluate(fileSize)) {
            return decoupledStreamCopy(in, out);
        }
        return currentThreadCopyStream(in, out);
    }

    private long decoupledStreamCopy(final InputStream in, final OutputStream out) throws IOException, InterruptedException {
        Operation<Long> progress = new Operation<Long>() {
            @Override
            public void perform(Long bytesWritten) {
                currentProgress.update(bytesWritten);
            }
        };
        return new DecoupledStreamCopier().copyStream(in, out, progress);
    }

    private long currentThreadCopyStream(final InputStream in, final OutputStream out) throws IOException, InterruptedException {
        Thread currentThread = Thread.currentThread();
        long totalCopied = 0;
        int copied;
        // The interrupt check runs after each read, so a chunk read after an interrupt is not
        // written. Progress is cumulative: full reads of a 150000-byte file report 65535, 131070,
        // then 150000.
        while ((copied = in.read(buffer, 0, buffer.length)) > -1 && !currentThread.isInterrupted()) {
            out.write(buffer, 0, copied);
            totalCopied += copied;
            currentProgress.update(totalCopied);
        }
        // Thread.interrupted clears the flag while testing it, so the interrupt is turned into an
        // exception rather than left pending.
        if (Thread.interrupted()) {
            throw new InterruptedException("Copy interrupted.");
        }
        return totalCopied;
    }

}
