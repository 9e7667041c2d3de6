/*
 * Reads platform-specific metadata for a file or directory and returns it as one type byte
 * followed by the raw bytes. Type 1 holds a 4-byte attributes value and an 8-byte length. Type 2
 * holds directory attributes followed by a backup stream. Type 0 holds a security descriptor or
 * native metadata exactly as read. Each call fills the shared extra buffer and then copies out the
 * used part; failures are logged and give null, except interruptions, which surface as
 * InterruptedException.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.util.exceptions.ErrorCodeException;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.win32.BackupInputStream;
import com.jalvelio.util.os.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ResourceExtraDataProviderImpl implements ResourceExtraDataProvider {
    private static final Logger log = Logger.getLogger(ResourceExtraDataProviderImpl.class);

    private final com.jalvelio.agentframework.logging.Logger logger;
    private final boolean useBackupApi;
    /**
     * Scratch buffer reused by every call; its 65535 bytes cap how much metadata one call can
     * return.
     */
    private final byte[] extra = new byte[65535];

    public ResourceExtraDataProviderImpl(com.jalvelio.agentframework.logging.Logger logger, boolean useBackupApi) {
        this.logger = logger;
        this.useBackupApi = useBackupApi;
    }

    /**
     * Prepends the type byte: with len 12 the result has 13 bytes, with data[0] as the type and
     * data[1..12] as the buffer contents.
     */
    private byte[] createExtraData(byte type, byte[] extra, int len) {
        byte[] data = new byte[len + 1];
        data[0] = type;
        System.arraycopy(extra, 0, data, 1, len);
        return data;
    }
    
    public byte[] getExtraDataForFile(String path, long length) throws InterruptedException {
        try {
            byte extraType = 0;
            int sdlen;
            if (OperatingSystem.isWindows()) {
                if (this.useBackupApi) {
                    if (log.isTraceEnabled()) {
                        log.trace("Reading file attributes: " + path);
                    }
                    // ByteBuffer writes big-endian by default, so the int and then the long fill
                    // bytes 0 to 11, and the position becomes 12.
                    int attributes = BackupApi.GetFileAttributes(path);
                    ByteBuffer buffer = ByteBuffer.wrap(this.extra);
                    buffer.putInt(attributes);
                    buffer.putLong(length);
                    sdlen = buffer.position();
                    extraType = 1;
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Reading security descriptor: " + path);
                    }
                    // sdlen is the byte count the native read reports, and extraType stays 0.
                    sdlen = BackupApi.readSecurityDescriptor(path, this.extra, this.extra.length);
                }
            } else {
                // Without the native library no metadata is read, and this check comes before the
                // Mac branch, so Macs need the library too.
                if (!LinuxFileNatives.isAvailable()) {
                    return null;
                }
                // On Mac the attribute slot is written as 0, keeping the same 12-byte type-1
                // layout as the Windows branch.
                if (OperatingSystem.isMac()) {
                    ByteBuffer buffer = ByteBuffer.wrap(this.extra);
                    buffer.putInt(0);
                    buffer.putLong(length);
                    sdlen = buffer.position();
                    extraType = 1;
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Reading metadata: " + path);
                    }
                    sdlen = LinuxFileNatives.readMetadata(path, this.extra, this.extra.length);
                }
            }
            return createExtraData(extraType, this.extra, sdlen);
        } catch (ErrorCodeException ec) {
            // Error code 50 is passed over without logging; any other code is logged to both
            // loggers before null is returned.
            if (ec.getErrorCode() != 50) {
                this.logger.logWarning("Failed to read security descriptor for file: " + path + ", reason: " + ec
                        .getMessage() + "(" + ec.getErrorCode() + ")");
                log.warn("Failed to read security descriptor for file: " + path, ec);
            }
        } catch (InterruptedIOException ex) {
            // An interrupted read is rethrown as InterruptedException with the IO error as its
            // cause, so callers stop instead of receiving null.
            InterruptedException interruptedException = new InterruptedException("Meta data query interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (IOException io) {
            // Any other IO failure is only logged, and the method falls through to return null.
            this.logger.logWarning("Failed to read security descriptor for file: " + path + ", reason: " + io
                    .getMessage());
            log.warn("Failed to read security descriptor for file: " + path, io);
        }
        return null;
    }

    public byte[] getExtraDataForDirectory(String path) throws InterruptedException {
        try {
            byte extraType = 0;
            int sdlen;
            if (OperatingSystem.isWindows()) {
                // The literal is two backslashes, the start of a UNC path; a path equal to its own
                // volume gets no metadata.
                if (path.startsWith("\\\\")) {
                    String volName = FileUtils.getVolume(path);
                    if (path.equals(volName))
                        return null;
                }
                // A drive root such as C:\ also gets no metadata.
                if (path.length() == 3 && path.endsWith(":\\"))
                    return null;
                if (this.useBackupApi) {
                    if (log.isTraceEnabled()) {
                        log.trace("Reading file attributes: " + path);
                    }
                    int attributes = BackupApi.GetFileAttributes(path);
                    ByteBuffer buffer = ByteBuffer.wrap(this.extra);
                    buffer.putInt(attributes);
                    sdlen = buffer.position();
                    InputStream bin = null;
                    try {
                        bin = new BackupInputStream(path);
                        // Appends the directory's backup stream after the 4 attribute bytes,
                        // reading until end of stream or until the remaining 65531 bytes are full;
                        // sdlen grows by the count actually read.
                        sdlen += IOUtils.read(bin, this.extra, sdlen, this.extra.length - sdlen);
                    } finally {
                        // Closes the stream even when reading fails, before the outer catch
                        // handles the error.
                        if (bin != null)
                            bin.close();
                    }
                    extraType = 2;
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Reading security descriptor: " + path);
                    }
                    sdlen = BackupApi.readSecurityDescriptor(path, this.extra, this.extra.length);
                }
            } else if (LinuxFileNatives.isAvailable()) {
                if (log.isTraceEnabled()) {
                    log.trace("Reading metadata: " + path);
                }
                // Non-Windows directories, Mac included, use native metadata with type 0, unlike
                // files, where Mac gets type 1.
                sdlen = LinuxFileNatives.readMetadata(path, this.extra, this.extra.length);
            } else {
                return null;
            }
            return createExtraData(extraType, this.extra, sdlen);
        } catch (ErrorCodeException ec) {
            if (ec.getErrorCode() != 50) {
                this.logger.logWarning("Failed to read security descriptor for file: " + path + ", reason: " + ec
                        .getMessage() + "(" + ec.getErrorCode() + ")");
                log.warn("Failed to read security descriptor for file: " + path, ec);
            }
        } catch (InterruptedIOException ex) {
            InterruptedException interruptedException = new InterruptedException("Meta data query interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (IOException io) {
            this.logger.logWarning("Failed to read security descriptor for file: " + path + ", reason: " + io
                    .getMessage());
            log.warn("Failed to read security descriptor for file: " + path, io);
        }
        // Reached only after a failure that was logged or passed over.
        return null;
    }
}
