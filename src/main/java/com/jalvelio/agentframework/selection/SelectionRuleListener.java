package com.jalvelio.agentframework.selection;

/**
 * Receives the console's requests on named filters and their use as rules on nodes.
 */
public interface SelectionRuleListener {

	SelectionRule createRule(String type, String name, String definition);

	SelectionRule modifyRule(String name, String definition);

	void addSelectionRule(SelectionRule rule);

	void removeSelectionRule(SelectionRule rule);

	SelectionRule[] getSelectionRules();

	void applySelectionRule(SelectionNode node, SelectionRule rule, SelectionMode mode);
}
