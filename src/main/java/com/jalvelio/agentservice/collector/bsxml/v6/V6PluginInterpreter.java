/*
 * Resolves a version 6 plugin element to a plugin with the tree interface and lets it apply the
 * element's XML selection under the parent node, adding no node of its own. Lookups try the id
 * attribute by UID, then pluginid by UID, then name by plugin name, and the first plugin found
 * wins. Lookup and application failures are logged through error rather than thrown.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class V6PluginInterpreter extends V6AbstractInterpreter
{
	private final Manager manager = Manager.getInstance();

	public V6PluginInterpreter(InterpreterFactory factory)
	{
		super(factory, "plugin", NodeFlag.PLUGIN);
	}

	private Plugin getPlugin(Node pluginNode, NamedNodeMap attribs,
		String attribName, boolean isUID)
	{
		// Returns null when the attribute is absent or unreadable, or when the lookup throws, so
		// the caller moves on to the next attribute.
		Node attr = attribs.getNamedItem(attribName);
		if(attr == null) return null;
		try
		{
			String attrib = attr.getNodeValue();
			try
			{
				if(isUID) return manager.getPluginByUID(attrib);
				else return manager.getPluginByName(attrib);
			}
			catch(Exception e)
			{
				error("Plugin not found: \"" + attrib + "\"", e);
				return null;
			}
		}
		catch(DOMException e)
		{
			//Reading the attribute value from the XML has failed
			error("Plugin UID error: " + e.getMessage(), e);
		}
		return null;
	}

	private TreePlugin<?> treePluginOnly(Plugin plugin)
	{
		return (TreePlugin<?>) PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
	}

	private TreePlugin<?> getPlugin(Node pluginNode)
	{
		if(pluginNode == null) throw new IllegalArgumentException("pluginNode argument is required");
		NamedNodeMap attribs = pluginNode.getAttributes();
		if(attribs == null)
		{
			error("The pluginNode XML element should have at least the \"pluginid\" or \"name\" attribute", null);
			return null;
		}

		// The id attribute is tried as a UID before pluginid.
		Plugin result = getPlugin(pluginNode, attribs, "id", true);
		if(result != null) return treePluginOnly(result);

		//Pick a plugin based on UID or name
		result = getPlugin(pluginNode, attribs, "pluginid", true);
		if(result != null) return treePluginOnly(result);

		// The last resort is the name attribute, looked up by plugin name.
		return treePluginOnly(getPlugin(pluginNode, attribs, "name", false));
	}

	private void applyPluginSelection(SelectionNode pluginRootNode,
		TreePlugin<?> plugin, Node pluginNode)
	{
		if(plugin == null) return;
		if(!(pluginNode instanceof Element))
			throw new IllegalArgumentException("pluginNode argument is supposed to be an instance of " + Element.class.getName());
		// The element goes to the plugin as it is, without first being marked in the selector.
		try
		{
			((TreePlugin) plugin).applyXmlSelection(pluginRootNode, (Element)pluginNode, XmlNodeSelector.getInstance());
		}
		catch(Exception e)
		{
			error("Error applying XML selection: " + e.getMessage(), e);
		}
	}

	@Override
	public SelectionNode interpret(SelectionNode parent, Node element)
	{
		try
		{
			TreePlugin<?> plugin = getPlugin(element);
			if(plugin == null) return null;
			applyPluginSelection(parent, plugin, element);
			// Always null, because the plugin element adds no node of its own.
			return null;
		}
		catch(Exception e)
		{
			// Runtime failures, including the IllegalArgumentException for a null or non-Element
			// node, are logged and turned into a null result.
			error("Error loading plugin: " + e.getMessage(), e);
			return null;
		}
	}
}
