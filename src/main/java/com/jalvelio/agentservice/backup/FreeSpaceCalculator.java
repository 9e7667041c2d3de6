package com.jalvelio.agentservice.backup;

import java.io.File;

/**
 * Reports usable bytes on the partition holding a file; lookup failures surface as exceptions.
 */
public interface FreeSpaceCalculator {

	/**
	 * Get the number of usable bytes of space available to the partition in which the file lives.
	 *
	 * @return free space, in bytes
	 */
	long getFreeSpace(File d) throws Exception;

}
