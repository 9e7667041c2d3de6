package com.jalvelio.selection.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;

public class RuleRepositoryTest {

	@Test
	public void childStateFollowsTheRulesBelowIt() {
		// A User authority is used here; the four flags of getNodeChild are read only through the
		// comments below.
		RuleRepository rules = new RuleRepository(Authority.User);
		// no rule below a node: it has no implied state
		assertFalse(rules.getNodeChild(false, false, false, false).isPresent());
		// only exclusions below: the node is not included
		assertEquals(InclusionResult.No, rules.getNodeChild(false, false, false, true).get().isIncluded());
		// an inclusion below: the node may be included
		NodeSelection maybe = rules.getNodeChild(false, false, true, false).get();
		assertEquals(InclusionResult.Maybe, maybe.isIncluded());
		// A state implied by the rules below a node carries no rule type of its own.
		assertEquals(NodeRuleType.ABSENT, maybe.getRuleType());
	}

	@Test
	public void inclusionPicksTheStateOfItsFilters() {
		RuleRepository rules = new RuleRepository(Authority.Profile);
		NodeSelection filtered = rules.getNodeInclusion(true, true, false);
		assertTrue(filtered.hasFilterInclusion() && filtered.hasFilterExclusion());
		// The two-argument form returns the same shared instance as the three-argument form with
		// false, so identity holds.
		assertSame(rules.getNodeInclusion(false, false), rules.getNodeInclusion(false, false, false));
		assertEquals(InclusionResult.No, rules.getNodeExclusion().isIncluded());
		// adding filters to a plain inclusion keeps it included and marks its children
		NodeSelection withFilter = rules.addNodeFilters(rules.getNodeInclusion(false, false), false, true);
		assertTrue(withFilter.hasChildExclusion());
		assertEquals(InclusionResult.Yes, withFilter.isIncluded());
	}

	@Test
	public void onlySystemExclusionsStayWhereTheyAre() {
		// Exclusions bubble up from a child for User but not for System.
		assertTrue(new RuleRepository(Authority.User).shouldChildExclusionBubbleUp());
		assertFalse(new RuleRepository(Authority.System).shouldChildExclusionBubbleUp());
	}
}
