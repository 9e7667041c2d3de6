package com.jalvelio.agentframework.plugin.todeprecate;

import java.io.File;

/** The file that holds a plug-in entry, with the name logged for it (by default the entry's plug-in path). */
public class PluginFile extends File {

	private static final long serialVersionUID = 1L;

	private String displayName;

	/**
	 * @param path the file
	 * @param originalPath the plug-in path of the entry
	 */
	public PluginFile(String path, String originalPath) {
		super(path);
		this.displayName = originalPath;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
