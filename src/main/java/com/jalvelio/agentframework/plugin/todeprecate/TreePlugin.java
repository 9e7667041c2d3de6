package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A plug-in with a tree of its own in the backup selection, below its plug-in root node. */
public interface TreePlugin<T extends TreeNode> extends IndexingPlugin {

	/** @return the plug-in's root node below the given node of the selection */
	SelectionNode createRootNode(SelectionNode parent);

	/** Builds the plug-in's nodes below the application root node from the backup set XML element. */
	void applyXmlSelection(SelectionNode appRootNode, Element pluginElement, XmlNodeSelector selector);

	/** Writes the selection of the plug-in's nodes below its root node into the backup set XML element. */
	void getXmlSelection(SelectionNode pluginRootNode, Document document, Element pluginElement, XmlNodeSelector selector);

	/** Forgets the nodes read for the node so that they are read again. */
	void dropNodeCache(SelectionNode node);

	/**
	 * Finds the node at the given path of names below the parent, one name per level. The meaning
	 * of build and add lies with the implementing plug-in.
	 */
	SelectionNode findChildNode(SelectionNode parent, String[] path, boolean build, boolean add);

	/** @return whether a resource that has gone from the plug-in's tree stays in the backup */
	boolean keepResourceInBackup(SelectionNode pluginRootNode, String pathToResource);

	/** Runs a request of the console on a node; see {@link NodeSvrDispatcher}. */
	String performRequest(SelectionNode node, String request) throws Exception;
}
