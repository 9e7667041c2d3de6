package com.jalvelio.agentservice.cache;

import com.jalvelio.agentservice.throttling.Throttling;

/**
 * Factory to get instances of the <tt>Cache</tt> interface.
 */
public class CacheFactory
{
	/**
	 * Returns the cache object without throttling.
	 * @return the cache.
	 */
	public static FileCacheImpl getInstance()
	{
		// The provider is set on every call, so the returned cache reflects this call's choice,
		// not an earlier one.
		FileCacheImpl c = FileCacheImpl.getInstance();
		c.setThrottlingProvider(null); //per default no throttling
		return c;
	}
	
	/**
	 * Returns the cache object with throttling.
	 * @return the cache.
	 */
	public static FileCacheImpl getInstanceWithThrottling(Throttling throttling)
	{
		FileCacheImpl c = FileCacheImpl.getInstance();
		c.setThrottlingProvider(throttling);
		return c;
	}
}
