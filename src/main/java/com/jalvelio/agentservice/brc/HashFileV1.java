package com.jalvelio.agentservice.brc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Version 1 format: a header, then fixed 32-byte records, ending with a record whose position is
 * -1. These fields hide the superclass ones, and every method is overridden to use them.
 */
public class HashFileV1 extends HashFile
{
	private ArrayList<HashFileEntry> entryList;
	static final int VER = 0x01;
	private int hashFileVersion;

	public HashFileV1()
	{
		entryList = new ArrayList<HashFileEntry>();
	}

	/**
	 * loads the content from an InputStream into this hash list
	 * @param in the InputStream
	 * @param closeInput if true the InputStream will be closed after the load operation
	 * @throws IOException if there was an IO-Error
	 */
	public void load(InputStream in, boolean closeInput) throws IOException
	{
		DataInputStream din = new DataInputStream(in);

		readHeader(din);
		while(true)
		{
			HashFileEntry hentry = readEntry(din);
			if(hentry == null)
				break;
			entryList.add(hentry);
		}

		if(closeInput)
			in.close();
	}

	/**
	 * reads the the header of a hash file
	 * @param din the DataInputStream where the content is read from
	 * @throws IOException if there was an IO-Error
	 */
	public void readHeader(DataInputStream din) throws IOException
	{
		int magic = din.readInt();
		if(magic != MAGIC)
			throw new IOException("hash file list magic byte not found");

		hashFileVersion = din.read();
		if(hashFileVersion > 2)
			throw new IOException("hash file list version not supported");
	}

	/**
	 * reads a hash file entry
	 * @param din the DataInputStream to read from
	 * @return the HashFileEntry
	 * @throws IOException if there was an IO-Error
	 */
	public HashFileEntry readEntry(DataInputStream din) throws IOException
	{
		byte[] buf = new byte[16];

		din.readFully(buf, 0, 16);
		long pos = din.readLong();
		long date = 1000L * din.readLong();

		long size = -1;
		if(hashFileVersion == 2)
			size = din.readLong();

		if(pos == -1)
			return null;
		// Version 1 records carry no data hash, so it is left null.
		return new HashFileEntry(buf, null, pos, date, size, true);
	}

	/**
	 * saves the content of this hash file list into a OutputStream
	 * @param out th OutputStream to write into
	 * @param closeOut if true the OutputStream will be closed after the operation
	 * @throws IOException if there was an I/O-error
	 */
	public void save(OutputStream out, boolean closeOut) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(MAGIC);
		out.write(VER);
		Iterator iter = entryList.iterator();
		while(iter.hasNext())
		{
			HashFileEntry entry = (HashFileEntry)iter.next();
			// Each record is a 16-byte name hash, the position and the date in seconds: 32 bytes.
			out.write(entry.getNameHash(), 0, 16);
			dout.writeLong(entry.getPos());
			dout.writeLong(entry.getDate() / 1000);
		}
		// The end record has the same 32-byte layout: zero hash, position -1, date 0, so readEntry
		// consumes it whole.
		dout.writeLong(0);
		dout.writeLong(0);
		dout.writeLong(-1);
		dout.writeLong(0);

		if(closeOut)
			out.close();
	}

	/**
	 * get an iterator over all hash file entries of this hash file list
	 * @return the Iterator
	 */
	public Iterator<HashFileEntry> iterator()
	{
		return entryList.iterator();
	}

	/**
	 * add a new entry to this hash file list
	 * @param entry the entry to be added
	 */
	public void addEntry(HashFileEntry entry)
	{
		// Unlike HashFile, no date range is kept here.
		entryList.add(entry);
	}

	/**
	 * get the number of files in this hash file list
	 * @return the number of files.
	 */
	public int size()
	{
		return entryList.size();
	}

	/**
	 * get the byte size of this hash file list
	 * @return the byte size
	 */
	public int getByteSize()
	{
		// Counts the header and entries but not the 32-byte end record; 10 entries give 325 while
		// save writes 357.
		return 5 + entryList.size() * 32;
	}
}
