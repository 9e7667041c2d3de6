package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interprets a "folder" element by selecting a child of an existing file-system node, or by
 * treating "/" as the selection root.
 */
public class V2FolderInterpreter
    extends V2AbstractInterpreter {
  public V2FolderInterpreter(InterpreterFactory factory) {
    super(factory, "folder", NodeFlag.FOLDER);
  }

  /**
   * Parses the folder node. If it names a folder, the matching child node of the parent is selected
   * and its children are interpreted. If it names the root then interprets this format:
   * &lt;folder dir="/"&gt; &lt;subnodes&gt; &lt;/folder&gt;
   *
   * @param element Node
   * @return always null
   */
  public SelectionNode interpret(SelectionNode parent, Node element) {
    Map<String, String> props = getNodeAttributes(element);
    Node p = element.getParentNode();
    String dir = normalizedPath(props.get("dir"));
    // A folder without a usable dir aborts the whole parse instead of skipping the node.
    if (dir == null) {
      throw new IllegalStateException("Folder node must have a name");
    }
    String pname = p instanceof Element ? ( (Element) p).getTagName() : null;
    // "/" is the root only directly under "selection" or with no element parent; its children go
    // straight onto the given parent.
    if (dir.equals("/") && (pname == null || pname.equalsIgnoreCase("selection"))) {
      Collection<SelectionNode> chnodes = interpretChildren(parent, element);
      parent.addChildren(chnodes);
      return null;
    } else if (parent instanceof FileSystemNode) {
      SelectionNode child = findChildNode(parent, new File(dir));
      // The child's selection is derived from its flags, the folder flag and the element's
      // attributes.
      Set<NodeFlag> flags = child.getAttributes();
      flags.addAll(this.attributes);
      flags.addAll(getAttributes(props));
      Selection sel = Selection.getInstance(flags);
      child.setSelection(sel);
      // Children are interpreted only after the child's selection is set.
      Collection<SelectionNode> chnodes = interpretChildren(child, element);
      child.addChildren(chnodes);
      findSubTreeRootNode(parent, child);
      return null;
    } else {
      throw new IllegalStateException("V2FolderInterpreter.interpret(): Name must be '/' or parent must be root or FileSystemNode");
    }
  }
}
