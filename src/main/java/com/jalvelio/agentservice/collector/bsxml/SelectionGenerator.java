/*
 * Builds a backup-set selection XML DOM from a SelectionNode tree. Each constructor creates a new
 * empty Document, builds one sub-generator per content kind on that shared document with this
 * object as their factory, and fixes exactly one source flag. generate writes a "selection"
 * element carrying identity, version and origin, then passes each child to getGenerator.
 * getGenerator picks a sub-generator by node type and class, or a no-op generator when the wrapped
 * factory's include switches turn that content off. Those switches live on the wrapped factory;
 * this class only reads and forwards them.
 */
package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlFactory;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlGenerator;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlInterpreter;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NetworkVolumeNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.agentframework.selection.nodes.ScheduleNode;
import com.jalvelio.agentframework.selection.nodes.VirtualFileSystemNode;
import com.jalvelio.util.text.StringUtils;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SelectionGenerator extends AbstractGenerator implements BackupSetXmlFactory {

	private static final String ELEMENT_SET = "selection";
	private static final String ATTRIB_ID = "id";
	private static final String ATTRIB_GUID = "guid";
	private static final String ATTRIB_NAME = "name";
	private static final String ATTRIB_ORIGIN = "origin";
	private static final String ATTRIB_VERSION = "version";
	private static final String ATTRIB_VERSION_VALUE = "7.0.4";

	/**
	 * After either constructor this holds exactly one source flag, produced by getSourceFlags.
	 */
	private final Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);
	private final BackupSetXmlGenerator fsGenerator;
	private final BackupSetXmlGenerator pluginGenerator;
	private final BackupSetXmlGenerator networkGenerator;
	private final BackupSetXmlGenerator computerGenerator;
	private final BackupSetXmlGenerator scheduleGenerator;

	/**
	 * The sub-generators are built after super so they receive the document it just stored. A null
	 * root passes null on to NodeFlag.getSourceFlags.
	 */
	public SelectionGenerator(BackupSetXmlFactory factory, SelectionNode root) throws ParserConfigurationException {
		super(factory, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		this.fsGenerator = new FileSystemGenerator(this, this.document);
		this.pluginGenerator = new PluginGenerator(this, this.document);
		this.networkGenerator = new NetworkVolumeGenerator(this, this.document);
		this.computerGenerator = new ComputerGenerator(this, this.document);
		this.scheduleGenerator = new ScheduleGenerator(this, this.document);
		this.attributes.addAll(getSourceFlags(root != null ? root.getAttributes() : null));
	}

	/**
	 * A null varargs array counts as no flags at all.
	 */
	public SelectionGenerator(BackupSetXmlFactory factory, NodeFlag... attributes) throws ParserConfigurationException {
		super(factory, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		this.fsGenerator = new FileSystemGenerator(this, this.document);
		this.pluginGenerator = new PluginGenerator(this, this.document);
		this.networkGenerator = new NetworkVolumeGenerator(this, this.document);
		this.computerGenerator = new ComputerGenerator(this, this.document);
		this.scheduleGenerator = new ScheduleGenerator(this, this.document);
		Set<NodeFlag> source = EnumSet.noneOf(NodeFlag.class);
		if (attributes != null) {
			for (NodeFlag attrib : attributes) {
				source.add(attrib);
			}
		}
		this.attributes.addAll(getSourceFlags(source));
	}

	/**
	 * Narrows the source flags to exactly one. None found gives USER. Several give the first one
	 * the returned set yields, and the rest are dropped.
	 */
	private static Set<NodeFlag> getSourceFlags(Set<NodeFlag> attributes) {
		Set<NodeFlag> result = NodeFlag.getSourceFlags(attributes);
		if (result == null || result.size() == 0) {
			return EnumSet.of(NodeFlag.USER);
		}
		if (result.size() > 1) {
			return EnumSet.of(result.iterator().next());
		}
		return result;
	}

	/**
	 * Rewraps the checked exceptions of getGenerator as IllegalStateException, so generate can
	 * dispatch children without declaring throws.
	 */
	protected BackupSetXmlGenerator getXmlGenerator(SelectionNode node) {
		try {
			return getGenerator(node);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Upper-cases with Locale.ROOT and trims before the enum lookup. For example origin=" user"
	 * becomes USER, which is kept only if isSource() holds. A blank value gives null, and so does
	 * a name that is not a source flag. An unknown name is logged and also gives null.
	 */
	private static NodeFlag getSourceFlag(Element element, String attribute) {
		String source = element.getAttribute(attribute);
		if (source == null || !StringUtils.hasText(source)) {
			return null;
		}
		try {
			NodeFlag result = NodeFlag.valueOf(source.toUpperCase(Locale.ROOT).trim());
			if ((result == null) || (!result.isSource())) {
				result = null;
			}
			return result;
		} catch (IllegalArgumentException e) {
			Logger.getLogger(SelectionGenerator.class).error("Illegal element source: \"" + source + "\"");
		}
		return null;
	}

	/**
	 * Reads both "source" and "origin". If both name the same flag the set holds it once. A null
	 * element yields an empty set.
	 */
	protected static Set<NodeFlag> getElementAttributes(Element element) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (element == null) { return result; }
		NodeFlag source = getSourceFlag(element, "source");
		if (source != null) {
			result.add(source);
		}
		source = getSourceFlag(element, ATTRIB_ORIGIN);
		if (source != null) {
			result.add(source);
		}

		return result;
	}

	/**
	 * Each include getter and setter delegates to the wrapped factory, so the state is shared with
	 * it and with everything else using that factory.
	 */
	public boolean isScheduleIncluded() {
		return this.factory.isScheduleIncluded();
	}

	public boolean isPluginsIncluded() {
		return this.factory.isPluginsIncluded();
	}

	public boolean isNetworkSharesIncluded() {
		return this.factory.isNetworkSharesIncluded();
	}

	public boolean isStatisticsIncluded() {
		return this.factory.isStatisticsIncluded();
	}

	public boolean isRuleDefinitionsIncluded() {
		return this.factory.isRuleDefinitionsIncluded();
	}

	public void setScheduleIncluded(boolean value) {
		this.factory.setScheduleIncluded(value);
	}

	public void setPluginsIncluded(boolean value) {
		this.factory.setPluginsIncluded(value);
	}

	public void setNetworkSharesIncluded(boolean value) {
		this.factory.setNetworkSharesIncluded(value);
	}

	public void setStatisticsIncluded(boolean value) {
		this.factory.setStatisticsIncluded(value);
	}

	public void setRuleDefinitionsIncluded(boolean value) {
		this.factory.setRuleDefinitionsIncluded(value);
	}

	/**
	 * Source filtering is likewise decided entirely by the wrapped factory.
	 */
	public boolean allowSource(SelectionFlagSet selection) {
		return this.factory.allowSource(selection);
	}

	public boolean allowSource(Set<NodeFlag> selection) {
		return this.factory.allowSource(selection);
	}

	public void generate(Element parent, SelectionNode node) {
		Element root = createElement(ELEMENT_SET);
		// Identity attributes are written only for a RootNode. A blank guid or name, or an id of
		// zero or less, is left out.
		if ((node instanceof RootNode)) {
			RootNode rootNode = (RootNode)node;
			String guid = rootNode.getBackupSetID().getGUID() != null ? rootNode.getBackupSetID().getGUID().toString() : null;
			String name = rootNode.getBackupSetID().getName() != null ? rootNode.getBackupSetID().getName() : null;
			int id = rootNode.getBackupSetID().getNumber();
			if (StringUtils.hasText(guid)) {
				setAttribute(root, ATTRIB_GUID, guid);
			}
			if (StringUtils.hasText(name)) {
				setAttribute(root, ATTRIB_NAME, name);
			}
			if (id > 0) {
				setAttribute(root, ATTRIB_ID, Integer.toString(id));
			}
		}
		setAttribute(root, ATTRIB_VERSION, ATTRIB_VERSION_VALUE);
		setAttribute(root, ATTRIB_ORIGIN, getOrigin(node));
		SelectionNode[] children = node.getChildren();
		// At most one schedule is emitted, the first ScheduleNode among the children, and it goes
		// ahead of all other children.
		if (this.factory.isScheduleIncluded()) {
			for (SelectionNode chnode : children) {
				if ((chnode instanceof ScheduleNode)) {
					getXmlGenerator(chnode).generate(root, chnode);
					break;
				}
			}
		}
		// The remaining children keep their order. Schedule nodes are skipped here so a schedule
		// is never written twice. Switched-off kinds reach the dummy generator and write nothing.
		for (SelectionNode chnode : children) {
			if (!(chnode instanceof ScheduleNode)) {
				getXmlGenerator(chnode).generate(root, chnode);
			}
		}
		// With no parent the selection becomes the document element. DOM allows only one, so a
		// second call with a null parent fails.
		if (parent != null) {
			parent.appendChild(root);
		} else {
			this.document.appendChild(root);
		}
	}

	/**
	 * SET maps to this generator itself. Types not listed, such as PLUGIN, LOG or SCHEDULE, throw
	 * IllegalStateException.
	 */
	public BackupSetXmlGenerator getGenerator(BackupTreeNodeType type) throws Exception {
		if (type == null) { throw new IllegalArgumentException("type paramerter is required"); }
		switch (type) {
		case SET:
			return this;
		case COMPUTER:
			return this.computerGenerator;
		case NETWORK:
			return this.networkGenerator;
		case VOLUME:
		case FOLDER:
		case FILE:
			return this.fsGenerator;
		}
		throw new IllegalStateException("No generic generator for node of type " + type);
	}

	public Set<NodeFlag> getAttributes() {
		return this.attributes;
	}

	/**
	 * The type switch runs first and only gates excluded content. The class checks follow in
	 * order, and the first match wins.
	 */
	public BackupSetXmlGenerator getGenerator(SelectionNode node) throws Exception {
		BackupTreeNodeType type = node.getNodeType();
		if (type != null) {
			switch (type) {
			case NETWORK:
				if (!this.factory.isNetworkSharesIncluded()) {
					return this.dummyGenerator;
				}
				break;
			case PLUGIN:
			case PLUGIN_NODE:
			case PLUGIN_ITEM:
				if (!this.factory.isPluginsIncluded()) {
					return this.dummyGenerator;
				}
				break;
			case LOG:
				if (!this.factory.isStatisticsIncluded()) {
					return this.dummyGenerator;
				}
				break;
			case SCHEDULE:
				if (!this.factory.isScheduleIncluded()) {
					return this.dummyGenerator;
				}
			}
		}
		if ((node instanceof PluginRootNode)) {
			if (!this.factory.isPluginsIncluded()) {
				return this.dummyGenerator;
			}
			return this.pluginGenerator;
		}
		if ((node instanceof FileSystemNode)) {
			return this.fsGenerator;
		}
		if ((node instanceof ComputerNode)) {
			return this.computerGenerator;
		}
		if ((node instanceof NetworkVolumeNode)) {
			if (!this.factory.isNetworkSharesIncluded()) {
				return this.dummyGenerator;
			}
			return this.networkGenerator;
		}
		// Virtual file-system nodes share the computer generator.
		if ((node instanceof VirtualFileSystemNode)) {
			return this.computerGenerator;
		}
		if ((node instanceof ScheduleNode)) {
			if (!this.factory.isScheduleIncluded()) {
				return this.dummyGenerator;
			}
			return this.scheduleGenerator;
		}
		// Reached only when no class above matched. For example, a LOG node here with statistics
		// on ends in IllegalStateException.
		return getGenerator(node.getNodeType());
	}

	/**
	 * This factory only writes XML, so asking it for an interpreter always fails.
	 */
	public BackupSetXmlInterpreter getInterpreter(Element rootNode, Set<NodeFlag> attributes) throws Exception {
		throw new IllegalStateException("Generator does not supply interpreters");
	}

	/**
	 * Unlike generate, this neither appends the element nor reads the node's origin. The caller
	 * must attach the result, and origin is always USER. A null id falls back to the default
	 * BackupSetId.
	 */
	public Element createNewDocumentRoot(BackupSetId backupSet) {
		Element result = this.document.createElement(ELEMENT_SET);
		if (backupSet == null) {
			backupSet = BackupSetIdUtils.getDefaultInstance();
		}
		result.setAttribute(ATTRIB_GUID, backupSet.getGUID().toString());
		if (backupSet.getNumber() > 0) {
			result.setAttribute(ATTRIB_ID, Integer.toString(backupSet.getNumber()));
		}
		if ((StringUtils.hasText(backupSet.getName()))) {
			result.setAttribute(ATTRIB_NAME, backupSet.getName());
		}
		result.setAttribute(ATTRIB_ORIGIN, NodeFlag.USER.toString());
		result.setAttribute(ATTRIB_VERSION, ATTRIB_VERSION_VALUE);
		return result;
	}

	/**
	 * A no-op generator that reports the shared document. getGenerator returns it for content the
	 * factory switches off.
	 */
	private BackupSetXmlGenerator dummyGenerator = new BackupSetXmlGenerator()
	{
		public void generate(Element parent, SelectionNode node) {
		}

		public Document getDocument() {
			return SelectionGenerator.this.document;
		}
	};
}
