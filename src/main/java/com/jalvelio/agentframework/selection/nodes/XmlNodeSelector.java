package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads and writes the selection of a node as attributes of its backup set XML element: "select" (included or
 * excluded) and "source" (user, profiled, administrator; user when absent).
 */
public final class XmlNodeSelector {
  private static final String SELECT = "select";
  private static final String SOURCE = "source";
  private static final XmlNodeSelector INSTANCE = new XmlNodeSelector();

  /** The selection of an element. */
  public enum Selected {
    INCLUDED, EXCLUDED, UNSELECTED;

    /** @return the selection named by the text ("included", "include", "excluded"...), UNSELECTED for other text */
    public static Selected parse(final String text) {
      if (text != null) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        // This is a prefix match: "include", "included" and "INCLUDED" all give INCLUDED.
        if (t.startsWith("INCLUDE")) return INCLUDED;
        if (t.startsWith("EXCLUDE")) return EXCLUDED;
      }
      return UNSELECTED;
    }
  }

  private XmlNodeSelector() {
  }

  public static XmlNodeSelector getInstance() {
    return INSTANCE;
  }

  public void select(final Element element, final Selected selected) {
    if (selected == Selected.UNSELECTED) element.removeAttribute(SELECT);
    else element.setAttribute(SELECT, selected.name().toLowerCase());
  }

  /** Writes the selection of the flags: excluded, included (not partially), or none. */
  public void select(final Element element, final Set<NodeFlag> flags) {
    if (flags == null) {
      select(element, Selected.UNSELECTED);
      return;
    }
    // EXCLUDED wins when both are present. A partial inclusion is written as unselected.
    select(element, flags.contains(NodeFlag.EXCLUDED) ? Selected.EXCLUDED
        : flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.PARTIAL) ? Selected.INCLUDED : Selected.UNSELECTED);
    // A set without any source flag drops the attribute, which readers treat as the user.
    if (NodeFlag.getSourceFlags(flags).isEmpty()) element.removeAttribute(SOURCE);
    else element.setAttribute(SOURCE, NodeFlag.getSource(flags).name().toLowerCase());
  }

  /** Writes the explicit selection of the node. */
  public void select(final Element element, final SelectionFlagSet selection) {
    // Only the explicit flags are stored. Rule and inherited sets are derived again after loading.
    select(element, selection != null ? selection.getPersistentFlags() : null);
  }

  public Selected getSelected(final Element element) {
    return Selected.parse(element.getAttribute(SELECT));
  }

  public boolean isExcluded(final Element element) {
    return getSelected(element) == Selected.EXCLUDED;
  }

  /** Sets the explicit selection of the element's source on the node; an unselected element clears it. */
  public void updateNodeSelection(final SelectionNode node, final Element element) {
    // USER is the fallback for a missing, unknown or non-source value.
    NodeFlag source = NodeFlag.USER;
    String text = element.getAttribute(SOURCE);
    if (text != null && !text.trim().isEmpty()) {
      try {
        NodeFlag flag = NodeFlag.valueOf(text.trim().toUpperCase(Locale.ROOT));
        if (flag.isSource()) source = flag;
      } catch (IllegalArgumentException e) {
        // unknown source: the user's
      }
    }
    // PERSISTENT is set even for an unselected element, so the node always keeps a source marker.
    Set<NodeFlag> flags = EnumSet.of(source, NodeFlag.PERSISTENT);
    Selected selected = getSelected(element);
    if (selected != Selected.UNSELECTED) flags.add(selected == Selected.INCLUDED ? NodeFlag.INCLUDED : NodeFlag.EXCLUDED);
    node.setSelectionSet(flags);
  }
}
