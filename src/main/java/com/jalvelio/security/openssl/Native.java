/*
 * Loads the JNI library once, when this class is first initialized, from the working directory.
 * CheckLibrary lets callers fail fast with the recorded OS, architecture and attempted path.
 */
package com.jalvelio.security.openssl;

import java.io.File;

import org.apache.log4j.Logger;

class Native
{
    private static final Logger log = Logger.getLogger(Native.class);

    private static final String libraryName = "jalvelio-openssl-jni";

    private static boolean nativeLibraryLoaded = false;

    private static String errorMessage = "";

    static
    {
        String arch = System.getProperty("os.arch").toLowerCase();

        // For example, os.arch "amd64" yields "jalvelio-openssl-jni64", which mapLibraryName turns
        // into libjalvelio-openssl-jni64.so on Linux; other architectures get no suffix.
        if (arch.contains("amd64") || arch.contains("x86_64") || arch.contains("sparc"))
        {
            arch = "64";
        }
        else
        {
            arch = "";
        }

        String fullLibraryName = libraryName + arch;
        String systemLibraryName = System.mapLibraryName(fullLibraryName);

        String nativeLibPath = System.getProperty("user.dir") + File.separator + systemLibraryName;

        try
        {
            // Catching Throwable also covers UnsatisfiedLinkError, so class initialization still
            // succeeds and the flag stays false.
            System.load(nativeLibPath);

            nativeLibraryLoaded = true;
        }
        catch (Throwable e)
        {
            log.error("Failed to load native library: '" + nativeLibPath, e);
        }

        if (!nativeLibraryLoaded)
        {
            errorMessage = String.format("load native library failed: os.name=%s os.arch=%s nativeLibPath=%s", System.getProperty("os.name"), System.getProperty("os.arch"), nativeLibPath);
        }
    }

    public static void CheckLibrary()
    {
        // Loading is never retried, so this throws on every call once loading has failed.
        if (!nativeLibraryLoaded)
        {
            throw new RuntimeException(errorMessage);
        }
    }

}
