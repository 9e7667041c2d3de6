/*
 * Resolves a plugin element of a version 3 backup set XML to a plugin that offers the tree
 * interface, then lets that plugin apply the element's selection under the parent node. interpret
 * calls getPlugin and then applyPluginSelection, and both report problems through error. The
 * element never yields a selection node of its own, so whatever the plugin does lands in the
 * parent tree. The manager and node selector are singletons taken once per interpreter.
 */
package com.jalvelio.agentservice.collector.bsxml.v3;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.util.type.Cast;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class V3PluginInterpreter extends V3AbstractInterpreter
{
	private final Manager manager = Manager.getInstance();
	private final XmlNodeSelector selector = XmlNodeSelector.getInstance();

	public V3PluginInterpreter(InterpreterFactory factory)
	{
		super(factory, "plugin", NodeFlag.PLUGIN);
	}

	private TreePlugin<?> getPlugin(Node pluginNode)
	{
		// A missing node is a caller error and throws, while a node without attributes is logged
		// and yields null.
		if(pluginNode == null) throw new IllegalArgumentException("pluginNode argument is required");
		NamedNodeMap attribs = pluginNode.getAttributes();
		if(attribs == null)
		{
			error("The pluginNode XML element should have at least the \"pluginid\" or \"name\" attribute", null);
			return null;
		}

		// The pluginid attribute is tried first. If it is absent or unreadable, or if the lookup
		// throws, control falls through to the name attribute.
		Node uidAttr = attribs.getNamedItem("pluginid");
		if(uidAttr != null)
		{
			try
			{
				String uid = uidAttr.getNodeValue();
				try
				{
					Plugin plugin = manager.getPluginByUID(uid);
					// Once a plugin is found by UID, the result of the interface query is returned
					// as it is and the name attribute is not consulted.
					return PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
				}
				catch(Exception e)
				{
					error("Plugin not found: \"" + uid + "\"", e);
				}
			}
			catch(DOMException e)
			{
				error("Plugin UID error: " + e.getMessage(), e);
			}
		}

		Node nameAttr = attribs.getNamedItem("name");
		if(nameAttr != null)
		{
			try
			{
				String name = nameAttr.getNodeValue();
				try
				{
					Plugin plugin = manager.getPluginByName(name);
					return PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
				}
				catch(Exception e)
				{
					error("Plugin not found: \"" + name + "\"", e);
					return null;
				}
			}
			catch(DOMException e)
			{
				error("Plugin name error: " + e.getMessage(), e);
			}
		}

		// Reached when the name attribute is absent or unreadable, after any UID attempt has
		// failed.
		return null;
	}

	private void applyPluginSelection(SelectionNode appRootNode, TreePlugin<?> plugin, Node pluginNode)
	{
		if(plugin == null) return;
		if(!(pluginNode instanceof Element))
			throw new IllegalArgumentException("pluginNode argument is supposed to be an instance of " + Element.class.getName());
		try
		{
			Element element = (Element) pluginNode;
			// The checked and excluded flags come from the element's own attributes, and checked
			// wins when both are set.
			boolean checked = Cast.toBoolean(element.getAttribute("checked"));
			boolean excluded = Cast.toBoolean(element.getAttribute("excluded"));
			if(element.getAttribute("select") != null)
			{
				// The element is marked in the shared selector before applyXmlSelection is handed
				// that selector.
				if(checked) selector.select(element, XmlNodeSelector.Selected.INCLUDED);
				else if(excluded) selector.select(element, XmlNodeSelector.Selected.EXCLUDED);
			}
			((TreePlugin) plugin).applyXmlSelection(appRootNode, element, XmlNodeSelector.getInstance());
		}
		catch(Exception e)
		{
			// Any failure while marking or applying is logged and swallowed.
			error("Error applying XML selection", e);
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
			// Runtime failures are logged here and turned into a null result instead of
			// propagating. These include the IllegalArgumentException thrown for a null node or a
			// non-Element node.
			error("Error loading plugin: " + e.getMessage(), e);
			return null;
		}
	}
}
