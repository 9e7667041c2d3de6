/*
 * Encodes one block of a newer file against the matching block of an older file as a
 * self-contained patch record. The arrays returned by getInputDataBlock1 and getInputDataBlock2
 * hold the new and old block, and block1Len and block2Len give their lengths. processData writes
 * the record header and then either raw bytes or a diff from diffBuffers, which indexes the old
 * block with computeHash and then greedily replaces runs of the new block with copy instructions.
 * Buffers are reused between calls, and the result is copied out with a flag marking blocks that
 * matched poorly.
 */
package com.jalvelio.agentservice.backup.patching.bin;

import com.jalvelio.util.parallelproc.ProcessorTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

public class ParallelBinaryPatchTask extends ProcessorTask<byte[],ParallelBinaryPatchOutputDataBlock> {
	
	/**
	 * Fixed 2 MiB buffers, so neither block may be longer than this; patchbuf holds only literal
	 * bytes, which never exceed the new block's length.
	 */
	private byte[] newFileBlock = new byte[2*1024*1024];
    private byte[] oldFileBlock = new byte[2*1024*1024];
    private byte[] patchbuf = new byte[2*1024*1024];
    private ByteArrayOutputStream out = new ByteArrayOutputStream(2*1024*1024);
    private DataOutputStream dout = new DataOutputStream(out);
    private DataOutputStream spout;
    /**
     * HTab maps each 17-bit hash of three bytes to the latest old-block offset with that hash;
     * HList links each offset to the previous one with the same hash, forming a chain that ends at
     * 0.
     */
    private int HTab[];
    private int HList[];
    private ByteArrayOutputStream patchInstBuf;
    /**
     * max_level caps chain entries tried per position, min_length is the shortest copy emitted,
     * and a block with more than bad_match_threshold counted literals is flagged.
     */
    private int max_level;
    private int min_length;
    private int bad_match_threshold;
    private CRC32 crc = new CRC32();
    private boolean badMatchBlock;

    public ParallelBinaryPatchTask(int max_level,int min_length,int bad_match_threshold) {
        super();
        HTab = new int[131072];
        HList = new int[2*1024*1024];
        patchInstBuf = new ByteArrayOutputStream(4095);
        spout = new DataOutputStream(patchInstBuf);
        this.max_level=max_level;
        this.min_length=min_length;
        this.bad_match_threshold=bad_match_threshold;
    }
    
    
    @Override
    public byte[] getInputDataBlock1() {
        return newFileBlock;
    }

    @Override
    public byte[] getInputDataBlock2() {
       return oldFileBlock;
    }

    
    
    /**
     * Indexes each old-block offset below length-3 by the hash of its three bytes. Since 0 is also
     * the chain end, offset 0 is never offered as a candidate, and an offset whose hash equals the
     * previous offset's hash is skipped.
     */
    private void computeHash() {
		int oldBufSize=block2Len; //size of older file
        Arrays.fill(HTab, 0);
        int h;
        final int idxval = oldBufSize - 3;
        byte first = oldFileBlock[0];
        byte second = oldFileBlock[1];
        byte third = oldFileBlock[2];
        int oldh=Integer.MAX_VALUE;
        for (int i = 0; i < idxval; i++) {
            // Bytes are signed, so negative values sign-extend before the XOR; the mask keeps 17
            // bits, matching HTab's 131072 slots.
            h = (first << 9 ^ second << 5 ^ third) & 131071;
            if (h != oldh) {
            	HList[i] = HTab[h];
                HTab[h] = i;
                oldh=h;
            }
            first = second;
            second = third;
            third = oldFileBlock[i + 3];
        }
	}
    
