/*
 * Contract for one step that applies settings to a selection editor.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.selection.SelectionModelEditor;

public interface SelectionModelConfigurator {
   void configure(SelectionModelEditor editor);
}
