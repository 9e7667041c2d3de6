package com.jalvelio.agentframework.selection;

/**
 * A file rule set on every file system root of a backup set (administrator, profile and global exclusions).
 */
public interface GlobalFileSelectionRule extends FileSelectionRule {
}
