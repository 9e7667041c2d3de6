package com.jalvelio.util.os.windows.api;

import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The kernel32.dll functions the agent calls directly.
 */
public interface Kernel32 extends StdCallLibrary {

	/** @return the pseudo handle of the current process */
	Pointer GetCurrentProcess();

	/** @return the priority class of the process, e.g. 32 = NORMAL_PRIORITY_CLASS */
	int GetPriorityClass(Pointer hProcess);

	int GetLastError();
}