    private void diffBuffers() throws IOException {
		int newBufSize=block1Len; //size of newer file
		int oldBufSize=block2Len;
        int badMatchCnt = 0;
        int goodMatchCnt = 0;
        patchInstBuf.reset();
        computeHash();
        int PatchBufSize=0;
        int curofs = 0;
        final int looplimit=newBufSize-3;
        int i=0;
        byte literal;
        while (i < looplimit) {
			literal=newFileBlock[i];
            int h = (literal << 9 ^ newFileBlock[i+1] << 5 ^ newFileBlock[i+2]) & 131071;
            // Starting one below min_length means only a match of at least min_length bytes is
            // kept.
            int curlen = this.min_length - 1;
            int tempofs = HTab[h];
            int curlevel = 0;
            while (tempofs!=0 && curlevel < this.max_level) {
            	
                // Limit is one less than the shorter remaining length, capped at 65535 so it fits
                // writeChar; e.g. new length 100 at i=90 and old length 50 at offset 45 gives
                // min(10,5)-1 = 4 bytes.
                int x = newBufSize - i <= oldBufSize - tempofs ? newBufSize - i : oldBufSize - tempofs;
                x = 65535 <= --x ? 65535 : x;
                int equallen = 0;
                while (equallen < x && newFileBlock[i+equallen] == oldFileBlock[tempofs+equallen]) {
                    ++equallen;
                }
				if (equallen > curlen) {
                    // A 65535-byte match cannot be beaten, so the chain walk ends.
                    if (equallen == 65535) {
                        curlevel = this.max_level;
                    }
                    curlen = equallen;
                    curofs = tempofs;
                }
                tempofs = HList[tempofs];
                ++curlevel;
            }
            if (curlen < this.min_length) {
                ++badMatchCnt;
                goodMatchCnt = 0;
                patchbuf[PatchBufSize]=literal;
                PatchBufSize++;
                i++;
            } else {
                // From the sixth consecutive copy on, each copy clears badMatchCnt, so it only
                // counts literals since the last such run.
                ++goodMatchCnt;
                if (goodMatchCnt > 5) {
                    badMatchCnt = 0;
                    goodMatchCnt = 5;
                }
                // Instruction: 2-byte length, old-block offset to copy from, new-block position to
                // copy to.
                spout.writeChar(curlen);
                spout.writeInt(curofs);
                spout.writeInt(i);
                i+=curlen;
            }
        }
        // Bytes left after the last hashable position always go out as literals.
        while (i < newBufSize) {
			
            literal = newFileBlock[i];
            patchbuf[PatchBufSize]=literal;
            PatchBufSize++;
            ++i;
        }
        // A zero-length instruction at position newBufSize ends the list.
        spout.writeChar(0);
        spout.writeInt(0);
        spout.writeInt(newBufSize);
        dout.writeInt(PatchBufSize);
        dout.writeInt(patchInstBuf.size());
        out.write(patchbuf,0,PatchBufSize);
        patchInstBuf.writeTo(out);
        if (badMatchCnt > this.bad_match_threshold) {
			badMatchBlock=true;
        } else {
			badMatchBlock=false;
        }
	}
    
    @Override
    public synchronized ParallelBinaryPatchOutputDataBlock processData() throws Exception
    {
    	// Synchronized because every call reuses the same buffers and streams; the record starts
    	// with the old block's length and a type byte.
    	out.reset();
    	badMatchBlock=false;
		int newBufSize=block1Len; //size of newer file
		int oldBufSize=block2Len;
		dout.writeInt(oldBufSize);
        // E.g. new 2,000,000 and old 400,000 bytes: 2,000,000/4 = 500,000 > 400,000, so the block
        // is stored raw.
        if (newBufSize >= 4 && // only if cur block has 4 bytes or more
            oldBufSize >= 4 &&  // only if old block has 4 bytes or more
            newBufSize/4 <= oldBufSize) { // only if old block is 1/4th or more (divide rounds down)
            dout.write(1);
            this.crc.reset();
            this.crc.update(newFileBlock, 0, newBufSize);
            // The int cast keeps the low 32 bits of the CRC value.
            this.dout.writeInt((int)this.crc.getValue());
            this.crc.reset();
            this.crc.update(oldFileBlock, 0, oldBufSize);
            this.dout.writeInt((int)this.crc.getValue());
            diffBuffers();
        }
        else {
            this.dout.write(0);	// type 0 == raw data
            this.dout.writeInt(newBufSize);
            this.crc.reset();
            this.crc.update(newFileBlock, 0, newBufSize);
            this.dout.writeInt((int)this.crc.getValue());
            this.out.write(newFileBlock, 0, newBufSize);
        }
    	return new ParallelBinaryPatchOutputDataBlock(out.toByteArray(),badMatchBlock);
    }

}
