package com.jalvelio.agentframework.core;

/** Holds the run context; until one is set it is the service context. */
public class RunContextProviderImpl implements MutableRunContextProvider {

	private volatile RunContextI context;

	@Override
	public RunContextI getContext() {
		RunContextI result = context;
		return result != null ? result : RunContext.getInstance(RunContextI.Type.SERVICE);
	}

	@Override
	public void setContext(RunContextI context) {
		this.context = context;
	}
}
