package com.jalvelio.agentframework.core;

/** Holds the run context of the process. */
public interface MutableRunContextProvider {

	RunContextI getContext();

	void setContext(RunContextI context);
}
