/*
 * A value key made of four flags, used to look up precomputed node selections. equals and hashCode
 * both cover all four flags.
 */
package com.jalvelio.selection.basic;

class NodeRuleKey {

    private boolean filterInclusion;
    private boolean filterExclusion;
    private boolean childInclusion;
    private boolean childExclusion;

    NodeRuleKey(boolean filterInclusion, boolean filterExclusion, boolean childInclusion, boolean childExclusion) {
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        NodeRuleKey that = (NodeRuleKey) o;
        if (childExclusion != that.childExclusion)
            return false;
        if (childInclusion != that.childInclusion)
            return false;
        if (filterExclusion != that.filterExclusion)
            return false;
        if (filterInclusion != that.filterInclusion)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the flags in order with factor 31. For example, only childExclusion set gives 1,
        // and only childInclusion set gives 31. Every combination of the four flags therefore
        // hashes to a distinct value.
        int result = filterInclusion ? 1 : 0;
        result = 31 * result + (filterExclusion ? 1 : 0);
        result = 31 * result + (childInclusion ? 1 : 0);
        result = 31 * result + (childExclusion ? 1 : 0);
        return result;
    }
}
