/*
 * Copies the fields of one index row into a serializable value describing one file or directory to
 * restore. fromIndexRowEntry fills every field except the backup date, which fromSearchData then
 * sets from the search hit, so entries built straight from a row have a null backup date. The
 * getters return the stored fields themselves, arrays included, and getnameHashHex renders the
 * name hash as upper-case hex characters.
 */
package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.SearchData;

import java.io.Serializable;
import java.util.Date;

/** One file or directory (type 4) to restore, with what the index knows of it. */
public class RestoreSetEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The extra data type of folder attributes. */
    public static final byte EXTRA_TYPE_ATTRIBUTES = 2;

    private String fullPath;
    private int type;
    private long lastModifiedTime;
    private long size;
    private long assetSize;
    private long compressedPayloadSize;
    private byte[] nameHash;
    private byte[] dataHash;
    private byte hashType;
    private byte[] meta;
    private byte[] extra;
    private boolean encryptedEntry;
    private Date backupDate;

    public static RestoreSetEntry fromIndexRowEntry(IndexRowEntryI row)
    {
        RestoreSetEntry e = new RestoreSetEntry();
        e.fullPath = row.getName();
        e.type = row.getType();
        e.lastModifiedTime = row.getDate();
        // size and assetSize are both read from the row's asset size, so they hold the same value
        // for every entry built here.
        e.size = row.getAssetSize();
        e.assetSize = row.getAssetSize();
        e.compressedPayloadSize = row.getCompressedPayloadSize();
        e.nameHash = row.getNameHash();
        e.dataHash = row.getDataHash();
        e.hashType = row.getHashType();
        // meta and extra keep only the raw byte data of the row's objects and stay null when the
        // row has none.
        e.meta = row.getMeta() == null ? null : row.getMeta().getData();
        e.extra = row.getExtra() == null ? null : row.getExtra().getData();
        e.encryptedEntry = row.isEncryptedEntry();
        return e;
    }

    /** @return the entry of a search result: the index entry found, in the backup of that date */
    public static RestoreSetEntry fromSearchData(SearchData data)
    {
        // Builds the entry from the hit's index row first and only then adds the date of the
        // backup the hit was found in.
        RestoreSetEntry e = fromIndexRowEntry(data.getIndexRowEntry());
        e.backupDate = data.getBackupDate();
        return e;
    }

    public Fdata asFdata()
    {
        // The Fdata carries only the full path; the hashes, sizes and dates are not passed on.
        return new Fdata(fullPath);
    }

    public String getFullPath()
    {
        return fullPath;
    }

    /** @return the index entry type (4 directory, 5 inline entry such as a link) */
    public int getType()
    {
        return type;
    }

    /** @return the last modification time in ms */
    public long getLastModifiedTime()
    {
        return lastModifiedTime;
    }

    public long getSize()
    {
        return size;
    }

    public long getAssetSize()
    {
        return assetSize;
    }

    public long getCompressedPayloadSize()
    {
        return compressedPayloadSize;
    }

    public byte[] getNameHash()
    {
        return nameHash;
    }

    public char[] getnameHashHex()
    {
        // nameHash must be non-null; each byte becomes two characters, so a 16-byte hash gives 32.
        char[] hex = new char[nameHash.length * 2];
        for (int i = 0; i < nameHash.length; i++)
        {
            // The mask after the shift drops sign extension: byte 0x3C gives 3 and 12, so "3C",
            // and byte -1 gives 15 and 15, so "FF".
            hex[2 * i] = Character.toUpperCase(Character.forDigit((nameHash[i] >> 4) & 0xf, 16));
            hex[2 * i + 1] = Character.toUpperCase(Character.forDigit(nameHash[i] & 0xf, 16));
        }
        return hex;
    }

    public byte[] getDataHash()
    {
        return dataHash;
    }

    public byte getHashType()
    {
        return hashType;
    }

    public byte[] getMeta()
    {
        return meta;
    }

    public byte[] getExtra()
    {
        return extra;
    }

    public boolean isExtraOfTypeAttributes()
    {
        // A null or empty extra array counts as not attributes; otherwise only the first byte is
        // compared with 2.
        return extra != null && extra.length > 0 && extra[0] == EXTRA_TYPE_ATTRIBUTES;
    }

    public boolean isEncryptedEntry()
    {
        return encryptedEntry;
    }

    public Date getBackupDate()
    {
        return backupDate;
    }

    @Override
    public String toString()
    {
        return fullPath;
    }
}
