package com.jalvelio.agentframework.rez;

/** Kinds of files the program writes, by extension. */
public enum AppFileTypes {
	CACHE_FILE(".cache"),
	FOOTPRINT_FILE(".fpf"),
	CUSTOM_COMPRESSED_FILE(".z");

	private final String extensionWithDot;

	AppFileTypes(String extensionWithDot) {
		this.extensionWithDot = extensionWithDot;
	}

	public String getExtensionWithDot() {
		return extensionWithDot;
	}
}
