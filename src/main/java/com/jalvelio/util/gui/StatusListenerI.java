package com.jalvelio.util.gui;

/** Shows the status of the console's connection to the service (e.g. in the status bar). */
public interface StatusListenerI {

	int INFO = 0;
	int WARNING = 1;
	int ERROR = 2;
	int FATAL = 3;

	void statusChanged(StatusEvent event);
}
