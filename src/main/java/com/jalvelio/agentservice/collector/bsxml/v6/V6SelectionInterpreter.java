/*
 * Builds the whole selection tree from a "selection" element in one call. The guid, id and name
 * attributes create a root node, and a computer node is created beneath it. Every child element is
 * interpreted into that computer node, and the finished computer node is attached to the root,
 * which is returned.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.util.type.Cast;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;

public class V6SelectionInterpreter extends BackupSetXmlAbstractInterpreter {
    /**
     * Attribute names read from the selection element; the guid and id values are converted by
     * Cast, and the name is used as given.
     */
    static final String ATTRIB_ID = "id";
    static final String ATTRIB_GUID = "guid";
    static final String ATTRIB_NAME = "name";
    
    public V6SelectionInterpreter(final InterpreterFactory factory) {
      super(factory, "selection");
    }
    
    /**
     * create all nodes in one shot.
     */
    @Override
    public SelectionNode interpret(final SelectionNode parent, final Node element) {
      
      // handle root node
      Map<String, String> attributes = getNodeAttributes(element);
            
      final UUID guid = Cast.cast(attributes.get(ATTRIB_GUID), UUID.class);
      final int id = Cast.toInt(attributes.get(ATTRIB_ID));
      final String name = attributes.get(ATTRIB_NAME);
      
      // The version argument is fixed at 6 for every root this interpreter builds.
      RootNode result = nodeFactory.createRootNode(guid, id, name, 6);
      
      // handle computer node
      ComputerNode computer = nodeFactory.createComputerNode(result);
      
      // add all selection nodes
      Collection<SelectionNode> children = interpretChildren(computer, element);
      // interpretChildren may return null, and the guard then leaves the computer node without
      // parsed children instead of passing null on.
      if (children != null) computer.addChildren(children);
      
      // add computer nodes automatically
      computer.addComputerNodes();
      // Sorting runs after both the parsed children and the automatically added computer nodes are
      // in place, so the final order covers all of them.
      computer.sort();

      // add computer node to root node
      result.addChildren(computer);
      return result;
    }
    
}
