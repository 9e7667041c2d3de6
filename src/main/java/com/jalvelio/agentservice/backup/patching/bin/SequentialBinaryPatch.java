/*
 * Turns a new-file stream and an old-file stream into one patch stream, block by block. extract
 * writes a header of magic number, version and reported size, then reads same-sized blocks from
 * both streams with readBlock and emits one record per block: raw data when the old block is
 * missing, tiny or much smaller, otherwise two CRCs and a copy/literal diff from computeHash and
 * diffBuffers. Buffers, hash tables and the instruction stream are instance state reused for every
 * block, so one instance runs one extract at a time. Blocks with many literals are counted, and
 * extract can give up once too many come in a row.
 */
package com.jalvelio.agentservice.backup.patching.bin;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.patching.UselessPatchException;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.Progress;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

public class SequentialBinaryPatch implements BinaryPatch {

    private OutputStream out;
    private DataOutputStream dout;

    private DataOutputStream spout;
    /**
     * Block size: both stream buffers, HList and patchBuffer all have this length.
     */
    private int buf_size;
    /**
     * MAX_LEVEL caps chain entries tried per position and MIN_LENGTH is the shortest copy emitted;
     * extract changes both for large inputs.
     */
    private int MAX_LEVEL;
    private int MIN_LENGTH;
    private int newBufSize;
    private int oldBufSize;

    /**
     * HTab holds the latest old-block offset for each 17-bit hash and HList links each offset to
     * the previous one with that hash; 0 ends a chain.
     */
    private int HTab[];
    private int HList[];

    private byte[] oldBuffer;
    private byte[] newBuffer;
    private byte[] patchBuffer;
    private ByteArrayOutputStream patchInstructionStream;

    private CRC32 crc;
    /**
     * Consecutive blocks with more than badMatchThreshold counted literals; a block at or below it
     * resets this to 0.
     */
    private int badBlockCnt;
    private final MessageBundle messages;
    static final int BUF_SIZE = 2 * 1024 * 1024;	// HARDCODE 2MB buffers
    static final int MAGIC_NUMBER = 0x6EC460;
    static final int VERSION = 0x01;
    /**
     * Bytes read from the new stream during the current extract.
     */
    private long inStreamRead;
    private int badMatchThreshold;
    private int badBlockThreshold;
    private boolean abortBadPatch;
    private final Progress currentProgress;

    private static final Logger log4j = Logger.getLogger(SequentialBinaryPatch.class.getSimpleName());
    private static final boolean DEBUG = log4j.isDebugEnabled();

    public SequentialBinaryPatch(final MessageBundle messageBundle,
            final Progress currentProgress) {
        this(messageBundle, currentProgress, SequentialBinaryPatch.BUF_SIZE);
    }

    /**
     * size sets the block length and every per-block buffer; currentProgress must not be null,
     * while messageBundle is not checked.
     */
    public SequentialBinaryPatch(final MessageBundle messageBundle,
            final Progress currentProgress, final int size) {
        super();
        // Defaults: 500 chain probes, 13-byte minimum copy, a block is bad above 50 literals, and
        // abort after more than 512 bad blocks in a row, but only once abortBadPatch is set.
        this.MAX_LEVEL = 500;
        this.MIN_LENGTH = 13;
        this.badBlockCnt = 0;
        this.badMatchThreshold = 50;
        this.badBlockThreshold = 512;
        this.abortBadPatch = false;
        if (null == currentProgress) {
            throw new ArgumentNullException("currentProgress");
        }
        this.messages = messageBundle;
        this.currentProgress = currentProgress;
        this.crc = new CRC32();
        this.oldBuffer = new byte[size];
        this.newBuffer = new byte[size];
        this.HTab = new int[131072];
        this.HList = new int[size];
        this.patchInstructionStream = new ByteArrayOutputStream(4095);
        this.spout = new DataOutputStream(this.patchInstructionStream);
        this.buf_size = size;
    }

    @Override
    public void release() {
    }

    public void setBadMatchThreshold(final int badMatchThreshold) {
        this.badMatchThreshold = badMatchThreshold;
    }

    public void setBadBlockThreshold(final int badBlockThreshold) {
        this.badBlockThreshold = badBlockThreshold;
    }

    public void setAbortBadPatch(final boolean abortBadPatch) {
        this.abortBadPatch = abortBadPatch;
    }

