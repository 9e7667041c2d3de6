package com.jalvelio.agentconsole.search;

import com.jalvelio.agentconsole.restore.RestorePanel;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreSet;

import java.awt.Window;

/**
 * Delegate search results  restore to RestorePanel instance.  Performs all restore related functionality
 * needed by SearchDialog.
 */
public class RestorePanelDelegatingRestoreHandler implements RestoreHandler {

    /**
     * Every restore request from the dialog is forwarded to this panel.
     */
    private final RestorePanel restorePanel;

    public RestorePanelDelegatingRestoreHandler(RestorePanel restorePanel) {
        this.restorePanel = restorePanel;
    }

    @Override
    public void performRestore(ExtractOptions restoreOptions, Window owner, RestoreSet map) {
        // The panel takes the same three values in a different order: set, owner, then options.
        restorePanel.performRestoreFromList(map, owner, restoreOptions);
    }
}
