package com.jalvelio.agentframework.brc;

/**
 * An entry of a hash file: the hashes of a file's name and data, and where its data stands.
 */
public interface HashFileEntryI {
	byte[] getNameHash();

	byte[] getDataHash();

	/**
	 * Where the entry's data stands; getSize gives how much there is.
	 */
	long getPos();

	long getSize();

	boolean isCompressed();
}
