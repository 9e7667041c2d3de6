package com.jalvelio.agentservice.backup.payloadcreation.assets;

import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.payloadcreation.FileResource;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceLayer;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link BackupAssetItem} interface that wraps provided
 * input stream for read throttling.
 *
 */
class BackupAssetItemImpl implements BackupAssetItem {

    /**
     * The file getFileForRead returned. It may be a snapshot copy rather than the index path's own
     * location.
     */
    private final File snappedOrReadFile;
    private final ResourceLayer resourceLayer;
    private final FileResource resource;

    private final String indexPath;
    private final String displayPath;

    /**
     * Opened lazily and cached. The same instance is returned until invalidateInputStream is
     * called.
     */
    private InputStream stream;    
    private String snappedOrReadPath;
    
    
    /**
     * Creates a new backup asset item instance.
     * 
     * @param resourceLayer the resource layer.
     * @param indexPath the index path.
     * @param displayPath the display path.
     * @param resource the resource instance.
     * @param snappedOrReadFile the file instance that will be read.
     */    
    BackupAssetItemImpl(ResourceLayer resourceLayer,
        String indexPath, String displayPath,
        FileResource resource,
        File snappedOrReadFile) {

        // Only the read file is null-checked. The other arguments are stored as given.
        if (snappedOrReadFile == null) {
            throw new ArgumentNullException("snappedOrReadFile");
        }

        this.resourceLayer = resourceLayer;
        this.resource = resource;

        this.snappedOrReadFile = snappedOrReadFile;
        this.indexPath = indexPath;
        this.displayPath = displayPath;
        
    }
    
    
    /**
     * Returns the path to the file that was snapped or read.
     * 
     * @return the read path.
     */
    public String getReadPath() {
        // The absolute path is computed once and reused. toString also fills it.
        if (this.snappedOrReadPath == null) {
            this.snappedOrReadPath = this.snappedOrReadFile.getAbsolutePath();
        }

        return this.snappedOrReadPath;
    }


    /**
     * Returns the display path.
     * 
     * @return the display path.
     */
    public String getDisplayPath() {
        return this.displayPath;
    }


    /**
     * Returns the index path.
     * 
     * @return the index path.
     */
    public String getIndexPath() {
        return this.indexPath;
    }


    /**
     * Returns true if the underlying file resource is encrypted.
     * 
     * @return true if the file resource is encrypted.
     */
    public boolean isEncrypted() {
        return resource.isEncrypted();
    }


    /**
     * Returns the input stream for the standard backup file.
     * 
     * @return an input stream.
     */
    public InputStream getInputStream()
        throws IOException
    {
        if (this.stream == null) {
            // The throttle wraps the freshly opened stream once. The wrapped stream is what gets
            // cached, so later calls never wrap twice.
            this.stream = this.resource.getInputStream();
            this.stream = this.resourceLayer.getThrottleProvider()
                            .throttleInputIfApplicable(this.stream);
        }

        return this.stream;
    }
    
    
    /**
     * Invalidates the current input stream.
     */
    public void invalidateInputStream() {
        // Drops the reference without closing it. The caller must close the old stream, and the
        // next getInputStream opens and wraps a new one.
        this.stream = null;
    }
    
    
    /**
     * Returns a short debug description of the asset item.
     * 
     * @return String description.
     */
    public String toString() {
        return String.format(
            "Backup Asset [%s (index: %s, read: %s)]",
            getDisplayPath(),
            getIndexPath(),
            getReadPath()
        );
    }
}
