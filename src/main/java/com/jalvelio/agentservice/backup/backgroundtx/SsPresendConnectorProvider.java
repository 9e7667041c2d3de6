/*
 * Builds a new SsPresendConnector on each call, using the same logger, SSL flag and connection
 * builder every time.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;

public class SsPresendConnectorProvider
{
	private final Logger logger;
	private final boolean useSsl;
	private final SpConnectionBuilder connectionBuilder;


	public SsPresendConnectorProvider(Logger logger, boolean useSsl, SpConnectionBuilder connectionBuilder)
	{
		this.logger = logger;
		this.useSsl = useSsl;
		this.connectionBuilder = connectionBuilder;
	}


	public SsPresendConnector getPresendConnector()
	{
		return new SsPresendConnector(logger, useSsl, connectionBuilder);
	}
}
