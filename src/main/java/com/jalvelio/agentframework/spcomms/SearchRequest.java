package com.jalvelio.agentframework.spcomms;

/**
 * A search of the stored backups. It runs in the restore group; the property request=find tells the server.
 */
public class SearchRequest extends LbpRequest {
	private final String queryString;

	/**
	 * @param queryString the query as sent, e.g. "search=*.doc";limit=10
	 */
	public SearchRequest(String queryString, PasswordRequestor requestor) {
		super(requestor);
		this.queryString = queryString;
	}

	public String getQueryString() {
		return queryString;
	}

	@Override
	public int getRequestGroupID() {
		return 1;
	}
}
