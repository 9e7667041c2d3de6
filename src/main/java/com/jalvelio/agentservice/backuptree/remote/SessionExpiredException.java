package com.jalvelio.agentservice.backuptree.remote;

/**
 * Thrown when no session with the given id can be found.
 */
public class SessionExpiredException extends RuntimeException
{
	/**
	 * The id that was looked up; it is boxed and may be null.
	 */
	private Integer requestedSessionId;
	
	public SessionExpiredException(Integer requestedSessionId)
	{
		this.requestedSessionId = requestedSessionId;
	}
	
	public Integer getId()
	{
		return requestedSessionId;
	}
}
