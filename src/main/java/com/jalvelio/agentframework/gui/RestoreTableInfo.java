package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.index.shared.SearchData;

/** A row of the restore file table: a backed up file and whether it is checked for restore. */
public class RestoreTableInfo extends FileCheckData {

	/** The file of a row: its path, size and modification time, equal to every Fdata of the same path. */
	public static final class FileData extends Fdata {

		public final String filepath;
		public final long size;
		public final long time;

		FileData(String filepath, long size, long time) {
			super(filepath);
			this.filepath = filepath;
			this.size = size;
			this.time = time;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Fdata && filepath.equals(((Fdata) o).getAbsoluteFileName());
		}

		@Override
		public int hashCode() {
			return filepath.hashCode();
		}
	}

	private final FileData fileData;

	public RestoreTableInfo(Fdata file, boolean checked) {
		fileData = file instanceof FileData ? (FileData) file : file instanceof SearchData
				? new FileData(file.getAbsoluteFileName(), ((SearchData) file).getSize(), ((SearchData) file).getDate())
				: new FileData(file.getAbsoluteFileName(), 0, 0);
		setChecked(checked);
	}

	public FileData getFileData() {
		return fileData;
	}
}
