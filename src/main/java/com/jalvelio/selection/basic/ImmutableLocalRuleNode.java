/*
 * Holds one node of an immutable rule tree: an explicit rule type, optional exclusion and
 * inclusion item filters, and children in a sorted map keyed by each child's own entry. Queries
 * start at this node with a path index equal to this node's element count and descend one child
 * per step, adding one to the index each time. Answers are settled bottom-up, so an ancestor's
 * Exclusion cuts the search short and an ancestor's Inclusion can upgrade a weaker result from
 * below. The selection objects returned come from the shared RuleRepository. getRelativeRoot folds
 * the rules on the way to a path into a new root whose subtree paths are rebased.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A rule node within the {@link ImmutableLocalRuleTree}. This rule node contains the {@link RuleType} for the item or node, along with
 * the item filters that apply to it (if appropriate).
 */
class ImmutableLocalRuleNode implements InclusionCalculator {
    /**
     * Shared by every node, including those built by getRelativeRoot and copyRelative; it supplies
     * every ItemSelection and NodeSelection returned and decides whether child exclusions bubble
     * up.
     */
    private final RuleRepository rules;

    /**
     * May be a BasicItem or a BasicNode; traverse and listInclusionRoots branch on which it is,
     * and queries compare it with the target to tell when they have arrived.
     */
    private final BasicEntry path;

    /**
     * None means this entry has no rule of its own, so only its filters or its descendants can
     * matter.
     */
    private final RuleType ruleType;

    /**
     * Null when there are no filters, and every reader checks for null; an empty set still counts
     * as present in the null checks.
     */
    private final ImmutableSet<ItemFilter> exclusionFilters;

    private final ImmutableSet<ItemFilter> inclusionFilters;

    /**
     * Null for a leaf; keys equal the child's path, which copyRelativeChildren keeps true after
     * rebasing.
     */
    private final ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children;

    /**
     * Stores the arguments as given, without copying or validation.
     */
    public ImmutableLocalRuleNode(RuleRepository rules, final BasicEntry path, final RuleType ruleType,
                                  final ImmutableSet<ItemFilter> exclusionFilters,
                                  final ImmutableSet<ItemFilter> inclusionFilters,
                                  final ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children) {
        this.rules = rules;
        this.path = path;
        this.ruleType = ruleType;
        this.exclusionFilters = exclusionFilters;
        this.inclusionFilters = inclusionFilters;
        this.children = children;
    }

    public TreePath getPath() {
        return path.getTreePath();
    }

    /**
     * The walk starts with no rule and empty filter lists, and each node passed on the way to the
     * path adds its rules to them.
     */
    public ImmutableLocalRuleNode getRelativeRoot(TreePath path) {
        return getRelativeLocalRuleNode(RuleType.None, new LinkedList<ItemFilter>(), new LinkedList<ItemFilter>(), path);
    }

