/*
 * Builds the index row entry for a file stored as a patch against an older entry, in two steps.
 * create copies the old entry's identity and old hash into a new entry of type byte 1, and adds
 * the new date, indexed size, metadata and patch type. finish, given that entry, checks that the
 * patch was made against the same old content, and if so fills in sizes, CRCs and the new hash.
 * The old entry, sizes and metadata are fixed at construction.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.patching.DiffAlgorithmType;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;

import org.apache.log4j.Logger;

public class PatchEntryProducer {

    private static final Logger log = Logger.getLogger(PatchEntryProducer.class);
    private final IndexRowEntryI oldEntry;
    private final Checksums checksums;
    private final long size;
    private final long lastModified;
    private final MetaData meta;
    private final ExtraData extra;


    public PatchEntryProducer(Checksums checksums, IndexRowEntryI oldEntry, long size, long lastModified, MetaData meta, ExtraData extra) {
        this.oldEntry = oldEntry;
        this.checksums = checksums;
        this.size = size;
        this.lastModified = lastModified;
        this.meta = meta;
        this.extra = extra;
    }

    public IndexRowEntryI create(DiffAlgorithmType diffAlgoType) {
        IndexRowEntry rowEntry = new IndexRowEntry((byte) 1);
        rowEntry.setBackupSetKey(oldEntry.getBackupSetKey());
        rowEntry.setName(oldEntry.getName());
        rowEntry.setNameHash(oldEntry.getNameHash());
        rowEntry.setNameHashType(oldEntry.getNameHashType());
        // The old entry's data hash and hash type become this entry's old hash, and finish
        // compares those same old values against the hash it receives.
        rowEntry.setOldHash(oldEntry.getDataHash());
        rowEntry.setOldHashType(oldEntry.getHashType());
        rowEntry.setOldAssetSize(oldEntry.getAssetSize());
        rowEntry.setFrn(oldEntry.getFrn());
        rowEntry.setMandatoryPatchFile(oldEntry.isMandatoryPatchFile());
        // BINARY_PATCH maps to patch type 2; every other DiffAlgorithmType maps to 1.
        rowEntry.setPatchType(diffAlgoType == DiffAlgorithmType.BINARY_PATCH ? (byte) 2 : (byte) 1);
        rowEntry.setDate(lastModified);
        rowEntry.setIndexedSize(size);
        rowEntry.setMeta(meta);
        rowEntry.setExtra(extra);
        return rowEntry;
    }


    public Result<Boolean, ChangeError> finish(IndexRowEntryI rowEntry,
                                               long resultSize, long newAssetSize,
                                               Hash newHash, int crcValue,
                                               long uncompressedPayloadSize, long compressedPayloadSize) throws InterruptedException {


        // Example: an old asset size of 1000, a new size of 1000 and matching hashes passes. Sizes
        // 1000 versus 1024, or any hash difference, returns CacheEntryBad without touching
        // rowEntry.
        Hash oldEntryDataHash = Hash.valueOf(oldEntry.getHashType(), oldEntry.getDataHash());

        if (oldEntry.getAssetSize() != newAssetSize || !oldEntryDataHash.equals(newHash)) {
            log.error(String.format("cache file modified since last patch - %s : %s , %s : %s",
                    oldEntry.getAssetSize(), newAssetSize, oldEntryDataHash.getHashAsHexText(), newHash.getHashAsHexText()));
            return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryBad));
        }

        rowEntry.setResultSize(resultSize);
        rowEntry.setCRC(crcValue);
        // The old entry's CRC is stored as the original CRC next to the crcValue passed in.
        rowEntry.setOrginalCRC(oldEntry.getCRC());
        // The stored hash comes from the shared Checksums content digest, not from newHash, and is
        // tagged with type 2.
        rowEntry.setHashType((byte) 2);
        rowEntry.setHash(this.checksums.contentDigestCalcBytes());
        rowEntry.setUncompressedPayloadSize(uncompressedPayloadSize);
        rowEntry.setCompressedPayloadSize(compressedPayloadSize);

        return Result.createSuccess(true);
    }

}
