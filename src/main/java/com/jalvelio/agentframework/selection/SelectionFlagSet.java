package com.jalvelio.agentframework.selection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The selection of a node: one flag set per source and way of selection (see {@link NodeFlag}). The final selection
 * is the set of highest rank: administrator sets always win; otherwise explicit selections beat rule matches, which
 * beat selections inherited from ancestors, which beat partial marks derived from descendants; at equal rank the
 * profile beats the user and exclusion beats inclusion.
 */
public class SelectionFlagSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Set<NodeFlag>> flagSets = new ArrayList<Set<NodeFlag>>(3);

	public SelectionFlagSet() {
	}

	public SelectionFlagSet(NodeFlag... flags) {
		Set<NodeFlag> tmp = EnumSet.noneOf(NodeFlag.class);
		if (flags != null) {
			Collections.addAll(tmp, flags);
		}
		flagSets.add(tmp);
	}

	public SelectionFlagSet(Set<NodeFlag> flags) {
		if (flags != null) {
			flagSets.add(copy(flags));
		}
	}

	public SelectionFlagSet(Set<NodeFlag>[] flags) {
		if (flags != null) {
			for (Set<NodeFlag> f : flags) {
				put(f);
			}
		}
	}

	public SelectionFlagSet(SelectionFlagSet source) {
		if (source != null) {
			for (Set<NodeFlag> f : source.flagSets) {
				flagSets.add(copy(f));
			}
		}
	}

	private static Set<NodeFlag> copy(Set<NodeFlag> flags) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		result.addAll(flags);
		return result;
	}

	private static boolean isDecisive(Set<NodeFlag> flags) {
		return flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED);
	}

	/** 4 explicit, 3 rule match, 2 inherited, 1 derived from descendants */
	private static int kind(Set<NodeFlag> flags) {
		if (flags.contains(NodeFlag.CALC_UPSTREAM)) {
			return 1;
		}
		if (flags.contains(NodeFlag.CALC_DOWNSTREAM)) {
			return 2;
		}
		return flags.contains(NodeFlag.FILTERED) ? 3 : 4;
	}

	private static int rank(Set<NodeFlag> flags) {
		NodeFlag source = NodeFlag.getSource(flags);
		int result = (source == NodeFlag.ADMINISTRATOR) ? 100 + kind(flags) * 10 : kind(flags) * 10;
		result += (source == NodeFlag.PROFILED) ? 4 : 0;
		return flags.contains(NodeFlag.EXCLUDED) ? result + 1 : result;
	}

	/** sets of the same source, kind and rule origin replace each other */
	private static int key(Set<NodeFlag> flags) {
		return NodeFlag.getSource(flags).ordinal() * 100 + kind(flags) * 10 + (flags.contains(NodeFlag.FILTERED) ? 1 : 0);
	}

	/**
	 * Replaces the set with the same key; a set that neither includes nor excludes only removes it.
	 */
	private void put(Set<NodeFlag> flags) {
		if (flags == null) {
			return;
		}
		int key = key(flags);
		for (Iterator<Set<NodeFlag>> it = flagSets.iterator(); it.hasNext(); ) {
			if (key(it.next()) == key) {
				it.remove();
			}
		}
		if (isDecisive(flags)) {
			flagSets.add(copy(flags));
		}
	}

	private static Set<NodeFlag> typed(NodeFlag type, Set<NodeFlag> flags) {
		Set<NodeFlag> result = NodeFlag.removeNodeTypeFlags(flags);
		if (type != null) {
			result.add(type);
		}
		return result;
	}

	/**
	 * Sets the flags (of their source and kind) for a node of the given type.
	 */
	public void set(NodeFlag type, Set<NodeFlag> flags) {
		if (flags != null) {
			put(typed(type, flags));
		}
	}

	public void set(BackupTreeNodeType type, Set<NodeFlag> flags) {
		set(NodeFlag.getInstance(type), flags);
	}

	/**
	 * Adds the given sets (with the type and extra flags), keeping an existing set of the same key if it ranks higher.
	 */
	public void merge(NodeFlag type, Set<NodeFlag>[] sets, NodeFlag... extra) {
		if (sets == null) {
			return;
		}
		for (Set<NodeFlag> flags : sets) {
			if (flags == null) {
				continue;
			}
			Set<NodeFlag> tmp = typed(type, flags);
			if (extra != null) {
				Collections.addAll(tmp, extra);
			}
			Set<NodeFlag> old = get(key(tmp));
			if (old == null || rank(old) <= rank(tmp)) {
				put(tmp);
			}
		}
	}

	private Set<NodeFlag> get(int key) {
		for (Set<NodeFlag> flags : flagSets) {
			if (key(flags) == key) {
				return flags;
			}
		}
		return null;
	}

	/**
	 * Removes the sets holding the marker (how they came about).
	 */
	void remove(NodeFlag marker) {
		for (Iterator<Set<NodeFlag>> it = flagSets.iterator(); it.hasNext(); ) {
			if (it.next().contains(marker)) {
				it.remove();
			}
		}
	}

	/**
	 * Removes the sets caused by global (administrator and profile) rules.
	 */
	public void resetGlobalFilters() {
		for (Iterator<Set<NodeFlag>> it = flagSets.iterator(); it.hasNext(); ) {
			Set<NodeFlag> flags = it.next();
			if (flags.contains(NodeFlag.FILTERED) && NodeFlag.getSource(flags) != NodeFlag.USER) {
				it.remove();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Set<NodeFlag>[] getFlagSets() {
		Set<NodeFlag>[] result = new Set[flagSets.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = copy(flagSets.get(i));
		}
		return result;
	}

	/**
	 * @return the sets descendants inherit: those including or excluding that are not partial
	 */
	@SuppressWarnings("unchecked")
	public Set<NodeFlag>[] getDownstreamFlags() {
		List<Set<NodeFlag>> result = new ArrayList<Set<NodeFlag>>(flagSets.size());
		for (Set<NodeFlag> flags : flagSets) {
			if (isDecisive(flags) && !flags.contains(NodeFlag.PARTIAL) && !flags.contains(NodeFlag.CALC_UPSTREAM)) {
				result.add(copy(flags));
			}
		}
		return result.toArray(new Set[result.size()]);
	}

	/**
	 * @param includeUpstream whether partial marks derived from descendants count
	 * @return a copy of the highest ranking set that includes or excludes, or an empty set
	 */
	public Set<NodeFlag> getFinalSelection(boolean includeUpstream) {
		Set<NodeFlag> best = null;
		for (Set<NodeFlag> flags : flagSets) {
			if (!isDecisive(flags) || (!includeUpstream && flags.contains(NodeFlag.CALC_UPSTREAM))) {
				continue;
			}
			if (best == null || rank(flags) > rank(best)) {
				best = flags;
			}
		}
		return best != null ? copy(best) : EnumSet.noneOf(NodeFlag.class);
	}

	/**
	 * @return a copy of the node's own flags: the explicit set if there is one, else the final selection; null if
	 *         there are no sets
	 */
	public Set<NodeFlag> getNodeFlags() {
		if (flagSets.isEmpty()) {
			return null;
		}
		Set<NodeFlag> result = getPersistentFlags();
		if (result != null) {
			return result;
		}
		result = getFinalSelection(true);
		return result.isEmpty() ? copy(flagSets.get(0)) : result;
	}

	public Set<NodeFlag> getPersistentFlags() {
		Set<NodeFlag> best = null;
		for (Set<NodeFlag> flags : flagSets) {
			if (flags.contains(NodeFlag.PERSISTENT) && (best == null || rank(flags) > rank(best))) {
				best = flags;
			}
		}
		return best != null ? copy(best) : null;
	}

	public Set<NodeFlag> getPersistentFlags(NodeFlag source) {
		for (Set<NodeFlag> flags : flagSets) {
			if (flags.contains(NodeFlag.PERSISTENT) && NodeFlag.getSource(flags) == source) {
				return copy(flags);
			}
		}
		return null;
	}

	/** The selection of the final flags, of the node type they name. */
	public Selection getSelection() {
		return getSelection((BackupTreeNodeType) null);
	}

	public Selection getSelection(BackupTreeNodeType type) {
		return Selection.getInstance(type, getFinalSelection(true));
	}

	public Selection getSelection(NodeFlag type) {
		return getSelection(type != null && type.isNodeType() ? BackupTreeNodeType.valueOf(type.name()) : null);
	}

	public boolean contains(NodeFlag... flags) {
		for (Set<NodeFlag> set : flagSets) {
			boolean all = true;
			for (NodeFlag flag : flags) {
				all &= set.contains(flag);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	public boolean hasSomeIncluded() {
		return contains(NodeFlag.INCLUDED);
	}

	public boolean isIncluded() {
		Set<NodeFlag> flags = getFinalSelection(false);
		return flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.PARTIAL);
	}

	public boolean isExcluded() {
		return getFinalSelection(false).contains(NodeFlag.EXCLUDED);
	}

	/**
	 * @return the user's explicit selection for the console: 0 none, 1 included, 2 excluded
	 */
	public int getConsoleUserSelectionState() {
		Set<NodeFlag> flags = getPersistentFlags(NodeFlag.USER);
		if (flags == null) {
			return 0;
		}
		return flags.contains(NodeFlag.EXCLUDED) ? 2 : flags.contains(NodeFlag.INCLUDED) ? 1 : 0;
	}

	/**
	 * @return the sets as text, in a canonical order
	 */
	public String stream() {
		List<String> tmp = new ArrayList<String>(flagSets.size());
		for (Set<NodeFlag> flags : flagSets) {
			tmp.add(flags.toString());
		}
		Collections.sort(tmp);
		StringBuilder result = new StringBuilder();
		for (String s : tmp) {
			result.append(s);
		}
		return result.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SelectionFlagSet && stream().equals(((SelectionFlagSet) o).stream());
	}

	@Override
	public int hashCode() {
		return stream().hashCode();
	}

	@Override
	public String toString() {
		return stream();
	}
}
