package com.jalvelio.agentframework.rez;

import java.io.File;

/** Locates the program's runtime files. */
public interface ApplicationFiles {

	File getFile(AppFile file);

	/** The file's absolute path. */
	String getFileName(AppFile file);
}
