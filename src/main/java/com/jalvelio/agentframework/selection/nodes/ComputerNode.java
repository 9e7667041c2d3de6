package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.List;

/** The computer of a backup set: its children are the volumes, network shares and plug-ins. */
public interface ComputerNode extends SelectionNode {

  /** Adds a volume node for each local volume that has none yet. */
  void addComputerNodes();

  /** @return the shortcuts to the user's folders (documents) shown under the computer */
  List<SelectionNode> getUserDocumentsNodes();

  /** Orders the children by kind and name. */
  void sort();
}
