/*
 * The shared state of the selection tree nodes: a fixed parent, an attribute set from which the
 * node type is derived, a child list, a rule list and a selection flag set. The child and rule
 * lists are guarded by the node's monitor and handed out as copies, so callers can iterate without
 * holding the lock. Each selection call goes to the node named by getPeer(false) when that is a
 * different node, so a node and the node it stands for share one flag set. Cleanup works bottom
 * up, and getAllRules gathers rules along the parent chain.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.util.invoke.constructs.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The common part of the nodes of a backup set's selection tree: name, parent, attributes, the children kept in the
 * tree, the selection and the rules set on the node.
 */
public abstract class AbstractSelectionNode implements SelectionNode {

  private final SelectionNode parent;
  protected String name;
  /**
   * getNodeType reads the node's kind from these flags, so adding a type flag through addAttribute
   * can change what the node reports.
   */
  private final Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);
  private final List<SelectionNode> children = new ArrayList<>();
  private final List<SelectionRule> rules = new ArrayList<>();
  private SelectionFlagSet selection = new SelectionFlagSet();

  /**
   * A null varargs array leaves the attributes empty, and duplicate flags collapse into one entry
   * of the set.
   */
  protected AbstractSelectionNode(final SelectionNode parent, final String name, final NodeFlag... attributes) {
    this.parent = parent;
    this.name = name;
    if (attributes != null) Collections.addAll(this.attributes, attributes);
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * getNodeData and toString both go through this method, so a subclass that overrides it changes
   * both.
   */
  @Override
  public String getQualifiedName() {
    return name;
  }

  @Override
  public BackupTreeNodeType getNodeType() {
    return NodeFlag.getNodeTypeFlag(attributes);
  }

  @Override
  public Set<NodeFlag> getAttributes() {
    return attributes;
  }

  public void addAttribute(final NodeFlag flag) {
    attributes.add(flag);
  }

  @Override
  public SelectionNode getParent() {
    return parent;
  }

  /** @return true if {@code childName} names the child {@code child} */
  protected boolean isNamed(final SelectionNode child, final String childName) {
    // A null childName matches no child, even one whose own name is null.
    return childName != null && childName.equals(child.getName());
  }

  // children

  @Override
  public SelectionNode[] getChildren() {
    List<SelectionNode> list = getChildrenList();
    return list.toArray(new SelectionNode[list.size()]);
  }

  @Override
  public synchronized List<SelectionNode> getChildrenList() {
    return new ArrayList<>(children);
  }

  @Override
  public synchronized SelectionNode findChild(final String childName) {
    for (SelectionNode child : children) {
      if (isNamed(child, childName)) return child;
    }
    return null;
  }

  @Override
  public void addChildren(final SelectionNode... nodes) {
    if (nodes != null) addChildren(Arrays.asList(nodes));
  }

  /**
   * Children are compared by identity, not equals, so two distinct nodes with the same name can
   * both be added. Adding the same instance twice has no effect, and null entries are skipped.
   */
  @Override
  public synchronized void addChildren(final Collection<? extends SelectionNode> nodes) {
    if (nodes == null) return;
    for (SelectionNode node : nodes) {
      if (node != null && !containsInstance(node)) children.add(node);
    }
  }

  private boolean containsInstance(final SelectionNode node) {
    for (SelectionNode child : children) {
      if (child == node) return true;
    }
    return false;
  }

  /**
   * Matching is by identity, so a distinct node that is equal to the child stays in the list.
   */
  @Override
  public synchronized void removeChild(final SelectionNode child) {
    for (Iterator<SelectionNode> it = children.iterator(); it.hasNext(); ) {
      if (it.next() == child) it.remove();
    }
  }

  public synchronized void clearChildren() {
    children.clear();
  }

  /** Orders the children by kind (volumes before folders before files...) and name. */
  public synchronized void sort() {
    // Nodes without a type get the ordinal -1 and sort first. Nodes of the same type are ordered
    // by name, ignoring case, so "a" comes before "B", and a null name is compared as the text
    // "null".
    Collections.sort(children, (a, b) -> {
      BackupTreeNodeType ta = a.getNodeType();
      BackupTreeNodeType tb = b.getNodeType();
      int c = Integer.compare(ta != null ? ta.ordinal() : -1, tb != null ? tb.ordinal() : -1);
      return c != 0 ? c : String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
    });
  }

  /** @return true if the node holds nothing worth keeping in the tree (no explicit selection, rules or children) */
  protected synchronized boolean isEmptyOfSelection() {
    // Reads this node's own flag set, not the peer's. A null persistent flag set means no explicit
    // selection, and NO_CLEAN keeps a node even when everything else is empty.
    return children.isEmpty() && rules.isEmpty() && selection.getPersistentFlags() == null && !attributes.contains(NodeFlag.NO_CLEAN);
  }

  @Override
  public boolean cleanup() {
    // The loop runs over a copy so that removeChild can change the list. Children are cleaned
    // first, so a parent whose children were all removed can become empty in turn and be dropped
    // by its own parent.
    for (SelectionNode child : getChildrenList()) {
      if (child.cleanup()) removeChild(child);
    }
    return isEmptyOfSelection();
  }

  /** Performs the operation on the children kept in the tree that the filter accepts. */
  @Override
  public void scanChildren(final NodeChildFilter filter, final Operation<SelectionNode> operation) {
    // A null filter accepts every child. Because the loop runs on a copy, the operation may add or
    // remove children of this node.
    for (SelectionNode child : getChildrenList()) {
      if (filter == null || filter.accept(child)) operation.perform(child);
    }
  }

  @Override
  public SelectionNode[] scanSelectedChildren(final BackupSetI backupSet) {
    final List<SelectionNode> result = new ArrayList<>();
    scanChildren(NodeChildFilter.ALL, new Operation<SelectionNode>() {
      @Override
      public void perform(final SelectionNode child) {
        if (child.getSelectionFlagSets().getFinalSelection(true).contains(NodeFlag.INCLUDED)) result.add(child);
      }
    });
    return result.toArray(new SelectionNode[result.size()]);
  }

  @Override
  public SelectionNode getPeer(final boolean addToBackupSet) {
    // The base node is its own peer, so selectionPeer returns null and the node keeps its own flag
    // set. A subclass that returns another node hands its selection over to that node.
    return this;
  }

  @Override
  public String getNodeData() {
    return getQualifiedName();
  }

  /** @return null: only plug-in nodes describe a detail view */
  @Override
  public String getNodeMetaData(final MetaDataType preferredType) {
    return null;
  }

  // selection

  /** @return the other node this one stands for (its peer, e.g. a shortcut's target), whose selection it has, or null */
  private SelectionNode selectionPeer() {
    final SelectionNode peer = getPeer(false);
    return peer != this ? peer : null;
  }

  @Override
  public synchronized SelectionFlagSet getSelectionFlagSets() {
    final SelectionNode peer = selectionPeer();
    return peer != null ? peer.getSelectionFlagSets() : selection;
  }

  @Override
  public synchronized void setSelectionFlagSet(final SelectionFlagSet selection) {
    final SelectionNode peer = selectionPeer();
    // Without a peer, a null argument is replaced by an empty set, so the selection field is never
    // null.
    if (peer != null) peer.setSelectionFlagSet(selection);
    else this.selection = selection != null ? selection : new SelectionFlagSet();
  }

  @Override
  public synchronized void setSelectionSet(final Set<NodeFlag> flags) {
    final SelectionNode peer = selectionPeer();
    // The flags are stored under the entry for this node's type, the same type that getSelection
    // passes when it reads them back.
    if (peer != null) peer.setSelectionSet(flags);
    else selection.set(NodeFlag.getInstance(getNodeType()), flags);
  }

  @Override
  public Selection getSelection() {
    return getSelectionFlagSets().getSelection(getNodeType());
  }

  /** Sets the selection's flags; a null selection leaves the node as it is. */
  @Override
  public void setSelection(final Selection selection) {
    if (selection != null) setSelectionSet(selection.getFlags());
  }

  @Override
  public boolean isIncluded() {
    return getSelectionFlagSets().isIncluded();
  }

  @Override
  public boolean isExcluded() {
    return getSelectionFlagSets().isExcluded();
  }

  public boolean hasSomeIncluded() {
    return getSelectionFlagSets().hasSomeIncluded();
  }

  // rules

  /** Adds the rule, replacing a rule of the same name and selection flags. */
  @Override
  public synchronized void addRule(final SelectionRule rule) {
    if (rule == null) return;
    for (Iterator<SelectionRule> it = rules.iterator(); it.hasNext(); ) {
      SelectionRule r = it.next();
      // String.valueOf makes two unnamed rules count as having the same name. A rule with the same
      // name but different flags is kept beside the new one, so "docs" with the include flags and
      // "docs" with the exclude flags can both be present.
      if (String.valueOf(r.getName()).equals(String.valueOf(rule.getName())) && r.getSelectionFlags().equals(rule.getSelectionFlags())) {
        it.remove();
      }
    }
    rules.add(rule);
  }

  @Override
  public synchronized void removeRule(final SelectionRule rule) {
    // This matches by the rule's equals, unlike addRule, which matches by name and flags.
    rules.remove(rule);
  }

  @Override
  public synchronized List<SelectionRule> getNodeRules() {
    return new ArrayList<>(rules);
  }

  @Override
  public List<SelectionRule> getRulesList() {
    return getNodeRules();
  }

  /** @return the rules of this node and its ancestors, highest priority first */
  @Override
  public List<SelectionRule> getAllRules() {
    // getNodeRules returns a new list, so appending the ancestors' rules leaves this node's list
    // unchanged. The sort mixes this node's rules and inherited rules by priority, not by depth.
    List<SelectionRule> result = getNodeRules();
    if (parent != null) result.addAll(parent.getAllRules());
    Collections.sort(result, SelectionRule.PRIORITY_COMPARATOR);
    return result;
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }
}
