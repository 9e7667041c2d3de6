/*
 * Tries a preferred PriorityControl first and a fallback second. A DipState records which one
 * accepted the dip, so up() restores only that one. The state returns to None after up(), so a
 * later dip() starts again with the preferred control.
 */
package com.jalvelio.agentservice.throttling;

public class PreferredPriorityControl implements PriorityControl {

    private enum DipState { None, Preferred, Fallback };

    private final PriorityControl preferredControl;
    private final PriorityControl fallbackControl;
    private DipState dipped = DipState.None;

    public PreferredPriorityControl(PriorityControl preferredControl, PriorityControl fallbackControl) {
        this.preferredControl = preferredControl;
        this.fallbackControl = fallbackControl;        
    }

    public boolean dip() {
        if ( dipped != DipState.None ) {
            return true;
        }

        if ( preferredControl.dip() ) {
            dipped = DipState.Preferred;
            return true;
        }

        // Reached only when the preferred control declined; otherwise the fallback is never
        // consulted.
        if ( fallbackControl.dip() ) {
            dipped = DipState.Fallback;
        }
        return true;
    }

    public void up() {
        switch ( dipped ) {
            case None:
                return;
            case Preferred:
                preferredControl.up();
                break;
            case Fallback:
                fallbackControl.up();
                break;
        }

        dipped = DipState.None;        
    }

}
