package com.jalvelio.guiutil;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;

/** Windows-only helpers, over JNA. */
public final class Win32Util {

	private Win32Util() {
	}

	/**
	 * Brings the top-level window of the title to the foreground (Java's toFront does not on Windows) and posts it
	 * the program's progress message WM_USER + code.
	 */
	public static void sendProgressMessage(String windowTitle, int code) {
		HWND window = User32.INSTANCE.FindWindow(null, windowTitle);
		if (window != null) {
			User32.INSTANCE.SetForegroundWindow(window);
			User32.INSTANCE.PostMessage(window, WinUser.WM_USER + code, new WPARAM(0), new LPARAM(0));
		}
	}
}
