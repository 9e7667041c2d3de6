package com.jalvelio.agentservice.account;

/** The dial-up connection an account is reached through: the connection's name and its credentials. */
public class DialupSettingsDao {

	private final String connection;
	private final String username;
	private final String password;

	public DialupSettingsDao(String connection, String username, String password) {
		this.connection = connection;
		this.username = username;
		this.password = password;
	}

	public String getConnection() {
		return connection;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
