/*
 * Contract for fetching an extra metadata blob for a file or directory by path; a fetch can be
 * interrupted.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

public interface ResourceExtraDataProvider {
    byte[] getExtraDataForFile(String path, long length)
            throws InterruptedException;

    byte[] getExtraDataForDirectory(String path) throws InterruptedException;
}
