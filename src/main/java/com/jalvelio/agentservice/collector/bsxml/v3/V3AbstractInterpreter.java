package com.jalvelio.agentservice.collector.bsxml.v3;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

/**
 * The base of the interpreters of version 3 backup set XML elements.
 */
public abstract class V3AbstractInterpreter extends BackupSetXmlAbstractInterpreter
{
	public V3AbstractInterpreter(InterpreterFactory factory, String name, NodeFlag... attribs)
	{
		super(factory, name, attribs);
	}
}
