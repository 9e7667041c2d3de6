/*
 * Holds a dial-up connection name with its user name and password, bound to XML by field; an
 * absent element leaves its field null.
 */
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The dial-up connection to use and its credentials.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dialup")
public class Dialup {
	private String connection;
	private String userName;
	private String password;

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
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
}
