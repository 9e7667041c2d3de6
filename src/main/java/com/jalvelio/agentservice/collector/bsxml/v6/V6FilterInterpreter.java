/*
 * Turns a version 6 filter element into a selection rule on the parent node instead of a node of
 * its own. The rule's flags merge the element's flags with the parent's source flags. They are
 * marked FILTERED, never PERSISTENT, and carry exactly one of INCLUDED or EXCLUDED, and the rule
 * priority is derived from them. Without custom text a named filter rule is added; otherwise a
 * custom rule is added.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.NamedFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentservice.collector.DefaultFileSelectionRule;
import com.jalvelio.util.text.StringUtils;

import java.util.EnumSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class V6FilterInterpreter extends V6AbstractInterpreter
{
	public V6FilterInterpreter(InterpreterFactory factory)
	{
		super(factory, "filter");
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		Map<String, String> props = getNodeAttributes(element);
		String name = props.get("name");
		final String custom = props.get("custom");
		// INCLUDED is passed as the fallback, and any result other than EXCLUDED is treated as an
		// include below.
		final NodeFlag select = NodeFlag.getSelectionFlag(props.get("select"), NodeFlag.INCLUDED);

		if(name == null && custom == null)
			throw new IllegalStateException("Filter element of v6 selection XML must either have a name or custom attribute");

		final EnumSet<NodeFlag> flags = EnumSet.copyOf(getAttributes(element));
		flags.addAll(NodeFlag.getSourceFlags(parent.getAttributes()));
		flags.add(NodeFlag.FILTERED);
		flags.remove(NodeFlag.PERSISTENT);
		if(select == NodeFlag.EXCLUDED)
		{
			flags.add(NodeFlag.EXCLUDED);
			flags.remove(NodeFlag.INCLUDED);
		}
		else
		{
			flags.add(NodeFlag.INCLUDED);
			flags.remove(NodeFlag.EXCLUDED);
		}
		// Priority is computed only after the flags are final, so both the include or exclude
		// choice and the removal of PERSISTENT count toward it.
		final int priority = NodeFlag.getRulePriority(flags);

		if(!StringUtils.hasText(custom))
		{
			FilterManagerI manager = Manager.getInstance().getCoreFactory()
				.getFilterManager();
			// A named rule is added only when the filter manager knows the name. An unknown name
			// is skipped without logging.
			if(manager.containsFilterByName(name, true))
			{
				NamedFileSelectionRule rule = new NamedFileSelectionRule(priority, name, flags);
				parent.addRule(rule);
			}
			return null;
		}

		try
		{
			// If building the custom rule throws, the error is logged and the parent gets no rule.
			parent.addRule(new DefaultFileSelectionRule(name, custom, flags, priority));
		}
		catch(Exception e)
		{
			Logger.getLogger(V6FilterInterpreter.class).error(e);
		}
		// Always null, because a filter only adds rules to its parent.
		return null;
	}
}
