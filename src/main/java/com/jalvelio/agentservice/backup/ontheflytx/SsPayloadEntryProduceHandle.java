/*
 * Writes one backup index entry's content to the streaming storage-platform connection as a single
 * transaction and counts the bytes written. Calls must run in order: beginOutput, then writes
 * through getOutputStream, then endOutput or cancelOutput. busyOutput and counterOutputStream hold
 * that progress between calls. beginOutput opens a patch or full-file transaction from the entry
 * type. endOutput sends the success trailer with the entry's hash, size and CRC and returns a
 * consume handle that carries the counted size.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryInvalidStateException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class SsPayloadEntryProduceHandle implements PayloadEntryProduceHandle {
    private final IndexRowEntryI metaData;
    private final SsStreamingBackupConnection ssConnection;
    /**
     * Null until beginOutput and again after endOutput; it wraps the transaction's content stream
     * so the bytes written can be counted.
     */
    private CounterOutputStream counterOutputStream;

    /**
     * True from beginOutput until endOutput finishes, whether endOutput succeeds or fails.
     */
    private boolean busyOutput;

    public SsPayloadEntryProduceHandle(IndexRowEntryI metaData, SsStreamingBackupConnection ssConnection) {
        if (metaData == null) { throw new ArgumentNullException("metaData"); }
        if (ssConnection == null) { throw new ArgumentNullException("ssConnection"); }

        this.metaData = metaData;
        this.ssConnection = ssConnection;
    }

    /**
     * Only valid while a transaction is open, because endOutput sets the counter back to null.
     */
    public boolean isDataZero() {
        if (counterOutputStream == null) {
            throw new IllegalStateException("No data written yet");
        }
        return counterOutputStream.getBytesWritten() == 0;
    }


    /**
     * Any type other than 0 or 1 throws before anything is written to the connection.
     */
    public void beginOutput() throws IOException {
        OutputStream contentOut = null;
        if (metaData.getType() == 1) {
            // Type 1 is sent as a patch against the old version, type 0 as the full file
            contentOut = ssConnection.startPatchTx(
                    Hash.valueOf(metaData.getOldHashType(), metaData.getOldHash()),
                    metaData.getOldAssetSize());
        } else if (metaData.getType() == 0) {
            contentOut = ssConnection.startFullFileTx();
        } else {
            throw new IllegalStateException(
                    String.format("Not expecting entries of type %s to be written to the payload.", metaData.getType()));
        }
        counterOutputStream = new CounterOutputStream(contentOut);
        busyOutput = true;
    }

    public CounterOutputStream getOutputStream() throws IOException {
        if (!busyOutput) {
            throw new IllegalStateException("beginOutput must be called first");
        }
        return counterOutputStream;
    }

    public PayloadEntryConsumeHandle endOutput() throws InterruptedException, PayloadEntryInvalidStateException {
        if (!busyOutput) {
            throw new IllegalStateException("beginOutput must be called first");
        }
        if (counterOutputStream == null) {
            throw new IllegalStateException("No data written yet");
        }

        try {
            // The success trailer is sent before the byte count is read, and the returned handle
            // records the count, for example 0 when nothing was written.
            ssConnection.endTxSuccess(Hash.valueOf(metaData.getHashType(), metaData.getDataHash()), metaData.getAssetSize(), metaData.getCRC());
            long dataSize = counterOutputStream.getBytesWritten();
            return new SsPayloadEntryConsumeHandle(metaData, dataSize);
        } catch (InterruptedIOException ex) {
            // An interrupted socket operation is reported as InterruptedException, with the IO
            // error kept as the cause, so callers can tell an interrupt from a failure.
            InterruptedException exception = new InterruptedException("Payload entry 'success' interrupted.");
            exception.initCause(ex);
            throw exception;
        } catch (IOException ex) {
            throw new PayloadEntryInvalidStateException("Sending 'success' for payload entry failed.", ex);
        } finally {
            // State is cleared even when sending fails, so a second endOutput throws and a later
            // cancelOutput sends nothing.
            busyOutput = false;
            counterOutputStream = null;
        }
    }

    public void cancelOutput() throws InterruptedException, PayloadEntryInvalidStateException {
        // Sends the error marker only while a transaction is open; otherwise the call does
        // nothing.
        if (busyOutput && counterOutputStream != null) {
            try {
                ssConnection.endTxError();
            } catch (InterruptedIOException ex) {
                InterruptedException exception = new InterruptedException("Payload entry 'cancel' interrupted.");
                exception.initCause(ex);
                throw exception;
            } catch (IOException ex) {
                throw new PayloadEntryInvalidStateException("Sending 'error' for payload entry failed.", ex);
            }
        }
    }

}
