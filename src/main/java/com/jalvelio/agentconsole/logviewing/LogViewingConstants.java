package com.jalvelio.agentconsole.logviewing;

/**
 *  various implementation-dependent constants needed for file manipulation
 *  during constructing and using the log GUIs
 *
 */
class LogViewingConstants {
    
    /**
     * The file size in bytes (1 MB) from which a log file is
     * treated as a large file.
     */
    public static final long THRESHOLD =  1048576L; 
    
    /** The total number of bytes copied when paging in a large log file. */
    public static final int PAGE = 16384;
    /** The total number of bytes read when searching for a LF to move by one line. */
    public static final int LINE = 1024;
}
