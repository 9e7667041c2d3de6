package com.jalvelio.util.file.nativefs.mac;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;

/**
 * Receives the application menu's About, Preferences and Quit of macOS (through java.awt.Desktop) and passes
 * them to the handle methods, which subclasses override.
 */
public class MacApplicationListenerProxy
{
    public MacApplicationListenerProxy()
    {
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported())
            return;
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_ABOUT))
            desktop.setAboutHandler(e -> handleAbout());
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES))
            desktop.setPreferencesHandler(e -> handlePreferences());
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
            desktop.setQuitHandler((e, response) -> {
                if (handleQuit())
                    response.performQuit();
                else
                    response.cancelQuit();
            });
    }

    /** @return whether the event was handled */
    public boolean handleAbout()
    {
        return false;
    }

    /** @return whether the event was handled */
    public boolean handlePreferences()
    {
        return false;
    }

    /** @return whether the system may quit the application now */
    public boolean handleQuit()
    {
        return true;
    }
}
