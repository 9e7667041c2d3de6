package com.jalvelio.agentframework.accessctrl;

/**
 * XML-RPC interface to change the access control level of the agent.
 */
public interface AccessControlXmlRpc {
	/**
	 * Starts a task that changes the access control level; returns its tracking id.
	 */
	String startChangeAccessLevelTask(int newLevel, String password);
}
