package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.selection.old.DirInfoLocal;

import java.util.List;

import net.n3.nanoxml.IXMLElement;

/** The old file selection: a tree of folders with their selected and excluded files. */
public interface SelectionFileSetI {

	DirInfoLocal getRoot();

	/** The folder of the path; made (with its parents) when create is true, else null when missing. */
	DirInfoLocal findNodeForPath(String path, boolean create);

	/** Tells of a selected volume that is not there now; true when the selection keeps it. */
	boolean onMissingVolume(String volume);

	/** The saved selections of the volumes that are missing. */
	List<IXMLElement> getMissingVolumes();
}
