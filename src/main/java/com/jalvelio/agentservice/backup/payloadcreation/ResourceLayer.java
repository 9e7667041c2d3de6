/*
 * Abstracts how backup code reaches files: resolving paths with their metadata to files, which may
 * fail with MissingResourceException, plus queries on read locks, paths absent from a snapshot,
 * file-channel support and throttling.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentservice.throttling.Throttling;

import java.io.File;

public interface ResourceLayer {
    FileResource getFileResource(File file);
    
    File getFile(String path, MetaData metaData, ExtraData extraData) throws MissingResourceException;
    
    File getFileForRead(File file, MetaData metaData, ExtraData extraData) throws MissingResourceException;
    
    boolean isReadLocked(File file);

    void filePathIsNotInSnapshot(String path, MetaData metaData, ExtraData extraData);
    
    boolean supportsFileChannel(File file);

    Throttling getThrottleProvider();
}
