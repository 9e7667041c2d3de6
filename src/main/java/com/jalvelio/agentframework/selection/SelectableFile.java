package com.jalvelio.agentframework.selection;

import java.io.File;

/**
 * A file listed by the backup tree service, with its selection and whether it can be expanded in the tree.
 */
public class SelectableFile extends FileBean {

	private static final long serialVersionUID = 1L;

	private boolean expandable;

	public SelectableFile(File file, boolean directory) {
		super(file, directory, new SelectionFlagSet());
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
}
