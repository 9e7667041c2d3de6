package com.jalvelio.agentframework.rez;

import java.io.File;

/** Locates the runtime files through {@link Files}. */
public class ApplicationFilesImpl implements ApplicationFiles {

	@Override
	public File getFile(AppFile file) {
		return Files.getFile(file);
	}

	@Override
	public String getFileName(AppFile file) {
		return Files.getFileName(file);
	}
}
