/*
 * Orders inclusion entries by path first. For equal paths it puts node entries before item
 * entries.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryIntegerResultVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;

import java.util.Comparator;

class InclusionEntryNaturalOrderComparator implements Comparator<InclusionEntry> {

    public static final InclusionEntryNaturalOrderComparator INSTANCE = new InclusionEntryNaturalOrderComparator();

    /**
     * Maps each entry kind to a rank: node is 0 and item is 1. The rank is used only to break ties
     * between equal paths.
     */
    private static final InclusionEntryIntegerResultVisitor ORDER_VISITOR = new InclusionEntryIntegerResultVisitor() {
        @Override
        public int visit(InclusionNode entry) {
            return 0;
        }

        @Override
        public int visit(InclusionItem entry) {
            return 1;
        }
    };

    private InclusionEntryNaturalOrderComparator() {
    }

    @Override
    public int compare(InclusionEntry o1, InclusionEntry o2) {
        int result = o1.getPath().compareTo(o2.getPath());
        if (result != 0) {
            return result;
        }
        // Example: a node and an item with the same path rank 0 against 1, so the node sorts
        // first.
        return Integer.compare(o1.accept(ORDER_VISITOR), o2.accept(ORDER_VISITOR));
    }
}
