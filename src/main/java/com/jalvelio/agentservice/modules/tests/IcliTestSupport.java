/*
 * Supplies the command framework with no command objects and two command classes, IcliTestCommands
 * and IcliIndexCommands.
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.icli.IcliSupport;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.Iterator;

public class IcliTestSupport implements IcliSupport {
	@Override
	public Iterator<Class<?>> getIcliObjects() {
		return null;
	}

	@Override
	public Iterator<Class<?>> getIcliClasses() {
		Class<?>[] c = new Class<?>[] {IcliTestCommands.class, IcliIndexCommands.class};
		return Itq.from(c).iterator();
	}
}
