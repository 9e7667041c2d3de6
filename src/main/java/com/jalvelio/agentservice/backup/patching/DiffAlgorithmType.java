package com.jalvelio.agentservice.backup.patching;

/**
 * Chooses how a file's differences are calculated; DiffStrategy.algorithmForFile picks one per
 * file.
 */
public enum DiffAlgorithmType {
	/**
	 * Divides the file into chunks, and only calculates differences to these chunk hashes.
	 * No previous versions of the source file are needed.
	 */
	DELTA_BLOCK,
	
	/**
	 * Compares the source file to one particular (old) version of the source file. 
	 */
	BINARY_PATCH;
	
}
