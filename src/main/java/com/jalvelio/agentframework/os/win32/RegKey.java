package com.jalvelio.agentframework.os.win32;

import com.sun.jna.platform.win32.WinReg;

/** An open registry key, by its full name (e.g. "HKEY_LOCAL_MACHINE\SOFTWARE\..."). */
public class RegKey {

	public static final RegKey HKLM = new RegKey(WinReg.HKEY_LOCAL_MACHINE, "HKEY_LOCAL_MACHINE", 2);

	final WinReg.HKEY handle;

	private final String name;

	private final int disposition;

	RegKey(WinReg.HKEY handle, String name, int disposition) {
		this.handle = handle;
		this.name = name;
		this.disposition = disposition;
	}

	public String getName() {
		return name;
	}

	/** @return how the key was opened: 1 newly created, 2 it existed */
	public int getDisposition() {
		return disposition;
	}

	@Override
	public String toString() {
		return name;
	}
}
