/*
 * Turns a "schedule" DOM element into a ScheduleNode under the given parent. It builds the
 * Schedule from that element. The constructor passes the tag name and the SCHEDULE flag to the
 * shared base interpreter.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.ScheduleNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class V6ScheduleInterpreter  extends V6AbstractInterpreter {

  public V6ScheduleInterpreter(final InterpreterFactory factory) {
    super(factory, "schedule", NodeFlag.SCHEDULE);
  }
    
  @Override
  public SelectionNode interpret(final SelectionNode parent, final Node element) {
    // Only an Element can be handed to Schedule.getInstance, so any other kind of DOM node gives
    // null.
    if(element instanceof Element) 
      return new ScheduleNode(parent, Schedule.getInstance((Element)element));
    return null;
  }

}
