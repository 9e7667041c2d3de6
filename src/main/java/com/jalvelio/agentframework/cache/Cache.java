package com.jalvelio.agentframework.cache;

import com.jalvelio.agentframework.index.IndexException;

/**
 * XML-RPC interface to the local cache.
 */
public interface Cache {
	/**
	 * Drops the whole local cache; fails with IndexException.
	 */
	void clear() throws IndexException;
}
