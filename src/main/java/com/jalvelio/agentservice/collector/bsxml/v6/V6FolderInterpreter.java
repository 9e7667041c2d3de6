/*
 * Turns a version 6 folder element into a file system node flagged FOLDER plus the element's
 * flags, and interprets its children under it. It may then replace the node's selection with one
 * drawn from the rules those children added.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class V6FolderInterpreter extends V6AbstractInterpreter
{
	public V6FolderInterpreter(InterpreterFactory factory)
	{
		super(factory, "folder", NodeFlag.FOLDER);
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		Map<String, String> props = getNodeAttributes(element);
		final String name = props.get("name");
		if(name == null) throw new IllegalStateException("No folder name on node");
		if(name.length() > 0 && name.indexOf('\\') >= 0)
			throw new IllegalStateException("Folder names longer than 1 character cannot contain '/'");

		SelectionNode result = nodeFactory.createFileSystemNode(parent, name);
		result.getAttributes().addAll(attributes);
		result.getAttributes().addAll(getAttributes(element));
		Selection sel = Selection.getInstance(result.getAttributes());
		result.setSelection(sel);

		// Children go first because filter children add their rules to this node, and
		// getRuleSelectionFlags reads those rules.
		Collection<SelectionNode> chnodes = interpretChildren(result, element);
		result.addChildren(chnodes);

		Set<NodeFlag> ruleFlags = getRuleSelectionFlags(result);
		// Rule flags apply only when they hold INCLUDED or EXCLUDED and the folder's selection is
		// absent or not persistent, so a persistent selection on the folder takes precedence over
		// its filters.
		if(ruleFlags != null && ruleFlags.size() > 0 && (sel == null || !sel.persistent()))
		{
			ruleFlags.add(NodeFlag.FOLDER);
			ruleFlags.add(NodeFlag.FILTERED);
			result.setSelectionSet(ruleFlags);
		}

		return result;
	}
}
