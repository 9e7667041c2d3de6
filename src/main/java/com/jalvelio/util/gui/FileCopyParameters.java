package com.jalvelio.util.gui;

import java.io.File;

/** What a file copy task copies: the files of a folder (all, or those whose names end so) to another folder. */
public class FileCopyParameters {

	private File from;
	private File to;
	private final boolean keepOriginals;
	private final String[] nameEndings;
	private final String childFolderStart;

	/**
	 * @param keepOriginals false to delete each file once copied (a move)
	 * @param nameEndings the endings of the names of the files to copy (e.g. ".log"), or null for all files
	 * @param childFolderStart a child folder of both folders to copy instead, or null
	 */
	public FileCopyParameters(File from, File to, boolean keepOriginals, String[] nameEndings, String childFolderStart) {
		this.from = from;
		this.to = to;
		this.keepOriginals = keepOriginals;
		this.nameEndings = nameEndings;
		this.childFolderStart = childFolderStart;
	}

	public File getFrom() {
		return from;
	}

	public void setFrom(File from) {
		this.from = from;
	}

	public File getTo() {
		return to;
	}

	public void setTo(File to) {
		this.to = to;
	}

	public boolean isKeepOriginals() {
		return keepOriginals;
	}

	public String getChildFolderStart() {
		return childFolderStart;
	}

	/** Whether the file of the name is to be copied. */
	public boolean accepts(String name) {
		if (nameEndings == null) {
			return true;
		}
		for (String ending : nameEndings) {
			if (name.toLowerCase().endsWith(ending.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
