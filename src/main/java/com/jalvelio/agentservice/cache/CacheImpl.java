package com.jalvelio.agentservice.cache;

import com.jalvelio.agentframework.cache.Cache;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

public class CacheImpl implements Cache {

	/**
	 * Clear the cache.
	 * 
	 * @throws IndexException if there happened an error.
	 */
	public void clear() throws IndexException
	{
		// The cache is held by the index model, so clearing it deletes the model's cache.
		IndexModel m = BackupCoreFactory.getIndexModel();
		m.deleteCache();
	}

}
