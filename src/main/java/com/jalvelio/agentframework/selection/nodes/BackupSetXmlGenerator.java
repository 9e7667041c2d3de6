package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.SelectionNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes selection nodes as elements of a backup set XML document. */
public interface BackupSetXmlGenerator {

  /** Appends the element(s) of {@code node} to {@code parent} (to the document if parent is null). */
  void generate(Element parent, SelectionNode node);

  Document getDocument();
}
