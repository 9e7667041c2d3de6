package com.jalvelio.agentframework.gui.options;

import java.util.EventObject;

/** A change made by an option page, or its request. */
public class OptionPanelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String password;
	private final boolean registered;
	private final int securityLevel;

	public OptionPanelEvent(Object source) {
		this(source, null);
	}

	/** The database password changed to the given one. */
	public OptionPanelEvent(Object source, String password) {
		this(source, password, false, 0);
	}

	public OptionPanelEvent(Object source, String password, boolean registered, int securityLevel) {
		super(source);
		this.password = password;
		this.registered = registered;
		this.securityLevel = securityLevel;
	}

	public String getPassword() {
		return password;
	}

	public boolean isRegistered() {
		return registered;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}
}
