package com.jalvelio.agentservice.collector;

/**
 * Words the progress message of a {@link SizeCalcTask}.
 */
public interface SizeCalcTaskMessageFormatter {
	/**
	 * @param items the files counted so far
	 * @param nodes the folders walked so far
	 * @param totalSize the size of the files counted so far
	 * @param folder the folder being walked
	 */
	String format(long items, long nodes, long totalSize, String folder);
}
