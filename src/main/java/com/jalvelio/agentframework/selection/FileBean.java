/*
 * Snapshots a file's size, modification time, attributes and selection into a File subclass. The
 * overridden queries then answer from the stored values instead of the disk. It can be built from
 * explicit values, or from a real File whose properties are read once in the protected
 * constructor.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.util.file.FileAttrib;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

/**
 * A file with its size, time, attributes and selection as read when the bean was made, so that it can be listed
 * (and sent to the console) without touching the disk again.
 */
public class FileBean extends File implements Selectable {

	private static final long serialVersionUID = 1L;

	private final long size;

	private final long lastModified;

	private final Set<FileAttrib> attributes;

	private final String name;

	private final String typeDescription;

	private SelectionFlagSet selection;

	/**
	 * The given attributes are copied into a fresh EnumSet, so later changes to the caller's set
	 * don't reach the bean; a null set leaves it empty, and then every is and can query returns
	 * false.
	 */
	public FileBean(String path, long size, long lastModified, Set<FileAttrib> attributes, SelectionFlagSet selection,
			String name, String typeDescription) {
		super(path);
		this.size = size;
		this.lastModified = lastModified;
		this.attributes = EnumSet.noneOf(FileAttrib.class);
		if (attributes != null) {
			this.attributes.addAll(attributes);
		}
		this.selection = selection;
		this.name = name;
		this.typeDescription = typeDescription;
	}

	public FileBean(File file, SelectionFlagSet selection) {
		// isDirectory is asked of the real file only once, and the answer decides both the stored
		// size and the attributes.
		this(file, file.isDirectory(), selection);
	}

	protected FileBean(File file, boolean directory, SelectionFlagSet selection) {
		// A directory's size is stored as 0 rather than File.length(). Name and type description
		// stay null, so getName falls back to the path's last part.
		this(file.getPath(), directory ? 0 : file.length(), file.lastModified(), readAttributes(file, directory),
				selection, null, null);
	}

	private static Set<FileAttrib> readAttributes(File file, boolean directory) {
		// Exactly one of DIRECTORY or FILE is set, so for beans built from a File, isDirectory and
		// isFile never agree.
		Set<FileAttrib> result = EnumSet.of(directory ? FileAttrib.DIRECTORY : FileAttrib.FILE);
		if (file.canRead()) {
			result.add(FileAttrib.READABLE);
		}
		if (file.canWrite()) {
			result.add(FileAttrib.WRITABLE);
		}
		if (file.isHidden()) {
			result.add(FileAttrib.HIDDEN);
		}
		return result;
	}

	@Override
	public String getName() {
		// A name given at construction replaces the one derived from the path.
		return name != null ? name : super.getName();
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	@Override
	public long length() {
		return size;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public boolean isDirectory() {
		return attributes.contains(FileAttrib.DIRECTORY);
	}

	@Override
	public boolean isFile() {
		return attributes.contains(FileAttrib.FILE);
	}

	@Override
	public boolean isHidden() {
		return attributes.contains(FileAttrib.HIDDEN);
	}

	@Override
	public boolean canRead() {
		return attributes.contains(FileAttrib.READABLE);
	}

	@Override
	public boolean canWrite() {
		return attributes.contains(FileAttrib.WRITABLE);
	}

	@Override
	public SelectionFlagSet getSelectionFlagSets() {
		return selection;
	}

	@Override
	public void setSelectionFlagSet(SelectionFlagSet selection) {
		this.selection = selection;
	}

	@Override
	public Selection getSelection() {
		// A directory maps to the FOLDER node type, anything else to FILE; a null flag set yields
		// null.
		return selection != null ? selection.getSelection(isDirectory() ? BackupTreeNodeType.FOLDER : BackupTreeNodeType.FILE) : null;
	}

	@Override
	public void setSelection(Selection selection) {
		// A null selection stores an empty flag set rather than null, so getSelectionFlagSets
		// never returns null after this call.
		this.selection = selection != null ? new SelectionFlagSet(selection.getFlags()) : new SelectionFlagSet();
	}
}
