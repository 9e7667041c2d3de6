package com.jalvelio.util.gui;

/** A status to show: its kind (a {@link StatusListenerI} constant) and text. */
public class StatusEvent {

	public final int type;
	public final String text;

	public StatusEvent(int type, String text) {
		this.type = type;
		this.text = text;
	}
}
