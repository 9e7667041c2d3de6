/*
 * Decides which files a named file filter rule matches, using a filename filter if it has one,
 * else a file filter, else one built from its definition on first use. Constructors without a
 * priority take it from the selection flags through NodeFlag.getRulePriority, and those without
 * flags default to a user inclusion. Both filters are transient, so after deserialization only the
 * definition is left to rebuild the file filter from.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.selection.filters.StandardFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.EnumSet;
import java.util.Set;

/**
 * A named file filter used as a rule: it matches the files its filter (or, when it has none, its definition)
 * accepts. The filter is not sent to the console; there the definition is used.
 */
public class SimpleFileSelectionRule extends NamedFileSelectionRule {

	private static final long serialVersionUID = 1L;

	private transient FileFilter fileFilter;

	private transient FilenameFilter filenameFilter;

	public SimpleFileSelectionRule(int priority, String name, String definition, FileFilter filter, Set<NodeFlag> selectionFlags) {
		super(priority, name, definition, selectionFlags);
		this.fileFilter = filter;
	}

	public SimpleFileSelectionRule(int priority, String name, String definition, Set<NodeFlag> selectionFlags) {
		this(priority, name, definition, null, selectionFlags);
	}

	public SimpleFileSelectionRule(String name, String definition, FilenameFilter filter, Set<NodeFlag> selectionFlags) {
		super(NodeFlag.getRulePriority(selectionFlags), name, definition, selectionFlags);
		this.filenameFilter = filter;
	}

	public SimpleFileSelectionRule(String name, String definition, FilenameFilter filter) {
		this(name, definition, filter, EnumSet.of(NodeFlag.USER, NodeFlag.INCLUDED));
	}

	public SimpleFileSelectionRule(String name, String definition) {
		this(name, definition, null);
	}

	@Override
	protected boolean accept(File file) {
		// The filename filter is checked first, so when one is set the definition is never turned
		// into a filter.
		if (filenameFilter != null) {
			return filenameFilter.accept(file.getParentFile(), file.getName());
		}
		// Built once from the name and definition, then cached; with neither filter nor definition
		// no file matches.
		if (fileFilter == null && getDefinition() != null) {
			fileFilter = StandardFileFilter.getInstance(getName(), new String[]{getDefinition()});
		}
		return fileFilter != null && fileFilter.accept(file);
	}

	@Override
	protected AbstractFileSelectionRule copy(Set<NodeFlag> flags) {
		// The copy keeps priority, name, definition and both filters, and changes only the
		// selection flags.
		SimpleFileSelectionRule result = new SimpleFileSelectionRule(getPriority(), getName(), getDefinition(), fileFilter, flags);
		result.filenameFilter = filenameFilter;
		return result;
	}
}
