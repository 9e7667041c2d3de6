package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The interpreter of one element name: it makes a node of the element and reads its child elements. */
public abstract class BackupSetXmlAbstractInterpreter implements BackupSetXmlInterpreter {
  private static final Logger LOG = Logger.getLogger(BackupSetXmlAbstractInterpreter.class);

  private final InterpreterFactory factory;
  private final String elementName;
  /** the attributes the nodes made by this interpreter get: the factory's and the interpreter's own */
  protected final Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);
  protected final NodeFactory nodeFactory = NodeFactory.getInstance();

  public BackupSetXmlAbstractInterpreter(final InterpreterFactory factory, final String elementName, final NodeFlag... attributes) {
    this.factory = factory;
    this.elementName = elementName;
    this.attributes.addAll(factory.getAttributes());
    if (attributes != null) Collections.addAll(this.attributes, attributes);
  }

  public String getElementName() {
    return elementName;
  }

  protected BackupSetXmlInterpreter getInterpreter(final String elementName) {
    return factory.getInterpreter(elementName);
  }

  @Override
  public abstract SelectionNode interpret(SelectionNode parent, Node element);

  /** @return the XML attributes of the element, by name */
  protected Map<String, String> getNodeAttributes(final Node element) {
    Map<String, String> result = new HashMap<>();
    NamedNodeMap map = element.getAttributes();
    for (int i = 0; map != null && i < map.getLength(); i++) {
      result.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
    }
    return result;
  }

  /** @return the nodes made of the child elements of {@code element}, each by the interpreter of its name */
  protected Collection<SelectionNode> interpretChildren(final SelectionNode parent, final Node element) {
    Collection<SelectionNode> result = new ArrayList<>();
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (!(child instanceof Element)) continue;
      BackupSetXmlInterpreter interpreter = getInterpreter(((Element) child).getTagName());
      if (interpreter == null) {
        error("No interpreter for element \"" + ((Element) child).getTagName() + "\"", null);
        continue;
      }
      SelectionNode node = interpreter.interpret(parent, child);
      if (node != null && node != parent) result.add(node);
    }
    return result;
  }

  protected void error(final String message, final Exception e) {
    LOG.error(elementName + ": " + message, e);
  }
}
