/*
 * Turns a "volume" element into either a network share node or a local file-system node, chosen
 * from the normalized volume name. On volume-based systems a local volume that is not a
 * displayable drive is dropped by returning null. A kept node receives default flags, then the
 * element's own flags, then a Selection built from all of them, and finally its interpreted child
 * elements.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import org.w3c.dom.Node;

public class V6VolumeInterpreter extends V6AbstractInterpreter {
  /**
   * Holds the base flags with VOLUME swapped for NETWORK, used in place of the base flags for
   * share nodes; it is filled once in the constructor.
   */
  protected final EnumSet<NodeFlag> networkAttributes = EnumSet.noneOf(NodeFlag.class); 
  
  public V6VolumeInterpreter(final InterpreterFactory factory) {
    super(factory, "volume", NodeFlag.VOLUME);
    
    // Runs after super, so attributes already holds the flags set there, including VOLUME, which
    // the next line removes.
    networkAttributes.addAll(attributes);
    networkAttributes.remove(NodeFlag.VOLUME); // remove volume
    networkAttributes.add(NodeFlag.NETWORK); // add network share flag
  }
  
  @Override
  public SelectionNode interpret(final SelectionNode parent, final Node element) {
    Map<String, String> props = getNodeAttributes(element);
    String name = FileUtils.normalizeVolumeName(props.get("name"));
    // Stays null for a local volume; a non-null value sends creation down the network share
    // branch.
    String networkURL = null;
    
    // check for network share
    if (name != null && FileUtils.isNetworkShare(name))
      networkURL = name;
    
    FileSystemNode result;
    
    // create network share node
    if (networkURL != null) {
      result = nodeFactory.createNetworkShareNode(parent, name, networkURL);
      result.getAttributes().addAll(networkAttributes);
    }
    
    // create file system node
    else {
      result = nodeFactory.createFileSystemNode(parent, name);
      result.getAttributes().addAll(attributes);
      
      // The displayable-drive check applies only on volume-based systems; elsewhere every local
      // volume is kept.
      if (OperatingSystem.isVolumeBased()) {
        File file = result.getFile();
        if(!FileUtils.isDisplayableDrive(file.getAbsolutePath())) {
          // Returns before element flags, selection or children are processed, so a rejected drive
          // leaves nothing behind.
          return null;
        }
      }
    }
    
    // apply element attributes and parse child elements
    result.getAttributes().addAll(getAttributes(element));
    Selection sel = Selection.getInstance(result.getAttributes());
    result.setSelection(sel);
    Collection<SelectionNode> chnodes = interpretChildren(result, element);
    result.addChildren(chnodes);
    return result;
  }
}
