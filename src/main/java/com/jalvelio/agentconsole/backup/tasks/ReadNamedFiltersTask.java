/*
 * Reads the named selection rules from the listener. On the Swing event thread, it replaces the
 * caller's filter list with them, sorted. A null result leaves the list empty. An exception while
 * reading is logged, and the list is left untouched.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ReadNamedFiltersTask implements Runnable {

	private static final Logger log = Logger.getLogger(ReadNamedFiltersTask.class);

	private final List<SelectionRule> filters;
	private final SelectionRuleListener selectionRuleListener;

	public ReadNamedFiltersTask(SelectionRuleListener selectionRuleListener, List<SelectionRule> filters) {
		this.selectionRuleListener = selectionRuleListener;
		this.filters = filters;
	}

	public void run() {
		// Obtain list of named filters, if any
		try {
			final SelectionRule[] rules = selectionRuleListener.getSelectionRules();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					filters.clear();
					if (rules == null) {
						return;
					}

					for (SelectionRule rule : rules) {
						filters.add(rule);
					}

					Collections.sort(filters, new Comparator<SelectionRule>() {
						public int compare(SelectionRule r1, SelectionRule r2) {
							if ((r1 == null) || (r2 == null)) {
								// Null rules sort before non-null ones, and two nulls compare
								// equal.
								return r1 == r2 ? 0 : (r1 != null) ? 1 : -1;
							}

							// Rules are ordered by name, then by custom rule text, both ignoring
							// case, with null treated as an empty string. For example, "backup"
							// sorts before "Docs", and two rules named "Docs" are ordered by their
							// custom rules.
							String n1 = (r1.getName() != null) ? r1.getName() : "";
							String n2 = (r2.getName() != null) ? r2.getName() : "";
							int result = n1.toLowerCase().compareToIgnoreCase(n2.toLowerCase());
							if (result != 0) {
								return result;
							}

							String c1 = (r1.getCustomRule() != null) ? r1.getCustomRule() : "";
							String c2 = (r2.getCustomRule() != null) ? r2.getCustomRule() : "";
							return c1.toLowerCase().compareToIgnoreCase(c2.toLowerCase());
						}
					});
				}
			});
		} catch (Exception e) {
			log.error("Could not read list of named filters", e);
		}
	}
}
