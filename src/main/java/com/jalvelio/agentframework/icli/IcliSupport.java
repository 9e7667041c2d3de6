package com.jalvelio.agentframework.icli;

import java.util.Iterator;

/**
 * Plug-in interface that contributes ICLI namespaces.
 */
public interface IcliSupport {

	/** @return namespace classes, instantiated per command; may be null */
	Iterator<Class<?>> getIcliClasses();

	/** @return namespace objects; may be null */
	Iterator<?> getIcliObjects();
}
