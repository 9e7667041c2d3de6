package com.jalvelio.agentconsole.backup.actions;

/**
 * SelectionAction is a marker interface for actions that trigger selection operations for the
 * BackupSelectionPanel and similar components.
 */
public interface SelectionAction
{

}
