package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * The standard selection covers user and profile selections.
 */
public interface StandardSelection {


	/**
	 * Returns the item rule specification at a specific path.
	 *
	 * @param path The tree path; not {@code null}.
	 * @return The rule specification; not {@code null}.
	 */
	RuleSpecification getItemRuleSpecification(TreePath path);


	/**
	 * Returns the node rule specification at a specific path.
	 *
	 * @param path The tree path; not {@code null}.
	 * @return The rule specification; not {@code null}.
	 */
	RuleSpecification getNodeRuleSpecification(TreePath path);


	/**
	 * Traverses the standard selection and calls the corresponding methods of the visitor.
	 *
	 * @param visitor The visitor; not {@code null}.
	 */
	void traverse(StandardSelectionVisitor visitor);


}
