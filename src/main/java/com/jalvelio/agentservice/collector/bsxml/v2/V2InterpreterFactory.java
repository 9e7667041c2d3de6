/*
 * Builds the interpreter lookup for version 2 backup set XML. One interpreter is constructed for
 * each supported element, and each is registered under its own element name. Every interpreter
 * receives this factory. The node attributes and the default interpreter are handed to the base
 * factory before any registration.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;

import java.util.Set;

/**
 * Interpreter factory for the version 2 BackupSetXML format.
 */
public class V2InterpreterFactory
    extends InterpreterFactory {
  /**
   * @param attribs Set&lt;NodeFlag&gt;
   * @param defaultInterpreter BackupSetXmlInterpreter
   */
  public V2InterpreterFactory(Set<NodeFlag> attribs, BackupSetXmlInterpreter defaultInterpreter) {
    super(attribs, defaultInterpreter);
    // Each interpreter is given this factory while the factory is still in its constructor.
    add(new V2SelectionInterpreter(this));
    add(new V2VolumeInterpreter(this));
    add(new V2FolderInterpreter(this));
    add(new V2FileInterpreter(this));
    add(new V2IncludedInterpreter(this));
    add(new V2ExcludedInterpreter(this));
    add(new V2FilterSetInterpreter(this));
    add(new V2FilterInterpreter(this));
    add(new V2PluginInterpreter(this));
    add(new V2WriterInterpreter(this));
    add(new V2ComponentInterpreter(this));
  }

  private void add(BackupSetXmlAbstractInterpreter interpreter) {
    // The key is the name the interpreter reports, not a name chosen here.
    put(interpreter.getElementName(), interpreter);
  }
}
