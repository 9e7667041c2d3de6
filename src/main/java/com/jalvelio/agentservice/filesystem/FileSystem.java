package com.jalvelio.agentservice.filesystem;

import java.io.File;

/** Where the backup writes its work files (patched index, cache files). */
public interface FileSystem {

	FileInfo getFileInfo(File file);
}
