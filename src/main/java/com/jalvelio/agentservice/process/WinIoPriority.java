/*
 * Windows IO priority built on JNA calls into kernel32 and framework helpers. The two queries read
 * the priority class of the whole current process and compare it with fixed values. The begin and
 * end calls switch the calling thread's background processing mode. Each method fetches the
 * kernel32 binding afresh, and the object keeps no state.
 */
package com.jalvelio.agentservice.process;

import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.util.os.windows.api.Kernel32;
import com.jalvelio.util.os.windows.api.WindowsJna;
import com.sun.jna.Pointer;

class WinIoPriority implements IoPriority {

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isNormal() {
        Kernel32 kernel32 = (Kernel32) WindowsJna.KERNEL32.get();
        Pointer process = kernel32.GetCurrentProcess();
        // 32 = NORMAL_PRIORITY_CLASS
        return kernel32.GetPriorityClass(process) == 32;
    }

    @Override
    public boolean isBackground() {
        Kernel32 kernel32 = (Kernel32) WindowsJna.KERNEL32.get();
        Pointer process = kernel32.GetCurrentProcess();
        // 64 = IDLE_PRIORITY_CLASS
        return kernel32.GetPriorityClass(process) == 64;
    }

    @Override
    public void beginBackground() throws IoPriorityChangeException {
        Kernel32 kernel32 = (Kernel32) WindowsJna.KERNEL32.get();
        kernel32.GetCurrentProcess();
        // GetLastError is read straight after the failed call, while the thread's last error still
        // belongs to it. Error 400 means the thread is already in background mode, so a repeated
        // begin succeeds without an exception.
        if (!Util.beginThreadBackgroundProcessingMode()) {
            int errorCode = kernel32.GetLastError();
            // 400 = ERROR_THREAD_MODE_ALREADY_BACKGROUND
            if (errorCode != 400) {
                throw new IoPriorityChangeException(
                        "SetPriorityClass(Background) Failed: errorCode=" + errorCode);
            }
        }
    }

    @Override
    public void endBackground() throws IoPriorityChangeException {
        Kernel32 kernel32 = (Kernel32) WindowsJna.KERNEL32.get();
        kernel32.GetCurrentProcess();
        // Ending background mode when the thread was never in it (401) is likewise treated as
        // success.
        if (!Util.endThreadBackgroundProcessingMode()) {
            int errorCode = kernel32.GetLastError();
            // 401 = ERROR_THREAD_MODE_NOT_BACKGROUND
            if (errorCode != 401) {
                throw new IoPriorityChangeException(
                        "SetPriorityClass(Normal) Failed: errorCode=" + kernel32.GetLastError());
            }
        }
    }
}
