package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

/** The schedule of a backup set, as it is read from and written to the backup set XML. */
public class ScheduleNode extends AbstractSelectionNode {
  private final Schedule schedule;

  public ScheduleNode(final SelectionNode parent, final Schedule schedule) {
    super(parent, "schedule", NodeFlag.SCHEDULE);
    this.schedule = schedule;
  }

  public Schedule getSchedule() {
    return schedule;
  }

  @Override
  public boolean cleanup() {
    return false;
  }
}
