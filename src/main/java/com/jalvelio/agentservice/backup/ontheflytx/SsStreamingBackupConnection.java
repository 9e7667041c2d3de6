package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;
import com.jalvelio.util.convert.BigEndian;
import com.jalvelio.util.stream.KeepAliveOutputStream;
import com.jalvelio.util.stream.ProgressSource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

//Handle communication with the SP for a streamed backup send the indexs
class SsStreamingBackupConnection {
    private static final Logger log4j = Logger.getLogger( SsStreamingBackupConnection.class );  

    /**
     * Sent once after authentication; entries may be written only after the SP answers with a 0
     * byte.
     */
    private static final byte PROTOCOL_COMMAND = 0x04;

    // End of entry - success
    private static final byte END_OF_ENTRY_SUCCESS = 0x02;
    // EOE - cancel / error etc
    private static final byte END_OF_ENTRY_ERROR = 0x03;

    private SpConnectionI spConnection;
    private OutputStream spOutputStream;

    private final boolean useSsl;
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final SpConnectionBuilder connectionBuilder;
    /**
     * Scratch buffer shared by the 8-byte size and CRC fields, so writes on one connection must
     * not overlap.
     */
    private final byte[] longBuffer = new byte[8];
    private final ProgressSource totalProgress;

    /**
     * Setup this connection object to prepare for sending entry data to the SP.
     *
     * @param logger the callback to write log output to
     * @param useSsl use SSL for communication with the SP
     * @param connectionBuilder build the connection for ultimate destination to the SP
     */
    public SsStreamingBackupConnection(com.jalvelio.agentframework.logging.Logger logger, boolean useSsl, SpConnectionBuilder connectionBuilder, ProgressSource totalProgress) {
        this.useSsl = useSsl;
        this.logger = logger;
        this.connectionBuilder = connectionBuilder;
        this.totalProgress = totalProgress;
    }

    /** Returns true if the connection is open. */
    public boolean isConnected() {
        // Reflects only spConnection, which is null before open, after close and after a failed
        // open.
        return (spConnection != null);
    }

