/*
 * Kinds of action on a node, from selection changes to share edits.
 */
package com.jalvelio.agentconsole.backup;

enum NodeAction {
	INCLUDE, EXCLUDE, DESELECT, FILTER, ADD_SHARE, REMOVE_SHARE
}
