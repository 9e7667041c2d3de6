package com.jalvelio.agentservice.brc;

import com.jalvelio.agentframework.brc.HashFileEntryI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class for reading, writing and updating hash file lists.
 *
 */
public class HashFile
{
	/**
	 * Every header starts with this four-byte value, followed by one version byte.
	 */
	static final int MAGIC = 0x2FB0B9FC;
	static final int VER = 0x03;
	private final ArrayList<HashFileEntry> entryList;
	private int hashFileVersion;
	/**
	 * Dates are in milliseconds. With no added entries, save writes Long.MAX_VALUE / 1000 as the
	 * start and 0 as the end.
	 */
	private long startDate = Long.MAX_VALUE;
	private long endDate = 0;

	/**
	 * Creates an empty HashFile object.
	 */
	public HashFile()
	{
		entryList = new ArrayList<HashFileEntry>();
	}

	/**
	 * Loads contents from an InputStream.
	 * @param in the InputStream containing the data to be added to this HashFileList.
	 * @param closeInput if true, the InputStream will be closed after the load process
	 * @throws IOException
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
	 * Reads the header of the hash file list.
	 * @param din the data input stream.
	 * @throws java.io.IOException if there was an error reading the data.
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
	 * Reads a hash file entry.
	 * @param din the data input stream.
	 * @return a hash file entry or null if there are no entries anymore.
	 * @throws IOException if there was an error reading the data.
	 */
	public HashFileEntry readEntry(DataInputStream din) throws IOException
	{
		byte[] buf = new byte[16];

		din.readFully(buf, 0, 16);
		long pos = din.readLong();
		// Dates are stored in seconds and kept in milliseconds.
		long date = 1000L * din.readLong();

		long size = -1;
		if(hashFileVersion == 2)
			size = din.readLong();

		// The end record is read in full before its -1 position is checked, so it has the length
		// of an entry: 32 bytes, or 40 in version 2.
		if(pos == -1)
			return null;
		return new HashFileEntry(buf, new byte[0], pos, date, size, true);
	}

	/**
	 * Saves the data to an OutputStream.
	 * @param out the OutputStream the data will be send to.
	 * @param closeOut if true, the output will be closed after the save process.
	 * @throws IOException if there was an input-output error.
	 */
	public void save(OutputStream out, boolean closeOut) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(MAGIC);
		// Writing to out directly keeps the byte order, since DataOutputStream passes each write
		// through without buffering.
		out.write(VER);
		
		//start date of operation
		dout.writeLong(startDate / 1000);

		//end date of operation
		dout.writeLong(endDate / 1000);

		//algorithm to check for existing elements (0=binary search (with compression), 1=java hash map, 2=sqlite database)
		dout.writeByte(0);

		//compression (0=none), only used for target
		dout.writeInt(0);

		dout.writeInt(entryList.size());

		Iterator iter = entryList.iterator();
		while(iter.hasNext())
		{
			HashFileEntryI entry = (HashFileEntry)iter.next();

			// A hash that is not 16 bytes is written as 32 bytes, so it must hold at least that
			// many.
			boolean md5 = entry.getDataHash().length == 16;
			//hash algorithm (1=md5, 2=sha256)
			if(md5)
				dout.writeByte(1);
			else
				dout.writeByte(2);
			
			//hash data
			out.write(entry.getDataHash(), 0, md5 ? 16 : 32);

			//file size
			dout.writeLong(entry.getSize());

			//check method (0=none, 1=crc32)
			dout.writeShort(0);

			//entry information (0=none, 1=volume information, 2=check data)
			boolean resume = entry.getPos() > 0;
			// A position follows only when this byte is not 0, so the two checks must stay in
			// step.
			dout.writeByte(resume ? (entry.isCompressed() ? 1 : 2) : 0);

			if(entry.getPos() > 0)
			{
				dout.writeLong(entry.getPos());
			}
		}

		if(closeOut)
			out.close();
	}

	/**
	 * get an Iterator over all HashFileEntries
	 * @return the Iterator.
	 */
	public Iterator<HashFileEntry> iterator()
	{
		return entryList.iterator();
	}

	/**
	 * add a HashFileEntry
	 * @param entry the HashFileEntry to be added.
	 */
	public void addEntry(HashFileEntry entry)
	{
		entryList.add(entry);

		// Only entries added here widen the date range; entries from load leave it unchanged.
		if(entry.getDate() < startDate)
			startDate = entry.getDate();
		if(entry.getDate() > endDate)
			endDate = entry.getDate();
	}

	/**
	 * gets the number of files in this hash file list.
	 * @return number of files.
	 */
	public int size()
	{
		return entryList.size();
	}

	/**
	 * gets the approximate byte size of this hash file list.
	 * @return the byte size
	 */
	public int getByteSize()
	{
		// Four magic bytes and one version byte, then 32 bytes per entry; 10 entries give 325.
		return entryList.size() * 32 + 5;
	}
}
