package com.jalvelio.agentframework.selection;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;

/**
 * A rule deciding the selection of the nodes below the node it is set on.
 */
public interface SelectionRule extends Serializable {

	/** Orders rules by descending priority. */
	Comparator<SelectionRule> PRIORITY_COMPARATOR = new Comparator<SelectionRule>() {
		@Override
		public int compare(SelectionRule r1, SelectionRule r2) {
			int result = Integer.compare(r2.getPriority(), r1.getPriority());
			return result != 0 ? result
					: Integer.compare(NodeFlag.getRulePriority(r2.getSelectionFlags()), NodeFlag.getRulePriority(r1.getSelectionFlags()));
		}
	};

	String getName();

	String getDefinition();

	/**
	 * @return the rule's own definition when it is not a named filter, else null
	 */
	String getCustomRule();

	Set<NodeFlag> getSelectionFlags();

	int getPriority();

	/**
	 * @return the selection flags if the rule matches the node, else null
	 */
	Set<NodeFlag> apply(SelectionNode node);

	/**
	 * @return true for rules the user does not see or edit
	 */
	boolean isHidden();

	/**
	 * @return this rule, including what it matches
	 */
	SelectionRule getInclusiveRule();

	/**
	 * @return this rule, excluding what it matches
	 */
	SelectionRule getExclusiveRule();
}
