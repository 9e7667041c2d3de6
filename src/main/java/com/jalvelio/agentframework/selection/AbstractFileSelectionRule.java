package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.selection.nodes.FileSystemNode;

import java.io.File;
import java.io.FileFilter;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base of the file rules: name, definition, priority and selection flags; a rule matches the files it accepts.
 */
public abstract class AbstractFileSelectionRule extends AbstractSelectionRule implements FileSelectionRule {

	private static final long serialVersionUID = 1L;

	private final int priority;

	private final String name;

	private final String definition;

	private final Set<NodeFlag> selectionFlags;

	/**
	 * @param selectionFlags the flags the rule sets on the files it matches; INCLUDED unless EXCLUDED is given
	 */
	protected AbstractFileSelectionRule(int priority, String name, String definition, Set<NodeFlag> selectionFlags) {
		this.priority = priority;
		this.name = name;
		this.definition = definition;
		this.selectionFlags = EnumSet.noneOf(NodeFlag.class);
		if (selectionFlags != null) {
			this.selectionFlags.addAll(selectionFlags);
		}
		if (!this.selectionFlags.contains(NodeFlag.EXCLUDED)) {
			this.selectionFlags.add(NodeFlag.INCLUDED);
		}
	}

	/**
	 * @return true if the rule matches the file
	 */
	protected abstract boolean accept(File file);

	/**
	 * @return this rule with other selection flags
	 */
	protected abstract AbstractFileSelectionRule copy(Set<NodeFlag> flags);

	@Override
	protected SelectionRule withSelection(NodeFlag selection) {
		return selectionFlags.contains(selection) ? this : copy(switchSelection(selectionFlags, selection));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDefinition() {
		return definition;
	}

	@Override
	public Set<NodeFlag> getSelectionFlags() {
		return selectionFlags;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public boolean isHidden() {
		return selectionFlags.contains(NodeFlag.EXCLUDED);
	}

	@Override
	public Set<NodeFlag> apply(SelectionNode node) {
		if (!(node instanceof FileSystemNode)) {
			return null;
		}
		File file = ((FileSystemNode) node).getFile();
		return (file != null && accept(file)) ? EnumSet.copyOf(selectionFlags) : null;
	}

	@Override
	public FileFilter getFileFilter() {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				return AbstractFileSelectionRule.this.accept(file);
			}
		};
	}
}
