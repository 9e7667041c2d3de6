package com.jalvelio.agentframework.core;

import com.jalvelio.util.eq.EqObject;

/** Implemented by plug-ins that add objects to environment queries. */
public interface EqSupport {

	/** Receives the objects a plug-in adds, each under a name and aliases. */
	interface Registry {
		/**
		 * Aliases may be empty; the object is then known by its name alone.
		 */
		void registerObject(EqObject object, String name, String... aliases);
	}

	/**
	 * Called with the registry to fill through registerObject.
	 */
	void registerEqObjects(Registry registry);
}
