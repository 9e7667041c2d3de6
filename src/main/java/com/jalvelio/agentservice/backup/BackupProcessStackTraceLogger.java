/*
 * Records a stack trace of the calling code, tagged with a message, both to the log4j logger and
 * appended to a given file.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Stack trace logger for backup process.
 *
 * @see StackTraceLogger
 */
public class BackupProcessStackTraceLogger implements StackTraceLogger {
    private static final Logger log = Logger.getLogger(BackupProcessStackTraceLogger.class);

    @Override
    public void log(File file, String message) {
        try {
            // Throwing and immediately catching captures the caller's current stack trace in an
            // exception that carries the message.
            throw new RuntimeException(message);
        } catch (Exception e) {
            log.error("Exception", e);
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(new FileWriter(file, true));
                // Each entry starts with the current date and the resolved user and computer name
                // template. The trace follows, and then three CRLF pairs as a separator.
                writer.write(new Date() + " " + StringUtils.resolveEnvStrTemplate("%USERNAME% @ %ComputerName%") + ": ");
                e.printStackTrace(writer);
                writer.write("\r\n\r\n\r\n");
                writer.flush();
            } catch (Exception f) {
                // Write and close failures are logged and never passed on to the caller.
                log.error("Error writing to file " + file.getName() + ", Exception", f);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception f) {
                        log.error("Error closing file " + file.getPath() + ", Exception", f);
                    }
                }
            }
        }
    }
}
