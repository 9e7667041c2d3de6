package com.jalvelio.util.gui.guimanager;

/** A validation failure shown in a message box with its own title. */
public class CustomValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String title;

	public CustomValidationException(String title, String message) {
		super(message);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
