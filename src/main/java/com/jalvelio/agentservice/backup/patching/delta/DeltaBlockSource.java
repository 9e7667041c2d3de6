/*
 * Pull-style iterator whose hasNext and next may read input and throw IOException.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import java.io.IOException;

public interface DeltaBlockSource<T> {
    boolean hasNext() throws IOException;

    T next() throws IOException;
}
