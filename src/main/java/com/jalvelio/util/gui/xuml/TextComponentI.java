package com.jalvelio.util.gui.xuml;

import javax.swing.JComponent;

/** A detail view showing a node's data, given as text (possibly in chunks). */
public interface TextComponentI {

	JComponent getComponent();

	/** Shows the data (a chunk of it). */
	void setText(String text);

	/** All the data has been given. */
	void complete();

	/** Forgets the data shown. */
	void clear();

	/** Told when the view's data changed and should be loaded again. */
	void addRefreshListener(Refreshable listener);

	/** Carries out the view's requests. */
	void addRequestListener(TextRequestListenerI listener);
}
