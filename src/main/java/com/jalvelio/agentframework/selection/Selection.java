package com.jalvelio.agentframework.selection;

import static com.jalvelio.agentframework.selection.NodeFlag.ADMINISTRATOR;
import static com.jalvelio.agentframework.selection.NodeFlag.EXCLUDED;
import static com.jalvelio.agentframework.selection.NodeFlag.FILTERED;
import static com.jalvelio.agentframework.selection.NodeFlag.FOLDER;
import static com.jalvelio.agentframework.selection.NodeFlag.INCLUDED;
import static com.jalvelio.agentframework.selection.NodeFlag.PARTIAL;
import static com.jalvelio.agentframework.selection.NodeFlag.PERSISTENT;
import static com.jalvelio.agentframework.selection.NodeFlag.PROFILED;
import static com.jalvelio.agentframework.selection.NodeFlag.USER;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.Icon;

/**
 * The selection states a node can be shown in, with their icons.
 */
public enum Selection {
	INCLUDED_BY_USER(USER, PERSISTENT, INCLUDED),
	EXCLUDED_BY_USER(USER, PERSISTENT, EXCLUDED),
	FILTER_INCLUDED_BY_USER(USER, INCLUDED),
	FILTER_EXCLUDED_BY_USER(USER, EXCLUDED),
	FOLDER_PARTIAL_INCLUDED_BY_USER(FOLDER, USER, INCLUDED, PARTIAL),
	INCLUDED_BY_PROFILING(PROFILED, INCLUDED),
	EXCLUDED_BY_PROFILING(PROFILED, EXCLUDED),
	FOLDER_EXCLUDED_BY_PROFILING_FILTER(FOLDER, PROFILED, EXCLUDED, FILTERED),
	INCLUDED_BY_ADMINISTRATOR(ADMINISTRATOR, INCLUDED),
	EXCLUDED_BY_ADMINISTRATOR(ADMINISTRATOR, EXCLUDED);

	/** Guards every backup set selection tree. */
	public static final Object LOCK = new Object();

	private final Set<NodeFlag> flags;

	Selection(NodeFlag... flags) {
		this.flags = EnumSet.copyOf(Arrays.asList(flags));
	}

	/**
	 * @return a modifiable copy of the flags of this selection
	 */
	public Set<NodeFlag> getFlags() {
		return EnumSet.copyOf(flags);
	}

	public boolean included() {
		return flags.contains(INCLUDED) && !flags.contains(PARTIAL);
	}

	public boolean excluded() {
		return flags.contains(EXCLUDED);
	}

	public boolean partial() {
		return flags.contains(PARTIAL);
	}

	public boolean persistent() {
		return flags.contains(PERSISTENT);
	}

	/**
	 * @return true for selections the user cannot change (profiled or administrator)
	 */
	public boolean locked() {
		return flags.contains(PROFILED) || flags.contains(ADMINISTRATOR);
	}

	public AppImage getImage() {
		if (partial()) {
			return AppImage.FOLDER;
		}
		return included() ? AppImage.INCLUDED_FILE : AppImage.EXCLUDED_FILE;
	}

	public Icon getInclusionIcon() {
		return ImageCache.getIcon(getImage());
	}

	/**
	 * @return the icon index of the command line console: 1 included, 2 excluded, 3 partially included
	 */
	public int getConsoleIconIndex() {
		return partial() ? 3 : included() ? 1 : 2;
	}

	/**
	 * @return the console's attribute letters: I(ncluded), E(xcluded) or P(artial), and L when locked
	 */
	public String getConsoleIconFlags() {
		String result = partial() ? "P" : included() ? "I" : "E";
		return locked() ? result + "L" : result;
	}

	/**
	 * @return the selection shown for the flags, or null when they neither include nor exclude
	 */
	public static Selection getInstance(Set<NodeFlag> flags) {
		if (flags == null || !(flags.contains(INCLUDED) || flags.contains(EXCLUDED))) {
			return null;
		}
		boolean excluded = flags.contains(EXCLUDED);
		switch (NodeFlag.getSource(flags)) {
			case ADMINISTRATOR:
				return excluded ? EXCLUDED_BY_ADMINISTRATOR : INCLUDED_BY_ADMINISTRATOR;
			case PROFILED:
				if (excluded) {
					return flags.contains(FILTERED) ? FOLDER_EXCLUDED_BY_PROFILING_FILTER : EXCLUDED_BY_PROFILING;
				}
				return flags.contains(PARTIAL) ? FOLDER_PARTIAL_INCLUDED_BY_USER : INCLUDED_BY_PROFILING;
			default:
				if (excluded) {
					return flags.contains(PERSISTENT) ? EXCLUDED_BY_USER : FILTER_EXCLUDED_BY_USER;
				}
				if (flags.contains(PARTIAL)) {
					return FOLDER_PARTIAL_INCLUDED_BY_USER;
				}
				return flags.contains(PERSISTENT) ? INCLUDED_BY_USER : FILTER_INCLUDED_BY_USER;
		}
	}

	/**
	 * As {@link #getInstance(Set)}; files are never partially included.
	 */
	public static Selection getInstance(BackupTreeNodeType type, Set<NodeFlag> flags) {
		Selection result = getInstance(flags);
		return (result != null && result.partial() && type == BackupTreeNodeType.FILE) ? null : result;
	}
}
