/*
 * Provides no extra data for any file or directory: both lookups return null and never throw.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

public class NoOpResourceExtraDataProvider implements ResourceExtraDataProvider {

    public byte[] getExtraDataForDirectory(String path) throws InterruptedException {
        return null;
    }

    public byte[] getExtraDataForFile(String path, long length)
            throws InterruptedException {
        return null;
    }
}