    @Override
    public long getInStreamRead() {
        return this.inStreamRead;
    }

    /**
     * Rebuilds the chains for the current old block; offset 0 is never offered as a candidate, and
     * an offset repeating the previous offset's hash is not indexed.
     */
    private void computeHash() {
        Arrays.fill(this.HTab, 0);
        byte first = this.oldBuffer[0];
        byte second = this.oldBuffer[1];
        byte third = this.oldBuffer[2];
        int oldh = Integer.MAX_VALUE;
        final int idxval = this.oldBufSize - 3;
        for (int i = 0; i < idxval; ++i) {
            final int h = (first << 9 ^ second << 5 ^ third) & 0x1FFFF;
            if (h != oldh) {
                this.HList[i] = this.HTab[h];
                this.HTab[h] = i;
                oldh = h;
            }
            first = second;
            second = third;
            third = this.oldBuffer[i + 3];
        }
    }

    /**
     * Writes the literal count, instruction byte count, the literals, then the instructions, and
     * updates badBlockCnt from this block's literal count.
     */
    private void diffBuffers() throws IOException {
        int badMatchCnt = 0;
        int goodMatchCnt = 0;
        this.patchInstructionStream.reset();
        this.computeHash();
        int PatchBufSize = 0;
        int curofs = 0;
        int looplimit = this.newBufSize - 3;
        int i = 0;
        byte literal;
        while (i < looplimit) {
            literal = this.newBuffer[i];
            final int h = (literal << 9 ^ this.newBuffer[i + 1] << 5 ^ this.newBuffer[i + 2]) & 0x1FFFF;
            int curlen = this.MIN_LENGTH - 1;
            int tempofs = this.HTab[h];
            int curlevel = 0;
            while (tempofs != 0 && curlevel < this.MAX_LEVEL) {
                // One less than the shorter remaining length, capped at 65535 for writeChar; e.g.
                // new length 100 at i=90 and old length 50 at offset 45 gives 4.
                int x = (this.newBufSize - i <= this.oldBufSize - tempofs) ? (this.newBufSize - i) : (this.oldBufSize - tempofs);
                x = (65535 <= --x) ? 65535 : x;
                int equallen;
                for (equallen = 0; equallen < x && this.newBuffer[i + equallen] == this.oldBuffer[tempofs + equallen]; ++equallen) {
                }
                if (equallen > curlen) {
                    if (equallen == 65535) {
                        curlevel = this.MAX_LEVEL;
                    }
                    curlen = equallen;
                    curofs = tempofs;
                }
                tempofs = this.HList[tempofs];
                ++curlevel;
            }
            // No candidate reached MIN_LENGTH, so this byte is copied as a literal and the search
            // resumes at the next byte.
            if (curlen < this.MIN_LENGTH) {
                ++badMatchCnt;
                goodMatchCnt = 0;
                this.patchBuffer[PatchBufSize++] = literal;
                ++i;
            }
            else {
                // From the sixth consecutive copy on, each copy clears badMatchCnt, so only
                // literals since the last such run count.
                ++goodMatchCnt;
                if (goodMatchCnt > 5) {
                    badMatchCnt = 0;
                    goodMatchCnt = 5;
                }
                // Instruction: 2-byte length, old-block offset to copy from, new-block position to
                // copy to.
                this.spout.writeChar(curlen);
                this.spout.writeInt(curofs);
                this.spout.writeInt(i);
                i += curlen;
            }
        }
        while (i < this.newBufSize) {
            literal = this.newBuffer[i];
            this.patchBuffer[PatchBufSize++] = literal;
            ++i;
        }
        // Terminating instruction: length 0 at position newBufSize.
        this.spout.writeChar(0);
        this.spout.writeInt(0);
        this.spout.writeInt(this.newBufSize);
        this.dout.writeInt(PatchBufSize);
        this.dout.writeInt(this.patchInstructionStream.size());
        this.out.write(this.patchBuffer, 0, PatchBufSize);
        this.patchInstructionStream.writeTo(this.out);
        // Only an unbroken series of bad blocks grows the count that extract checks against
        // badBlockThreshold.
        if (badMatchCnt > this.badMatchThreshold) {
            ++this.badBlockCnt;
        }
        else {
            this.badBlockCnt = 0;
        }
    }

