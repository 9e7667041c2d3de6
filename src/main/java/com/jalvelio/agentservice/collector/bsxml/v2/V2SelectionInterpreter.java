/*
 * Builds the top of the selection tree from a selection element: a new root node holding a single
 * computer node, under which the element's children are interpreted. After those children are
 * added, the computer node runs addComputerNodes and sorts. The root is then returned.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.RootNode;

import java.util.Collection;

import org.w3c.dom.Node;

public class V2SelectionInterpreter
    extends BackupSetXmlAbstractInterpreter {
  public V2SelectionInterpreter(InterpreterFactory factory) {
    super(factory, "selection", new NodeFlag[0]);
  }

  public SelectionNode interpret(SelectionNode parent, Node element) {
    RootNode result = nodeFactory.createRootNode(null, 0, null, 3);
    ComputerNode computer = nodeFactory.createComputerNode(result);
    Collection<SelectionNode> children = interpretChildren(computer, element);
    // A null collection of children is skipped rather than added.
    if (children != null) {
      computer.addChildren(children);
    }
    // Runs after the interpreted children are attached and before sort, so the sort covers
    // everything added by then.
    computer.addComputerNodes();
    computer.sort();
    result.addChildren(new SelectionNode[] {
        computer});
    return result;
  }
}
