/*
 * Copies every file of a source folder tree that the parameters accept into a target folder,
 * mirroring sub-folder names, and deletes each original once it is copied unless originals are to
 * be kept. run first calls beforeCopy, which can stop the task, then walks the tree recursively,
 * and records whether the walk finished without an IOException in a volatile flag read through
 * isSuccessful.
 */
package com.jalvelio.agentframework.gui.tasks;

import com.jalvelio.util.gui.FileCopyParameters;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/** Copies (or moves) the files of a folder, and its sub-folders, to another folder. */
public class FileCopyTask implements Runnable {

	private static final Logger log = Logger.getLogger(FileCopyTask.class);

	protected final FileCopyParameters params;

	private volatile boolean successful;

	public FileCopyTask(FileCopyParameters params) {
		this.params = params;
	}

	/** Checks the folders before copying; false stops the task. */
	public boolean beforeCopy() {
		File to = params.getTo();
		if (!params.getFrom().isDirectory()) {
			log.warn("Nothing to copy: no folder " + params.getFrom());
			return false;
		}
		// A target that is missing and cannot be created stops the task before anything is copied.
		if (!to.isDirectory() && !to.mkdirs()) {
			log.error("Could not create folder " + to);
			return false;
		}
		// Comparing absolute files makes a relative and an absolute path to the same folder count
		// as equal, so a folder is never copied onto itself.
		return !to.getAbsoluteFile().equals(params.getFrom().getAbsoluteFile());
	}

	@Override
	public void run() {
		// Cleared first so a run stopped by beforeCopy or an exception reports failure, even after
		// an earlier successful run.
		successful = false;
		if (!beforeCopy()) {
			return;
		}
		try {
			copy(params.getFrom(), params.getTo());
			successful = true;
		} catch (IOException e) {
			log.error("Could not copy " + params.getFrom() + " to " + params.getTo(), e);
		}
	}

	private void copy(File from, File to) throws IOException {
		// listFiles answers null when the folder cannot be read, which aborts the whole walk
		// rather than skipping the folder.
		File[] children = from.listFiles();
		if (children == null) {
			throw new IOException("Cannot list " + from);
		}
		for (File child : children) {
			File target = new File(to, child.getName());
			if (child.isDirectory()) {
				copy(child, target);
			} else if (params.accepts(child.getName())) {
				// The true flag keeps the source file's last-modified date on the copy.
				FileUtils.copyFile(child, target, true);
				// Files already copied or moved stay where they are when a later delete fails.
				if (!params.isKeepOriginals() && !child.delete()) {
					throw new IOException("Cannot delete " + child);
				}
			}
		}
	}

	/** Whether the last run copied all its files. */
	public boolean isSuccessful() {
		return successful;
	}
}
