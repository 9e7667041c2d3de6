/*
 * Matches files through a named filter held by the filter manager, looked up by this rule's name.
 * The filter is resolved lazily on the first accept, or again on refresh, and cached. A definition
 * stored in the rule wins over the filter's own.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.util.gui.xuml.Refreshable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.EnumSet;
import java.util.Set;

/**
 * A rule referring to a named filter of the filter manager by its name; {@link #refresh()} picks up changes of the
 * filter's definition.
 */
public class NamedFileSelectionRule extends AbstractFileSelectionRule implements Refreshable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, like resolved: after deserialization resolved is false, so the next accept looks
	 * the filter up again.
	 */
	private transient FilenameFilter filter;

	private transient boolean resolved;

	public NamedFileSelectionRule(int priority, String name, EnumSet<NodeFlag> selectionFlags) {
		this(priority, name, null, selectionFlags);
	}

	/** A rule that carries the named filter's definition itself. */
	protected NamedFileSelectionRule(int priority, String name, String definition, Set<NodeFlag> selectionFlags) {
		super(priority, name, definition, selectionFlags);
	}

	public NamedFileSelectionRule(String name, EnumSet<NodeFlag> selectionFlags) {
		// The priority is derived from the flags, not given.
		this(NodeFlag.getRulePriority(selectionFlags), name, selectionFlags);
	}

	public NamedFileSelectionRule(String name) {
		this(name, EnumSet.of(NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.FILTERED));
	}

	private FilterI getFilter() {
		// Asks the Manager singleton's filter manager on each call; nothing is cached here.
		return Manager.getInstance().getCoreFactory().getFilterManager().getFilter(getName());
	}

	@Override
	public String getDefinition() {
		if (super.getDefinition() != null) {
			return super.getDefinition();
		}
		FilterI tmp = getFilter();
		// Without a stored definition and without a filter of this name, the result is null.
		return tmp != null ? tmp.getDefinition() : null;
	}

	@Override
	public synchronized void refresh() {
		FilterI tmp = getFilter();
		filter = tmp != null ? tmp.getFilenameFilter() : null;
		resolved = true;
	}

	@Override
	protected synchronized boolean accept(File file) {
		if (!resolved) {
			refresh();
		}
		// An unknown filter name leaves filter null, so the rule then matches no file.
		return filter != null && filter.accept(file.getParentFile(), file.getName());
	}

	@Override
	protected AbstractFileSelectionRule copy(Set<NodeFlag> flags) {
		return new NamedFileSelectionRule(getPriority(), getName(), EnumSet.copyOf(flags));
	}
}
