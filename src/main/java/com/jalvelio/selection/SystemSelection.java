package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * Unlike StandardSelection it has no global filters and offers getRelativeSelection. Its visitor
 * gets one filter list per node instead of separate inclusion and exclusion lists.
 */
public interface SystemSelection {


	/**
	 * Returns a relative selection starting at the given tree path.
	 *
	 * @param tree The tree path; not {@code null}.
	 * @return The relative selection; not {@code null}.
	 */
	SystemSelection getRelativeSelection(TreePath tree);


	/**
	 * Returns an item rule specification at the given tree path.
	 *
	 * @param path The tree path; not {@code null}.
	 * @return The rule specification; not {@code null}.
	 */
	RuleSpecification getItemRuleSpecification(TreePath path);


	/**
	 * Returns a node rule specification at the given tree path.
	 *
	 * @param path The tree path; not {@code null}.
	 * @return The rule specification; not {@code null}.
	 */
	RuleSpecification getNodeRuleSpecification(TreePath path);


	/**
	 * Traverses the system selection and calls the existing visitor methods.
	 *
	 * @param visitor The visitor; not {@code null}.
	 */
	void traverse(SystemSelectionVisitor visitor);

}
