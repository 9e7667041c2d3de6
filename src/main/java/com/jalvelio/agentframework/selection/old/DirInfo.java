package com.jalvelio.agentframework.selection.old;

import java.io.Serializable;
import java.util.Set;
import java.util.Vector;

/**
 * A folder of the selection as the oldest versions stored it (a serialized tree); read only to upgrade such a
 * selection.
 */
public class DirInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public DirInfo parent;

	public Vector<DirInfo> children;

	/** the absolute path of the folder */
	public String path;

	public boolean checked;

	public boolean excluded;

	public Set<String> selectedFiles;

	public Set<String> excludedFiles;

	/** the names of the filters applied */
	public String[] filters;
}
