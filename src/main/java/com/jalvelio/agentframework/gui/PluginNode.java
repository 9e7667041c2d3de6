package com.jalvelio.agentframework.gui;

import net.n3.nanoxml.IXMLElement;

/** A node of a selection that a plug-in (or the file system) owns, stored in the selection's XML. */
public interface PluginNode {

	/**
	 * The node's name, kept with the plug-in id in the selection's XML.
	 */
	String getName();

	/** The id of the plug-in owning the node. */
	String getPluginId();

	/** Writes the node's selection into the element. */
	void toXML(IXMLElement element);
}
