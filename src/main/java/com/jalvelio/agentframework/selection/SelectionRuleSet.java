package com.jalvelio.agentframework.selection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of selection rules sent between the console and the service.
 */
public class SelectionRuleSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SelectionRule[] rules;

	public SelectionRuleSet(SelectionRule[] rules) {
		this.rules = rules != null ? rules : new SelectionRule[0];
	}

	public SelectionRule[] getRules() {
		return rules.clone();
	}

	/**
	 * @return the first rule of that name, or null
	 */
	public SelectionRule get(String name) {
		for (SelectionRule rule : rules) {
			if (rule.getName() != null && rule.getName().equals(name)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * @return the rules of the set that are not global (administrator or profile) rules
	 */
	public static SelectionRuleSet removeGlobalFilters(SelectionRuleSet set) {
		if (set == null) {
			return null;
		}
		List<SelectionRule> result = new ArrayList<SelectionRule>(set.rules.length);
		for (SelectionRule rule : set.rules) {
			if (!(rule instanceof GlobalFileSelectionRule)) {
				result.add(rule);
			}
		}
		return new SelectionRuleSet(result.toArray(new SelectionRule[result.size()]));
	}
}
