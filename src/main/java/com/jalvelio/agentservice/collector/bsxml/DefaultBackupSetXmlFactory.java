/*
 * Chooses the readers and the writer of backup set XML. For reading, getVersion takes the major
 * version from the root element, and getInterpreter and getMetaExtractor pick their
 * implementations by it. For writing, one SelectionGenerator is kept in a field: it is created on
 * first use with the allowed sources, or replaced by getGenerator(SelectionNode).
 * createNewDocumentRoot, generate and getDocument all delegate to that generator, so they share
 * its document until it is replaced. allowSource filters selections by the allowed sources, and
 * the include flags are plain settings.
 */
package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlFactory;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlGenerator;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlInterpreter;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlMetaExtractor;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentservice.collector.bsxml.v2.V2BackupSetXmlMetaExtractor;
import com.jalvelio.agentservice.collector.bsxml.v2.V2InterpreterFactory;
import com.jalvelio.agentservice.collector.bsxml.v3.V3InterpreterFactory;
import com.jalvelio.agentservice.collector.bsxml.v6.V6BackupSetXmlMetaExtractor;
import com.jalvelio.agentservice.collector.bsxml.v6.V6InterpreterFactory;

import java.util.EnumSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The backup set XML factory: writes a selection tree with a {@link SelectionGenerator} (selections and rules of
 * the given sources only) and reads a document with the interpreters of the version in its root's version
 * attribute: version 2 for sets without one, 3 to 5, and 6 for 6 and later.
 */
public class DefaultBackupSetXmlFactory implements BackupSetXmlFactory {

	/**
	 * Never empty: the constructor keeps only non-null flags for which isSource holds and adds
	 * USER when none remain.
	 */
	private final Set<NodeFlag> sources = EnumSet.noneOf(NodeFlag.class);
	private boolean scheduleIncluded;
	private boolean statisticsIncluded;
	private boolean pluginsIncluded;
	private boolean networkSharesIncluded;
	private boolean ruleDefinitionsIncluded;
	private SelectionGenerator generator;

	public DefaultBackupSetXmlFactory(NodeFlag... sources) {
		// A null varargs array is treated as no sources.
		for (NodeFlag source : sources != null ? sources : new NodeFlag[0]) {
			if (source != null && source.isSource()) {
				this.sources.add(source);
			}
		}
		if (this.sources.isEmpty()) {
			this.sources.add(NodeFlag.USER);
		}
	}

	/** @return the major version of the root's version attribute ("7.0.4" is 7), 2 when there is none */
	static int getVersion(Element root) {
		// A missing attribute reads as an empty string, giving 2. Only leading digits count:
		// "7.0.4" gives 7, "v6" gives 2, and a digit run too long for an int makes parseInt throw.
		String version = root.getAttribute("version").trim();
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		return end > 0 ? Integer.parseInt(version.substring(0, end)) : 2;
	}

	public BackupSetXmlInterpreter getInterpreter(Element root, Set<NodeFlag> attributes) {
		int version = getVersion(root);
		// 6 and above use the V6 interpreters, 3 to 5 the V3 ones, and anything lower, including
		// the default 2, the V2 ones.
		InterpreterFactory interpreters = version >= 6 ? new V6InterpreterFactory(attributes, null)
				: version >= 3 ? new V3InterpreterFactory(attributes, null) : new V2InterpreterFactory(attributes, null);
		// The interpreter is chosen by the root's tag name; an unknown tag throws
		// IllegalStateException.
		BackupSetXmlInterpreter result = interpreters.getInterpreter(root.getTagName());
		if (result == null) {
			throw new IllegalStateException("No interpreter for backup set root element \"" + root.getTagName() + "\"");
		}
		return result;
	}

	public BackupSetXmlMetaExtractor getMetaExtractor(Element root) {
		// There are only two extractors, so versions 3 to 5 share the V2 one.
		return getVersion(root) >= 6 ? new V6BackupSetXmlMetaExtractor() : new V2BackupSetXmlMetaExtractor();
	}

	/** @return a new generator of a document of the tree of {@code node} */
	public BackupSetXmlGenerator getGenerator(SelectionNode node) throws ParserConfigurationException {
		// Replaces the shared generator, so later generate, getDocument and createNewDocumentRoot
		// calls use this one's document.
		this.generator = new SelectionGenerator(this, node);
		return this.generator;
	}

	public BackupSetXmlGenerator getGenerator(BackupTreeNodeType type) throws Exception {
		// Delegates by node type to the shared generator, creating it first if need be.
		return generator().getGenerator(type);
	}

	private SelectionGenerator generator() throws ParserConfigurationException {
		// Created on first use from a copy of the sources; the public methods wrap its
		// ParserConfigurationException in IllegalStateException.
		if (this.generator == null) {
			this.generator = new SelectionGenerator(this, this.sources.toArray(new NodeFlag[this.sources.size()]));
		}
		return this.generator;
	}

	public Element createNewDocumentRoot(BackupSetId backupSet) {
		try {
			return generator().createNewDocumentRoot(backupSet);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void generate(Element parent, SelectionNode node) {
		try {
			generator().generate(parent, node);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Document getDocument() {
		try {
			return generator().getDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean allowSource(SelectionFlagSet selection) {
		if (selection != null) {
			// True when any flag set of the selection has an allowed source; a null selection or
			// one without flag sets gives false.
			for (Set<NodeFlag> flags : selection.getFlagSets()) {
				if (allowSource(flags)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean allowSource(Set<NodeFlag> selection) {
		// The source comes from NodeFlag.getSource; with the default sources {USER}, a set whose
		// source is ADMINISTRATOR is refused.
		return this.sources.contains(NodeFlag.getSource(selection));
	}

	public boolean isScheduleIncluded() {
		// All five include flags start false until set.
		return this.scheduleIncluded;
	}

	public void setScheduleIncluded(boolean value) {
		this.scheduleIncluded = value;
	}

	public boolean isStatisticsIncluded() {
		return this.statisticsIncluded;
	}

	public void setStatisticsIncluded(boolean value) {
		this.statisticsIncluded = value;
	}

	public boolean isPluginsIncluded() {
		return this.pluginsIncluded;
	}

	public void setPluginsIncluded(boolean value) {
		this.pluginsIncluded = value;
	}

	public boolean isNetworkSharesIncluded() {
		return this.networkSharesIncluded;
	}

	public void setNetworkSharesIncluded(boolean value) {
		this.networkSharesIncluded = value;
	}

	public boolean isRuleDefinitionsIncluded() {
		return this.ruleDefinitionsIncluded;
	}

	public void setRuleDefinitionsIncluded(boolean value) {
		this.ruleDefinitionsIncluded = value;
	}
}
