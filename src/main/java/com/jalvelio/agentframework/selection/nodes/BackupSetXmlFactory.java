package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * The generator of a whole backup set XML: it makes the generators of the nodes and the interpreters that read the
 * XML back, and holds what the written XML includes (schedule, statistics, plug-ins, network shares, rule
 * definitions, selection sources).
 */
public interface BackupSetXmlFactory extends BackupSetXmlGenerator {

  BackupSetXmlGenerator getGenerator(SelectionNode node) throws Exception;

  BackupSetXmlGenerator getGenerator(BackupTreeNodeType type) throws Exception;

  /** @return the interpreter of the document whose root element is {@code root} */
  BackupSetXmlInterpreter getInterpreter(Element root, Set<NodeFlag> attributes) throws Exception;

  Element createNewDocumentRoot(BackupSetId backupSet);

  /** @return true if a selection of these sources is written */
  boolean allowSource(SelectionFlagSet selection);

  boolean allowSource(Set<NodeFlag> selection);

  boolean isScheduleIncluded();

  void setScheduleIncluded(boolean value);

  boolean isStatisticsIncluded();

  void setStatisticsIncluded(boolean value);

  boolean isPluginsIncluded();

  void setPluginsIncluded(boolean value);

  boolean isNetworkSharesIncluded();

  void setNetworkSharesIncluded(boolean value);

  boolean isRuleDefinitionsIncluded();

  void setRuleDefinitionsIncluded(boolean value);

  default Element createElement(final String name) {
    return getDocument().createElement(name);
  }

  /** Sets the attribute, or removes it for a null value. */
  default void setAttribute(final Element element, final String name, final String value) {
    if (value != null) element.setAttribute(name, value);
    else element.removeAttribute(name);
  }

  /** @return the source (USER, PROFILED, ADMINISTRATOR) of the node's explicit selection, else of its attributes */
  default String getOrigin(final SelectionNode node) {
    Set<NodeFlag> flags = node.getSelectionFlagSets().getPersistentFlags();
    return NodeFlag.getSource(flags != null ? flags : node.getAttributes()).toString();
  }
}
