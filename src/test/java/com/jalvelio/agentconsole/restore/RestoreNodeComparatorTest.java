/*
 * Sorts tree nodes named by strings with the two comparators. The plain comparator puts uppercase
 * before lowercase, giving B, C, a. The no-case comparator ignores case between different letters,
 * and for equal letters it puts uppercase first.
 */
package com.jalvelio.agentconsole.restore;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class RestoreNodeComparatorTest {

	@Test
	public void ordersNodesByNameWithOrWithoutCase() {
		assertEquals(Arrays.asList("B", "C", "a"), sort(new RestoreNodeComparator(), "a", "C", "B"));
		assertEquals(Arrays.asList("a", "B", "C"), sort(new NoCaseRestoreNodeComparator(), "C", "a", "B"));
		// Collections.sort is stable, so if the comparator returned 0 the input order a, A would
		// remain; A, a means it ranks uppercase first.
		assertEquals(Arrays.asList("A", "a"), sort(new NoCaseRestoreNodeComparator(), "a", "A"));
	}

	private static List<String> sort(Comparator<Object> comparator, String... names) {
		List<Object> nodes = new ArrayList<>();
		for (String name : names) {
			nodes.add(new DefaultMutableTreeNode(name));
		}
		Collections.sort(nodes, comparator);
		List<String> result = new ArrayList<>();
		for (Object node : nodes) {
			result.add(String.valueOf(((DefaultMutableTreeNode) node).getUserObject()));
		}
		return result;
	}
}
