/*
 * Base of the two proxy kinds, holding host, port and credentials bound to XML by field; the
 * subclasses add no fields and differ only in which ProxyVisitor method accept calls.
 */
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A proxy server and its credentials.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Proxy")
public abstract class Proxy {
	private String hostName;
	/**
	 * 0 when no port was given.
	 */
	private int hostPort;
	private String userName;
	private String password;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getHostPort() {
		return hostPort;
	}

	public void setHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Lets callers handle HTTP and SOCKS proxies apart through ProxyVisitor instead of instanceof
	 * checks.
	 */
	public abstract void accept(ProxyVisitor visitor);
}
