package com.jalvelio.util.os.windows.api;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

/**
 * Windows libraries bound over JNA, loaded on first use.
 */
public enum WindowsJna {
	KERNEL32("kernel32", Kernel32.class);

	private final String libraryName;
	private final Class<? extends Library> api;
	private Library instance;

	WindowsJna(String libraryName, Class<? extends Library> api) {
		this.libraryName = libraryName;
		this.api = api;
	}

	/** @return the bound library, an instance of its interface */
	public synchronized Library get() {
		if (instance == null) {
			instance = Native.load(libraryName, api, W32APIOptions.DEFAULT_OPTIONS);
		}
		return instance;
	}
}
