/*
 * Callback that logs a file along with a type string.
 */
package com.jalvelio.agentservice.backup;

import java.io.File;

public interface StackTraceLogger {
    void log(File exception, String type);
}
