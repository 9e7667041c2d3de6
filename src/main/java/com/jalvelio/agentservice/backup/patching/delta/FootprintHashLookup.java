/*
 * Loads the older footprint layout, where hashes are grouped into buckets and each hash lists the
 * block indices it covers, and flattens it into one hash slot per block. loadFootprints must run
 * first; getBlockHashes then returns a view over the loaded fields, and its iterator yields the
 * slots in block order.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

class FootprintHashLookup {

	/**
	 * Upper bound on the bucket count; half of it bounds the entries in one bucket.
	 */
	private static final int LUT_SIZE = 2097151;

    private int blockLen;
    private long baseSize = -1;
    /**
     * Indexed by block number; a slot stays null when no hash names that block, and the iterator
     * turns it into Hash.Empty.
     */
    private byte[][] blockHashesSequential;
    
    public BlockHashes getBlockHashes() {
        return new BlockHashes() {
			@Override
			public int getBlockSizeBytes() {
				return blockLen;
			}
			@Override
			public long getBaseSizeBytes() {
				return baseSize;
			}
			@Override
			public DeltaBlockSource<Hash> iterator() {
				return new DeltaBlockSource<Hash>() {
					private int index = 0;
					@Override
					public boolean hasNext() {
						return index < blockHashesSequential.length;
					}
					@Override
					public Hash next() {
						byte[] hash = blockHashesSequential[index];
						index++;
						return hash == null ? Hash.Empty : Hash.md5(hash);
					}
				};
			}
		};
    }
    
    public void loadFootprints(DataInputStream din) throws IOException{
        baseSize=din.readLong();
        blockLen=din.readInt();
        int cnt=din.readInt();
        if (cnt>LUT_SIZE) throw new IOException("footprint lut size too big ("+cnt+")");
        if (cnt<0) throw new IOException("footprint lut size invalid ("+cnt+")");
        if (blockLen<=0) throw new IOException("footprint block size invalid ("+blockLen+")");
        if (baseSize<0) throw new IOException("footprint base size invalid ("+baseSize+")");
        // One slot more than the whole blocks, so a partial tail fits: base 10000 and block 4096
        // give 10000/4096 + 1 = 3 slots, and an exact multiple such as 8192 also gives 3, the last
        // one left null.
        long blockCount = baseSize / blockLen + 1;
        if (blockCount > Integer.MAX_VALUE / 2) {
        	throw new IOException("Footprint size too big.");
        }
        blockHashesSequential = new byte[(int)blockCount][];
        Arrays.fill(blockHashesSequential, null);
        for (int i=0; i<cnt; i++){
            int facnt=din.readInt();
            if (facnt>(LUT_SIZE/2)) throw new IOException("footprint bucket to big to fit ("+facnt+")");
            if (facnt<0) throw new IOException("footprint bucket size invalid ("+facnt+")");
            Footprint[] fa=new Footprint[facnt];
            for (int j=0; j<facnt; j++){
                byte[] h=new byte[16];
                IOUtils.readFully(din,h);
                int idxcnt=din.readInt();
                // An entry can't name more indices than there are blocks, and each index must fall
                // inside the array.
                if (idxcnt<0 || idxcnt>blockHashesSequential.length) throw new IOException("footprint index count invalid ("+idxcnt+")");
                int[] idxList = new int[idxcnt];
                for (int k=0;k<idxcnt;k++){
                	idxList[k]=din.readInt();
                	if (idxList[k]<0 || idxList[k]>=blockHashesSequential.length) throw new IOException("footprint block index out of range ("+idxList[k]+")");
                	// When two hashes name the same block, the one read later wins.
                	blockHashesSequential[idxList[k]] = h;
                }
                fa[j]=new Footprint(h,idxList);
            }
        }
    }
}
