/*
 * Three levels of detail table refresh, from none to complete.
 */
package com.jalvelio.agentconsole.backup;

public enum DetailTableRefreshAction {
	None, UpdateSelectionState, CompleteRefresh
}
