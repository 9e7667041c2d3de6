package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.gui.PluginNode;

/** A folder of the old file selection. */
public interface DirInfoI extends PluginNode {

	/** A volume (drive root). */
	boolean isDrive();

	/** A network share mapped as a volume. */
	boolean isUNCDrive();

	/** A node standing for a folder found elsewhere (e.g. the user's documents). */
	boolean isVirtual();

	void setVirtual(boolean virtual);

	/** The folder's path, ending with a separator. */
	String getDirAbsolutePath();

	boolean isChecked();

	boolean isExcluded();

	void setChecked(boolean checked);

	void setExcluded(boolean excluded);

	/** Removes the selections of the folder and its files. */
	void clearSelection();

	/** Whether the folder (or, if recursive, something below it) has a selection. */
	boolean hasSelectionInfo(boolean recursive);
}
