/*
 * Mutable row of an index table with one field for each entry field of the index file format, so
 * IndexFile can fill it while reading and write it back field by field. Most getters and setters
 * are plain. The backup set key, meta and extra data are never null, because they start empty and
 * their setters turn null into the empty value. The hex forms of the name and data hashes are
 * computed on each call. The asset size is chosen from two sizes by the row type.
 */
package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.util.convert.HexConvert;

/**
 * The standard, mutable index row entry.
 */
public class IndexRowEntry implements IndexRowEntryI {
    /**
     * Type byte of the row. Type 3 marks the end of an index file, and such a row writes no other
     * fields.
     */
    private byte type;
    private String name;
    private long date;
    private byte nameHashType;
    private byte[] nameHash;
    private byte hashType;
    private byte[] hash;
    private byte oldHashType;
    private byte[] oldHash;
    private long uncompressedPayloadSize;
    private long compressedPayloadSize;
    private long resultSize;
    private long oldAssetSize;
    private long indexedSize;
    private int crc;
    private long originalCrc;
    /**
     * Starts as the empty key rather than null, so a row built from a type alone can still be
     * written; writing calls getMask on this key.
     */
    private BackupSetKey backupSetKey = BackupSetKey.EMPTY;
    private long usn;
    private long frn;
    private int volumeId;
    private byte patchType;
    private boolean mandatoryPatchFile;
    private boolean encrypted;
    /**
     * Meta and extra data start empty for the same reason: writing a row reads their data without
     * a null check.
     */
    private MetaData meta = MetaData.empty();
    private ExtraData extra = ExtraData.empty();

    /**
     * Only the type is set here. The name and hashes stay null and the numbers stay zero until the
     * setters run.
     */
    public IndexRowEntry(byte type) {
        this.type = type;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public byte getNameHashType() {
        return nameHashType;
    }

    @Override
    public void setNameHashType(byte type) {
        this.nameHashType = type;
    }

    @Override
    public byte[] getNameHash() {
        return nameHash;
    }

    @Override
    public void setNameHash(byte[] nameHash) {
        this.nameHash = nameHash;
    }

    /**
     * Converts on each call, and a missing name hash gives null instead of failing.
     */
    @Override
    public String getNameHashAsHex() {
        return nameHash == null ? null : HexConvert.binToHex(nameHash);
    }

    /**
     * Returns the same text as getNameHashAsHex as characters, or null when there is no name hash.
     */
    @Override
    public char[] getHexNameHash() {
        return nameHash == null ? null : getNameHashAsHex().toCharArray();
    }

    @Override
    public byte getHashType() {
        return hashType;
    }

    @Override
    public void setHashType(byte type) {
        this.hashType = type;
    }

    @Override
    public byte[] getDataHash() {
        return hash;
    }

    @Override
    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    @Override
    public String getHashAsHex() {
        return hash == null ? null : HexConvert.binToHex(hash);
    }

    @Override
    public byte getOldHashType() {
        return oldHashType;
    }

    @Override
    public void setOldHashType(byte type) {
        this.oldHashType = type;
    }

    @Override
    public byte[] getOldHash() {
        return oldHash;
    }

    public void setOldHash(byte[] oldHash) {
        this.oldHash = oldHash;
    }

    @Override
    public long getOldAssetSize() {
        return oldAssetSize;
    }

    public void setOldAssetSize(long size) {
        this.oldAssetSize = size;
    }

    @Override
    public long getUncompressedPayloadSize() {
        return uncompressedPayloadSize;
    }

    @Override
    public void setUncompressedPayloadSize(long size) {
        this.uncompressedPayloadSize = size;
    }

    @Override
    public long getCompressedPayloadSize() {
        return compressedPayloadSize;
    }

    @Override
    public void setCompressedPayloadSize(long size) {
        this.compressedPayloadSize = size;
    }

    @Override
    public long getResultSize() {
        return resultSize;
    }

    @Override
    public void setResultSize(long size) {
        this.resultSize = size;
    }

    /**
     * Type 1 rows report the result size, and every other type reports the uncompressed payload
     * size. For example, with a result size of 500 and an uncompressed size of 1200, type 1 gives
     * 500 and type 2 gives 1200.
     */
    @Override
    public long getAssetSize() {
        return type == 1 ? resultSize : uncompressedPayloadSize;
    }

    @Override
    public long getIndexedSize() {
        return indexedSize;
    }

    @Override
    public void setIndexedSize(long size) {
        this.indexedSize = size;
    }

    @Override
    public int getCRC() {
        return crc;
    }

    @Override
    public void setCRC(int crc) {
        this.crc = crc;
    }

    @Override
    public long getOriginalCRC() {
        return originalCrc;
    }

    @Override
    public void setOrginalCRC(long crc) {
        this.originalCrc = crc;
    }

    @Override
    public BackupSetKey getBackupSetKey() {
        return backupSetKey;
    }

    @Override
    public void setBackupSetKey(BackupSetKey key) {
        this.backupSetKey = key != null ? key : BackupSetKey.EMPTY;
    }

    @Override
    public long getUsn() {
        return usn;
    }

    @Override
    public void setUsn(long usn) {
        this.usn = usn;
    }

    @Override
    public long getFrn() {
        return frn;
    }

    @Override
    public void setFrn(long frn) {
        this.frn = frn;
    }

    /**
     * Not part of IndexRowEntryI. IndexFile writes this value only for this class and writes 0 for
     * any other entry type.
     */
    public int getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(int volumeId) {
        this.volumeId = volumeId;
    }

    @Override
    public byte getPatchType() {
        return patchType;
    }

    public void setPatchType(byte patchType) {
        this.patchType = patchType;
    }

    @Override
    public boolean isMandatoryPatchFile() {
        return mandatoryPatchFile;
    }

    @Override
    public void setMandatoryPatchFile(boolean mandatory) {
        this.mandatoryPatchFile = mandatory;
    }

    @Override
    public boolean isEncryptedEntry() {
        return encrypted;
    }

    /**
     * Package-private, so only code in this package, such as the index file reader decoding the
     * flags byte, can mark a row encrypted.
     */
    void setEncryptedEntry(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public MetaData getMeta() {
        return meta;
    }

    @Override
    public void setMeta(MetaData meta) {
        this.meta = meta != null ? meta : MetaData.empty();
    }

    @Override
    public ExtraData getExtra() {
        return extra;
    }

    @Override
    public void setExtra(ExtraData extra) {
        this.extra = extra != null ? extra : ExtraData.empty();
    }

    /**
     * Shows the sizes as uncompressed/compressed/result, and a missing hash as null.
     */
    @Override
    public String toString() {
        return "IndexRowEntry[type=" + type + ", name=" + name + ", date=" + date + ", size="
                + uncompressedPayloadSize + "/" + compressedPayloadSize + "/" + resultSize + ", hash=" + hashType
                + ":" + getHashAsHex() + ", nameHash=" + getNameHashAsHex() + ", sets=" + backupSetKey + "]";
    }
}
