package com.jalvelio.util.gui.guimanager;

import java.util.Map;

/** A form that reads and writes its settings itself instead of through a {@link GuiManager}. */
public interface FormManagerI {

	void setValues(Map<String, Object> settings);

	Map<String, Object> getValues() throws Exception;

	/** Removes settings the form no longer uses from the map about to be saved. */
	void cleanOldSettings(Map<String, Object> settings);

	void enableControls();
}
