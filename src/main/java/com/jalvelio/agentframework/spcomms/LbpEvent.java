package com.jalvelio.agentframework.spcomms;

import java.util.EventObject;

/**
 * A status event of a storage platform connection; the id names what happened.
 */
public class LbpEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int id;

	public LbpEvent(Object source, int id) {
		super(source);
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
