package com.jalvelio.agentservice.collector.bsxml.v3;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentservice.collector.bsxml.v6.V6ComponentInterpreter;
import com.jalvelio.agentservice.collector.bsxml.v6.V6FileInterpreter;
import com.jalvelio.agentservice.collector.bsxml.v6.V6FilterInterpreter;
import com.jalvelio.agentservice.collector.bsxml.v6.V6FolderInterpreter;

import java.util.Set;

/**
 * Interpreter factory for the version 3 to 5 backup set XML: its own selection, volume, plug-in and writer elements;
 * folders, files, filters and components as the later versions write them.
 */
public class V3InterpreterFactory extends InterpreterFactory
{
	public V3InterpreterFactory(Set<NodeFlag> attribs, BackupSetXmlInterpreter defaultInterpreter)
	{
		super(attribs, defaultInterpreter);

		add(new V3SelectionInterpreter(this));
		add(new V3VolumeInterpreter(this));
		add(new V6FolderInterpreter(this));
		add(new V6FileInterpreter(this));
		add(new V6FilterInterpreter(this));
		add(new V3PluginInterpreter(this));
		add(new V3WriterInterpreter(this));
		add(new V6ComponentInterpreter(this));
	}

	private void add(BackupSetXmlAbstractInterpreter interpreter)
	{
		put(interpreter.getElementName(), interpreter);
	}
}
