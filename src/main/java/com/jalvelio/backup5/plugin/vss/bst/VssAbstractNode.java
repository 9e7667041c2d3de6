/*
 * Shared base for the VSS selection nodes. It adds the PLUGIN_NODE flag to every node, remembers
 * the XML element name used when the node is saved, and writes a node's selection and its
 * non-group children recursively into XML. resetChildren replaces the child list while carrying
 * over the selection flags of children that were already known. findChildNode resolves a name path
 * one segment per level by recursing through the children.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.PluginItemNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class VssAbstractNode<P extends SelectionNode> extends PluginItemNode<P, VssNodeI> implements VssNodeI {

  /**
   * Tag name the parent uses when it creates this node's element in getXmlSelection.
   */
  private final String elementName;
  
  public VssAbstractNode(P parent, String name, String elementName, NodeFlag... additional) 
  {
    // PLUGIN_NODE is always merged with any extra flags the caller passes.
    super(parent, name, null, addFlags(additional, NodeFlag.PLUGIN_NODE));
    this.elementName = elementName;
  }
  
  @Override
  public String getElementName() 
  {
    return elementName;
  }
  
  
  /**
   * With no caller flags, additional is returned as is. Otherwise both arrays are merged into an
   * EnumSet, which drops duplicates and orders the result by enum declaration.
   */
  private static NodeFlag[] addFlags(NodeFlag[] flags, NodeFlag... additional)
  {
    if (flags == null || flags.length == 0)
      return additional != null ? additional : new NodeFlag[0];
    
    if (additional == null || additional.length == 0)
      return flags;
    
    Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
    
    for (NodeFlag f : flags)
      result.add(f);
    
    for (NodeFlag f : additional)
      result.add(f);
    
    return result.toArray(new NodeFlag[result.size()]);
    
  }


  @Override
  @SuppressWarnings("unchecked")
  public P getParent() {
    return super.getParent();
  }
 
  
  public void resetChildren(List<SelectionNode> children)
  {
    if (children == null)
      throw new IllegalArgumentException("children parameter is required");
    
    // An empty list simply clears the children.
    if (children.size() == 0) {
      clearChildren();
      return;
    }
    
    List<SelectionNode> old = getChildrenList();
    if (old == null || old.size() <= 0)
      old = new ArrayList<SelectionNode>(0);
    else {
      // The old children are copied before super.clearChildren() runs, so they can still be looked
      // up after the live list is emptied.
      List<SelectionNode> copy = new ArrayList<SelectionNode>(old.size());
      copy.addAll(old);
      Set<SelectionNode> tmp = new HashSet<SelectionNode>();
      tmp.addAll(children);
      tmp.removeAll(children);
      copy.removeAll(tmp);
      old = copy;
    }
    
    super.clearChildren();
    // Carry the selection flags of previously known children over to the new ones
    for (SelectionNode node : children) {
      if (! (node instanceof VssAbstractNode)) {
        Logger.getLogger(VssAbstractNode.class).error("Unexpected child type " + node.getClass().getName());
        continue;
      }
      
      // indexOf matches through equals, so a rebuilt node that equals an old one inherits its
      // selection flags.
      int ndx = old.indexOf(node);
      
      if (ndx >= 0)
        node.setSelectionFlagSet(old.get(ndx).getSelectionFlagSets());
    }
    
    // Every child in the list is added, including those logged above as an unexpected type.
    addChildren(children);
  }
  
  @Override
  public VssNodeI getPluginItem() {
    return this;
  }
  
  @Override
  public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector)  
  {
    // The node name is written before the selector records this node's selection flags on the same
    // element.
    xmlNode.setAttribute("name", this.name);
    
    selector.select(xmlNode, this.getSelectionFlagSets());
    
    List<SelectionNode> children = getChildrenList();
    if (children == null || children.size() == 0) {
      return;
    }
    
    for (SelectionNode child : children) {
      if (child instanceof VssGroupNode) {
        // Group nodes are not written as children here
        continue; 
      } else if (child instanceof VssNodeI) {
        // The hasSomeIncluded check is made on this node, not on the child, so no child elements
        // are written when it is false.
        if (!hasSomeIncluded())
          continue;
        
        // Each child gets an element named by its getElementName and fills it recursively.
        Element xmlChild = document.createElement(((VssNodeI)child).getElementName());
        ((VssNodeI)child).getXmlSelection(document, xmlChild, selector);
        xmlNode.appendChild(xmlChild);
      } else {
        Logger.getLogger(VssAbstractNode.class).error("Unexpected VSS node type: " + child.getClass().getName());
        
      }
    }
  }
  
  
  @Override
  public void applyXmlSelection(Element xmlNode, XmlNodeSelector selector)
  {
    // Only this node's own selection is applied here; subclasses such as ComponentNode add the
    // matching of child elements.
    selector.updateNodeSelection(this, xmlNode);
  }
  
  
  /**
   * Only children that are VssGroupNode instances pass the where clause and reach the operation.
   */
  public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation)
  {
    List<SelectionNode> children = getChildrenList();
    Itq
      .from(children)
      .where(new Transform<SelectionNode, Boolean>() {
        @Override
        public Boolean transform(SelectionNode child) {
          return child instanceof VssGroupNode;
        }
      })
      .perform(operation);
  }
  
  @Override
  public SelectionNode findChildNode(String[] path, int index, boolean build, boolean add)
  {
    // An invalid path or index is rejected before any lookup.
    if (path == null || index < 0 || index >= path.length)
      throw new IllegalArgumentException("path invalid or index is out of bounds");
    
    String instanceNode = path[index];
    
    SelectionNode result = findChild(instanceNode);
    
    // A missing segment ends the search with null at any depth.
    if (result == null)
      return null;

    if (!(result instanceof VssNodeI))
      throw new IllegalStateException("All children of an instance node are expected to be instances of " + VssNodeI.class.getName());

    // For example, path {"w","c"} at index 0 finds "w" and recurses to index 1, which finds and
    // returns "c".
    if (path.length == index+1) // Last node reached
      return result;
    else
      return ((VssNodeI)result).findChildNode(path, index+1, build, add);
  }
  

}
