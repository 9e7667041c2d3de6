/*
 * Builds the localised "Phase x of y" style prefix for progress messages from a phase index and a
 * total.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.locale.MessageBundle;

import java.text.MessageFormat;

public class PhaseDescriptor {

    private final MessageBundle messageBundle;
    private final int index;
    private final int total;

    public PhaseDescriptor(MessageBundle messageBundle, int index, int total) {
        this.messageBundle = messageBundle;
        this.index = index;
        this.total = total;
    }

    public String formatPrefix() {
        // Index and total fill the pattern's first and second arguments. MessageFormat applies
        // locale number formatting, so 1234 may appear as "1,234".
        return MessageFormat.format(messageBundle.getString("PROGRESS_Phase"), Integer.valueOf(index), Integer.valueOf(total)) + ": ";
    }
}
