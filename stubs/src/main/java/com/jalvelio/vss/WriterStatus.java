/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import org.w3c.dom.Element;

/** A writer's state and failure, as its <writer> element of the description gives them. */
public class WriterStatus {

	private static final String[] STATES = { "Unknown", "Stable", "Waiting for freeze", "Waiting for thaw",
			"Waiting for post snapshot", "Waiting for backup complete", "Failed at identify",
			"Failed at prepare backup", "Failed at prepare snapshot", "Failed at freeze", "Failed at thaw",
			"Failed at post snapshot", "Failed at backup complete", "Failed at pre restore", "Failed at post restore",
			"Failed at backup shutdown" };

	private final Element element;

	WriterStatus(Element element) {
		this.element = element;
	}

	/** @return the text of a VSS_WRITER_STATE */
	public static String getStateMessage(int state) {
		return state >= 0 && state < STATES.length ? STATES[state] : "State " + state;
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public byte[] getWriterId() {
		return VssBase.parseGuid(element.getAttribute("id"));
	}

	public byte[] getInstanceId() throws VssException {
		String instance = Description.optional(element, "instance");
		if (instance == null)
			throw new VssException("No instance id for writer " + getName());
		return VssBase.parseGuid(instance);
	}

	/** @return the VSS_WRITER_STATE */
	public int getState() {
		return Description.intAttribute(element, "state");
	}

	/** @return the writer's failure (an HRESULT), 0 for none */
	public int getFailure() {
		return Description.intAttribute(element, "failure");
	}

	/** @return the text of a writer failure HRESULT */
	public String getFailureMessage(int failure) {
		switch (failure) {
		case 0:
			return "No error";
		case 0x800423F0:
			return "The shadow copy contains only a subset of the writer's data";
		case 0x800423F1:
			return "The writer ran out of resources";
		case 0x800423F2:
			return "The writer timed out";
		case 0x800423F3:
			return "The writer failed with a retryable error";
		default:
			return String.format("The writer failed (0x%08X)", failure);
		}
	}

	@Override
	public String toString() {
		return getName() + ": " + getStateMessage(getState());
	}
}
