/*
 * Switches the process into background I/O mode through an IoPriority object on dip() and back out
 * on up(), logging each change with MessageBundle texts through log4j. When IoPriority reports no
 * support, nothing happens and dip() returns false, which PreferredPriorityControl treats as a
 * decline. A failure of the native call is logged and swallowed, so a failed dip() returns false
 * and the flag stays unchanged.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.process.IoPriority;
import com.jalvelio.agentservice.process.IoPriorityChangeException;
import com.jalvelio.util.exceptions.ArgumentNullException;

import org.apache.log4j.Logger;

/**
 * An implementation of {@link PriorityControl} using a native method. 
 */
public class ProcessIoPriorityControl implements PriorityControl {

    private static final Logger log = Logger.getLogger(ProcessIoPriorityControl.class);

    private final com.jalvelio.agentframework.logging.Logger logger; // Not referenced.
    private final MessageBundle messageBundle;
    private final IoPriority ioPriority;
    private boolean dipped = false;

    public ProcessIoPriorityControl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle messageBundle, IoPriority ioPriority) {
        this.ioPriority = ioPriority;

        if ( logger == null ) {
            throw new ArgumentNullException("logger");
        }
        if ( messageBundle == null ) {
            throw new ArgumentNullException("messageBundle");
        }
        if ( ioPriority == null ) {
            throw new ArgumentNullException("ioPriority");
        }

        this.logger = logger;
        this.messageBundle = messageBundle;
    }

    public boolean dip() {
        // Returns the current flag, so a second dip() reports true without calling
        // beginBackground() again.
        if ( dipped || !ioPriority.isSupported() ) {
            return dipped;
        }

        try {
            ioPriority.beginBackground();
            log.debug( messageBundle.getString("B_P_Background_process_mode_set") );
            dipped = true;
        } catch (IoPriorityChangeException e) {
            log.debug(messageBundle.getString("B_P_Background_process_mode_set_error"));
            log.warn("Failed to set process priority using native code.", e);
        }

        return dipped;
    }

    public void up() {
        if ( !dipped || !ioPriority.isSupported() ) {
            return;
        }

        try {
            ioPriority.endBackground();
            log.info("Backup priority set to normal.");
            // Cleared only after endBackground() succeeds, so a failed restore leaves dipped true
            // and up() can be called again.
            dipped = false;                    
        } catch (IoPriorityChangeException e) {
            log.debug(messageBundle.getString("B_P_Background_process_mode_set_error"));
            log.warn("Failed to restore process priority using native code.", e);
        }
    }

}
