package com.jalvelio.agentframework.selection;

import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * A global file rule of the administrator or the profile, which the user cannot edit.
 */
public interface GlobalSelectionRule extends GlobalFileSelectionRule {

	/**
	 * Matches files by name against wildcards separated by ';' or ','.
	 */
	class FilenameRule extends AbstractFileSelectionRule implements GlobalSelectionRule {

		private static final long serialVersionUID = 1L;

		private transient WildcardPattern pattern;

		public FilenameRule(int priority, String name, Set<NodeFlag> selectionFlags, String definition) {
			super(priority, name, definition, selectionFlags);
		}

		@Override
		protected synchronized boolean accept(File file) {
			if (pattern == null) {
				pattern = new WildcardPattern(getDefinition().trim().split("\\s*[;,]\\s*"), OperatingSystem.isCaseSensitive());
			}
			return pattern.isMatch(file.getName());
		}

		@Override
		public boolean isHidden() {
			return true;
		}

		@Override
		public String getCustomRule() {
			return getDefinition();
		}

		@Override
		protected AbstractFileSelectionRule copy(Set<NodeFlag> flags) {
			return new FilenameRule(getPriority(), getName(), flags, getDefinition());
		}
	}

	/**
	 * Matches files (not folders) last modified in a period; a missing bound is open.
	 */
	class FileModifiedRule extends AbstractFileSelectionRule implements GlobalSelectionRule {

		private static final long serialVersionUID = 1L;

		private final Date modifiedFrom;

		private final Date modifiedBefore;

		/**
		 * @param modifiedFrom   the earliest modification time matched, or null
		 * @param modifiedBefore the modification time from which on files are no longer matched, or null
		 */
		public FileModifiedRule(int priority, String name, Set<NodeFlag> selectionFlags, Date modifiedFrom, Date modifiedBefore) {
			super(priority, name, "modified" + (modifiedFrom != null ? " from " + modifiedFrom : "")
					+ (modifiedBefore != null ? " before " + modifiedBefore : ""), selectionFlags);
			this.modifiedFrom = modifiedFrom;
			this.modifiedBefore = modifiedBefore;
		}

		@Override
		protected boolean accept(File file) {
			if (file.isDirectory()) {
				return false;
			}
			long time = file.lastModified();
			return (modifiedFrom == null || time >= modifiedFrom.getTime())
					&& (modifiedBefore == null || time < modifiedBefore.getTime());
		}

		@Override
		public boolean isHidden() {
			return true;
		}

		@Override
		public String getCustomRule() {
			return getDefinition();
		}

		@Override
		protected AbstractFileSelectionRule copy(Set<NodeFlag> flags) {
			return new FileModifiedRule(getPriority(), getName(), EnumSet.copyOf(flags), modifiedFrom, modifiedBefore);
		}
	}
}
