package com.jalvelio.agentframework.search;

/**
 * XML-RPC interface to search the backed up files, on the storage platform or in the local cache.
 */
public interface SearchXmlRpc {
	String startSearchSpTask(String query, int resultLimit, String startDate, String endDate);

	String startSearchCacheTask(String query, int resultLimit);
}
