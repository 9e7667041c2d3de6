/*
 * Represents one VSS writer component in the selection tree, backed either by a live WMComponent
 * or, through OfflineComponentNode, by values read back from saved XML. getXmlSelection writes the
 * name, logicalpath, selectable and caption attributes. applyXmlSelection reads them back,
 * matching each top-level component element to an existing child by name and logical path and
 * creating an offline node when none matches. Static helpers relate components through their
 * logical paths, and getNodeData renders the component details as CRLF-separated key=value lines.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.vss.WMComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComponentNode extends VssAbstractNode<VssNodeI> {

  /**
   * Null only when built through the protected constructor; every getter here that reads comp is
   * overridden by OfflineComponentNode.
   */
  private final WMComponent comp;
  
  /**
   * Should only be used by the 'OfflineComponentNode'-class, which has no backing WMComponent.
   */
  protected ComponentNode(VssNodeI parent, String name) {
    super(parent, name, "component");
    comp = null;
  }
  
  public ComponentNode(VssNodeI parent, WMComponent comp)
  {
    // The display name is the caption, or the component name when the caption is empty.
    super(parent, getDisplayName(comp.GetComponentName(), comp.GetCaption(), comp.GetLogicalPath()), "component");
    if (comp == null)
      throw new NullPointerException("Null WMComponent");
    
    this.comp = comp;
  }

  
  public ComponentNode clone(VssNodeI parent)
  {
    // The copy shares the same WMComponent and is only attached under the given parent.
    return new ComponentNode(parent, this.comp);
  }
  
  public WMComponent getWMComponent()
  {
    return comp;
  }
  
  public String getLogicalPath()
  {
    return comp.GetLogicalPath();
  }

  /**
   * Climbs past any chain of nested component parents to the first ancestor that is not a
   * ComponentNode and casts it to WriterNode, so an ancestor of any other type fails with
   * ClassCastException.
   */
  public WriterNode getWriterInfo() 
  {
    SelectionNode parent = this.getParent();
    while (parent instanceof ComponentNode)
      parent = ((ComponentNode)parent).getParent();
    
    return (WriterNode)parent;
  }
  
  /**
   * A null or empty caption falls back to compName, e.g. caption "" with compName "SQLDB" gives
   * "SQLDB".
   */
  public static String getDisplayName(String compName, String caption, String lpath) 
  {
    String name = caption;
    if (name == null || name.length() == 0)
      name = compName;
    return name;
  }
  
  
  /**
   * Each child is cast to ComponentNode and the first match wins. A child whose logical path is
   * null matches only the "(null)" marker that getXmlSelection writes in that case.
   */
  private static ComponentNode findComponentByNameAndPath(String name, String path, List<SelectionNode> children) {
    if (children == null || children.size() == 0)
      return null;
    
    for (SelectionNode node : children) {
      ComponentNode info = (ComponentNode)node;
      final String lpath = info.getLogicalPath();
      
      if (lpath == null) {
        if (info.getComponentName().equals(name) && path.equals("(null)"))
          return info;
      } else {
        if (info.getComponentName().equals(name) && lpath.equals(path))
          return info;
      }
    }
    return null;

  }

  /**
   * getElementsByTagName returns every descendant, so this climbs from the node up to root and
   * reports true if any element in between is itself a component.
   */
  private static boolean isNestedComponent(Node node, Element root) {
    for (Node p = node.getParentNode(); p != null && p != root; p = p.getParentNode())
      if (p instanceof Element && "component".equals(((Element)p).getTagName()))
        return true;
    return false;
  }

  @Override
  public void applyXmlSelection(Element xmlNode, XmlNodeSelector selector) {
    // This node's own selection flags are applied before any child component is matched.
    super.applyXmlSelection(xmlNode, selector);
    List<SelectionNode> children = getChildrenList();
    
    NodeList components = xmlNode.getElementsByTagName("component");
    for (int i=0; i < components.getLength(); i++) {
      Node tmp = components.item(i);
      // Nested component elements are skipped here because the child node they belong to handles
      // them in its own recursive call below.
      if (!(tmp instanceof Element) || isNestedComponent(tmp, xmlNode))
        continue;
      
      Element compEl = (Element)tmp;
      String name = compEl.getAttribute("name");
      if (name == null)
        name = "noname";
      
      ComponentNode compInfo = findComponentByNameAndPath(name, compEl.getAttribute("logicalpath"), children);
      
      // A component present in the saved XML but absent from the live tree is kept as an offline
      // node, so its saved selection is still applied.
      if (compInfo == null) {
        compInfo = OfflineComponentNode.create(this, compEl);
        addChildren(compInfo);
      }
      compInfo.applyXmlSelection(compEl, selector);
    }
  }

  @Override
  public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector) {
    super.getXmlSelection(document, xmlNode, selector);
    
    // Missing values are written as the "(null)" marker so every attribute is present when the XML
    // is read back.
    String lpath = getLogicalPath();
    if (lpath == null)
      lpath = "(null)";
    String caption = getCaption();
    if (caption == null)
      caption = "(null)";
    xmlNode.setAttribute("name", getComponentName());
    xmlNode.setAttribute("logicalpath", lpath);
    xmlNode.setAttribute("selectable", (isSelectable() ? "true" : "false"));
    xmlNode.setAttribute("caption", caption);
  }
  
  @Override
  public int hashCode()
  {
    int code = super.hashCode();
    // Adding the logical path hash makes components with the same name under different paths tend
    // to hash apart.
    String logicalPath = getLogicalPath();
    if (logicalPath != null)
      code += logicalPath.hashCode();
    
    return code;
  }
  
  
  /**
   * Returns the first other node with a non-null path different from the child's whose component
   * name ends the child's path. For example, a child at "Root\Mail" picks a node named "Mail"
   * whose path is "Root".
   */
  public static ComponentNode getLogicalParent(ComponentNode child, List<ComponentNode> allComponentNodes)
  {
    if (child.getLogicalPath() == null)
      return null;
    
    for (ComponentNode componentNode : allComponentNodes) {
      if (componentNode == child)
        continue;
      
      if (componentNode.getLogicalPath() == null)
        continue;
      
      if (componentNode.getLogicalPath().equals(child.getLogicalPath()))
        continue; // not us, maybe a sibling
      
      if (child.getLogicalPath().endsWith(componentNode.getComponentName())) {
        return componentNode;
      }
    }
    
    return null;
  }
  
  /**
   * A logical child sits exactly at the parent's path plus a backslash plus the parent's name. For
   * example, parent path "Root" with name "Mail" collects nodes whose path is "Root\Mail".
   */
  public static List<ComponentNode> getLogicalChildren(ComponentNode parent, List<ComponentNode> allComponentNodes)
  {
    List<ComponentNode> logicalChildren = new ArrayList<ComponentNode>(20);
    
    if (parent.getLogicalPath() == null)
      return logicalChildren;
    
    final String childPath = parent.getLogicalPath() + '\\' + parent.getComponentName();
    
    for (ComponentNode componentNode : allComponentNodes) {
      if (componentNode == parent)
        continue;
      
      if (componentNode.getLogicalPath() == null)
        continue;
      
      if (componentNode.getLogicalPath().equals(parent.getLogicalPath()))
        continue; // not us, maybe a sibling
      
      if (childPath.equals(componentNode.getLogicalPath())) {
        logicalChildren.add(componentNode);
      }
    }
    
    return logicalChildren;
  }

  public boolean isSelectable()
  {
    return comp.isSelectable();
  }

  public String getCaption()
  {
    return comp.GetCaption();
  }

  public String getComponentName()
  {
    return comp.GetComponentName();
  }
  
  @Override
  public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation)
  {
    // The filter is not consulted, and the operation runs on every child, whereas the base class
    // passes only group nodes.
    List<SelectionNode> children = getChildrenList();
    Itq
      .from(children)
      .perform(operation);
  }
  
  @Override
  public String getNodeMetaData(MetaDataType preferredType)
  {
    try
    {
      // Loads the detail-view resource relative to this class; on any failure it logs the error
      // and returns the plain node data text.
      return Shortcuts.$S(this.getClass(), "ComponentDetailView.xuml");
    }
    catch (Exception e)
    {
      Logger.getLogger(ComponentNode.class).error("Failed to get the 'ComponentDetailView.xuml' resource.", e);
      return super.getNodeData();
    }
  }
  
  @Override
  public String getNodeData()
  {

    StringBuilder result = new StringBuilder();
    
    String type = "";
    // Type code 1 maps to Database, 2 to Files, 0 to Undefined, and any other code to an empty
    // value.
    switch (comp.GetType()) {
      case 1: type = "Database"; break;
      case 2: type = "Files"; break;
      case 0: type = "Undefined"; break;
      default: type = ""; break;
    }

    String optional = (comp.isSelectable() ? "Yes" : "No");
    String path = getLogicalPath();
    if (path == null)
      path = "(null)";
    
    // Each detail is one key=value line ending in CRLF, and a null logical path is shown as
    // "(null)".
    result.append("caption=").append(comp.GetCaption()).append("\r\n");
    result.append("type=").append(type).append("\r\n");
    result.append("filesetcount=").append(Integer.toString(comp.GetFileCount())).append("\r\n");
    result.append("databasecount=").append(Integer.toString(comp.GetDatabaseCount())).append("\r\n");
    result.append("logfilecount=").append(Integer.toString(comp.getLogfileCount())).append("\r\n");
    result.append("dependencycount=").append(Integer.toString(comp.GetDependencyCount())).append("\r\n");
    result.append("optional=").append(optional).append("\r\n");
    result.append("logicalpath=").append(path).append("\r\n");


    return result.toString();
  }

}
