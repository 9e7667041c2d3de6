package com.jalvelio.agentframework.util;

import com.jalvelio.agentframework.gui.tasks.FileCopyTask;

import org.apache.log4j.Logger;

/** Moves program resources (cache, database, log folders) to another place. */
public final class ResourceUtils {

	private static final Logger log = Logger.getLogger(ResourceUtils.class);

	private ResourceUtils() {
	}

	/** Runs the copy task in this thread; true when all its files were moved. */
	public static boolean moveResource(FileCopyTask task) {
		try {
			task.run();
			return task.isSuccessful();
		} catch (RuntimeException x) {
			log.error("Moving resource failed", x);
			return false;
		}
	}
}
