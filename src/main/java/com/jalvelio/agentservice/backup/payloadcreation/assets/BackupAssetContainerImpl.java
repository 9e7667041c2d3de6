package com.jalvelio.agentservice.backup.payloadcreation.assets;

import com.jalvelio.agentservice.backup.assets.BackupAssetContainer;

/**
 * Implementation of the {@link BackupAssetContainer} interface.
 * 
 */
class BackupAssetContainerImpl implements BackupAssetContainer {
    
    /**
     * Immutable pair of paths stored exactly as given. Nulls are not checked.
     */
    private final String indexPath;
    private final String displayPath;
    
    BackupAssetContainerImpl(String indexPath, String displayPath) {
        this.indexPath = indexPath;
        this.displayPath = displayPath;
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
     * Returns the display path.
     * 
     * @return the display path.
     */
    public String getDisplayPath() {
        return this.displayPath;
    }
}
