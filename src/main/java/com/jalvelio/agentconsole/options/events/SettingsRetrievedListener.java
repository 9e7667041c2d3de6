/*
 * Callback for receiving a retrieved settings map keyed by string.
 */
package com.jalvelio.agentconsole.options.events;

import java.util.Map;

public interface SettingsRetrievedListener {

    public void handleSettingsRetrieved (Map<String, Object> settings);
}
