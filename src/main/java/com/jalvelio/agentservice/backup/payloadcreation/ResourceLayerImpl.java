package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.io.InputStreamProvider;
import com.jalvelio.agentframework.os.win32.EncryptedFileInputStream;
import com.jalvelio.agentframework.plugin.MissingPluginException;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.file.nativefs.mac.MacBackupInputStream;
import com.jalvelio.util.file.nativefs.mac.MacFile;
import com.jalvelio.util.file.nativefs.win32.BackupInputStream;
import com.jalvelio.util.file.nativefs.win32.Win32File;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.vss.VSSFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;

/**
 * Default {@link ResourceLayer} implementation that resolves files and input
 * streams for the local platform.
 * 
 */
class ResourceLayerImpl implements ResourceLayer {
    
    private static final Logger log = Logger.getLogger(ResourceLayerImpl.class);

    private final RunContextI runContext;
    private final Throttling throttling;

    private final boolean useBackupApi;
    private final OperatingSystem operatingSystem;
    /**
     * Shared mutable holder. It is read again on every getFileForRead call, so the owner can
     * switch VSS on or off after construction.
     */
    private final MutableBoolean vssEnabled;
    /**
     * Keyed by the lowercased first three characters of a path, for example "c:\". The map is
     * fetched from the holder on each lookup, so the owner may replace it at any time.
     */
    private final MutableObject<Map<String, String>> vssVolMap;
    /**
     * Absolute paths reported through filePathIsNotInSnapshot. getFileForRead looks up the file's
     * absolute path here, so an entry only takes effect if it was added in that form. Duplicates
     * collapse, and the shown code never removes entries.
     */
    private final Collection<String> filesNotInSnapshot; 
    
    public ResourceLayerImpl(RunContextI runContext, Throttling throttling,
            boolean useBackupApi, MutableBoolean vssEnabled,
            MutableObject<Map<String, String>> vssVolMap) {
        // The platform is fixed at construction and decides the File and stream types for every
        // later call.
        this.operatingSystem = OperatingSystem.local();
        this.runContext = runContext;
        this.throttling = throttling;        
        this.useBackupApi = useBackupApi;
        this.vssEnabled = vssEnabled;
        this.vssVolMap = vssVolMap;
        this.filesNotInSnapshot = new HashSet<String>();
    }
    
    
    /**
     * Creates a file resource for the given file object.
     */
    public FileResource getFileResource(final File file) {
        InputStreamProvider inputStreamProvider;
        boolean isEncrypted = false;
        
        // Stream choice: with the backup API, an encrypted Win32File is read through
        // EncryptedFileInputStream, any other Win32File through BackupInputStream, and any other
        // File subclass through a plain FileInputStream. Without the backup API, Mac uses
        // MacBackupInputStream and everything else uses FileInputStream. Each provider opens a new
        // stream on every getInputStream call.
        if (this.useBackupApi) {
            if (file instanceof Win32File) {
                // Encryption is sampled once, when the resource is created. isEncrypted can only
                // become true on this branch.
                isEncrypted = ((Win32File)file).isEncrypted();
                
                if (isEncrypted) {
                    inputStreamProvider = new InputStreamProvider() {
                        public InputStream getInputStream() throws IOException {
                            return new EncryptedFileInputStream(file);
                        }
                    };
                } else {
                    inputStreamProvider = new InputStreamProvider() {
                        public InputStream getInputStream() throws IOException {
                            return new BackupInputStream(file);
                        }
                    };
                }
            } else {
                inputStreamProvider = new InputStreamProvider() {
                    public InputStream getInputStream() throws IOException {
                        return new FileInputStream(file);
                    }
                };                
            }
        } else if (this.operatingSystem == OperatingSystem.MAC) {
            inputStreamProvider = new InputStreamProvider() {
                public InputStream getInputStream() throws IOException {
                    return new MacBackupInputStream(file); 
                }
            };
        } else {
            inputStreamProvider = new InputStreamProvider() {
                public InputStream getInputStream() throws IOException {
                    return new FileInputStream(file); 
                }
            };
        }

        return new FileResourceImpl(isEncrypted,inputStreamProvider);
    }    
    
