package com.jalvelio.agentframework.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Flags of selection nodes and selection flag sets.
 * <p>
 * A flag set combines a node type flag, a source ({@link #USER}, {@link #PROFILED}, {@link #ADMINISTRATOR}), a
 * selection ({@link #INCLUDED}, {@link #EXCLUDED}, {@link #PARTIAL}) and markers telling how it was obtained:
 * {@link #PERSISTENT} (set explicitly), {@link #FILTERED} (by a rule), {@link #CALC_DOWNSTREAM} (inherited from an
 * ancestor) or {@link #CALC_UPSTREAM} (derived from descendants).
 * </p>
 */
public enum NodeFlag {
	// node types, named as the BackupTreeNodeType constants
	SET, COMPUTER, SCHEDULE, LOG, VOLUME, NETWORK, FOLDER, FILE, PLUGIN, PLUGIN_NODE, PLUGIN_ITEM,
	// sources, highest priority last
	USER, PROFILED, ADMINISTRATOR,
	// selections
	INCLUDED, EXCLUDED, PARTIAL,
	// how a selection came about
	PERSISTENT, FILTERED, FILTER_APPLIED, CALC_DOWNSTREAM, CALC_UPSTREAM,
	// node attributes
	AUTO_EXPAND, NOT_EXPANDABLE, NO_CLEAN;

	/**
	 * The ranges follow declaration order. New node types belong between SET and PLUGIN_ITEM, and
	 * new sources between USER and ADMINISTRATOR. Node type names must equal the
	 * BackupTreeNodeType constants, as valueOf converts both ways.
	 */
	private static final Set<NodeFlag> NODE_TYPES = EnumSet.range(SET, PLUGIN_ITEM);

	private static final Set<NodeFlag> SOURCES = EnumSet.range(USER, ADMINISTRATOR);

	public boolean isSource() {
		return SOURCES.contains(this);
	}

	public boolean isNodeType() {
		return NODE_TYPES.contains(this);
	}

	public static NodeFlag getInstance(BackupTreeNodeType type) {
		return type != null ? valueOf(type.name()) : null;
	}

	/**
	 * @return the node type of the first node type flag, or null
	 */
	public static BackupTreeNodeType getNodeTypeFlag(Set<NodeFlag> flags) {
		if (flags != null) {
			// "First" follows the set's iteration order, which is declaration order for an
			// EnumSet.
			for (NodeFlag flag : flags) {
				if (flag.isNodeType()) {
					return BackupTreeNodeType.valueOf(flag.name());
				}
			}
		}
		return null;
	}

	public static Set<NodeFlag> getNodeTypeFlags(Set<NodeFlag> flags) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (flags != null) {
			result.addAll(flags);
			result.retainAll(NODE_TYPES);
		}
		return result;
	}

	/**
	 * @return a modifiable copy of the flags without node type flags
	 */
	public static Set<NodeFlag> removeNodeTypeFlags(Set<NodeFlag> flags) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (flags != null) {
			result.addAll(flags);
			result.removeAll(NODE_TYPES);
		}
		return result;
	}

	public static Set<NodeFlag> getSourceFlags(Set<NodeFlag> flags) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (flags != null) {
			result.addAll(flags);
			result.retainAll(SOURCES);
		}
		return result;
	}

	/**
	 * @return the highest priority source of the flags (USER when there is none)
	 */
	public static NodeFlag getSource(Set<NodeFlag> flags) {
		if (flags != null) {
			if (flags.contains(ADMINISTRATOR)) {
				return ADMINISTRATOR;
			}
			if (flags.contains(PROFILED)) {
				return PROFILED;
			}
		}
		return USER;
	}

	/**
	 * @return a copy of the flags keeping only their highest priority source
	 */
	public static Set<NodeFlag> removeLowPrioritySources(Set<NodeFlag> flags) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (flags != null) {
			result.addAll(flags);
			// Checked first because getSource answers USER for a set without sources, which would
			// add USER to a source-less set.
			if (!getSourceFlags(flags).isEmpty()) {
				NodeFlag source = getSource(flags);
				result.removeAll(SOURCES);
				result.add(source);
			}
		}
		return result;
	}

	/**
	 * Priority of a rule with these selection flags: administrator over profiled over user rules, exclusion over
	 * inclusion.
	 */
	public static int getRulePriority(Collection<NodeFlag> flags) {
		if (flags == null) {
			return 0;
		}
		// The source outranks the selection. ADMINISTRATOR and EXCLUDED give 250, PROFILED and
		// INCLUDED 100, USER and EXCLUDED 50.
		int result = flags.contains(ADMINISTRATOR) ? 200 : flags.contains(PROFILED) ? 100 : 0;
		return flags.contains(EXCLUDED) ? result + 50 : result;
	}

	/**
	 * Parses "included" / "excluded" (any case).
	 */
	public static NodeFlag getSelectionFlag(String text, NodeFlag defaultFlag) {
		if (text != null) {
			// Locale.ROOT keeps the upper-casing of 'i' independent of the default locale. Any
			// other text, or null, gives defaultFlag.
			String tmp = text.trim().toUpperCase(Locale.ROOT);
			if (tmp.equals(INCLUDED.name()) || tmp.equals("INCLUDE")) {
				return INCLUDED;
			}
			if (tmp.equals(EXCLUDED.name()) || tmp.equals("EXCLUDE")) {
				return EXCLUDED;
			}
		}
		return defaultFlag;
	}

	/**
	 * Turns the downstream flag sets of an ancestor into the sets its descendants inherit: copies without node type,
	 * PERSISTENT and calculation markers; partial selections are not inherited.
	 */
	@SuppressWarnings("unchecked")
	public static Set<NodeFlag>[] prepareDownstreamFlags(Set<NodeFlag>[] flagSets) {
		if (flagSets == null) {
			return null;
		}
		List<Set<NodeFlag>> result = new ArrayList<Set<NodeFlag>>(flagSets.length);
		for (Set<NodeFlag> flags : flagSets) {
			// Null, partial and selection-less sets pass nothing down.
			if (flags == null || flags.contains(PARTIAL) || !(flags.contains(INCLUDED) || flags.contains(EXCLUDED))) {
				continue;
			}
			Set<NodeFlag> tmp = removeNodeTypeFlags(flags);
			// Source and FILTERED stay, so an inherited set keeps its source and shows whether a
			// rule made it.
			tmp.removeAll(EnumSet.of(PERSISTENT, CALC_DOWNSTREAM, CALC_UPSTREAM));
			result.add(tmp);
		}
		return result.toArray(new Set[result.size()]);
	}

	public static String format(Set<NodeFlag> flags) {
		if (flags == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (NodeFlag flag : flags) {
			if (result.length() > 0) {
				result.append(',');
			}
			// Comma-joined with no spaces, as {USER, INCLUDED} gives "user,included". Null and
			// empty sets give the same result.
			result.append(flag.name().toLowerCase());
		}
		return result.toString();
	}
}
