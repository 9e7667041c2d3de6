package com.jalvelio.agentframework.selection;

import java.util.EventListener;

/**
 * Receives the files a backup set scan finds.
 */
public interface FileScanListener extends EventListener {

	void filesScanned(FileScanEvent event) throws Exception;
}
