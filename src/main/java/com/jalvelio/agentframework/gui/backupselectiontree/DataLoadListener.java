package com.jalvelio.agentframework.gui.backupselectiontree;

/** Receives data loaded in the background for a source, chunk by chunk. */
public interface DataLoadListener<S, D> {

	/**
	 * @param sort whether the data received so far is complete enough to be sorted and shown
	 * @param data the chunk, or null at the end
	 */
	void addData(boolean sort, S source, D data);
}
