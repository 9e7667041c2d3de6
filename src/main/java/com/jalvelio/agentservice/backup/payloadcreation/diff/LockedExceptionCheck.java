package com.jalvelio.agentservice.backup.payloadcreation.diff;

import java.io.IOException;
import java.util.Locale;

/**
 * a very hackish check to verify if IOExceptions are probably caused by locked
 * files
 */
public class LockedExceptionCheck {

    private final String lockedStr;

    /**
     * The keyword is chosen once, from the default locale at construction time; only German gets a
     * translated keyword.
     */
    public LockedExceptionCheck() {
        String lStr = "locked";
        if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            lStr = "gesperrt";
        }
        this.lockedStr = lStr;
    }

    public boolean isLockedException(IOException e) {
        String message = e.getMessage();
        if (message == null) {
            return false;
        }

        // A case-sensitive substring match, so a capitalised keyword is not found.
        if (message.contains(lockedStr)) {
            return true;
        }

        // message of a file held open by another process
        return message.startsWith("The process cannot access");
    }
}