    /**
     * Read an entire readable chunk to the buffer or end of stream, whichever comes first.
     *
     * @param in ioStream from which to copy data
     * @param buf buffer to read data into
     * @return number of bytes read
     * @throws IOException if problem reading stream
     */
    private int readBlock(final InputStream in, final byte[] buf) throws IOException {
        // Each read's result is added on the next pass, so a final -1 is never counted. E.g.
        // buf_size 10: reads of 6 then 4 return 10 after a zero-length read; 6 then -1 returns 6.
        int rLen = 0;
        int len = 0;
        do {
            rLen += len;
            len = in.read(buf, rLen, this.buf_size - rLen);
        } while (rLen < this.buf_size && len > -1);

        return rLen;
    }

    @Override
    public void extract(final InputStream newInputStream, final InputStream oldInputStream,
            final OutputStream output, final long reportedNewSize)
            throws InterruptedException, IOException {

        if (SequentialBinaryPatch.DEBUG) {
            SequentialBinaryPatch.log4j.debug("Sequential binary patch - extracting patch");
        }
        long barval = 0L;
        this.badBlockCnt = 0;
        this.inStreamRead = 0L;
        // Inputs over 100,000,000 bytes try fewer chain entries and need longer copies.
        if (reportedNewSize > 100000000L) {
            this.MAX_LEVEL = 200;
            this.MIN_LENGTH = 20;
        }

        // Output is buffered and flushed at the end; the caller's stream is not closed here.
        this.out = new BufferedOutputStream(output);
        this.currentProgress.reset(reportedNewSize);

        this.dout = new DataOutputStream(this.out);
        // Allocated on the first extract and reused after that.
        if (null == this.patchBuffer) {
            this.patchBuffer = new byte[this.buf_size];
        }

        // Header: 4-byte magic number, 1 version byte, 8-byte reported new size.
        dout.writeInt(MAGIC_NUMBER);
        out.write(VERSION);
        dout.writeLong(reportedNewSize);

        // Primed to 1 so the loop starts; a zero-length read of the new stream ends it.
        this.newBufSize = 1;
        while (this.newBufSize > 0) {
            // Thread.interrupted clears the flag before the exception is thrown.
            if (Thread.interrupted()) {
                throw new InterruptedException("Patching interrupted.");
            }
            // Checked before the next block, so the count covers blocks already written; barval
            // reports how many new bytes were processed.
            if (abortBadPatch && this.badBlockCnt > badBlockThreshold) {
                if (SequentialBinaryPatch.DEBUG) {
                    SequentialBinaryPatch.log4j.debug("Sequential binary patch - aborting patching");
                }
                throw new UselessPatchException(this.messages.getString("B_5_Gave_up_Not_worth_patching"), barval, reportedNewSize, this.badBlockCnt);
            }

            this.newBufSize = this.readBlock(newInputStream, this.newBuffer);
            if (0 == this.newBufSize) {
                // continue re-tests the loop condition, which is now false.
                continue; // we've hit end of file
            }
            this.inStreamRead += newBufSize;

            // Read in step with the new stream, so block n of the new file is diffed only against
            // block n of the old; an exhausted old stream gives 0 and takes the raw branch.
            this.oldBufSize = this.readBlock(oldInputStream, this.oldBuffer);

            this.dout.writeInt(this.oldBufSize);
            // cur block has 4 bytes or more and old block has 4 bytes or more and old block is 1/4 or more
            if (this.newBufSize >= 4 && this.oldBufSize >= 4 &&
                    this.newBufSize / 4 <= this.oldBufSize) {
                // CRC32s of the new and old block follow, each cut to its low 32 bits.
                this.dout.write(1);		// type 1 == binary diff

                this.crc.reset();
                this.crc.update(this.newBuffer, 0, this.newBufSize);
                this.dout.writeInt((int) this.crc.getValue());
                this.crc.reset();
                this.crc.update(this.oldBuffer, 0, this.oldBufSize);
                this.dout.writeInt((int) this.crc.getValue());
                this.diffBuffers();
            } else {
                this.dout.write(0);	// type 0 == raw data
                this.dout.writeInt(this.newBufSize);
                this.crc.reset();
                this.crc.update(this.newBuffer, 0, this.newBufSize);
                this.dout.writeInt((int) this.crc.getValue());
                this.out.write(this.newBuffer, 0, this.newBufSize);
            }

            // Progress is measured in new-stream bytes against reportedNewSize.
            barval += this.newBufSize;
            this.currentProgress.update(barval);
        }
        out.flush();
    }

}
