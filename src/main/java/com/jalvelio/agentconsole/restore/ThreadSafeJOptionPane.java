package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Provides a thread-safe way for showing a JOptionPane. Implementation to be
 * used with SwingUtilities.invokeAndWait.
 */
class ThreadSafeJOptionPane implements Runnable {
    Component owner;
    Object message;
    /**
     * Read through getResult after run has finished; it is 0 before then.
     */
    int result;
    MessageBundle messages;

    /**
     * Constructor.
     *
     * @param owner the Component that the message dialog should parented to
     * @param message the Object message to show.
     */
    public ThreadSafeJOptionPane(Component owner, Object message) {
        this.owner = owner;
        this.message = message;
        // The bundle is fixed at construction, so dialog texts use the locale current at that
        // time.
        messages = AppLocale.getCurrent().getMainRes();
    }

    /**
     * Implement Runnable interface.
     */
    @Override
    public void run() {
        // The result is an index into this array: Yes 0, No 1, Overwrite_All 2, Skip_All 3.
        Object[] options = {
            messages.getString("Yes"), messages.getString("No"),
            messages.getString("Overwrite_All"),
            messages.getString("Skip_All")
        };
        // options[1] makes "No" the default button.
        result = JOptionPane.showOptionDialog(owner, message,
                                              messages.getString("Overwrite_file"),
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.WARNING_MESSAGE,
                                              null,
                                              options,
                                              options[1]);

        // A closed dialog counts as "No".
        if (result == JOptionPane.CLOSED_OPTION) {
            // CLOSED_OPTION is -1 and NO_OPTION is 1, which is also the index of the "No" button.
            result = JOptionPane.NO_OPTION;
        }
    }

    /**
     * Return result of the JOptionPane.showOptionDialog.
     * @return the result.
     */
    public int getResult() {
        return result;
    }
}
