/*
 * Turns a stream of serialized objects into an iterator that reads one object ahead. The object
 * stream is created on the first hasNext call, with a deserialization filter applied. Each read
 * either buffers an object in next or records the exception it threw. Iteration stops on a null
 * object or a read failure. close closes the underlying stream and rethrows any recorded failure.
 */
package com.jalvelio.agentconsole.rest;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentservice.integration.SerializingHttpMessageConverter;
import com.jalvelio.util.type.Cast;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

class ObjectStreamToIteratorAdapter<T> implements IndexIteratorI<T>, AutoCloseable {
    private static final Logger log = Logger.getLogger(ObjectStreamToIteratorAdapter.class);
    private final InputStream inputStream;
    private ObjectInputStream objectInputStream;
    /**
     * Failure from reading or closing; close rethrows it as is if it is an IndexException,
     * otherwise wrapped in one.
     */
    private Exception exception;
    /**
     * Read-ahead buffer; null means nothing is buffered, so a null object in the stream ends
     * iteration.
     */
    private T next;

    public ObjectStreamToIteratorAdapter(final InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Closes the input stream and rethrows any exception encountered during iteration.
     */
    @Override
    public void close() throws IndexException {
        try {
            inputStream.close();
        } catch (final IOException ex) {
            // don't overwrite the original exception
            if (exception == null) {
                exception = ex;
            } else {
                log.error("Failed to close input stream", ex);
            }
        }
        if (exception != null) {
            if (exception instanceof IndexException) {
                throw (IndexException) exception;
            } else {
                throw new IndexException(exception);
            }
        }
    }

    @Override
    public boolean hasNext() {
        // Repeated hasNext calls return the buffered object without reading again.
        if (next != null) {
            return true;
        }
        try {
            // Created here rather than in the constructor because the ObjectInputStream
            // constructor reads the stream header, so no I/O happens until iteration begins.
            if (objectInputStream == null) {
                objectInputStream = new ObjectInputStream(inputStream);
                objectInputStream.setObjectInputFilter(SerializingHttpMessageConverter.FILTER);
            }
            next = Cast.uncheckedConvert(objectInputStream.readObject());
        } catch (final Exception ex) {
            // remembered and rethrown on close
            exception = ex;
        }
        // After a failure next stays null, so each later call reads again and replaces the
        // recorded exception.
        return next != null;
    }

    /**
     * @return the next element in the iteration
     */
    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final T result = next;
        // Clearing the buffer makes the following hasNext read a fresh object.
        next = null;
        return result;
    }

    /**
     * Removing elements is not supported
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
