/*
 * Handles an "included" XML element by passing each child element to the interpreter registered
 * for its tag, marking every node this returns as included by the user, and attaching to the given
 * parent, in one batch, those whose parent is that node.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class V2IncludedInterpreter
    extends BackupSetXmlAbstractInterpreter {
  public V2IncludedInterpreter(InterpreterFactory factory) {
    super(factory, "included", new NodeFlag[] {NodeFlag.INCLUDED});
  }

  public SelectionNode interpret(SelectionNode parent, Node element) {
    NodeList children = element.getChildNodes();
    int chcount = children.getLength();
    // Text and whitespace nodes count here, so only a truly empty element yields null.
    if (chcount == 0) {
      return null;
    }
    Collection<SelectionNode> chnodes = new ArrayList<SelectionNode> (chcount);
    for (int i = 0; i < chcount; i++) {
      Node node = children.item(i);
      if ( (node instanceof Element)) {
        Element chel = (Element) node;
        // Children are interpreted against the outer parent, so the wrapper adds no tree level.
        SelectionNode chnode = getInterpreter(chel.getTagName()).interpret(parent, chel);
        if (chnode != null) {
          chnode.setSelection(Selection.INCLUDED_BY_USER);
          chnode.getAttributes().add(NodeFlag.INCLUDED);
          // Nodes reporting another parent keep their marks but are not added here.
          if (chnode.getParent() == parent) {
            chnodes.add(chnode);
          }
        }
      }
    }
    parent.addChildren(chnodes);
    return parent;
  }
}
