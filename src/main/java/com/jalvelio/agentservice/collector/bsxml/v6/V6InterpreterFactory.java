/*
 * Registers one interpreter per version 6 element, each built with this factory. The flags and
 * default interpreter go to the base factory unchanged.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.Set;

public class V6InterpreterFactory extends InterpreterFactory
{
	public V6InterpreterFactory(Set<NodeFlag> attribs, BackupSetXmlInterpreter defaultInterpreter)
	{
		super(attribs, defaultInterpreter);

		add(new V6SelectionInterpreter(this));
		add(new V6VolumeInterpreter(this));
		add(new V6FolderInterpreter(this));
		add(new V6FileInterpreter(this));
		add(new V6FilterInterpreter(this));
		add(new V6PluginInterpreter(this));
		add(new V6WriterInterpreter(this));
		add(new V6ComponentInterpreter(this));
		add(new V6ScheduleInterpreter(this));
	}

	private void add(BackupSetXmlAbstractInterpreter interpreter)
	{
		// Each interpreter is keyed by its own element name, so the names set in the interpreter
		// constructors decide which elements each one handles.
		put(interpreter.getElementName(), interpreter);
	}
}
