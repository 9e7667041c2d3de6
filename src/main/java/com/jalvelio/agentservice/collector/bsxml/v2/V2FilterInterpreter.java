/*
 * Turns v2 "filter" elements into selection rules on the parent node instead of child nodes. Both
 * overloads, nanoxml and DOM, copy the parent's flags, add INCLUDED and PARTIAL, attach a rule,
 * log any failure and always return null. The DOM overload adds a rule only for a name known to
 * the filter manager.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.NamedFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentservice.collector.DefaultFileSelectionRule;

import java.util.EnumSet;
import java.util.Map;

import net.n3.nanoxml.IXMLElement;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class V2FilterInterpreter extends BackupSetXmlAbstractInterpreter {

	private final int priority;

	public V2FilterInterpreter(InterpreterFactory factory) {
		super(factory, "filter", new NodeFlag[] { NodeFlag.INCLUDED, NodeFlag.PARTIAL });
		// Computed once from the constructor flags, INCLUDED and PARTIAL, and used for every rule
		// this interpreter creates.
		this.priority = NodeFlag.getRulePriority(this.attributes);
	}

	public SelectionNode interpret(SelectionNode parent, IXMLElement element) {
		String name = element.getAttribute("name", null);
		if (name == null) {
			throw new IllegalStateException("Filter element of v2 selection XML must have a name attribute");
		}
		// A copy, so adding INCLUDED and PARTIAL leaves the parent's own flag set unchanged.
		EnumSet attribs = EnumSet.copyOf(parent.getAttributes());
		attribs.add(NodeFlag.INCLUDED);
		attribs.add(NodeFlag.PARTIAL);
		try {
			parent.addRule(new DefaultFileSelectionRule(name, null, attribs, this.priority));
		} catch (Exception e) {
			Logger.getLogger(V2FilterInterpreter.class).error(e);
		}
		return null;
	}

	public SelectionNode interpret(SelectionNode parent, Node element) {
		Map<String, String> props = getNodeAttributes(element);
		String name = props.get("name");
		if (name == null) {
			throw new IllegalStateException("Filter element of v2 selection XML must have a name attribute");
		}
		EnumSet attribs = EnumSet.copyOf(parent.getAttributes());
		attribs.add(NodeFlag.INCLUDED);
		attribs.add(NodeFlag.PARTIAL);
		try {
			FilterManagerI manager = Manager.getInstance().getCoreFactory().getFilterManager();
			// An unknown filter name is skipped silently and adds no rule.
			if (manager.containsFilterByName(name, true)) {
				parent.addRule(new NamedFileSelectionRule(this.priority, name, attribs));
			}
		} catch (Exception e) {
			Logger.getLogger(V2FilterInterpreter.class).error(e);
		}
		return null;
	}
}
