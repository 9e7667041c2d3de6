package com.jalvelio.comutil;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;

/**
 * COM on the current thread, through JACOB (Windows only).
 */
public class COMInterface {

	/** The COINIT_MULTITHREADED mode of {@link #COMInit(int)}. */
	public static final int COINIT_MULTITHREADED = 0;

	private COMInterface() {
	}

	/**
	 * Joins COM: the multithreaded apartment for {@link #COINIT_MULTITHREADED}, a single-threaded one otherwise.
	 */
	public static void COMInit(int mode) {
		if (mode == COINIT_MULTITHREADED) {
			ComThread.InitMTA();
		} else {
			ComThread.InitSTA();
		}
	}

	public static void COMUnInit() {
		ComThread.Release();
	}

	/**
	 * Creates the COM object of a program id.
	 */
	public static IDispatch getIDispatch(String progId) {
		return new IDispatch(new ActiveXComponent(progId));
	}
}
