/*
 * Turns a filters element into selection rules attached to the parent node instead of new nodes.
 * The name attribute of each child element is looked up in the filter manager, reached through the
 * Manager singleton, and the rule found is added to the parent. The DOM variant adds the rule's
 * inclusive form rather than the rule itself. Both variants return null, and a failed lookup for
 * one child is logged without stopping the others.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.EnumSet;

import net.n3.nanoxml.IXMLElement;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class V2FilterSetInterpreter
    extends BackupSetXmlAbstractInterpreter {
  public V2FilterSetInterpreter(InterpreterFactory factory) {
    super(factory, "filters", new NodeFlag[] {NodeFlag.INCLUDED, NodeFlag.PARTIAL});
  }

  public SelectionNode interpret(SelectionNode parent, IXMLElement element) {
    int count = element.getChildrenCount();
    // An element without children adds no rules.
    if (count == 0) {
      return null;
    }
    EnumSet<NodeFlag> attribs = EnumSet.of(NodeFlag.INCLUDED);
    attribs.addAll(NodeFlag.getSourceFlags(parent.getAttributes()));
    for (int i = 0; i < count; i++) {
      IXMLElement f = element.getChildAtIndex(i);
      String name = f.getAttribute("name", null);
      try {
        SelectionRule rule = Manager.getInstance().getCoreFactory().getFilterManager().getRule(name);
        parent.addRule(rule);
      }
      catch (Exception ex) {
        // The catch is per child, so a bad or unknown filter name is only logged and later
        // children are still processed.
        Logger.getLogger(V2FilterInterpreter.class).error(ex);
      }
    }
    return null;
  }

  public SelectionNode interpret(SelectionNode parent, Node element) {
    NodeList children = element.getChildNodes();
    int chcount = children.getLength();
    if (chcount == 0) {
      return null;
    }
    for (int i = 0; i < chcount; i++) {
      Node node = children.item(i);
      // getChildNodes also returns text and whitespace nodes, so only element children are treated
      // as filters.
      if ( (node instanceof Element)) {
        Element f = (Element) node;
        String name = f.getAttribute("name");
        try {
          SelectionRule rule = Manager.getInstance().getCoreFactory().getFilterManager().getRule(name);
          // Unlike the IXMLElement variant, this attaches the inclusive form of the rule.
          parent.addRule(rule.getInclusiveRule());
        }
        catch (Exception ex) {
          Logger.getLogger(V2FilterInterpreter.class).error(ex);
        }
      }
    }
    return null;
  }
}
