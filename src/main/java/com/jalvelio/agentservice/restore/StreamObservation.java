/*
 * Holds a stream event type and the hash entry it concerns; the one-argument constructor leaves
 * the entry null.
 */
package com.jalvelio.agentservice.restore;

public class StreamObservation {

	private String type;
	private ExtHashEntry entry;

	public StreamObservation(final String type) {
		this(type, null);
	}

	public StreamObservation(final String type, final ExtHashEntry entry) {
		this.type = type;
		this.entry = entry;
	}

	public String getType() {
		return type;
	}

	public ExtHashEntry getEntry() {
		return entry;
	}

}