    /**
     * The two lists are mutated in place and handed down the recursion, so they gather filters
     * from every node between the start and the destination.
     */
    private ImmutableLocalRuleNode getRelativeLocalRuleNode(RuleType accumulatedRule,
                                                            LinkedList<ItemFilter> accumulatedExclusionFilters,
                                                            LinkedList<ItemFilter> accumulatedInclusionFilters,
                                                            TreePath destinationPath) {
        // Only recursive filters are carried down, because non-recursive ones reach only the items
        // directly under the node that owns them.
        if (hasRecursiveExclusionFilter()) {
            for (ItemFilter filter : exclusionFilters) {
                if (filter.isRecursive()) {
                    accumulatedExclusionFilters.add(filter);
                }
            }
        }
        if (hasRecursiveInclusionFilter()) {
            for (ItemFilter filter : inclusionFilters) {
                if (filter.isRecursive()) {
                    accumulatedInclusionFilters.add(filter);
                }
            }
        }
        // Exclusion always wins, and Inclusion counts only if no earlier node excluded. For
        // example, Inclusion at /a, then Exclusion at /a/b, then Inclusion at /a/b/c gives
        // Exclusion.
        switch (ruleType) {
            case Exclusion:
                accumulatedRule = RuleType.Exclusion;
                break;
            case Inclusion:
                if (accumulatedRule != RuleType.Exclusion) {
                    accumulatedRule = RuleType.Inclusion;
                }
                break;
            case None:
                break;
        }

        // At the destination, the new root gets an empty path and its subtree is rebased by
        // dropping the destination's element count. Only recursive filters from this node and its
        // ancestors end up on it.
        if (path.getTreePath().equals(destinationPath)) {
            return new ImmutableLocalRuleNode(rules, new BasicNode(destinationPath.subPath(0, 0)),
                                              accumulatedRule,
                                              ImmutableSet.copyOf(accumulatedExclusionFilters),
                                              ImmutableSet.copyOf(accumulatedInclusionFilters),
                                              copyRelativeChildren(destinationPath.getElementCount())
            );
        }
        // The next key is the destination prefix one element longer than this node. For example,
        // this node at /a with destination /a/b/c gives the key /a/b.
        BasicNode basicNode = new BasicNode(destinationPath.subPath(0, path
                .getTreePath().getElementCount() + 1));
        // With no matching child, nothing deeper carries rules, so the root is just the
        // accumulated rule and filters with no children.
        if (children != null && children.containsKey(basicNode)) {
            ImmutableLocalRuleNode child = children.get(basicNode);
            return child.getRelativeLocalRuleNode(accumulatedRule, accumulatedExclusionFilters,
                                                  accumulatedInclusionFilters, destinationPath);
        } else {
            return new ImmutableLocalRuleNode(rules, new BasicNode(destinationPath.subPath(0, 0)),
                                              accumulatedRule,
                                              ImmutableSet.copyOf(accumulatedExclusionFilters),
                                              ImmutableSet.copyOf(accumulatedInclusionFilters),
                                              null
            );
        }
    }

