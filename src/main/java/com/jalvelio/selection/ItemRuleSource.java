/*
 * Lists the three sources an ItemSelection records for its rule.
 */
package com.jalvelio.selection;

public enum ItemRuleSource {
	Self,
	Parent,
	Global;
}
