/*
 * Wraps a TaskDataItem and tracks whether it is in use and when it was last touched. This lets
 * hasExpired find idle items and lets delete refuse while a read or write is under way. The open
 * flag and timestamp are shared with InputStreamTracker, which clears the flag when the returned
 * stream is closed or fails. write marks the item open only while the copy runs.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.TaskDataItem;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class TaskDataItemHandle {
    private final TaskDataItem item;
    private final AtomicBoolean open = new AtomicBoolean();
    /**
     * Last access time in epoch milliseconds, starting at construction.
     */
    private final AtomicLong timestamp;

    TaskDataItemHandle(TaskDataItem item) {
        if (item == null)
            throw new ArgumentNullException("item");
        this.item = item;
        timestamp = new AtomicLong(System.currentTimeMillis());
    }

    public TaskDataItem getDataItem() throws IOException {
        // Counts as an access for expiry but does not mark the item open.
        timestamp.set(System.currentTimeMillis());
        return item;
    }

    public void delete() throws IOException {
        // Deletion is refused while a stream or write is in progress.
        if (open.get())
            throw new IllegalStateException("Task data item is open");
        item.delete();
    }

    public InputStream openInputStream() throws IOException {
        // The item is marked open before the stream is created. If creation fails, the flag is
        // cleared again so the item can still expire.
        open.set(true);
        timestamp.set(System.currentTimeMillis());
        try {
            return new InputStreamTracker(item.openInputStream(), open, timestamp);
        } catch (IOException | RuntimeException ex) {
            timestamp.set(System.currentTimeMillis());
            open.set(false);
            throw ex;
        }
    }

    public void write(OutputStream outputStream) throws IOException {
        // The finally block clears the open flag even when the copy throws.
        try {
            open.set(true);
            timestamp.set(System.currentTimeMillis());
            item.write(outputStream);
        } finally {
            timestamp.set(System.currentTimeMillis());
            open.set(false);
        }
    }

    public boolean hasExpired(long expiryTime) {
        // Only closed items can expire. With timestamp 1000 and expiryTime 1500 a closed item has
        // expired and an open one has not; at expiryTime 1000 neither has.
        return (!open.get()) && (timestamp.get() < expiryTime);
    }

    /**
     * Forwards each overridden call to the wrapped stream and treats any failure like a close.
     * Successful reads do not refresh the timestamp.
     */
    private static class InputStreamTracker extends InputStream {
        private final InputStream inputStream;
        private final AtomicBoolean open;
        private final AtomicLong timestamp;

        private InputStreamTracker(InputStream inputStream, AtomicBoolean open, AtomicLong timestamp) {
            this.inputStream = inputStream;
            this.open = open;
            this.timestamp = timestamp;
        }

        private void streamClosed() {
            this.timestamp.set(System.currentTimeMillis());
            this.open.set(false);
        }

        @Override
        public int read() throws IOException {
            try {
                return inputStream.read();
            } catch (IOException | RuntimeException ex) {
                streamClosed();
                throw ex;
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            try {
                return inputStream.read(b);
            } catch (IOException | RuntimeException ex) {
                streamClosed();
                throw ex;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return inputStream.read(b, off, len);
            } catch (IOException | RuntimeException ex) {
                streamClosed();
                throw ex;
            }
        }

        @Override
        public long skip(long n) throws IOException {
            try {
                return inputStream.skip(n);
            } catch (IOException | RuntimeException ex) {
                streamClosed();
                throw ex;
            }
        }

        @Override
        public int available() throws IOException {
            try {
                return inputStream.available();
            } catch (IOException | RuntimeException ex) {
                streamClosed();
                throw ex;
            }
        }

        @Override
        public void close() throws IOException {
            try {
                inputStream.close();
            } finally {
                // Runs in finally so the handle is released even if closing the underlying stream
                // throws.
                streamClosed();
            }
        }

        @Override
        public synchronized void mark(int readlimit) {
            // Passed straight through, as mark declares no exception to react to.
            inputStream.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            try {
                inputStream.reset();
            } catch (IOException | RuntimeException ex) {
                streamClosed();
                throw ex;
            }
        }

        @Override
        public boolean markSupported() {
            return inputStream.markSupported();
        }
    }

}
