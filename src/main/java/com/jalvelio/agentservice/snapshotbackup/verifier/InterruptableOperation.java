/*
 * Callback run per index entry; returning false ends the walk.
 */
package com.jalvelio.agentservice.snapshotbackup.verifier;

interface InterruptableOperation<T> {

    boolean perform(T arg) throws InterruptedException;
}
