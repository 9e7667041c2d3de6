package com.jalvelio.agentframework.index.shared;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;

/**
 * One item of a backup index. Types: 0 full file, 1 patch, 2 unchanged file, 3 end of index,
 * 4 directory, 5 inline entry (e.g. a link). Hash types are those of {@link IndexRowEntryHashType}.
 */
public interface IndexRowEntryI {

    byte getType();

    void setType(byte type);

    /** Absolute path; directories end with the path separator. */
    String getName();

    void setName(String name);

    /** Last modification time in milliseconds. */
    long getDate();

    void setDate(long date);

    byte getNameHashType();

    void setNameHashType(byte type);

    byte[] getNameHash();

    void setNameHash(byte[] nameHash);

    String getNameHashAsHex();

    char[] getHexNameHash();

    byte getHashType();

    void setHashType(byte type);

    byte[] getDataHash();

    void setHash(byte[] hash);

    String getHashAsHex();

    byte getOldHashType();

    void setOldHashType(byte type);

    byte[] getOldHash();

    long getOldAssetSize();

    long getUncompressedPayloadSize();

    void setUncompressedPayloadSize(long size);

    long getCompressedPayloadSize();

    void setCompressedPayloadSize(long size);

    /** Size of the file a patch produces. */
    long getResultSize();

    void setResultSize(long size);

    /** Size of the backed up file: the result size of a patch, the uncompressed size otherwise. */
    long getAssetSize();

    long getIndexedSize();

    void setIndexedSize(long size);

    int getCRC();

    void setCRC(int crc);

    long getOriginalCRC();

    void setOrginalCRC(long crc);

    BackupSetKey getBackupSetKey();

    void setBackupSetKey(BackupSetKey key);

    long getUsn();

    void setUsn(long usn);

    long getFrn();

    void setFrn(long frn);

    /** 1 delta block, 2 binary patch; 0 for entries that are no patch. */
    byte getPatchType();

    boolean isMandatoryPatchFile();

    void setMandatoryPatchFile(boolean mandatory);

    boolean isEncryptedEntry();

    MetaData getMeta();

    void setMeta(MetaData meta);

    ExtraData getExtra();

    void setExtra(ExtraData extra);
}
