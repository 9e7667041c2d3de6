package com.jalvelio.agentframework.os.win32;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.sun.jna.Memory;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;

import java.io.IOException;

/** Windows helpers: product type, file ids and times, background I/O mode of a thread, services, COM+ catalog. */
public final class Util {

	private static final int THREAD_MODE_BACKGROUND_BEGIN = 0x00010000;

	private static final int THREAD_MODE_BACKGROUND_END = 0x00020000;

	private Util() {
	}

	/** @return the product type: 1 workstation, 2 domain controller, 3 server; -1 if unknown */
	public static int GetProductType() {
		WinNT.OSVERSIONINFOEX info = new WinNT.OSVERSIONINFOEX();
		return Kernel32.INSTANCE.GetVersionEx(info) ? info.getProductType() : -1;
	}

	/** Puts the calling thread into background processing mode (low I/O and memory priority). */
	public static boolean beginThreadBackgroundProcessingMode() {
		return Kernel32.INSTANCE.SetThreadPriority(Kernel32.INSTANCE.GetCurrentThread(), THREAD_MODE_BACKGROUND_BEGIN);
	}

	public static boolean endThreadBackgroundProcessingMode() {
		return Kernel32.INSTANCE.SetThreadPriority(Kernel32.INSTANCE.GetCurrentThread(), THREAD_MODE_BACKGROUND_END);
	}

	/** @return the NTFS file reference number of a file or folder */
	public static long getFileId(String path) throws IOException {
		Memory info = Win32Calls.fileInformation(path);
		return Win32Calls.unsigned(info.getInt(44), info.getInt(48));
	}

	public static void getFileInformationMinimal(String path, FileInformationMinimal result) throws IOException {
		Memory info = Win32Calls.fileInformation(path);
		result.fileSize = Win32Calls.unsigned(info.getInt(32), info.getInt(36));
		result.ftLastWriteTime = Win32Calls.toJavaTime(Win32Calls.unsigned(info.getInt(24), info.getInt(20)));
	}

	/** Stops a service and waits until it has stopped. */
	public static void StopService(String name) {
		W32ServiceManager manager = new W32ServiceManager();
		manager.open(Winsvc.SC_MANAGER_CONNECT);
		try {
			W32Service service = manager.openService(name, Winsvc.SERVICE_STOP | Winsvc.SERVICE_QUERY_STATUS);
			try {
				service.stopService();
			} finally {
				service.close();
			}
		} finally {
			manager.close();
		}
	}

	/** Restores the COM+ registration database from a file saved by the COM+ writer. */
	public static void RegDBRestore(String file) {
		ComThread.InitSTA();
		try {
			ActiveXComponent catalog = new ActiveXComponent("COMAdmin.COMAdminCatalog");
			Dispatch.call(catalog, "RestoreREGDB", file);
		} finally {
			ComThread.Release();
		}
	}
}