    /**
     * Returns a file based on the given file name. For regular files the actual
     * resource location is used. If the filename is a plugin path, then the
     * plugin file will be returned.
     * 
     * @param fileName
     *            the full file path.
     * @param meta
     *            the index metadata.
     * @param extra
     *            the index extra data.
     * @return a file resource.
     * @throws MissingResourceException
     *             if the plugin for a plugin path is missing.
     */
    public File getFile(String fileName, MetaData meta, ExtraData extra)
                    throws MissingResourceException {
        
        // Plugin paths are handled before the platform choice, so they never become Win32File or
        // MacFile.
        if (PluginUtil.isPluginPath(fileName)) {
            try {
                return PluginUtil.getPluginFile(this.runContext, fileName, meta,
                        extra);
            } catch (MissingPluginException e) {
                throw new MissingResourceException(fileName, "Plugin for entry '" 
                        + fileName + "' is missing.", e);
            }
        } else {
            // useBackupApi takes precedence over the OS check.
            if (this.useBackupApi) {
                return new Win32File(fileName);
            } else if (this.operatingSystem == OperatingSystem.MAC) {
                return new MacFile(fileName);                
            } else {
                return new File(fileName);
            }
        }
    }
    
    
    /**
     * Returns a file, that should be used by the given file for reading. If the
     * file is a PluginFile, then it will be returned. Otherwise if VSS is
     * enabled, then the method will return a file within the active VSS
     * snapshot, if needed. Otherwise the given file is returned.
     * 
     * @param file
     *            the file instance that was returned by getFile().
     * @param meta
     *            the index metadata.
     * @param extra
     *            the index extra data.
     * @return a file resource.
     * @throws MissingResourceException
     *             if the snapshot file cannot be resolved.
     */
    public File getFileForRead(File file, MetaData meta, ExtraData extra)
                    throws MissingResourceException {
        
        // Redirection to a snapshot needs both a VSS implementation and the flag's current value
        // to be true.
        if (VSSFactory.isAvailable() && this.vssEnabled.booleanValue()) {
            // The cast to Object keeps this check compiling whatever the static relation between
            // PluginFile and File.
            if ((Object) file instanceof PluginFile) {
                return file;
            } else if (this.filesNotInSnapshot.contains(file.getAbsolutePath())) {
                // VSS snapshot does not contain this file
                return file;
            } else {
                String name = file.getAbsolutePath();

                // && binds tighter than ||. Drive roots such as "C:\", or the bare separator, are
                // returned unchanged.
                if (name.length() == 3 && name.endsWith(":\\") || name.equals(File.separator)) {
                    // root drive
                    return file;
                }

                // For example, "C:\Data\a.txt" gives the key "c:\". A volume without a mapping is
                // read from its live location.
                String volume = this.vssVolMap.getValue()
                                .get(name.substring(0,3).toLowerCase());
                if (volume == null) {
                    return file;
                }

                // For "C:\Data\a.txt" and map value V, the result is V + "\" + "\Data\a.txt"; only
                // the drive letter and colon are dropped.
                StringBuilder b = new StringBuilder();
                b.append(volume);
                b.append('\\');
                b.append(name.substring(2));

                // Goes through getFile so the snapshot path gets the same platform File type and
                // plugin handling as the original.
                return getFile(b.toString(), meta, extra);
            }
        } else {
            // VSS file repository is not enabled
            return file;
        }
    }


    /**
     * Returns true, if the file is locked and cannot be accessed for reading.
     * 
     * @param file
     *            a local file instance.
     * @return true if the file is locked
     */
    public boolean isReadLocked(File file) {
        // Any failure to open counts as locked. A non-empty file whose first read returns
        // end-of-stream also counts as locked. For an empty file the read is skipped, but the open
        // is still attempted. At most one byte is read, and an opened stream is always closed.
        InputStream fis;
        
        try {
            FileResource r = getFileResource(file);
            fis = r.getInputStream();
        } catch (Exception e) {
            ResourceLayerImpl.log.error("Failed to open input stream to resource.", e);
            return true;
        }

        try {
            return file.length() != 0 && fis.read() < 0;
        } catch (Exception e) {
            ResourceLayerImpl.log.debug("Failed to read from input stream.", e);
            return true;
        } finally {
            try {
                fis.close();
            } catch (Exception e1) {
                ResourceLayerImpl.log.debug("Failed to close input stream.", e1);
            }
        }
    }
    
    
    /**
     * Reports that the given file path is not included in the active snapshot.
     * 
     * @param fileName the file name.
     * @param meta index metadata.
     * @param extra index extra data.
     */
    public void filePathIsNotInSnapshot(String fileName, MetaData meta, ExtraData extra) {
        // The name is stored as given and meta and extra are ignored. getFileForRead compares
        // against absolute paths.
        this.filesNotInSnapshot.add(fileName);
    }
    
    /**
     * Returns true if files can be accessed with a {@link FileChannel}, i.e.
     * neither the backup API nor the Mac native file access is used.
     * 
     * @param f the given file.
     * @return true if the given file supports a {@link FileChannel}.
     */
    public boolean supportsFileChannel(File f) {
        boolean canUseFileChannel;

        // The answer depends only on configuration, never on f.
        if (this.useBackupApi || operatingSystem == OperatingSystem.MAC) {
            canUseFileChannel = false;
        } else {
            canUseFileChannel = true;
        }

        return canUseFileChannel;
    }

    /**
     * BackupAssetItemImpl wraps every item stream with this throttle.
     */
    public Throttling getThrottleProvider() {
        return this.throttling;
    }
}
