/*
 * Shared machinery for writing one backed-up entry from a network stream to its restore target.
 * The public consumeStream calls prepareStream, which subclasses extend to choose outFile and then
 * call setupOutputStream. It then calls the subclass's consumeStream(true), which copies bytes
 * through one of the progressReceive loops, and finish afterwards closes the outputs and stamps
 * the file. Per-entry state (input, entry, output handles, error code) lives in fields, so calls
 * must follow this order and an instance handles one entry at a time.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.plugin.MissingPluginException;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.restore.RestoreTargetVfs;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.SpConnection;
import com.jalvelio.agentservice.spcomms.TransferStatistics;
import com.jalvelio.agentservice.spcomms.restore.RestoreRequest;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.SizeLimitedInputStream;
import com.tne.util.TNETimer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public abstract class BaseStreamConsumer implements HashEntryStreamConsumer {

    private static Logger log4j = Logger.getLogger(BaseStreamConsumer.class);
    protected RestoreRequest request;
    protected boolean hotDecompress = false;
    protected File restoreDir;
    protected TransferStatistics stats;

    protected File outFile;
    protected boolean compressed = false;
    protected InputStream in;
    protected ExtHashEntry entry;
    /**
     * Receives the hex text of the entry's name hash; hashName is built from all 32 characters.
     */
    protected char[] hexHash = new char[32];
    /**
     * Copy buffer reused by both progressReceive loops, so one instance must not copy two streams
     * at once.
     */
    protected byte[] netbuf = new byte[65536];
    protected RandomAccessFile fout;
    protected DataOutput dataOutput;
    protected OutputStream restoreOut;

    protected String hashName;
    protected long filesize;
    protected boolean useBackupApi = false;
    /**
     * Stays 0 while all goes well. progressReceive sets -2 on a size mismatch and -30 when a write
     * fails, and finish deletes the partial file on -2. Nothing in this class sets it back to 0.
     */
    protected int error = 0;
    protected boolean showProgress = false;

    protected TNETimer watchdog;
    protected com.jalvelio.agentframework.logging.Logger logger;

    /**
     * When set, FullStreamConsumer takes the payload size from the entry instead of reading it
     * from the stream.
     */
    protected boolean pushRestore = false;

    protected BaseStreamConsumer(RestoreRequest request, TransferStatistics stats,
                                 TNETimer watchdog, com.jalvelio.agentframework.logging.Logger logger,
                                 boolean showProgress) {
        this.request = request;
        this.restoreDir = request.getRestoreDir();
        this.hotDecompress = request.isHotDecompress();
        this.stats = stats;
        this.watchdog = watchdog;
        this.logger = logger;
        this.showProgress = showProgress;
    }

    public void prepareStream(InputStream in, ExtHashEntry entry)
            throws
            IOException,
            InterruptedException,
            TransferException {
        this.in = in;
        this.entry = entry;

        HexConvert.BinToHex(entry.getNameHash(), hexHash);
        hashName = new String(hexHash, 0, hexHash.length);
        filesize = entry.getFdata().getSize();
        // A target is chosen here only for a hot-decompressed restore that is not streamed
        // directly to the request's output; in every other case outFile is left to the subclass.
        if (request.isHotDecompress() && !request.isStreamedDirect()) {
            if (request.isToOriginalLocation()) {
                RestoreSetEntry fdata = entry.getFdata();

                String path = fdata.getFullPath();
                RestoreTargetVfs vfsSupport =
                        PluginUtil.queryPluginVirtualFileSystem(entry.getFdata().getFullPath());
                // PLUGIN: paths go to the plugin's virtual file system stream when it has one, and
                // otherwise to the file the plugin maps the path to.
                if (path.startsWith("PLUGIN:")) {
                    if (vfsSupport != null) {
                        // the virtual DS does support restore ops. so
                        // make use of the virtual file system implementation
                        // of the plugin datastore itself
                        request.setOutputStream(
                                vfsSupport.getRestoreOutputStream(entry.getFdata()));
                    } else {
                        try {
                            outFile = PluginUtil
                                    .getPluginFile(BackupCoreFactory.getContext(), path,
                                            MetaData.fromBytes(entry.getFdata().getMeta()),
                                            ExtraData.fromBytes(entry.getFdata().getExtra())
                                    );
                        } catch (MissingPluginException mpe) {

                            log4j.warn(
                                    "Could not prepare stream for path '" + path + "', because " +
                                            "a plugin was not found.", mpe);
                            // Rewrapped as an IOException with the original cause, so callers only
                            // handle the declared exception types.
                            IOException exception = new IOException(mpe.getMessage());
                            exception.initCause(mpe);
                            throw exception;
                        }
                    }
                } else {
                    outFile = new File(path);
                }

                // Parent folders are created only when there is no plugin stream to write to.
                if (vfsSupport == null) {
                    outFile.getParentFile().mkdirs();
                }
            } else {

                RestoreTargetVfs vfsSupport =
                        PluginUtil.queryPluginVirtualFileSystem(entry.getFdata().getFullPath());
                if (vfsSupport != null) {
                    // the virtual DS does support restore ops. so
                    // make use of the virtual file system implementation
                    // of the plugin datastore itself
                    request.setOutputStream(vfsSupport.getRestoreOutputStream(entry.getFdata()));
                } else {
                    // When restoring elsewhere, the target file is derived from the entry and the
                    // extract options.
                    outFile = BackupUtils
                            .getRestoreToFile(entry.getFdata().asFdata(), request.getExtractOptions())
                    ;
                }
            }
        }
    }

    public abstract void consumeStream(boolean overwrite)
                throws
                IOException,
                InterruptedException,
                TransferException;

    /**
     * Always passes overwrite=true. Both subclasses treat false as reading the data and discarding
     * it.
     */
    @Override
    public final void consumeStream(InputStream in, ExtHashEntry entry)
            throws
            IOException,
            InterruptedException,
            TransferException {
        prepareStream(in, entry);
        consumeStream(true);

    }

    /**
     * Must follow prepareStream, because it reads entry whenever outFile is set.
     */
    @Override
    public final void finish() {
        try {
            if (fout != null) {
                fout.close();
            }
        } catch (Exception e) {
            logger.logWarning("Unable to close output stream to restored file: " + e.getMessage());
        }

        // a size mismatch leaves an incomplete file behind, so remove it
        if (error == -2 && hotDecompress && fout != null && outFile.exists()) {
            outFile.delete();
        }

        try {
            if (restoreOut != null) {
                restoreOut.close();
            }
        } catch (Exception e) {
            logger.logWarning("Unable to close output stream to restored file: " + e.getMessage());
        }

        if (outFile != null) {
            if (entry.getFdata().getLastModifiedTime() >= 0) {
                outFile.setLastModified(entry.getFdata().getLastModifiedTime());
            } else {
                logger.logWarning("Negative file date for file " + entry.getFdata().getFullPath() +
                        " (" + hashName + ")");
            }
            // For a stored (not hot-decompressed) file, the entry's position becomes the file
            // length and its compression flag is recorded. setupOutputStream later seeks to that
            // position: a 1000-byte temp file is reopened at offset 1000 and truncated there.
            if (!hotDecompress) {
                entry.setPos(outFile.length());
                entry.setCompressed(compressed);
            }
        }
    }

    /**
     * Chooses the output from the request flags and useBackupApi, so setUseBackupApi must be
     * called before prepareStream. The file branch opens the file read-write at the entry position
     * and cuts off everything after it, so bytes past that offset are written again rather than
     * kept.
     */
    protected final void setupOutputStream() throws IOException {
        if (request.isStreamedDirect()) {
            dataOutput = new DataOutputStream(request.getOutputStream());
        } else if (request.isHotDecompress() && (useBackupApi || OperatingSystem.isMac())) {
            restoreOut =
                    AbstractRestoreCommand
                            .getRestoreOutputStream(useBackupApi, outFile, entry.getFdata());
            if (restoreOut instanceof DataOutput) {
                dataOutput = (DataOutput) restoreOut;
            } else {
                dataOutput = new DataOutputStream(restoreOut);
            }
        } else {
            fout = new RandomAccessFile(outFile, "rw");
            fout.seek(entry.getPos());
            fout.setLength(entry.getPos());
            dataOutput = fout;
        }
        watchdog.reset();
    }

    /*
     * Copies the remaining fsize - startpos bytes of the input stream to pout,
     * reporting progress in the transfer stats.
     */
    protected final void progressReceive(DataOutput pout, long fsize, long startpos, long uncompSize)
            throws
            IOException, TransferException, InterruptedException {

        // Reads at most fsize - startpos bytes, counting on from startpos. Example: fsize 5000 and
        // startpos 1000 cap the read at 4000 bytes. If the source ends after 3000, rxedsize
        // reaches 4000 instead of 5000, so error becomes -2.
        int len = 1;
        long rxedsize = startpos;

        if (log4j.isDebugEnabled()) {
            log4j.debug("progress receive start pos = " + startpos);
        }

        // registering this stream in the transfer stats
        if (showProgress) {
            stats.currentReset();
            stats.setCurrentSizeToSend(fsize - startpos);
        }

        InputStream sin = new SizeLimitedInputStream(in, fsize - startpos);
        Thread currentThread = Thread.currentThread();
        // The loop stops at end of stream or once the thread is interrupted; the interrupt flag is
        // checked after each read.
        while ((len = sin.read(netbuf, 0, netbuf.length)) > -1
                && !currentThread.isInterrupted()) {
            watchdog.reset();
            rxedsize = rxedsize + len;
            // registering the progress in the transfer stats
            if (showProgress) {
                stats.add(len);
            }
            try {
                pout.write(netbuf, 0, len);
            } catch (IOException io) {
                // Only the message of the write failure is carried into the TransferException.
                error = -30;
                throw new TransferException(
                        "Failed to write to destination drive:" + io.getMessage());
            }
        }
        if (log4j.isDebugEnabled())
            log4j.debug("bytes read during progress receive = " + (rxedsize - startpos));

        // Thread.interrupted clears the interrupt flag as it reports it, and the interruption is
        // rethrown before any size check.
        if (Thread.interrupted()) {
            throw new InterruptedException(SpConnection.INTERRUPTED_STR);
        }

        // A mismatch is reported only after end of stream; fsize is the expected total and
        // includes the startpos bytes already present.
        if (len == -1 && !(rxedsize == fsize)) {
            error = -2;
            throw new TransferException(String.format(
                    "Unable to restore %s (Size mismatch)",
                    entry.getFdata().getFullPath()));
        }
    }

    /*
     * Copies pin to pout until its end, reporting progress in the transfer stats.
     */
    protected final void progressReceive(InputStream pin, DataOutput pout, long startpos, long fsize)
            throws IOException, TransferException, InterruptedException {

        // Unlike the other overload, pin is read to its own end with no cap, fsize is the expected
        // total including startpos, and the parameter order differs. Example: startpos 0, fsize
        // 2048 and a decoded stream of 2000 bytes give error -2.
        int len = 1;
        long rxedsize = startpos;

        // registering this stream in the transfer stats
        if (showProgress) {
            // Here the progress total is the whole of fsize, not fsize - startpos.
            stats.currentReset();
            stats.setCurrentSizeToSend(fsize);
        }

        Thread currentThread = Thread.currentThread();
        while ((len = pin.read(netbuf, 0, netbuf.length)) > -1
                && !currentThread.isInterrupted()) {
            watchdog.reset();
            rxedsize = rxedsize + len;

            // registering the progress in the transfer stats
            if (showProgress) {
                stats.add(len);
            }
            try {
                pout.write(netbuf, 0, len);
            } catch (IOException io) {
                error = -30;
                throw new TransferException(
                        "Failed to write to destination drive:" + io.getMessage());
            }
        }

        if (Thread.interrupted()) {
            throw new InterruptedException(SpConnection.INTERRUPTED_STR);
        }

        if (len == -1 && !(rxedsize == fsize)) {
            error = -2;
            throw new TransferException(String.format(
                    "Unable to restore %s (Size mismatch)",
                    entry.getFdata().getFullPath()));
        }
    }

    /**
     * Callers read this after consumeStream or finish to learn whether the entry failed.
     */
    @Override
    public final int getError() {
        return error;
    }

    public final void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Read by setupOutputStream, so it only takes effect for entries prepared after this call.
     */
    public final void setUseBackupApi(boolean useBackupApi) {
        this.useBackupApi = useBackupApi;
    }

    @Override
    public final File getOutFile() {
        return outFile;
    }

    public final boolean isPushRestore() {
        return pushRestore;
    }

    public final void setPushRestore(boolean pushRestore) {
        this.pushRestore = pushRestore;
    }
}
