package com.jalvelio.util.gui.guimanager;

/** Brings controls up to date with the state of the form (e.g. enables them). */
public abstract class Rule {

	public abstract void apply();
}
