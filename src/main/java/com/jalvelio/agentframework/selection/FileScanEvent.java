package com.jalvelio.agentframework.selection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

/**
 * Files found in a folder by a backup set scan; the last event of a scan is marked done.
 */
public class FileScanEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final File folder;

	private final boolean done;

	private final List<File> files;

	public FileScanEvent(BackupSetI source, File folder, boolean done, List<File> files) {
		super(source);
		this.folder = folder;
		this.done = done;
		this.files = files != null ? new ArrayList<File>(files) : new ArrayList<File>(0);
	}

	/**
	 * Copy of an event with another done state.
	 */
	public FileScanEvent(FileScanEvent event, boolean done) {
		this(event.getSource(), event.folder, done, event.files);
	}

	@Override
	public BackupSetI getSource() {
		return (BackupSetI) super.getSource();
	}

	public File getFolder() {
		return folder;
	}

	public Collection<File> getFiles() {
		return files;
	}

	public boolean isDone() {
		return done;
	}
}
