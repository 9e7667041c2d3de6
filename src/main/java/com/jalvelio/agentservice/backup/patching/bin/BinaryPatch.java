/*
 * Shared contract of the single- and multi-threaded patch producers, letting BinaryPatchSwitch
 * choose one per file.
 */
package com.jalvelio.agentservice.backup.patching.bin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BinaryPatch {
    long getInStreamRead();

    void extract(InputStream patchf, InputStream oldf, OutputStream output, long newsize) throws InterruptedException, IOException;

    void release();
}
