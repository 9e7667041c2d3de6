package com.jalvelio.util.gui.xuml;

/** Carries out the requests of a text view (sends them to the plug-in of the node shown). */
public interface TextRequestListenerI {

	void sendRequest(TextRequest request);
}
