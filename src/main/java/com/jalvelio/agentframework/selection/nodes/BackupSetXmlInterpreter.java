package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.SelectionNode;

import org.w3c.dom.Node;

/** Turns an element of a backup set XML into selection nodes. */
public interface BackupSetXmlInterpreter {

  /**
   * @param parent the node the element's node belongs to (null for the document root)
   * @return the node made of the element, or null if it only changed {@code parent}
   */
  SelectionNode interpret(SelectionNode parent, Node element);
}
