package com.jalvelio.agentservice.backup.payloadcreation.assets;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.assets.BackupAssetContainer;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.payloadcreation.DisplayNameResolver;
import com.jalvelio.agentservice.backup.payloadcreation.FileResource;
import com.jalvelio.agentservice.backup.payloadcreation.MissingResourceException;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceLayer;
import com.jalvelio.util.file.nativefs.SymLink;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Creates {@link BackupAssetContainer} and {@link BackupAssetItem} instances,
 * that wrap source index entries.
 */
public class DiffBackupAssetProvider {
    
    /**
     * Diagnostic log. User-visible warnings go to the framework logger with localized messages.
     */
    private static final Logger log = Logger.getLogger(DiffBackupAssetProvider.class);
  
    private final ResourceLayer resourceLayer;
    private final DisplayNameResolver displayNameResolver;
    private final MessageBundle logMessages;
    private final com.jalvelio.agentframework.logging.Logger logger;
    
    public DiffBackupAssetProvider(
        com.jalvelio.agentframework.logging.Logger logger,
        MessageBundle logMessages,
        ResourceLayer resourceLayer, DisplayNameResolver displayNameResolver) {
        
        this.resourceLayer = resourceLayer;
        this.displayNameResolver = displayNameResolver;
        this.logMessages = logMessages;
        this.logger = logger;
    }


    /**
     * Maps a null result and a missing plugin to skipped.file.not.found. Existence on disk is not
     * checked here.
     */
    private Result<File, SkipReason> getResource(String indexPath, MetaData meta,
            ExtraData extra) {
        File file;

        try {
            file = this.resourceLayer.getFile(indexPath, meta, extra);
            
            if (file == null) {
                DiffBackupAssetProvider.log.warn("Index path [" + indexPath +
                                "] resolved to null.");
                this.logger.logWarning(Shortcuts.$L("B_C_Index_path_resolved_to_null",
                                new Object[] {indexPath}));
                // The reason is looked up by its key string, so the key must match a defined
                // SkipReason.
                return Result.createError(SkipReason
                                .valueOf("skipped.file.not.found"));
            } else {
                return Result.createSuccess(file);
            }
        } catch (MissingResourceException mre) {
            DiffBackupAssetProvider.log.warn("Failed to find '" + indexPath + "'.", mre);
            this.logger.logWarning(
                this.logMessages.getString("B_C_Unable_To_Find_File") 
                    + " " + indexPath + ", reason:" + mre.getMessage());
            return Result.createError(SkipReason
                            .valueOf("skipped.file.not.found"));
        }
    }


    /**
     * Creates a new asset container for the given index path. The method makes
     * a check if the given index path is a valid backup asset container.
     * 
     * @param indexPath
     *            the index path.
     * @param meta
     *            the index metadata.
     * @param extra
     *            the index extra data.
     * @return a result object.
     */
    public Result<BackupAssetContainer, SkipReason> getAssetContainer(
        String indexPath, MetaData meta, ExtraData extra) {
        
        // The default variant checks that the path is not a regular file.
        return getAssetContainer(indexPath, meta, extra, true);
    }


    /**
     * Creates a new asset container for the given index path.
     * 
     * @param indexPath
     *            the index path.
     * @param meta
     *            the index metadata.
     * @param extra
     *            the index extra data.
     * @param assetTypeCheck
     *            optional asset type check. If true, this method performs an
     *            additional check if the index path points to a directory.
     * @return a result object.
     */
    public Result<BackupAssetContainer, SkipReason> getAssetContainer(
        String indexPath, MetaData meta, ExtraData extra, boolean assetTypeCheck) {
        File file;
        Result<File, SkipReason> r = this.getResource(indexPath, meta, extra);

        if (r.isError()) {
            // Carries the error over to the container result type.
            return Result.castError(r);
        } else {
            file = r.getValue();
        }

        // Without the check, no snapshot resolution or type test takes place and the container is
        // built from the index file alone.
        if (assetTypeCheck) {
            File readFile;

            try {
                readFile = this.resourceLayer.getFileForRead(file, meta, extra);
            } catch (MissingResourceException mre) {
                DiffBackupAssetProvider.log.warn("Failed to open '" + indexPath + "' (" + 
                                file.getPath() + ") for reading.", mre);
                this.logger.logWarning(
                    this.logMessages.getString("B_C_Unable_To_Open_File") 
                        + " " + indexPath + ", reason:" + mre.getMessage());
                return Result.createError(SkipReason
                                .valueOf("skipped.unable.to.open.file"));
            }
            
            // Only regular files are rejected. A path that does not exist passes, because isFile
            // returns false for it.
            if (readFile.isFile()) {
                DiffBackupAssetProvider.log.warn("Index path '" + indexPath + "' (" +
                                readFile.getPath() + ") resolved to a file, but " 
                                + "a directory was expected.");
                this.logger.logWarning(Shortcuts.$L("B_C_Index_path_directory_expected",
                                new Object[] {indexPath}));
                return Result.createError(SkipReason
                                .valueOf("skipped.file.not.found"));
            }
        }

        // The display name comes from the original file, not the snapshot path.
        String displayPath = this.displayNameResolver.getLogName(file);
        BackupAssetContainer container = new BackupAssetContainerImpl(indexPath, displayPath);
        
        return Result.createSuccess(container);
    }


