/*
 * Turns a version 6 network element into a network share node carrying the interpreter's base
 * flags and the element's flags, with a selection derived from them. Its children are not
 * interpreted.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.Map;

import org.w3c.dom.Node;

public class V6NetworkVolumeInterpreter extends V6AbstractInterpreter
{
	public V6NetworkVolumeInterpreter(InterpreterFactory factory)
	{
		super(factory, "network");
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		Map<String, String> props = getNodeAttributes(element);
		String name = props.get("name");
		String url = props.get("url");
		if(name == null && url == null)
			throw new IllegalStateException("Network element of v6 selection XML must either have a name or url attribute");

		// Either attribute stands in for the other, so a share given only a url uses that url as
		// its name too.
		if(name == null) name = url;
		if(url == null) url = name;

		SelectionNode result = nodeFactory.createNetworkShareNode(parent, name, url);
		result.getAttributes().addAll(attributes);
		result.getAttributes().addAll(getAttributes(element));
		Selection sel = Selection.getInstance(result.getAttributes());
		result.setSelection(sel);
		return result;
	}
}
