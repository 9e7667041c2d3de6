package com.jalvelio.agentservice.brc;

import com.jalvelio.agentframework.brc.HashFileEntryI;
import com.jalvelio.util.convert.HexConvert;

import java.io.Serializable;

/**
 * An entry in the hash file list.
 *
 */
public class HashFileEntry implements Serializable, Comparable, HashFileEntryI
{
	/**
	 * Fixed so serialized entries stay readable while the class stays compatible.
	 */
	private static final long serialVersionUID = -1950826775770785448L;
	byte[] nameHash;
	private byte[] dataHash;
	long pos;
	/**
	 * Milliseconds; the hash file readers scale stored seconds by 1000.
	 */
	long date;
	private long size;
	int hashCode;
	private boolean compressed;

	/**
	 * creates a new HashFileEntry
	 * @param nameHash a byte array containing the path hash
	 * @param dataHash a byte array containing the data hash
	 * @param pos the position of the file in the package
	 * @param date the last modify date of the file
	 * @param size the size of the file
	 * @param compressed indicates if the file is compressed in the package
	 */
	public HashFileEntry(byte[] nameHash, byte[] dataHash, long pos, long date, long size, boolean compressed)
	{
		this.nameHash = nameHash;
		this.dataHash = dataHash;
		this.pos = pos;
		this.date = date;
		this.size = size;
		this.hashCode = -1;
		this.compressed = compressed;
	}

	/**
	 * Two hex characters per byte, so a 16-byte hash gives 32 characters.
	 */
	public char[] getHexHash()
	{
		char[] hexHash = new char[nameHash.length * 2];
		HexConvert.BinToHex(nameHash, hexHash);
		return hexHash;
	}

	public byte[] getNameHash()
	{
		return nameHash;
	}

	public byte[] getDataHash()
	{
		return dataHash;
	}

	/**
	 * gets the position of the file in the package
	 * @return the position
	 */
	public long getPos()
	{
		return pos;
	}

	/**
	 * sets the position of the file in the package
	 * @param val the position
	 */
	public void setPos(long val)
	{
		pos = val;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public void setCompressed(boolean compressed)
	{
		this.compressed = compressed;
	}

	/**
	 * Checks if this entry has the same path hash as another entry.
	 * @param o1 the other entry to compare with.
	 * @return true if the path hashes are the same.
	 */
	public boolean equals(Object o1)
	{
		if(o1 == null)
			return false;
		return (compareTo(o1) == 0);
	}

	/**
	 * Compares the path hashes of two entries byte by byte as unsigned values.
	 * @param o2 the other entry
	 * @return a negative, zero or positive value
	 */
	public int compareTo(Object o2)
	{
		// The other entry's name hash must be at least as long as this one.
		int len = nameHash.length;
		for(int i = 0; i < len; i++)
		{
			// Masking with 0xff compares bytes as unsigned, so 0x80 sorts after 0x7F.
			if((nameHash[i] & 0xff) > (((HashFileEntry)o2).nameHash[i] & 0xff))
				return 1;
			if((nameHash[i] & 0xff) < (((HashFileEntry)o2).nameHash[i] & 0xff))
				return -1;
		}
		return 0;
	}

	public int hashCode()
	{
		// Bytes are sign-extended, so a first byte of 0xFF adds -1. The name hash needs at least
		// five bytes.
		return nameHash[0] + (nameHash[1] << 8) + (nameHash[2] << 16) + (nameHash[4] << 24);
	}

	/**
	 * Gets the size of the file.
	 * @return the size of the file.
	 */
	public long getSize()
	{
		return size;
	}

}