    /**
     * Returns null rather than an empty map, which keeps the convention that a leaf has null
     * children.
     */
    private ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> copyRelativeChildren(final int index) {
        if (children != null && !children.isEmpty()) {
            ImmutableSortedMap.Builder<BasicEntry, ImmutableLocalRuleNode> builder = ImmutableSortedMap
                    .orderedBy(BasicEntryNaturalOrderComparator.INSTANCE);
            for (Map.Entry<BasicEntry, ImmutableLocalRuleNode> entry : children.entrySet()) {
                ImmutableLocalRuleNode child = entry.getValue().copyRelative(index);
                // Rebased children are keyed by their new paths, because the old keys would no
                // longer match lookups made with relative paths.
                builder.put(child.path, child);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Copies this node with a rebased path and rebased children, reusing the same filter sets.
     */
    private ImmutableLocalRuleNode copyRelative(final int index) {
        final BasicEntry relativePath = path.copyRelative(index);
        return new ImmutableLocalRuleNode(rules, relativePath, ruleType, exclusionFilters, inclusionFilters,
                                          copyRelativeChildren(index));
    }

    /**
     * Needs an exact node for the path; when there is none, it reports None with null filters
     * instead of inheriting an ancestor's rule.
     */
    public RuleSpecification getItemRuleSpecification(final BasicItem path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        if (node == null) {
            return new BasicRuleSpecification(RuleType.None, null, null);
        }
        return new BasicRuleSpecification(node.ruleType, node.exclusionFilters, node.inclusionFilters);
    }

    public RuleSpecification getNodeRuleSpecification(final BasicNode path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        if (node == null) {
            return new BasicRuleSpecification(RuleType.None, null, null);
        }
        return new BasicRuleSpecification(node.ruleType, node.exclusionFilters, node.inclusionFilters);
    }

    /**
     * Decides whether non-recursive filters apply, since those only match items whose parent is
     * exactly this node.
     */
    boolean isImmediateParent(final BasicItem basicItem) {
        final Optional<BasicNode> parentOptional = basicItem.getParent();
        return parentOptional.isPresent() && path.equals(parentOptional.get());
    }

    /**
     * The order decides the result: at the item itself its own rule answers; above it, an
     * Exclusion rule or a matching exclusion filter answers before any child is asked; then a
     * child's answer wins; only if children give nothing do this node's Inclusion rule or
     * inclusion filters apply.
     */
    Optional<ItemSelection> getItemState(BasicItem basicItem, SelectionItem item, final int pathIndex) {
        // an absent result signifies no considerations found in this node or below
        if (path.equals(basicItem)) {
            // A node holding an item entry is expected to carry an explicit rule, so None fails
            // here.
            switch (ruleType) {
                case Exclusion:
                    return Optional.of(rules.getItemExclusionSelf());
                case Inclusion:
                    return Optional.of(rules.getItemInclusionSelf());
                case None:
                default:
                    throw new IllegalStateException("no ruleType on item"); // highly impossible
            }
        }
        // An ancestor's exclusion outweighs anything deeper, so children are not visited.
        if (ruleType == RuleType.Exclusion) {
            return Optional.of(rules.getItemExclusionParent());
        }
        if (exclusionFilters != null) {
            final boolean immediateParent = isImmediateParent(basicItem);
            for (ItemFilter filter : exclusionFilters) {
                // A non-recursive filter applies only to items directly under this node, while a
                // recursive one applies at any depth.
                if (immediateParent || filter.isRecursive()) {
                    if (filter.match(item)) {
                        return Optional.of(rules.getItemFilterExclusionParent());
                    }
                }
            }
        }
        Optional<ItemSelection> result;
        if (children != null) {
            final BasicEntry part = basicItem.sub(pathIndex);
            if (children.containsKey(part)) {
                ImmutableLocalRuleNode tree = children.get(part);
                result = tree.getItemState(basicItem, item, pathIndex + 1);
            } else {
                result = Optional.absent();
            }
        } else {
            result = Optional.absent();
        }
        // Deeper answers are preferred because they are more specific.
        if (result.isPresent()) {
            final ItemSelection itemSelection = result.get();
            // A filter-based inclusion from below becomes a full parent inclusion when this node
            // is itself included.
            if (itemSelection.getRuleType() == ItemRuleType.FilterInclusion) {
                if (ruleType == RuleType.Inclusion) {
                    return Optional.of(rules.getItemInclusionParent());
                }
            }
            return result;
        }
        if (ruleType == RuleType.Inclusion) {
            return Optional.of(rules.getItemInclusionParent());
        }
        if (inclusionFilters != null) {
            final boolean immediateParent = isImmediateParent(basicItem);
            for (ItemFilter filter : inclusionFilters) {
                if (immediateParent || filter.isRecursive()) {
                    if (filter.match(item)) {
                        return Optional.of(rules.getItemFilterInclusionParent());
                    }
                }
            }
        }
        return Optional.absent();
    }

    /**
     * Yes or No means the rules settle the node; Maybe means inclusion could still come from
     * filters or descendants; absent means nothing here or below applies.
     */
    Optional<InclusionResult> isIncluded(final BasicNode path, final int pathIndex) {
        if (this.path.equals(path)) {
            switch (ruleType) {
                case Exclusion:
                    return Optional.of(InclusionResult.No);
                case Inclusion:
                    return Optional.of(InclusionResult.Yes);
                // With no own rule, the node is Maybe only if it has inclusion filters or some
                // descendant has an inclusion rule or filter.
                default:
                    return inclusionFilters == null && !hasChildInclusion() ?
                            Optional.<InclusionResult>absent() :
                            Optional.of(InclusionResult.Maybe);
            }
        } else {
            if (ruleType == RuleType.Exclusion) {
                return Optional.of(InclusionResult.No);
            }
        }
        Optional<InclusionResult> result;
        if (children != null) {
            final BasicEntry part = path.sub(pathIndex);
            if (children.containsKey(part)) {
                ImmutableLocalRuleNode tree = children.get(part);
                result = tree.isIncluded(path, pathIndex + 1);
            } else {
                result = Optional.absent();
            }
        } else {
            result = Optional.absent();
        }
        if (result.isPresent()) {
            // An undecided result below an included ancestor becomes Yes.
            if (result.get() == InclusionResult.Maybe && ruleType == RuleType.Inclusion) {
                return Optional.of(InclusionResult.Yes);
            }
            return result;
        }
        if (ruleType == RuleType.Inclusion) {
            return Optional.of(InclusionResult.Yes);
        }
        // The queried node lies strictly below this one, so only recursive inclusion filters here
        // can reach items under it.
        if (hasRecursiveInclusionFilter()) {
            return Optional.of(InclusionResult.Maybe);
        }
        return Optional.absent();
    }

    /**
     * Produces the node's full selection. Like getItemState, it asks children first and then
     * adjusts their answer by this node's rule and recursive filters.
     */
    Optional<NodeSelection> getNodeState(BasicNode path, final int pathIndex) {
        if (this.path.equals(path)) {
            switch (ruleType) {
                case Exclusion:
                    return Optional.of(rules.getNodeExclusion());
                case Inclusion:
                    // The first flag reports exclusion filters on this node, and the second
                    // reports any exclusion here or, when bubbling is on, below.
                    return Optional.of(rules.getNodeInclusion(this.exclusionFilters != null, hasChildExclusion()));
                case None:
                default:
                    // Passes whether inclusion and exclusion filters exist here, then whether any
                    // inclusion or exclusion exists here or below; getNodeChild itself returns the
                    // Optional.
                    return rules.getNodeChild(inclusionFilters != null, this.exclusionFilters != null,
                                              this.inclusionFilters != null || hasSubInclusion(),
                                              this.exclusionFilters != null || hasSubExclusion()
                    );
            }
        }
        if (ruleType == RuleType.Exclusion) {
            return Optional.of(rules.getNodeExclusion());
        }
        Optional<NodeSelection> result;
        if (children != null) {
            final BasicEntry part = path.sub(pathIndex);
            if (children.containsKey(part)) {
                ImmutableLocalRuleNode tree = children.get(part);
                result = tree.getNodeState(path, pathIndex + 1);
            } else {
                result = Optional.absent();
            }
        } else {
            result = Optional.absent();
        }
        if (result.isPresent()) {
            final NodeSelection nodeSelection = result.get();
            final InclusionResult inclusionResult = nodeSelection.isIncluded();
            // Combines the child's answer with this node's rule and recursive filters.
            switch (inclusionResult) {
                // A Maybe under an Inclusion rule becomes a full inclusion. A filter exclusion,
                // from the child or from this node's recursive filters, also sets the
                // child-exclusion flag.
                case Maybe:
                    if (ruleType == RuleType.Inclusion) {
                        final boolean filterExclusion = nodeSelection.hasFilterExclusion() || hasRecursiveExclusionFilter();
                        final boolean childExclusion = filterExclusion || nodeSelection.hasChildExclusion();
                        return Optional.of(rules.getNodeInclusion(filterExclusion, childExclusion));
                    }
                    break;
                // A No that has no rule type of its own becomes an inclusion under an Inclusion
                // ancestor. A No that has an explicit rule, or that sits under no Inclusion rule,
                // is returned unchanged.
                case No:
                    if (!nodeSelection.getRuleType().isPresent()) {
                        if (ruleType == RuleType.Inclusion) {
                            final boolean filterInclusion = nodeSelection.hasFilterInclusion() ||
                                    hasRecursiveInclusionFilter();
                            final boolean filterExclusion = nodeSelection.hasFilterExclusion() ||
                                    hasRecursiveExclusionFilter();
                            final boolean childExclusion = filterExclusion || nodeSelection.hasChildExclusion();
                            return Optional.of(rules.getNodeInclusion(filterInclusion, filterExclusion, childExclusion));
                        }
                    }
                    return result;
                case Yes:
                    break;
                default:
                    throw new IllegalStateException("unknown inclusion result " + inclusionResult);
            }
            // Yes, and any Maybe not under an Inclusion rule, reach here and only gain this node's
            // recursive filter flags.
            final boolean filterInclusion = nodeSelection.hasFilterInclusion() || hasRecursiveInclusionFilter();
            final boolean filterExclusion = nodeSelection.hasFilterExclusion() || hasRecursiveExclusionFilter();
            return Optional.of(rules.addNodeFilters(nodeSelection, filterInclusion, filterExclusion));
        }
        if (ruleType == RuleType.Inclusion) {
            // The same value serves both flags because a recursive exclusion filter both filters
            // and excludes children.
            final boolean filters = hasRecursiveExclusionFilter();
            return Optional.of(rules.getNodeInclusion(filters, filters));
        }
        // Only recursive filters can reach below this node; without any, the node has nothing to
        // say and returns absent.
        final boolean filterInclusion = hasRecursiveInclusionFilter();
        final boolean filterExclusion = hasRecursiveExclusionFilter();
        if (filterInclusion || filterExclusion) {
            return rules.getNodeChild(filterInclusion, filterExclusion, filterInclusion, filterExclusion);
        }
        return Optional.absent();
    }

    /**
     * Returns false for null filters, and true as soon as one filter is recursive.
     */
    private boolean hasRecursiveExclusionFilter() {
        if (exclusionFilters == null) {
            return false;
        }
        for (ItemFilter filter : exclusionFilters) {
            if (filter.isRecursive()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasRecursiveInclusionFilter() {
        if (inclusionFilters == null) {
            return false;
        }
        for (ItemFilter filter : inclusionFilters) {
            if (filter.isRecursive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any inclusion filter set counts, even an empty one, because only null is checked.
     */
    private boolean hasChildInclusion() {
        if (ruleType == RuleType.Inclusion) {
            return true;
        }

        if (inclusionFilters != null) {
            return true;
        }

        return hasSubInclusion();
    }

    private boolean hasSubInclusion() {
        if (children == null) {
            return false;
        }

        for (ImmutableLocalRuleNode child : children.values()) {
            if (child.hasChildInclusion()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The item state's inclusion is passed through, and an absent state stays absent.
     */
    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        final Optional<ItemSelection> itemState = getItemState(item);
        if (itemState.isPresent()) {
            return Optional.of(itemState.get().isIncluded());
        }

        return Optional.absent();
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        return isIncluded(path, this.path.getTreePath().getElementCount());
    }

    /**
     * Wraps the item's path so it can be compared with BasicEntry keys, starting at this node's
     * depth.
     */
    public Optional<ItemSelection> getItemState(SelectionItem item) {
        return getItemState(new BasicItem(item.getPath()), item, path.getTreePath().getElementCount());
    }

    public Optional<NodeSelection> getNodeState(BasicNode path) {
        return getNodeState(path, this.path.getTreePath().getElementCount());
    }

    /**
     * Mirrors hasChildInclusion, but descendants count only when the repository lets child
     * exclusions bubble up.
     */
    private boolean hasChildExclusion() {
        if (ruleType == RuleType.Exclusion) {
            return true;
        }

        if (exclusionFilters != null) {
            return true;
        }

        return hasSubExclusion();
    }

    private boolean hasSubExclusion() {
        if (children == null) {
            return false;
        }

        // When bubbling is off, only a node's own rule and exclusion filters count, and children
        // are ignored.
        if (!rules.shouldChildExclusionBubbleUp()) {
            return false;
        }

        for (ImmutableLocalRuleNode child : children.values()) {
            if (child.hasChildExclusion()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the node whose path equals the entry, or returns null as soon as the path leaves the
     * tree.
     */
    ImmutableLocalRuleNode findNode(BasicEntry entry, final int pathIndex) {
        if (path.equals(entry)) {
            return this;
        }

        if (children == null) {
            return null;
        }

        final BasicEntry part = entry.sub(pathIndex);

        if (!children.containsKey(part)) {
            return null;
        }

        ImmutableLocalRuleNode tree = children.get(part);
        return tree.findNode(entry, pathIndex + 1);
    }

    /**
     * Returns false when the path has no node of its own, even if an ancestor excludes it.
     */
    public boolean hasChildExclusion(BasicNode path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        return node != null && node.hasChildExclusion();
    }

    public boolean hasChildInclusion(BasicNode path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        return node != null && node.hasChildInclusion();
    }

    /**
     * Items produce one visit call. Nodes produce visitNode, then their children's visits in map
     * order, then leaveNode, so the visitor sees properly nested enter and leave pairs.
     */
    public void traverse(final StandardSelectionVisitor visitor) {
        path.accept(new BasicEntryVisitor() {
            @Override
            public void visit(BasicItem item) {
                switch (ruleType) {
                    case Exclusion:
                        visitor.visit(item.getTreePath(), Optional.of(ItemRuleType.Exclusion));
                        break;
                    case Inclusion:
                        visitor.visit(item.getTreePath(), Optional.of(ItemRuleType.Inclusion));
                        break;
                    case None:
                        visitor.visit(item.getTreePath(), Optional.<ItemRuleType>absent());
                        break;
                    default:
                        throw new IllegalStateException("Unknown rule type: " + ruleType);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void visit(BasicNode node) {
                // Null filter sets are passed as empty lists; present ones are viewed as
                // ItemNameFilter through CastIterable.
                final Iterable<ItemNameFilter> exclusions = exclusionFilters == null ? Collections
                        .<ItemNameFilter>emptyList() : new CastIterable<ItemFilter, ItemNameFilter>(exclusionFilters);
                final Iterable<ItemNameFilter> inclusions = inclusionFilters == null ? Collections
                        .<ItemNameFilter>emptyList() : new CastIterable<ItemFilter, ItemNameFilter>(inclusionFilters);
                switch (ruleType) {
                    case Exclusion:
                        visitor.visitNode(node.getTreePath(), Optional.of(NodeRuleType.Exclusion), exclusions,
                                          inclusions);
                        break;
                    case Inclusion:
                        visitor.visitNode(node.getTreePath(), Optional.of(NodeRuleType.Inclusion), exclusions,
                                          inclusions);
                        break;
                    case None:
                        visitor.visitNode(node.getTreePath(), Optional.<NodeRuleType>absent(), exclusions, inclusions);
                        break;
                    default:
                        throw new IllegalStateException("Unknown rule type: " + ruleType);
                }
                if (children != null) {
                    for (ImmutableLocalRuleNode child : children.values()) {
                        child.traverse(visitor);
                    }
                }
                visitor.leaveNode();
            }
        });
    }

    /**
     * Lists the topmost entries that are included, or may be included through filters. Excluded
     * nodes prune their whole subtree, and the search stops going down at the first inclusion
     * found.
     */
    public Iterable<InclusionEntry> listInclusionRoots() {
        return path.accept(new BasicEntryObjectResultVisitor<Iterable<InclusionEntry>>() {
            @Override
            public Iterable<InclusionEntry> visit(BasicItem item) {
                if (ruleType == RuleType.Inclusion) {
                    return Collections.<InclusionEntry>singletonList(new InclusionItem(path.getTreePath()));
                }
                return Collections.emptyList();
            }

            @Override
            public Iterable<InclusionEntry> visit(BasicNode node) {
                switch (ruleType) {
                    case Exclusion:
                        return Collections.emptyList();
                    case Inclusion:
                        return Collections.<InclusionEntry>singletonList(new InclusionNode(path.getTreePath()));
                    default:
                        // A non-empty inclusion filter set makes this node a root, even without an
                        // Inclusion rule.
                        if (inclusionFilters != null && !inclusionFilters.isEmpty()) {
                            return Collections
                                    .<InclusionEntry>singletonList(new InclusionNode(path.getTreePath()));
                        } else if (children == null) {
                            return Collections.emptyList();
                        }
                        // Each child's list is empty, a single entry or itself merged, so it is
                        // already sorted, which mergeSorted needs to produce a sorted result.
                        return Iterables.mergeSorted(Iterables.transform(
                                children.values(),
                                new Function<ImmutableLocalRuleNode, Iterable<InclusionEntry>>() {
                                    @Nullable
                                    @Override
                                    public Iterable<InclusionEntry> apply(
                                            @Nullable ImmutableLocalRuleNode input
                                    ) {
                                        // Returns an empty list for a null input.
                                        return input == null ? Collections.<InclusionEntry>emptyList() : input
                                                .listInclusionRoots();
                                    }
                                }),
                                InclusionEntryNaturalOrderComparator.INSTANCE);
                }
            }
        });
    }

}
