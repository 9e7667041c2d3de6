package com.jalvelio.agentconsole.wizard.account.model;

/**
 * The outcome of the account wizard shown on its last page: whether an existing account was reconnected, and the
 * account's user, group and storage limit.
 */
public class AccountResultModel
{
	private boolean reconnect;
	private String user;
	private String group;
	private String limit;

	public boolean isReconnect()
	{
		return reconnect;
	}

	public void setReconnect(boolean reconnect)
	{
		this.reconnect = reconnect;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getLimit()
	{
		return limit;
	}

	public void setLimit(String limit)
	{
		this.limit = limit;
	}
}
