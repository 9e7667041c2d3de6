/*
 * Turns a volume element into a file-system node under the parent, or into a network-share node
 * when the normalized name is a network share. Local volumes get this interpreter's flags. Shares
 * get the same flags with VOLUME replaced by NETWORK. The element's own attribute flags are then
 * added, the node's selection is derived from the combined flags, and the element's children are
 * interpreted beneath it and attached.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import org.w3c.dom.Node;

public class V2VolumeInterpreter
    extends V2AbstractInterpreter {
  /**
   * Filled once in the constructor and used only for network shares.
   */
  protected final EnumSet<NodeFlag> networkAttributes = EnumSet.noneOf(NodeFlag.class);

  public V2VolumeInterpreter(InterpreterFactory factory) {
    super(factory, "volume", NodeFlag.VOLUME);
    // Runs after the super constructor, so this.attributes already holds the base flags being
    // copied.
    networkAttributes.addAll(this.attributes);
    networkAttributes.remove(NodeFlag.VOLUME);
    networkAttributes.add(NodeFlag.NETWORK);
  }

  public SelectionNode interpret(SelectionNode parent, Node element) {
    Map<String, String> props = getNodeAttributes(element);
    String name = FileUtils.normalizeVolumeName(props.get("name"));
    // A share keeps its normalized name as its URL.
    String networkURL = FileUtils.isNetworkShare(name) ? name : null;
    if (name == null) {
      throw new IllegalStateException("Version 2 volume nodes must have a dir parameter");
    }
// Correct C: since there is no path
    if ( (name.length() == 2) && (name.charAt(1) == ':')) {
      name = name + "/";
    }
    FileSystemNode result;
    if (networkURL != null) {
      result = nodeFactory.createNetworkShareNode(parent, name, networkURL);
      result.getAttributes().addAll(networkAttributes);
    }
    else {
      result = nodeFactory.createFileSystemNode(parent, name);
      result.getAttributes().addAll(this.attributes);
      if (OperatingSystem.isVolumeBased()) {
        File file = result.getFile();
        if (! FileUtils.isDisplayableDrive(file.getAbsolutePath())) {
          // On volume-based systems a drive that is not displayable returns null before any
          // selection or children are set.
          return null;
        }
      }
    }
    // Element flags are added after the type flags, so the selection computed next reflects both.
    result.getAttributes().addAll(SelectionUtils.getAttributes(element));
    Selection sel = Selection.getInstance(result.getAttributes());
    result.setSelection(sel);
    Collection<SelectionNode> chnodes = interpretChildren(result, element);
    result.addChildren(chnodes);
    // Children are already attached, and the node itself is handed back to the caller.
    return result;
  }
}