    /**
     * Open the connection to the SP and start sending entry data.
     *
     * @throws IOException on failure to connect to the SP
     * @throws InterruptedException if operation is interrupted
     */
    public void open() throws IOException, InterruptedException{
        // Open connection
        try {
            spConnection = connectionBuilder.build();
            spConnection.setProperty("request", "backup");
            spConnection.init();
            spConnection.open();
        } catch (Exception e) {
            IOException io = new IOException("Unable to connect to the Storage Platform");
            io.initCause(e);
            throw io;
        }
        // Without SSL the non-secure port is used and a file server request takes the place of
        // login.
        if (!useSsl) {
            spConnection.setupNonSecurePort();
        }

        // Request / Auth
        try {

            if (!useSsl) {
                spConnection.sendFileServerRequest();
            } else {
                spConnection.loginAndAuthenticate(false);
            }

            // get output / input streams
            this.spOutputStream = new RetryableOutputStream(spConnection.getOutputStream());

            spOutputStream.write(PROTOCOL_COMMAND);
            spOutputStream.flush();

            // Acknowledge
            int b;
            // Any byte other than 0 is skipped. 0 means ready and -1 (end of stream) fails.
            // Interruption is checked only between reads, and Thread.interrupted clears the flag.
            do {
                if (Thread.interrupted()) {
                    throw new InterruptedException("Open interrupted.");
                }
                b = spConnection.getInputStream().read();
                if (logger.isDebugEnabled()) {
                    logger.logDebug("Waiting for SP reading byte = " + b);
                }
            } while (b != 0 && b != -1);

            if (b != 0) {
                throw new IOException("End of stream encountered while waiting for SP");
            }

            // And add the 'keepalive'
            KeepAliveOutputStream ka = new KeepAliveOutputStream(spOutputStream, totalProgress, 64*1024);
            ka.start();
            spOutputStream = (OutputStream) ka;

            // And add the buffer
            spOutputStream = new BufferedOutputStream(spOutputStream, 64*1024);


        } catch (InterruptedException intrEx) {
            // if we were successful & connected - close it
            try {
                // Each failure path closes the half-open connection. It swallows close errors so
                // the original exception propagates, and it clears spConnection so isConnected
                // reports false.
                if (spConnection != null) {
                    spConnection.close();
                }
            } catch (Exception e) {
                logger.logDebug("Exception closing connection after interrupt");
            }

            spConnection = null;
            throw intrEx;
        } catch (InterruptedIOException intrEx) {
            // if we were successful & connected - close it
            try {
                if (spConnection != null) {
                    spConnection.close();
                }
            } catch (Exception e) {
                logger.logDebug("Exception closing connection after IO interrupt");
            }

            spConnection = null;
            throw intrEx;
        } catch (Exception e) {
            // if we were successful & connected - close it
            try {
                if (spConnection != null) {
                    spConnection.close();
                }
            } catch (Exception e1) {
                log4j.debug("Exception closing connection", e1);
            }

            log4j.warn("Failed to send backup request", e);
            spConnection = null;
            // The cause's message is kept when it has one.
            IOException io = new IOException(e.getMessage() == null ? "Failed to initiate streaming backup connection"
                    : e.getMessage());
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Close the connection to the storage platform.
     *
     * @param awaitAck true to wait for an 'ack' byte from the SP
     * @throws IOException on problem sending 'END_OF_STREAM' byte or reading 'ACK' byte from the SP.
     */
    public void close(boolean awaitAck) throws IOException {
        // Closing an unopened or already closed connection does nothing.
        if (spConnection == null) {
            return;
        }
        try {
            // send the 'END OF STREAM'
            log4j.info("Streaming backup data has been sent.");
            // The end-of-stream marker has the same byte value as END_OF_ENTRY_ERROR. The flush
            // pushes it and any buffered entry data out.
            spOutputStream.write(END_OF_ENTRY_ERROR);
            spOutputStream.flush();

            if (awaitAck) {
                // wait for it to ack (byte)
                log4j.info("Awaiting acknowledgement from Storage Platform");
                try {
                    // Any byte counts as the acknowledgement and its value is not checked; only
                    // end of stream fails.
                    if (spConnection.getInputStream().read() == -1) {
                        throw new IOException("End of stream encountered while awaiting acknowledgement from Storage Platform");
                    }
                    log4j.info("Acknowledgement received from Storage Platform");
                } catch (SocketTimeoutException ex) {
                    log4j.error("A socket timeout occurred while awaiting acknowledgement from Storage Platform: " + ex.getMessage(), ex);
                    throw ex;
                } catch (InterruptedIOException ex) {
                    throw ex;
                } catch (IOException ex) {
                    log4j.error("An error occurred awaiting acknowledgement from Storage Platform: " + ex.getMessage(), ex);
                    throw ex;
                }
            }
        } finally {
            // Runs even when writing the marker or reading the ack throws, so the connection is
            // always released.
            spConnection.close();
            spConnection = null;
        }
        log4j.debug("Streaming backup connection closed.");
    }

    public OutputStream startFullFileTx()  throws IOException {
        // A full-file entry header is the single byte 0x0, followed by the content.
        spOutputStream.write(0x0);
        return this.getContentOutputStream();
    }

    public OutputStream startPatchTx(Hash hash, long baseUncompressedSize) throws IOException {
        // Patch header: 0x1, hash type byte, hash bytes, then the base size as an 8-byte
        // big-endian long. For example, 1000 is sent as 00 00 00 00 00 00 03 E8.
        spOutputStream.write(0x1);
        spOutputStream.write(hash.getType());
        spOutputStream.write(hash.getValue());
        BigEndian.putLong(longBuffer, 0, baseUncompressedSize);
        spOutputStream.write(longBuffer);
        return this.getContentOutputStream();
    }

    public void endTxSuccess(Hash hash, long resultSize, int crc32) throws IOException {
        // Trailer: success byte, hash type, hash bytes, result size as an 8-byte big-endian long,
        // then the CRC. Only the l bytes that putInt filled are sent, not the whole buffer.
        spOutputStream.write(END_OF_ENTRY_SUCCESS);
        spOutputStream.write(hash.getType());
        spOutputStream.write(hash.getValue());
        BigEndian.putLong(longBuffer, 0, resultSize);
        spOutputStream.write(longBuffer);
        int l = BigEndian.putInt(longBuffer, 0, crc32);
        spOutputStream.write(longBuffer, 0, l);
    }

    public void endTxError() throws IOException {
        // Neither trailer flushes. Bytes reach the SP when the 64 KiB buffer fills or when close
        // flushes.
        spOutputStream.write(END_OF_ENTRY_ERROR);
    }

    private OutputStream getContentOutputStream() {
        // Each entry gets a new wrapper over the shared stream.
        return new ProtocolEntryContentOutputStream(spOutputStream);
    }
}
