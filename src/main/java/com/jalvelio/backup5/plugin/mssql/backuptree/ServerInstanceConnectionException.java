package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.backup5.plugin.mssql.ServerInstance;

/**
 * This exception is thrown whenever we cannot open a connection to a SQL Server instance.
 * All textual information can be derived by the <code>getMessage()</code> method.
 *
 * No printing (logging in this case) is performed.
 */
public class ServerInstanceConnectionException extends RuntimeException {

    private final ServerInstance instance;

	public ServerInstanceConnectionException(final ServerInstance instance, final Throwable cause) {
        super(cause);
        this.instance = instance;
	}

    /**
     * Message has the form "Failed to connect to host:port" followed by the cause's message. It
     * needs a non-null instance and cause.
     */
    @Override public String getMessage() {
        return "Failed to connect to " + instance.getServer() + ":" + instance.getPort() + "\n" + getCause().getMessage();
    }
}
