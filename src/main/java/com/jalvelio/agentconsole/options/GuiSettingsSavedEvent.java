package com.jalvelio.agentconsole.options;

/**
 * Event signalling that the GUI settings were saved.
 */
public class GuiSettingsSavedEvent {
}
