/*
 * Holds the selection results for one authority. They are built once in the constructor and handed
 * out by getters, so callers get shared instances rather than new ones per query. Item results
 * cover inclusion and exclusion from the item itself or from its parent, plus filter-based results
 * from the parent. Node results form three groups: one exclusion, six inclusion variants chosen by
 * filter and child-exclusion flags, and a table of ABSENT-type results keyed by four flags.
 * addNodeFilters is the one method that may build a new NodeSelection after construction.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemRuleSource;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

class RuleRepository {

	private final Authority authority;

	private final ItemSelection itemExclusionSelf;
	private final ItemSelection itemInclusionSelf;
	private final ItemSelection itemExclusionParent;
	private final ItemSelection itemInclusionParent;
	private final ItemSelection itemFilterExclusionParent;
	private final ItemSelection itemFilterInclusionParent;

	private final NodeSelection nodeExclusion;
	private final NodeSelection nodeInclusion;
	private final NodeSelection nodeInclusionFilterExclusion;
	private final NodeSelection nodeInclusionChildExclusion;
	private final NodeSelection nodeInclusionFilterInclusion;
	private final NodeSelection nodeInclusionFilterInclusionFilterExclusion;
	private final NodeSelection nodeInclusionFilterInclusionChildExclusion;


	private final ImmutableMap<NodeRuleKey, Optional<NodeSelection>> nodeChildMap;

	public RuleRepository(Authority authority) {
		this.authority = authority;
		itemExclusionSelf = new ItemSelection(authority, ItemRuleType.Exclusion, ItemRuleSource.Self);
		itemInclusionSelf = new ItemSelection(authority, ItemRuleType.Inclusion, ItemRuleSource.Self);
		itemExclusionParent = new ItemSelection(authority, ItemRuleType.Exclusion, ItemRuleSource.Parent);
		itemInclusionParent = new ItemSelection(authority, ItemRuleType.Inclusion, ItemRuleSource.Parent);
		itemFilterExclusionParent = new ItemSelection(authority, ItemRuleType.FilterExclusion, ItemRuleSource.Parent);
		itemFilterInclusionParent = new ItemSelection(authority, ItemRuleType.FilterInclusion,ItemRuleSource.Parent);

		// The flag order here is filter inclusion, filter exclusion, child inclusion, child
		// exclusion, then global, as in addNodeFilters. Every inclusion variant sets child
		// inclusion, and each variant with filter exclusion also sets child exclusion.
		nodeExclusion = new NodeSelection(authority, NodeRuleType.EXCLUSION, false, false, false, true, false, InclusionResult.No);
		nodeInclusion = new NodeSelection(authority, NodeRuleType.INCLUSION, false, false, true, false, false, InclusionResult.Yes);
		nodeInclusionChildExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION, false, false, true, true, false, InclusionResult.Yes);
		nodeInclusionFilterExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION, false, true, true, true, false, InclusionResult.Yes);
		nodeInclusionFilterInclusion = new NodeSelection(authority, NodeRuleType.INCLUSION, true, false, true, false, false, InclusionResult.Yes);
		nodeInclusionFilterInclusionChildExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION, true, false, true, true, false, InclusionResult.Yes);
		nodeInclusionFilterInclusionFilterExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION, true, true, true, true, false, InclusionResult.Yes);

		this.nodeChildMap = createNodeChildMap();
	}

	/**
	 * Child exclusion is reported upward for every authority except System.
	 */
	public boolean shouldChildExclusionBubbleUp() {
		return authority != Authority.System;
	}

	/**
	 * Walks the flag combinations but skips filter inclusion without child inclusion and filter
	 * exclusion without child exclusion, which leaves 9 of the 16 keys. The all-false key maps to
	 * absent. The rest map to an ABSENT-type selection that is No when neither filter inclusion
	 * nor child inclusion is set, and Maybe otherwise. Example: (false, true, false, true) gives
	 * No; (true, false, true, false) gives Maybe.
	 */
	private ImmutableMap<NodeRuleKey, Optional<NodeSelection>> createNodeChildMap() {
		ImmutableMap.Builder<NodeRuleKey, Optional<NodeSelection>> builder = ImmutableMap.builder();
		final boolean[] bool = new boolean[]{false, true};
		NodeRuleKey empty = new NodeRuleKey(false, false, false, false);
		for (final boolean filterInclusion : bool) {
			for (final boolean filterExclusion : bool) {
				for (final boolean childInclusion : bool) {
					if (!filterInclusion || childInclusion) {
						for (final boolean childExclusion : bool) {
							if (filterExclusion && !childExclusion) {
								continue;
							}
							NodeRuleKey key = new NodeRuleKey(filterInclusion, filterExclusion, childInclusion, childExclusion);

							if (key.equals(empty)) {
								builder.put(empty, Optional.absent());
							} else {
								InclusionResult result = (!filterInclusion && !childInclusion)
										? InclusionResult.No
										: InclusionResult.Maybe;

								NodeSelection nodeSelection =
										new NodeSelection(authority, NodeRuleType.ABSENT, filterInclusion, filterExclusion, childInclusion, childExclusion, false, result);
								builder.put(key, Optional.of(nodeSelection));
							}

						}
					}
				}
			}
		}
		return builder.build();
	}

	public ItemSelection getItemExclusionSelf() {
		return itemExclusionSelf;
	}

	public ItemSelection getItemInclusionSelf() {
		return itemInclusionSelf;
	}

	public ItemSelection getItemExclusionParent() {
		return itemExclusionParent;
	}

	public ItemSelection getItemInclusionParent() {
		return itemInclusionParent;
	}

	public ItemSelection getItemFilterExclusionParent() {
		return itemFilterExclusionParent;
	}

	public ItemSelection getItemFilterInclusionParent() {
		return itemFilterInclusionParent;
	}

	/**
	 * Filter exclusion takes precedence over child exclusion. When it is set, the variant that
	 * also carries child exclusion is returned whatever childExclusion says.
	 */
	public NodeSelection getNodeInclusion(boolean filterInclusion, boolean filterExclusion, boolean childExclusion) {
		if (filterInclusion) {
			if (filterExclusion) {
				return nodeInclusionFilterInclusionFilterExclusion;

			} else if (childExclusion) {
				return nodeInclusionFilterInclusionChildExclusion;
			} else {
				return nodeInclusionFilterInclusion;
			}
		} else {
			if (filterExclusion) {
				return nodeInclusionFilterExclusion;

			} else if (childExclusion) {
				return nodeInclusionChildExclusion;
			} else {
				return nodeInclusion;
			}
		}
	}

	/**
	 * Same choice as the three-argument form with filterInclusion false.
	 */
	public NodeSelection getNodeInclusion(boolean filterExclusion, boolean childExclusion) {
		if (filterExclusion) {
			return nodeInclusionFilterExclusion;
		} else if (childExclusion) {
			return nodeInclusionChildExclusion;
		} else {
			return nodeInclusion;
		}
	}

	public NodeSelection getNodeExclusion() {
		return nodeExclusion;
	}

	/**
	 * Only the nine combinations built in createNodeChildMap are keys. For any other, such as
	 * filter inclusion without child inclusion, ImmutableMap.get returns null rather than an
	 * Optional.
	 */
	public Optional<NodeSelection> getNodeChild(boolean inclusionFilter, boolean exclusionFilter, boolean childInclusion, boolean childExclusion) {
		return nodeChildMap.get(new NodeRuleKey(inclusionFilter, exclusionFilter, childInclusion, childExclusion));
	}

	/**
	 * Returns the given instance when both filter flags already match. Otherwise it builds a copy
	 * with the new filter flags, turning child inclusion or exclusion on when the matching filter
	 * flag is set, but never turning either off. Example: a result with child exclusion set keeps
	 * it when filterExclusion is false.
	 */
	public NodeSelection addNodeFilters(NodeSelection result, boolean filterInclusion, boolean filterExclusion) {
		if (result.hasFilterInclusion() == filterInclusion &&
				result.hasFilterExclusion() == filterExclusion) {
			return result;
		}
		return new NodeSelection(result.getAuthority(), result.getRuleType(), filterInclusion, filterExclusion,
				filterInclusion || result.hasChildInclusion(), filterExclusion || result.hasChildExclusion(),
				result.isGlobal(), result.isIncluded());
	}
}
