/*
 * Registers under the writer element name with the PLUGIN flag. interpret ignores both arguments
 * and returns null, so neither the element nor its children produce nodes through this class.
 */
package com.jalvelio.agentservice.collector.bsxml.v3;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import org.w3c.dom.Node;

/*
 * The writer element is accepted but produces no selection node.
 */
public class V3WriterInterpreter extends BackupSetXmlAbstractInterpreter
{
	public V3WriterInterpreter(InterpreterFactory factory)
	{
		super(factory, "writer", new NodeFlag[]{NodeFlag.PLUGIN});
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		return null;
	}
}
