/*
 * Contract shared by the VSS selection nodes: writing and applying the XML selection, naming the
 * node's XML element, and resolving a child by path. It also holds a shared lock object and a
 * debug-enabled flag.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface VssNodeI extends SelectionNode {
  
  /**
   * A single shared monitor object available to all VSS nodes for synchronizing scans.
   */
  public static final Object VSS_SCAN_LOCK = new Object();
  /**
   * Evaluated once when the interface is initialised, so later changes to the logger level do not
   * affect it.
   */
  public static final boolean DEBUG = Logger.getLogger("VSS-PLUGIN").isDebugEnabled();
  
  void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector);
  void applyXmlSelection(Element xmlNode, XmlNodeSelector selector);
  String getElementName();

  SelectionNode findChildNode(String[] path, int index, boolean build, boolean add);
}
