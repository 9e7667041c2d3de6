package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The interpreters of one backup set XML format, by element name, and the attributes every node read gets. */
public class InterpreterFactory {
  private final Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);
  private final BackupSetXmlInterpreter defaultInterpreter;
  private final Map<String, BackupSetXmlInterpreter> interpreters = new HashMap<>();

  /** @param defaultInterpreter the interpreter of elements that have none of their own */
  public InterpreterFactory(final Set<NodeFlag> attributes, final BackupSetXmlInterpreter defaultInterpreter) {
    if (attributes != null) this.attributes.addAll(attributes);
    this.defaultInterpreter = defaultInterpreter;
  }

  protected void put(final String elementName, final BackupSetXmlAbstractInterpreter interpreter) {
    interpreters.put(elementName, interpreter);
  }

  public BackupSetXmlInterpreter getInterpreter(final String elementName) {
    BackupSetXmlInterpreter result = interpreters.get(elementName);
    return result != null ? result : defaultInterpreter;
  }

  public Set<NodeFlag> getAttributes() {
    return Collections.unmodifiableSet(attributes);
  }
}
