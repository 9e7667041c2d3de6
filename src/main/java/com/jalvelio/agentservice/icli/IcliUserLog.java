/*
 * Implements UserLog by writing each message to an ICLI output as one line. Each line has an
 * optional level prefix and, for errors given a Throwable, the stack trace appended.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.logging.UserLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class IcliUserLog implements UserLog {
    private static final Logger log = Logger.getLogger(IcliUserLog.class);

    private final IcliOutput output;
    
    public IcliUserLog(IcliOutput output) {
        this.output = output;
    }
    
    /**
     * Close and flush do nothing, so the wrapped output stays open after this log is closed.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void logError(String str) {
        writeLine("Error", str, null);
    }

    @Override
    public void logError(String str, Throwable t) {
        writeLine("Error", str, t);
    }

    /**
     * Plain messages pass a null level, so they carry no prefix.
     */
    public void logMessage(String str) {
        writeLine(null, str, null);
    }

    public void logWarning(String str) {
        writeLine("Warning", str, null);
    }

    /**
     * As in the file logger, write failures are only logged, and an interrupted write sets the
     * thread's interrupt flag again.
     */
    private void writeLine(String level, String message, Throwable exception) {
        try {
            this.output.writeLine(format(level, message, exception));
        } catch (InterruptedIOException ex) {
            log.debug("Writing log message to icli output interrupted.", ex);
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            log.error("Error writing log message to Icli output.", ex);
        }
    }

    /**
     * Level "Warning" with message "disk low" gives "Warning: disk low". A null or empty level
     * gives the message alone. An exception adds a line separator and its full stack trace inside
     * the same string.
     */
    private String format(String level, String message, Throwable exception) {
        final StringWriter writer = new StringWriter();
        if (level != null && level.length() > 0) {
            writer.append(level);
            writer.append(": ");
        }
        writer.append(message);
        if (exception != null) {
            writer.write(IcliConstants.LINE_SEPERATOR);
            exception.printStackTrace(new PrintWriter(writer));                
        }
        return writer.toString();
    }
}
