/*
 * Rule description made of a rule type plus sets of exclusion and inclusion filters, built
 * directly or through the nested Builder, with value equality over all three fields.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.RuleSpecification;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

class BasicRuleSpecification implements RuleSpecification {
    private final RuleType ruleType;
    private final Set<ItemFilter> exclusionFilters;
    private final Set<ItemFilter> inclusionFilters;

    /**
     * Starts from RuleType.None and empty hash sets; adding the same filter twice keeps one copy.
     */
    static class Builder {
        private RuleType rule = RuleType.None;
        private Set<ItemFilter> exclusions = Sets.newHashSet();
        private Set<ItemFilter> inclusions = Sets.newHashSet();

        Builder rule(RuleType rule) {
            this.rule = rule;
            return this;
        }

        Builder exclusion(ItemFilter filter) {
            exclusions.add(filter);
            return this;
        }

        Builder inclusion(ItemFilter filter) {
            inclusions.add(filter);
            return this;
        }

        /**
         * Passes the builder's own sets, which the new specification keeps as given rather than
         * copying.
         */
        BasicRuleSpecification build() {
            return new BasicRuleSpecification(rule, exclusions, inclusions);
        }
    }

    /**
     * Only ruleType must be non-null; a null filter set becomes an empty set, so later contains,
     * equals and hashCode calls need no null checks.
     */
    public BasicRuleSpecification(RuleType ruleType, Set<ItemFilter> exclusionFilters, Set<ItemFilter> inclusionFilters) {
        Preconditions.checkNotNull(ruleType, "ruleType");
        this.ruleType = ruleType;
        this.exclusionFilters = exclusionFilters == null ? Collections.<ItemFilter>emptySet() : exclusionFilters;
        this.inclusionFilters = inclusionFilters == null ? Collections.<ItemFilter>emptySet() : inclusionFilters;
    }

    /**
     * Depends on the rule type only, not on whether any exclusion filter is present.
     */
    @Override
    public boolean hasExclusion() {
        return ruleType == RuleType.Exclusion;
    }

    /**
     * Checks membership in the exclusion set regardless of the rule type.
     */
    @Override
    public boolean hasExclusion(ItemFilter filter) {
        return exclusionFilters.contains(filter);
    }

    /**
     * True only for RuleType.Inclusion, independent of the inclusion filters.
     */
    @Override
    public boolean hasInclusion() {
        return ruleType == RuleType.Inclusion;
    }

    @Override
    public boolean hasInclusion(ItemFilter filter) {
        return inclusionFilters.contains(filter);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BasicRuleSpecification that = (BasicRuleSpecification) o;

        if (!exclusionFilters.equals(that.exclusionFilters)) {
            return false;
        }
        if (!inclusionFilters.equals(that.inclusionFilters)) {
            return false;
        }
        if (ruleType != that.ruleType) {
            return false;
        }

        return true;
    }

    /**
     * Combines the same three fields as equals with the 31-multiplier scheme, so equal
     * specifications hash alike.
     */
    @Override
    public int hashCode() {
        int result = ruleType.hashCode();
        result = 31 * result + exclusionFilters.hashCode();
        result = 31 * result + inclusionFilters.hashCode();
        return result;
    }
}
