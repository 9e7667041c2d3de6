/*
 * Writes a plug-in root node as a plugin element that the plug-in's own tree interface fills.
 * Other nodes, plug-ins without that interface and plug-ins that fail while writing are skipped,
 * so one plug-in's failure does not stop the rest of the selection.
 */
package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a plug-in's node as a &lt;plugin id name&gt; element whose content the plug-in writes itself (getXmlSelection)
 * and reads back (applyXmlSelection).
 */
public class PluginGenerator extends AbstractGenerator {

	public PluginGenerator(SelectionGenerator factory, Document document) {
		super(factory, document);
	}

	public void generate(Element parent, SelectionNode node) {
		if (!(node instanceof PluginRootNode)) {
			return;
		}
		Plugin plugin = ((PluginRootNode) node).getPlugin();
		// Plug-ins that do not offer the tree interface have no XML selection and leave no element
		// at all.
		TreePlugin<?> treePlugin = (TreePlugin<?>) PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
		if (treePlugin == null) {
			return;
		}
		Element element = createElement("plugin");
		setAttribute(element, "id", plugin.getHexUID());
		setAttribute(element, "name", plugin.getName());
		try {
			// The element is filled before it is appended, so after a failure nothing partial
			// reaches the parent.
			treePlugin.getXmlSelection(node, this.document, element, XmlNodeSelector.getInstance());
		} catch (Exception e) {
			Logger.getLogger(PluginGenerator.class).error("Cannot write the selection of plug-in " + plugin.getName(), e);
			return;
		}
		append(parent, element);
	}
}
