package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The root of a backup set's selection tree: the backup set's identity, the version of the XML it was read from,
 * the last backup times and, while the set is read or written, its schedule as a ScheduleNode child.
 */
public class RootNode extends AbstractSelectionNode {
  private BackupSetId backupSetId;
  private final int selectionVersion;
  private BackupSetI backupSet;
  private Date lastBackupTime;
  private Date lastFailTime;

  public RootNode(final UUID guid, final int id, final String name, final int selectionVersion) {
    super(null, name, NodeFlag.SET);
    this.backupSetId = new BackupSetId(guid, id, name);
    this.selectionVersion = selectionVersion;
  }

  public BackupSetId getBackupSetID() {
    return backupSetId;
  }

  /** @return the version of the backup set XML the tree was read from */
  public int getSelectionVersion() {
    return selectionVersion;
  }

  /** Ties the tree to its backup set, whose identity the tree takes. */
  public void setBackupSet(final BackupSetI backupSet) {
    this.backupSet = backupSet;
    if (backupSet != null && backupSet.getId() != null) {
      this.backupSetId = backupSet.getId();
      this.name = backupSetId.getName();
    }
  }

  public BackupSetI getBackupSet() {
    return backupSet;
  }

  public synchronized Optional<Date> getLastBackupTime() {
    return Optional.fromNullable(lastBackupTime);
  }

  public synchronized void setLastBackupTime(final Date time) {
    this.lastBackupTime = time;
  }

  public synchronized Optional<Date> getLastFailTime() {
    return Optional.fromNullable(lastFailTime);
  }

  public synchronized void setLastFailTime(final Date time) {
    this.lastFailTime = time;
  }

  /** @return the schedule node among the children of the root and of the computer, or null */
  private ScheduleNode findScheduleNode() {
    for (SelectionNode node : scheduleCandidates()) {
      if (node instanceof ScheduleNode) return (ScheduleNode) node;
    }
    return null;
  }

  private List<SelectionNode> scheduleCandidates() {
    List<SelectionNode> result = new ArrayList<>(getChildrenList());
    for (SelectionNode child : getChildrenList()) {
      if (child instanceof ComputerNode) result.addAll(child.getChildrenList());
    }
    return result;
  }

  public Schedule getSchedule() {
    ScheduleNode node = findScheduleNode();
    return node != null ? node.getSchedule() : null;
  }

  public void setSchedule(final Schedule schedule) {
    removeSchedule();
    if (schedule != null) addChildren(new ScheduleNode(this, schedule));
  }

  public void removeSchedule() {
    for (SelectionNode node : scheduleCandidates()) {
      if (node instanceof ScheduleNode) node.getParent().removeChild(node);
    }
  }

  /** Cleans the children; the root itself always stays. */
  @Override
  public boolean cleanup() {
    super.cleanup();
    return false;
  }
}
