package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;

import javax.swing.ImageIcon;

/** A file row of a file table: checked, excluded, or checked by a filter. */
public class FileCheckData {

	private boolean checked;
	private boolean excluded;
	private boolean filterChecked;

	public boolean isChecked() {
		return checked;
	}

	/** Checks (or unchecks) the file; a checked file is not excluded. */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			excluded = false;
		}
	}

	public boolean isExcluded() {
		return excluded;
	}

	/** Excludes (or not) the file; an excluded file is not checked. */
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
		if (excluded) {
			checked = false;
		}
	}

	/** Whether a file filter, not the user, checked the file. */
	public boolean isFilterChecked() {
		return filterChecked;
	}

	public void setFilterChecked(boolean filterChecked) {
		this.filterChecked = filterChecked;
	}

	/** The check column's icon of the file's state. */
	public ImageIcon getIcon() {
		return ImageCache.getIcon(excluded ? AppImage.EXCLUDED_FILE : checked ? AppImage.INCLUDED_FILE : AppImage.FILE);
	}
}
