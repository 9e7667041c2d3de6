package com.jalvelio.agentframework.selection;

import java.util.EventListener;

/**
 * Listens to the selection of the backup tree.
 */
public interface SelectionListener extends EventListener {
}
