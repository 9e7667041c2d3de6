/*
 * The rule stored on a path: none, inclusion or exclusion.
 */
package com.jalvelio.selection.basic;

enum RuleType {
	None,
	Inclusion,
	Exclusion
}
