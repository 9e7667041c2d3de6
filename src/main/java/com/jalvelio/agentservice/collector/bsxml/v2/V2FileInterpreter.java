/*
 * Turns a v2 "file" element into a file-system node under a folder or volume node. A name
 * containing "/" is split: intermediate folder nodes are found or created, and only the last
 * segment names the new node.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class V2FileInterpreter extends V2AbstractInterpreter {

	public V2FileInterpreter(InterpreterFactory factory) {
		super(factory, "file", new NodeFlag[] { NodeFlag.FILE });
	}

	public SelectionNode interpret(SelectionNode parent, Node element) {
		Map<String, String> props = getNodeAttributes(element);
		String name = normalizedPath(props.get("name"));
		if (name == null) {
			throw new IllegalStateException("File objects must a name attribute");
		}
		if (!(parent instanceof FileSystemNode)) {
			throw new IllegalStateException("File objects must be contained in a folder or a volume");
		}
		File file = new File(name);
		SelectionNode folder;
		
		// For example, parent C:/data and name C:/data/x/a.txt attach a node "a.txt" under folder
		// node "x", creating "x" if needed.
		if (name.indexOf('/') >= 0) {
			folder = findChildNode(parent, file.getParentFile());
			name = file.getName();
		} else {
			folder = parent;
		}
		SelectionNode result = NodeFactory.getInstance().createFileSystemNode(folder, name);

		// Merges this interpreter's own FILE flags with the checked and excluded flags. The
		// selection is then derived from the node type plus these flags.
		Set<NodeFlag> flags = result.getAttributes();
		flags.addAll(this.attributes);
		flags.addAll(getAttributes(props));
		Selection sel = Selection.getInstance(result.getNodeType(), flags);
		result.setSelection(sel);
		folder.addChildren(new SelectionNode[] { result });
		return result;
	}
}
