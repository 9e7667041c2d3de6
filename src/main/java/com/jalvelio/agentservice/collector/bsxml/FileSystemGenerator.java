package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.NamedFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.nodes.NetworkVolumeNode;
import com.jalvelio.util.text.StringUtils;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes volumes, folders and files with their explicit selection (select="include" / "exclude") and the rules set
 * on them as filter elements (select="included" / "excluded", custom = the rule's definition unless it refers to a
 * named filter). Only selections and rules of the sources the factory allows are written; the global rules of the
 * administrator and the profile are not, they are set again when the backup set is read.
 */
public class FileSystemGenerator extends AbstractGenerator {

	private static final NodeFlag[] SOURCES = { NodeFlag.ADMINISTRATOR, NodeFlag.PROFILED, NodeFlag.USER };

	public FileSystemGenerator(SelectionGenerator factory, Document document) {
		super(factory, document);
	}

	public void generate(Element parent, SelectionNode node) {
		if (node instanceof NetworkVolumeNode) {
			try {
				this.factory.getGenerator(BackupTreeNodeType.NETWORK).generate(parent, node);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		BackupTreeNodeType type = node.getNodeType();
		String element = type == BackupTreeNodeType.VOLUME ? "volume" : type == BackupTreeNodeType.FILE ? "file" : "folder";
		generate(parent, node, element, node.getName());
	}

	protected void generate(Element parent, SelectionNode node, String elementName, String name) {
		Element element = createElement(elementName);
		setAttribute(element, "name", name);
		Set<NodeFlag> selection = getSelection(node);
		if (selection != null) {
			setAttribute(element, "select", selection.contains(NodeFlag.EXCLUDED) ? "exclude" : "include");
			setSource(element, selection);
		}
		for (SelectionRule rule : node.getNodeRules()) {
			generateRule(element, rule);
		}
		generateChildren(element, node);
		append(parent, element);
	}

	/** @return the explicit selection of the highest priority source the factory allows, or null */
	private Set<NodeFlag> getSelection(SelectionNode node) {
		for (NodeFlag source : SOURCES) {
			Set<NodeFlag> flags = node.getSelectionFlagSets().getPersistentFlags(source);
			if (flags != null && !flags.contains(NodeFlag.PARTIAL) && this.factory.allowSource(flags)
					&& (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED))) {
				return flags;
			}
		}
		return null;
	}

	private void generateRule(Element parent, SelectionRule rule) {
		Set<NodeFlag> flags = rule.getSelectionFlags();
		if (rule instanceof GlobalFileSelectionRule || flags == null || !this.factory.allowSource(flags)
				|| flags.contains(NodeFlag.CALC_DOWNSTREAM) || flags.contains(NodeFlag.CALC_UPSTREAM)) {
			return;
		}
		Element element = createElement("filter");
		setAttribute(element, "name", rule.getName());
		if (!(rule instanceof NamedFileSelectionRule) || this.factory.isRuleDefinitionsIncluded()) {
			String definition = rule.getDefinition();
			if (StringUtils.hasText(definition)) {
				setAttribute(element, "custom", definition);
			}
		}
		setAttribute(element, "select", flags.contains(NodeFlag.EXCLUDED) ? "excluded" : "included");
		setSource(element, flags);
		parent.appendChild(element);
	}

	/** Writes the source of the flags when it is not the user's (whose selections need no origin). */
	private void setSource(Element element, Set<NodeFlag> flags) {
		NodeFlag source = NodeFlag.getSource(flags);
		if (source != NodeFlag.USER) {
			setAttribute(element, "origin", source.name());
		}
	}
}
