/*
 * Turns a version 6 file element into a file system node under the parent. The node is flagged
 * FILE plus the element's own flags and gets a selection derived from them. No children of a file
 * element are interpreted.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.Map;

import org.w3c.dom.Node;

public class V6FileInterpreter extends V6AbstractInterpreter
{
	public V6FileInterpreter(InterpreterFactory factory)
	{
		super(factory, "file", NodeFlag.FILE);
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		Map<String, String> props = getNodeAttributes(element);
		final String name = props.get("name");
		// The name must be present and must not contain a backslash, so "a\b.txt" is rejected
		// while "b.txt" passes.
		if(name == null) throw new IllegalStateException("Invalid filename (null)");
		if(name.indexOf('\\') >= 0) throw new IllegalStateException(
				String.format("Invalid filename %s ('\\' not allowed)", name));

		SelectionNode result = nodeFactory.createFileSystemNode(parent, name);
		result.getAttributes().addAll(attributes);
		result.getAttributes().addAll(getAttributes(element));

		// The selection is built from the merged flags, so it has to follow both addAll calls.
		Selection sel = Selection.getInstance(result.getAttributes());
		result.setSelection(sel);

		return result;
	}
}
