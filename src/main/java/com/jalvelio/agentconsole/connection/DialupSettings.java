package com.jalvelio.agentconsole.connection;

/**
 * The dial-up connection the agent dials before it connects: the connection's name and its credentials.
 */
public class DialupSettings
{
	private final String connection;
	private final String username;
	private final String password;

	public DialupSettings(String connection, String username, String password)
	{
		this.connection = connection;
		this.username = username;
		this.password = password;
	}

	public String getConnection()
	{
		return connection;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}
}
