/*
 * Interpreter registered for the "component" tag with the PLUGIN flag. interpret ignores the
 * element and always returns null, so component entries add no nodes to the tree.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import org.w3c.dom.Node;

public class V2ComponentInterpreter extends BackupSetXmlAbstractInterpreter {

	public V2ComponentInterpreter(InterpreterFactory factory) {
		super(factory, "component", new NodeFlag[] { NodeFlag.PLUGIN });
	}

	public SelectionNode interpret(SelectionNode parent, Node element) {
		return null;
	}
}
