/*
 * JNI bindings for directory search and attribute queries; each native call fills the passed
 * FindData or FileAttributeData in place and returns an int code.
 */
package com.jalvelio.disk.win32;

class Win32Kernel {
    static {
        String arch = System.getProperty("os.arch");
        // Any os.arch containing 64, such as amd64, selects the x64 build; any other value, such
        // as x86, selects the x86 build.
        String libraryName = arch.contains("64") ? "a5disk-win32-x64" : "a5disk-win32-x86";
        System.loadLibrary(libraryName);
    }

    static final long INVALID_HANDLE_VALUE = -1;
    static final int ERROR_SUCCESS = 0;
    static final int ERROR_NO_MORE_FILES = 18;

    static final int FIND_FIRST_EX_LARGE_FETCH = 2;

    static native int FindFirstFile(
            String path,
            int fInfoLevelId,
            int fSearchOp,
            FindData findData);

    static native int FindNextFile(
            long findNativeHandle,
            FindData findData);

    static native int FindClose(long findNativeHandle);

    static native int GetFileAttributesEx(
            final String file,
            FileAttributeData fileAttributeData);
}
