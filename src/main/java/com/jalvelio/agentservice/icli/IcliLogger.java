/*
 * Sends a file logger's plain, error and warning messages to an ICLI output, one line each,
 * prefixing "Error: " or "Warning: " as needed.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.UserLog;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

public class IcliLogger extends AbstractFileLogger {

    private static final Logger log = Logger.getLogger(IcliLogger.class);
    private final IcliOutput output;

    public IcliLogger(IcliOutput output, UserLog userLog) {
        super(userLog);
        this.output = output;
    }

    /**
     * The public methods lock on this logger, so lines from several threads are written one at a
     * time.
     */
    @Override
    public synchronized void prlog(String str) {
        writeLine(str);
    }

    @Override
    public synchronized void prlogErr(String str) {
        writeLine("Error: " + str);
    }

    @Override
    public synchronized void prlogWarn(String str) {
        writeLine("Warning: " + str);
    }

    /**
     * Write failures are logged, not thrown. An interrupted write restores the thread's interrupt
     * flag so the caller can still detect the interruption.
     */
    private void writeLine(String text) {
        try {
            output.writeLine(text);
        } catch (InterruptedIOException ex) {
            log.debug("Writing log message to icli output interrupted.", ex);
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            log.error("Error writing log message to Icli output.", ex);
        }
    }
}