    /**
     * Creates a new full backup asset item for the given index path. The method
     * makes a check if the given index path is a valid regular file, that can
     * be read.
     * 
     * @param indexPath
     *            the index path.
     * @param meta
     *            the index metadata.
     * @param extra
     *            the index extra data.
     * @return a result object.
     */
    public  Result<BackupAssetItem, SkipReason> getAssetItem(
        String indexPath, MetaData meta, ExtraData extra) {
        
        // The default variant performs the directory, readability and lock checks.
        return getAssetItem(indexPath, meta, extra, true);
    }


    /**
     * Returns an asset item for the given index path.
     * 
     * @param indexPath
     *            the index path.
     * @param meta
     *            the index metadata.
     * @param extra
     *            the index extra data.
     * @param checkAccess
     *            if true, performs an additional check if the file can be read.
     * @return a result object.
     */
    public Result<BackupAssetItem, SkipReason> getAssetItem(
        String indexPath, MetaData meta, ExtraData extra, boolean checkAccess) {
        File file;
        Result<File, SkipReason> r = this.getResource(indexPath, meta, extra);

        if (r.isError()) {
            return Result.castError(r);
        } else {
            file = r.getValue();
        }

        File readFile;

        try {
            // Always resolved, even when checkAccess is false, so items are read from the snapshot
            // whenever one applies.
            readFile = this.resourceLayer.getFileForRead(file, meta, extra);
        } catch (MissingResourceException mre) {
            DiffBackupAssetProvider.log.warn("Failed to open '" + indexPath + "' (" +
                            file.getPath() + ") for reading.", mre);
            this.logger.logWarning(
                this.logMessages.getString("B_C_Unable_To_Open_File") 
                    + " " + indexPath + ", reason:" + mre.getMessage());
            return Result.createError(SkipReason
                            .valueOf("skipped.unable.to.open.file"));
        }

        // Symbolic links, as recorded in meta, skip every access check.
        if (checkAccess && !SymLink.isSymLink(meta)) {
            
            if (readFile.isDirectory()) {
                DiffBackupAssetProvider.log.warn("Index path '" + indexPath + "' (" +
                                readFile.getPath() + ") resolved to a directory, but " 
                                + "a file was expected.");
                this.logger.logWarning(
                     Shortcuts.$L("B_C_Index_path_file_expected", new Object[] {indexPath}));
                return Result.createError(SkipReason
                                .valueOf("skipped.file.not.found"));
            }
            
            // Readability is tested on the file that will actually be read, which may be the
            // snapshot copy.
            if (readFile.canRead() == false) {
                DiffBackupAssetProvider.log.warn("Unable to read file '" + indexPath +
                                "' (" + readFile.getPath() + ")");
                this.logger.logWarning(
                    this.logMessages.getString("B_C_Unable_To_Read_File") 
                        + indexPath);
                return Result.createError(SkipReason
                                .valueOf("skipped.unable.to.read.file"));
            }
            
            // Identity test. getFileForRead returns the same instance only when it did not
            // redirect, so snapshot copies are never probed. The probe opens and closes the live
            // file once.
            if (readFile == file && this.resourceLayer.isReadLocked(file)) {
                DiffBackupAssetProvider.log.warn("Unable to open file '" + indexPath +
                                "' (" + file.getPath() + ")");
                this.logger.logWarning(
                    this.logMessages.getString("B_C_Unable_To_Open_File") 
                       + indexPath);
                return Result.createError(SkipReason
                                .valueOf("skipped.locked"));
            }
        }

        // Display name from the original file, so logs show the source location rather than the
        // snapshot.
        String displayPath = this.displayNameResolver.getLogName(file);
        // The resource is built from readFile, so the stream type follows the class of the file
        // actually read.
        FileResource resource = this.resourceLayer.getFileResource(readFile);
        
        return Result.createSuccess(
            new BackupAssetItemImpl(
                this.resourceLayer,
                indexPath,
                displayPath,
                resource,
                readFile)
        );
    }
}
