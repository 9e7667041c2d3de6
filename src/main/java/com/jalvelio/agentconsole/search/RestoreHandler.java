/*
 * Interface for restoring a set of backup entries with the given extract options, owned by a
 * window.
 */
package com.jalvelio.agentconsole.search;

import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreSet;

import java.awt.Window;

interface RestoreHandler {
    void performRestore(ExtractOptions restoreOptions, Window owner, RestoreSet map);
}
