package com.jalvelio.agentframework.gui;

/** Carries out the selection requests of a view (sends them to the service). */
public interface SelectRequestListenerI<T> {

	void sendRequest(SelectRequest<T> request);
}
