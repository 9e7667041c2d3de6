/*
 * Sets up a handler for "writer" elements with the PLUGIN flag through the base interpreter. Its
 * interpret method returns null for every input, so a writer element produces no node here.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import org.w3c.dom.Node;

public class V6WriterInterpreter  extends BackupSetXmlAbstractInterpreter {

  public V6WriterInterpreter(final InterpreterFactory factory) {
    super(factory, "writer", NodeFlag.PLUGIN);
  }

  @Override
  public SelectionNode interpret(final SelectionNode parent, final Node element) {
    return null;
  }
}
