/*
 * Builds a parallel tree of logical grouping nodes. addVirtualTree mirrors a real node and all of
 * its descendants as group nodes that each keep a reference to the node they mirror. Node data and
 * metadata are taken from that peer, and a group node writes nothing to the selection XML.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VssGroupNode extends VssAbstractNode<VssNodeI> {

  /**
   * The mirrored real node, or null for a plain group created with the public constructor.
   */
  private final VssNodeI peer;
  
  private VssGroupNode(VssNodeI parent, String name, VssNodeI peer)
  {
    super(parent, name, "logical"); 
    this.peer = peer;
  }
  
  public VssGroupNode(VssNodeI parent, String name) 
  {
    super(parent, name, "logical");  
    this.peer = null;
  }
  

  public VssGroupNode addVirtualNode(VssNodeI peer) {
    // The virtual child takes the peer's name and is attached under this group.
    VssGroupNode vNode = new VssGroupNode(this, peer.getName(), peer);
    addChildren(vNode);
    return vNode;
  }
  
  
  public SelectionNode getPeer(boolean addToBackupSet)
  {
    // The boolean argument is ignored, and the result is the same as getPeer().
    return getPeer();
  }

  public VssNodeI getPeer()
  {
    // A plain group answers with itself, so callers always get a non-null node.
    return peer != null ? peer : this;
  }

  /**
   * Recursion mirrors the whole subtree under a new virtual child, following the peer's own
   * children list.
   */
  public void addVirtualTree(VssNodeI peer) {
    VssGroupNode vChild = addVirtualNode(peer);
    List<SelectionNode> children = peer.getChildrenList();
    if (children == null || children.size() == 0)
      return;
    
    for (SelectionNode child : children) {
      if (! (child instanceof VssAbstractNode)) {
        Logger.getLogger(VssGroupNode.class).error("Unexpected VSS node instance: " + child.getClass().getName() + " (expected " + VssAbstractNode.class.getName() + ")");
        continue;
      }
      
      // The cast is checked just above, so only VssAbstractNode children are mirrored.
      vChild.addVirtualTree((VssAbstractNode<?>)child);
    }
  }
  
  
  @Override
  public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector)
  {
    // Nothing to write; the selection is persisted through the peer node
  }

  @Override
  public String getNodeMetaData(MetaDataType preferredType) 
  {
    // A virtual node shows its peer's metadata, and a plain group uses the base behaviour.
    if (peer != null)
      return peer.getNodeMetaData(preferredType);
    else
      return super.getNodeMetaData(preferredType);
  }

  
  @Override
  public String getNodeData()
  {
    // Node data follows the same delegation to the peer.
    if (peer != null)
      return peer.getNodeData();
    else
      return super.getNodeData();
  }

}
