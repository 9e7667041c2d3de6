package com.jalvelio.agentconsole.rest;

import java.util.Iterator;

/**
 * @param <T> element type
 */
public interface ObjectStreamConsumer<T> {
    /**
     * Called when a result of a REST request is returned as an object stream which
     * can be converted to an {@link java.util.Iterator}.
     * @param iterator the iterator of elements read from the stream. Keep in mind that this
     * method will stay blocking until the iterator is exhausted or the connection is broken.
     * The iterator must be consumed synchronously and can not be consumed in a separate thread.
     * @throws Exception if a connection failure occurs or other problem occurs while consuming
     * the results.
     */
    void consume(Iterator<T> iterator) throws Exception;
}
