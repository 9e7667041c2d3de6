/*
 * Orders entries by TreePath, breaking ties so that a node sorts before an item with the same
 * path.
 */
package com.jalvelio.selection.basic;

import java.util.Comparator;

class BasicEntryNaturalOrderComparator implements Comparator<BasicEntry> {
    public static final BasicEntryNaturalOrderComparator INSTANCE = new BasicEntryNaturalOrderComparator();

    /**
     * Maps a node to 0 and an item to 1; only the relative order of the two values matters for the
     * tie-break.
     */
    private static final BasicEntryIntegerResultVisitor ORDER_VISITOR = new BasicEntryIntegerResultVisitor() {

        @Override
        public int visit(BasicNode node) {
            return 0;
        }

        @Override
        public int visit(BasicItem item) {
            return 1;
        }
    };

    private BasicEntryNaturalOrderComparator() {

    }

    @Override
    public int compare(BasicEntry o1, BasicEntry o2) {
        int result = o1.getTreePath().compareTo(o2.getTreePath());

        if (result != 0) {
            return result;
        }

        // Example: a node and an item on equal paths compare as 0 versus 1, so the node comes
        // first.
        return Integer.compare(o1.accept(ORDER_VISITOR), o2.accept(ORDER_VISITOR));
    }
}
