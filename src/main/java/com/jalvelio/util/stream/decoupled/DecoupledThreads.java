/*
 * Holds one cached pool shared by all decoupled streams: threads are made on demand, reused when
 * idle, and are daemons, so they never keep the JVM running.
 */
package com.jalvelio.util.stream.decoupled;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The threads that read and write decoupled streams. */
final class DecoupledThreads
{
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "decoupled-io");
        t.setDaemon(true);
        return t;
    });

    private DecoupledThreads()
    {
    }
}
