/*
 * Answers inclusion and selection-state queries by consulting three layered selections in a fixed
 * order: system, then profile, then user. Inclusion questions stop at the first decisive layer,
 * item state takes the first layer that reports one, and node state merges flags across layers.
 * Inclusion roots come from the profile and user layers, filtered by the combined inclusion result
 * and merged in sorted order. Relative models are built by asking each layer for its relative
 * selection at the same path.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryBooleanResultVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SystemSelection;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.Nullable;

class BasicSelectionModel implements SelectionModel {

    private final BasicSystemSelection systemSelection;
    private final BasicStandardSelection profileSelection;
    private final BasicStandardSelection userSelection;

    /**
     * The system argument is cast to BasicSystemSelection, so any other SystemSelection
     * implementation fails here with ClassCastException.
     */
    BasicSelectionModel(SystemSelection systemSelection, BasicStandardSelection profileSelection, BasicStandardSelection userSelection) {
        this.systemSelection = (BasicSystemSelection) systemSelection;
        this.profileSelection = profileSelection;
        this.userSelection = userSelection;
    }

    @Override
    public InclusionResult isIncluded(SelectionItem item) {
        // The argument order sets precedence: system, profile, user.
        return isIncluded(item, systemSelection, profileSelection, userSelection);
    }

    /**
     * Walks the calculators in order: an absent answer is skipped, Yes returns at once, Maybe
     * marks the result provisional and continues, and No ends the walk. No after an earlier Maybe
     * becomes Maybe, and running out of layers gives Maybe or No the same way. Example: system
     * absent, profile Maybe, user No yields Maybe; all three absent yields No.
     */
    private InclusionResult isIncluded(SelectionItem item, InclusionCalculator... calculators) {

        boolean provisional = false;

        for (InclusionCalculator calculator : calculators) {
            Optional<InclusionResult> state = calculator.isIncluded(item);
            if (state.isPresent()) {
                InclusionResult result = state.get();

                switch (result) {
                    case Yes:
                        return InclusionResult.Yes;
                    case No:
                        return provisional ? InclusionResult.Maybe : InclusionResult.No;
                    case Maybe:
                        provisional = true;
                        break;
                    default:
                        throw new IllegalStateException("Unknown inclusion result: " + result);
                }
            }
        }
        return provisional ? InclusionResult.Maybe : InclusionResult.No;
    }

    @Override
    public InclusionResult isIncluded(SelectionNode node) {
        // Wraps the node's path in a BasicNode so the path-based overload can run the calculators
        // on it.
        return isIncluded(new BasicNode(node.getPath()), systemSelection, profileSelection, userSelection);
    }

    /**
     * Same precedence walk as the item overload, applied to a node path, so item and node answers
     * follow identical rules.
     */
    private InclusionResult isIncluded(BasicNode path, InclusionCalculator... calculators) {

        boolean provisional = false;

        for (InclusionCalculator calculator : calculators) {
            Optional<InclusionResult> state = calculator.isIncluded(path);
            if (state.isPresent()) {
                InclusionResult result = state.get();

                switch (result) {
                    case Yes:
                        return InclusionResult.Yes;
                    case No:
                        return provisional ? InclusionResult.Maybe : InclusionResult.No;
                    case Maybe:
                        provisional = true;
                        break;
                    default:
                        throw new IllegalStateException("Unknown inclusion result: " + result);
                }
            }
        }
        return provisional ? InclusionResult.Maybe : InclusionResult.No;
    }

    /**
     * Item state is never merged: the first layer that reports a state wins, and when neither
     * system nor profile does, the user answer is returned even if absent.
     */
    @Override
    public Optional<ItemSelection> getSelectionState(SelectionItem item) {
        Optional<ItemSelection> systemState = systemSelection.getSelectionState(item);
        if (systemState.isPresent()) {
            return systemState;
        }

        Optional<ItemSelection> profileState = profileSelection.getSelectionState(item);
        if (profileState.isPresent()) {
            return profileState;
        }

        return userSelection.getSelectionState(item);
    }

    /**
     * A layer whose state has a rule type ends the search and supplies authority, rule type and
     * global flag; filter and child inclusion or exclusion flags are ORed from every layer
     * consulted up to that point. When no layer has a rule type, which layer supplies those fields
     * depends on the branch below.
     */
    @Override
    public Optional<NodeSelection> getSelectionState(SelectionNode node) {
        Optional<NodeSelection> systemState = systemSelection.getSelectionState(node);
        if (systemState.isPresent()) {
            // This local systemSelection shadows the field of the same name inside the block; the
            // profileSelection and userSelection locals below shadow their fields the same way.
            NodeSelection systemSelection = systemState.get();

            // A system state with a rule type overrides the lower layers and is returned unmerged.
            if (systemSelection.getRuleType().isPresent()) {
                return systemState;
            }

            Optional<NodeSelection> profileState = profileSelection.getSelectionState(node);
            if (profileState.isPresent()) {
                NodeSelection profileSelection = profileState.get();

                // Profile supplies authority, rule type, global flag and inclusion; the four
                // filter and child flags are ORed with the system state's.
                NodeSelection combined = new NodeSelection(profileSelection.getAuthority(), profileSelection.getRuleType(),
                        profileSelection.hasFilterInclusion() || systemSelection.hasFilterInclusion(),
                        profileSelection.hasFilterExclusion() || systemSelection.hasFilterExclusion(),
                        profileSelection.hasChildInclusion() || systemSelection.hasChildInclusion(),
                        profileSelection.hasChildExclusion() || systemSelection.hasChildExclusion(),
                        profileSelection.isGlobal(),
                        profileSelection.isIncluded());

                if (profileSelection.getRuleType().isPresent()) {
                    return Optional.of(combined);
                }

                Optional<NodeSelection> userState = userSelection.getSelectionState(node);
                if (userState.isPresent()) {
                    NodeSelection userSelection = userState.get();

                    // User state takes over authority, rule type and global flag; its inclusion is
                    // InclusionResult.max of the user's own value and Maybe when the user or the
                    // combined state has a child inclusion, otherwise No.
                    return Optional.of(new NodeSelection(userSelection.getAuthority(), userSelection.getRuleType(),
                            userSelection.hasFilterInclusion() || combined.hasFilterInclusion(),
                            userSelection.hasFilterExclusion() || combined.hasFilterExclusion(),
                            userSelection.hasChildInclusion() || combined.hasChildInclusion(),
                            userSelection.hasChildExclusion() || combined.hasChildExclusion(),
                            userSelection.isGlobal(),
                            InclusionResult.max(userSelection.isIncluded(),
                                    userSelection.hasChildInclusion() || combined.hasChildInclusion() ? InclusionResult.Maybe : InclusionResult.No)));
                }

                return Optional.of(combined);
            } else { // We don't have a profile rule
                Optional<NodeSelection> userState = userSelection.getSelectionState(node);
                if (userState.isPresent()) {
                    NodeSelection userSelection = userState.get();

                    // User fields are merged only with the system flags, and the user's inclusion
                    // is kept unchanged.
                    return Optional.of(new NodeSelection(userSelection.getAuthority(), userSelection.getRuleType(),
                            userSelection.hasFilterInclusion() || systemSelection.hasFilterInclusion(),
                            userSelection.hasFilterExclusion() || systemSelection.hasFilterExclusion(),
                            userSelection.hasChildInclusion() || systemSelection.hasChildInclusion(),
                            userSelection.hasChildExclusion() || systemSelection.hasChildExclusion(),
                            userSelection.isGlobal(),
                            userSelection.isIncluded()));
                } else {
                    return systemState; // Basically return the system selection as it is: System & !Profile & !User == System
                }
            }
        } else { // No system rule to apply
            // Same rules between profile and user, with no system flags to OR in.
            Optional<NodeSelection> profileState = profileSelection.getSelectionState(node);
            if (profileState.isPresent()) {
                NodeSelection profileSelection = profileState.get();

                if (profileSelection.getRuleType().isPresent()) {
                    return profileState;
                }

                Optional<NodeSelection> userState = userSelection.getSelectionState(node);
                if (userState.isPresent()) {
                    NodeSelection userSelection = userState.get();
                    if (userSelection.getRuleType().isPresent()) {

                        // User rule wins for authority, rule type and global flag, while inclusion
                        // is InclusionResult.max of the user and profile values.
                        return Optional.of(new NodeSelection(userSelection.getAuthority(), userSelection.getRuleType(),
                                profileSelection.hasFilterInclusion() || userSelection.hasFilterInclusion(),
                                profileSelection.hasFilterExclusion() || userSelection.hasFilterExclusion(),
                                profileSelection.hasChildInclusion() || userSelection.hasChildInclusion(),
                                profileSelection.hasChildExclusion() || userSelection.hasChildExclusion(),
                                userSelection.isGlobal(),
                                InclusionResult.max(userSelection.isIncluded(), profileSelection.isIncluded())));

                    } else {
                        // Neither layer has a rule type, so the profile keeps authority and global
                        // flag, and the ORed child inclusion decides whether Maybe enters
                        // InclusionResult.max.
                        boolean childInclusion = profileSelection.hasChildInclusion() || userSelection.hasChildInclusion();

                        return Optional.of(new NodeSelection(profileSelection.getAuthority(), profileSelection.getRuleType(),
                                profileSelection.hasFilterInclusion() || userSelection.hasFilterInclusion(),
                                profileSelection.hasFilterExclusion() || userSelection.hasFilterExclusion(),
                                childInclusion,
                                profileSelection.hasChildExclusion() || userSelection.hasChildExclusion(),
                                profileSelection.isGlobal(),
                                InclusionResult.max(profileSelection.isIncluded(),
                                        childInclusion ? InclusionResult.Maybe : InclusionResult.No)));
                    }
                } else { // No user rule, return the profile as it is: Profile & !User == Profile
                    return profileState;
                }
            } else { // No profile rule, return the user selection as-is: User
                // May be absent, in which case no layer reports a state for the node.
                return userSelection.getSelectionState(node);
            }
        }
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {

        // Keeps an entry only when the full three-layer inclusion for its path is not No, so roots
        // blocked by a higher layer drop out; null entries are discarded.
        Predicate<InclusionEntry> filter = new Predicate<InclusionEntry>() {
            @Override
            public boolean apply(@Nullable InclusionEntry entry) {
                return entry != null && entry.accept(new InclusionEntryBooleanResultVisitor() {
                    @Override
                    public boolean visit(InclusionItem item) {
                        // Items are checked through a fresh SelectionItem built on the entry's
                        // path.
                        return isIncluded(new SelectionItem(item.getPath(), Long.MIN_VALUE)) != InclusionResult.No;
                    }

                    @Override
                    public boolean visit(InclusionNode node) {
                        return isIncluded(new SelectionNode(node.getPath())) != InclusionResult.No;
                    }
                });
            }
        };

        // Roots come only from the profile and user layers; the system layer adds none itself but
        // still affects the filter through isIncluded.
        Iterable<InclusionEntry> profileRoots = Iterables.filter(profileSelection.listInclusionRoots(), filter);
        Iterable<InclusionEntry> userRoots = Iterables.filter(userSelection.listInclusionRoots(), filter);

        // Iterables.mergeSorted expects each input already ordered by the natural-order
        // comparator, which filtering preserves, and yields one sorted sequence. The second
        // comparator returns 0 when the first entry's path is an ancestor of the second's, so
        // StrictlyMonotonicIterable sees such a descendant as equal to its ancestor; other pairs
        // use natural order.
        return new StrictlyMonotonicIterable<>(Iterables.mergeSorted(Arrays.asList(profileRoots, userRoots), InclusionEntryNaturalOrderComparator.INSTANCE), new Comparator<InclusionEntry>() {
            @Override
            public int compare(InclusionEntry o1, InclusionEntry o2) {
                if (o1.getPath().isAncestorOf(o2.getPath())) {
                    return 0;
                }

                return InclusionEntryNaturalOrderComparator.INSTANCE.compare(o1, o2);
            }
        });
    }

    @Override
    public boolean hasInclusionRoots() {
        // Asks the same pipeline as listInclusionRoots for its first element; any surviving root
        // makes this true.
        return listInclusionRoots().iterator().hasNext();
    }

    @Override
    public SelectionModel getRelativeSelectionModel(TreePath path) {
        // Each layer is made relative at the same path, keeping the system, profile, user
        // precedence in the new model.
        return new BasicSelectionModel(systemSelection.getRelativeSelection(path), profileSelection.getRelativeSelection(path), userSelection.getRelativeSelection(path));
    }
}
