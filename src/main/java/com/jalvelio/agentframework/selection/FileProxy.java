package com.jalvelio.agentframework.selection;

import java.io.File;

/**
 * Something standing for a file.
 */
public interface FileProxy {

	File getFile();
}
