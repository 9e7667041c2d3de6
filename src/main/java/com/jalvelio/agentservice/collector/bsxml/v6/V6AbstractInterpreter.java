/*
 * Base for version 6 element interpreters, adding two helpers: one reads selection flags from an
 * XML node, the other merges the selection flags of a node's rules. Folder interpretation uses the
 * merged flags to give a folder a rule-based selection.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public abstract class V6AbstractInterpreter extends BackupSetXmlAbstractInterpreter
{
	public V6AbstractInterpreter(InterpreterFactory factory, String name, NodeFlag ... attribs)
	{
		super(factory, name, attribs);
	}

	protected Set<NodeFlag> getAttributes(Node node)
	{
		return SelectionUtils.getAttributes(node);
	}

	/**
	 * Merges the flags of every rule on the node and drops low priority sources. It returns null
	 * when there are no rules or when the merged set holds neither INCLUDED nor EXCLUDED, so
	 * callers only get a set that says include or exclude.
	 */
	protected Set<NodeFlag> getRuleSelectionFlags(SelectionNode node)
	{
		if(node == null) return null;
		List<SelectionRule> rules = node.getNodeRules();
		if(rules == null || rules.size() == 0) return null;
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		for(SelectionRule rule : rules)
		{
			result.addAll(rule.getSelectionFlags());
		}

		result = NodeFlag.removeLowPrioritySources(result);
		if(!(result.contains(NodeFlag.INCLUDED) || result.contains(NodeFlag.EXCLUDED))) return null;
		return result;
	}
}
