package com.jalvelio.util.gui.xuml;

/** Shown data that can be loaded again. */
public interface Refreshable {

	void refresh();
}
