/*
 * Puts the calling thread into Windows background processing mode through native Util calls on
 * dip() and takes it out on up(). Alongside this it lowers the Java thread priority to 4 and later
 * restores the priority seen just before the dip. When OperatingSystem.isWinVistaPlus() is false,
 * both calls do nothing and dip() returns false. Any exception is logged and swallowed, including
 * the RuntimeException raised when a native call reports false. Failures therefore show only as a
 * false result from dip() or an unchanged dipped flag.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.os.OperatingSystem;

import org.apache.log4j.Logger;

/**
 * An implementation of {@link PriorityControl} using a native method.
 * Begins and ends thread background processing mode after checking the os is Windows Vista or better.
 */
public class Win2008ThreadPriorityControl implements PriorityControl {

	private static final Logger log = Logger.getLogger(Win2008ThreadPriorityControl.class);

    private final com.jalvelio.agentframework.logging.Logger logger; // Not referenced.
    private final MessageBundle messageBundle;

    private int defaultPriority = 5;
    private boolean dipped;

	public Win2008ThreadPriorityControl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle messageBundle) {
        if ( logger == null ) {
            throw new ArgumentNullException("logger");
        }
        if ( messageBundle == null ) {
            throw new ArgumentNullException("messageBundle");
        }

        this.logger = logger;
        this.messageBundle = messageBundle;
	}

    public boolean dip() {
        // Returns true without further native calls when the thread is already dipped.
        if ( dipped || !OperatingSystem.isWinVistaPlus() ) {
            return dipped;
        }

        try {
            defaultPriority = Thread.currentThread().getPriority(); // Probably 5 by default
            Thread.currentThread().setPriority( 4 );
            if(!Util.beginThreadBackgroundProcessingMode()) {
                throw new RuntimeException("SetThreadPriority(Background) Failed");
            }
            log.debug( messageBundle.getString("B_P_Background_thread_mode_set") );
            dipped = true;
        } catch (Exception e) {
            log.debug( messageBundle.getString("B_P_Background_thread_mode_set_error") );
            log.warn("Failed to set thread priority using native code.", e);
        }

        return dipped;
	}

	public void up() {
        if ( !dipped || !OperatingSystem.isWinVistaPlus() ) {
            return;
        }

        try {
            // Background mode is left before the Java priority is restored. up() must run on the
            // thread that called dip(), since both act on the current thread.
            if(!Util.endThreadBackgroundProcessingMode()) {
                throw new RuntimeException("SetThreadPriority(Normal) Failed");
            }
            Thread.currentThread().setPriority(defaultPriority);
            dipped = false;
        } catch (Exception e) {
            log.debug(messageBundle.getString("B_P_Background_thread_mode_set_error"));
            log.warn("Failed to restore thread priority using native code.", e);
        }
	}
}
