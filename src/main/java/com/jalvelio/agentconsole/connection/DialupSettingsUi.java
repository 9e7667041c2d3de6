/*
 * invokeUi lets the user edit dialup settings; when it returns true, ConnectionPanel reads the
 * result from getData.
 */
package com.jalvelio.agentconsole.connection;

public interface DialupSettingsUi {
    boolean invokeUi(DialupSettings settings);
    DialupSettings getData();
}
