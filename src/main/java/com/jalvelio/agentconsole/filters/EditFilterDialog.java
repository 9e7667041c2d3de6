/*
 * Dialog that lists filter rules taken from a SelectionRuleListener and lets the user edit a
 * rule's definition, add rules through a nested NewFilterDialog, and delete rules. Edits are
 * staged, not applied: `rules` is the working set, `existing` is the set as loaded, and `changes`
 * maps a rule name to its pending definition, with null meaning deleted. Every list selection
 * change goes through select, which first validates and records the text of the rule being left;
 * invalid text keeps that rule selected and shows an error. OK validates the current text once
 * more and then saveChanges compares the working and loaded sets to remove, modify or create rules
 * on the outer listener. The busySelectingFilter flag stops the list events fired by these steps
 * from re-entering select.
 */
package com.jalvelio.agentconsole.filters;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.selection.SelectionMode;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;
import com.jalvelio.agentframework.selection.SimpleFileSelectionRule;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * EditFilterDialog - dialog for editing filters.
 */
public class EditFilterDialog extends JDialog implements ActionListener
{
	/**
	 * Creates the dialog.
	 * @param parent	parent window
	 * @param ruleListener	callback listening on rule events
	 */
	public EditFilterDialog(Frame parent, SelectionRuleListener ruleListener)
	{
		super(parent, $S("EF_D_TITLE"));
		lstFilters.setBorder(BorderFactory.createEtchedBorder());
		// Registered before any data is loaded; the first list fill then reaches select through
		// this listener.
		lstFilters.addListSelectionListener(nameSelected);
		// Single selection, so getSelectedValue is the one name the definition field refers to.
		lstFilters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.ruleListener = ruleListener;
		build();
		addWindowListener(new WindowAdapter()
		{
			@Override
            public void windowClosing(WindowEvent we)
			{
				setVisible(false);
				dispose();
			}
		});

		pack();
		setLocationRelativeTo(parent);
		// Set before the dialog is shown, so a caller's setVisible(true) blocks until the dialog
		// closes.
		setModal(true);

		// Rules are fetched off the event thread so the constructor does not wait on the listener;
		// the list is filled later on the event thread via invokeLater.
		new Thread(new Runnable()
		{
			public void run()
			{
				loadRules();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						displayFilters();
					}
				});
			}
		}).start();
	}

	/**
	 * Builds GUI.
	 */
	private void build()
	{
		JPanel mainPanel = new JPanel(new MigLayout());
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JComponentBuilder<JPanel> builder = new JComponentBuilder<JPanel>(
				new GuiManager(mainPanel, false), mainPanel);
		builder.setEmptyBorder(5, 5, 5, 5);

		// build control panel
		builder.addLabel("EF_D_Select_filter", "aligny top");
		// The scroll pane gets a preferred size of 200 by 150 pixels.
		builder.addInScrollPane(lstFilters, "growx ",
				new Dimension(200, 150));
		// The button column sits to the right of the list; "wrap" ends the row.
		buildEditButtonPanel(builder.add(new JPanel(), "aligny top, wrap"));

		builder.addLabel("EF_D_Edit_filter", "");
		final ButtonPanel dialogButtons = new ButtonPanel();
		builder.add(txtDefinition, "width 100%, wrap").getComponent();
		// Pressing Enter in the field fires this listener, which enables the OK button.
		txtDefinition.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (txtDefinition.getText() != null)
				{
					dialogButtons.getButtonByAction("OK_ACTION")
							.setEnabled(true);
				}
			}
		});
		// dialog buttons
		dialogButtons.createOkCancelHelp(this);
		builder.add(dialogButtons, "span, alignx right");
		getRootPane().setDefaultButton(
				dialogButtons.getButtonByAction("OK_ACTION"));
	}

	/**
	 * Loads rules from the rule listener.
	 */
	private void loadRules()
	{
		// Both maps are keyed by name, so if two rules share a name the later one wins; a null
		// array leaves both maps empty.
		SelectionRule[] rules = ruleListener.getSelectionRules();
		this.rules.clear();
		this.existing.clear();
		if (rules == null)
		{
			return;
		}
		for (SelectionRule rule : rules)
		{
			this.rules.put(rule.getName(), rule);
			// `existing` stays as loaded and lets saveChanges tell rules that were loaded apart
			// from rules added here.
			this.existing.put(rule.getName(), rule);
		}
	}

	/**
	 * Displays current rules.
	 */
	private void displayFilters()
	{
		// Remembered before setListData, because replacing the list data clears the selection.
		Object selected = lstFilters.getSelectedValue();
		List<String> items = new ArrayList<String>(rules.size());
		for (SelectionRule rule: this.rules.values())
		{
			items.add(rule.getName());
		}
		// With no rules, select(null) still records any pending text of the previous rule and then
		// stops.
		if (items.size() == 0)
		{
			lstFilters.setListData(new Object[0]);
			select(null);
			return;
		}
		StringUtils.sortStringListIgnoreCase(items);
		lstFilters.setListData(items.toArray());
		// The previous name is kept if it is still listed; otherwise the first item is taken, e.g.
		// previous "logs" was deleted, items ["a","b"], indexOf gives -1, so "a" is selected. With
		// nothing selected before, index 0 is used.
		int index = selected != null ? items.indexOf(selected.toString()) : 0;
		String name = index >= 0 ? items.get(index) : items.get(0);
		select(name);
	}


	/**
	 * Records a change of the selected rule from input in the definition field.
	 * @throws InvalidFilterException if definition is not a valid filter.
	 */
	private void updateSelected() throws InvalidFilterException
	{
		// Works on the rule whose text is in the field, not on the current list selection, because
		// the list may already show the next rule.
		SelectionRule rule = this.selected;
		if (rule == null)
		{
			return; // nothing selected
		}
		String ruleName = rule.getName();
		// Whitespace is stripped before comparing, so text that differs only in spaces counts as
		// unchanged.
		String definition = Filter.removeWhiteSpace(txtDefinition.getText());

		if (StringUtils.isEqual(rule.getDefinition(), definition)
				&& Filter.isValidFilterSpec(definition))
		{
			// Text reverted to the stored definition replaces a pending entry instead of dropping
			// it; a rule added in this dialog thus keeps its entry and is still created on OK,
			// while for a loaded rule saveChanges sees equal text and skips it.
			if (changes.containsKey(ruleName))
			{
				changes.put(ruleName, definition);
			}
			return; // nothing to do
		}

		if (!StringUtils.hasText(ruleName))
		{
			return;
		}
		else if (!Filter.isValidFilterSpec(definition))
		{
			// The exception carries the rule and the rejected text so the caller can restore both
			// the selection and the field.
			throw new InvalidFilterException("Invalid Filter", rule, definition);
		}
		changes.put(ruleName, definition);
	}

	/**
	 * Saves changes in current filter set when OK is pressed.
	 */
	private void saveChanges()
	{
		// Only names with a pending entry are visited; untouched rules are never sent to the
		// listener.
		for (Map.Entry<String, String> entry: changes.entrySet())
		{
			String ruleName = entry.getKey();
			String definition = entry.getValue();
			SelectionRule rule = rules.get(ruleName);
			SelectionRule oldRule = this.existing.get(ruleName);
			// Rule loaded but gone from the working set, i.e. deleted in this dialog.
			if (oldRule != null && rule == null)
			{
				this.ruleListener.removeSelectionRule(oldRule);
			}
			else if (oldRule != null && rule != null)
			{
				// Rule present both as loaded and in the working set; the working rule still holds
				// its loaded text, so e.g. "tmp" edited to "*.tmp" differs and is passed to
				// modifyRule.
				if (!StringUtils.isEqual(rule.getDefinition(), definition))
				{
					rule = this.ruleListener.modifyRule(ruleName, definition);
					if (rule != null)
					{
						// The working set is updated only when modifyRule returns a rule.
						rules.put(ruleName, rule);
					}
				}
			}
			else if (rule != null)
			{
				// Rule exists only in the working set, so it was added here; it is created with
				// type "filename".
				rule = this.ruleListener.createRule("filename", ruleName, definition);
				if (rule != null)
				{
					rules.put(ruleName, rule);
				}
			}
			else if (definition == null)
			{
				// name deleted in list
				this.ruleListener.removeSelectionRule(oldRule);
			}
			else
			{
				throw new IllegalStateException("Unexpected state: name=" + ruleName
						+ ", def=" + definition
						+ ", old=" + oldRule
						+ ", new=" + rule);
			}
		}
	}

	/**
	 * Selects a new filter and saves previous filter definition if changed.
	 * @param ruleName name of new rule to select or null for no selection
	 */
	public void select(String ruleName)
	{
		// Setting the list selection below fires nameSelected, which would call back into here;
		// the flag makes that nested call return at once.
		if (this.busySelectingFilter)
		{
			// prevent re-entrancy
			return;
		}
		synchronized (lstFilters)
		{
			this.busySelectingFilter = true;
			try
			{
				// Runs first, so the rule being left is recorded or rejected before the selection
				// moves.
				this.updateSelected();
				if (!StringUtils.hasText(ruleName))
				{
					// An empty name stops after recording; `selected` and the field keep their
					// current values.
					return;
				}
				SelectionRule rule = rules.get(ruleName);
				String sel = Cast.toString(lstFilters.getSelectedValue());
				// The list is changed only when it disagrees, which avoids extra selection events.
				if (!StringUtils.isEqual(sel, ruleName))
				{
					if (rule != null)
					{
						lstFilters.setSelectedValue(ruleName, true);
					}
					else
					{
						// A name not in the working set clears the list selection.
						lstFilters.setSelectedIndex(-1);
					}
				}
				// Pending text wins over the stored definition, so returning to an edited rule
				// shows the edit; an empty or null entry falls back to the rule's own definition.
				String definition = this.changes.get(ruleName);
				if (!StringUtils.hasText(definition))
				{
					definition = rule != null ? rule.getDefinition() : "";
				}
				this.txtDefinition.setText(definition);
				// With no matching rule, the field and Delete stay disabled.
				this.txtDefinition.setEnabled(rule != null);
				this.cmdDelete.setEnabled(rule != null);
				// From here on, updateSelected attributes the field's text to this rule.
				this.selected = rule;
			}
			catch (InvalidFilterException ife)
			{
				// stay at current selection
				this.selected = ife.rule;
				// Moves the list back to the rule with the invalid text without scrolling; the
				// busy flag stops this from re-entering select.
				if (!StringUtils.isEqual(Cast.toString(lstFilters.getSelectedValue()), ife.rule.getName()))
				{
					lstFilters.setSelectedValue(ife.rule.getName(), false);
				}
				if (!StringUtils.isEqual(txtDefinition.getText(), ife.definition))
				{
					txtDefinition.setText(ife.definition);
				}
				JOptionPane.showMessageDialog(EditFilterDialog.this,
						$S("EF_D_enter_a_valid_filter")
						+ "\n" + $S("EF_D_Click_on_Help"),
						$S("EF_D_filter_is_not_valid"),
						JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				this.busySelectingFilter = false;
			}
		}
	}

	/**
	 * Builds panel with edit buttons.
	 * @param buttonPanel panel being built
	 * @return resulting panel
	 */
	private JComponent buildEditButtonPanel(JComponentBuilder<JPanel> buttonPanel)
	{
		buttonPanel.setLayout(new MigLayout());
		// The BoxLayout is built on the panel but never installed; MigLayout from the line above
		// lays out the buttons.
		BoxLayout lay = new BoxLayout(buttonPanel.getComponent(),
				BoxLayout.Y_AXIS);

		// Both buttons fill the column width; mnemonics N and D give keyboard access.
		buttonPanel.add(cmdNew, "width 100%, wrap").setMnemonic(KeyEvent.VK_N);

		buttonPanel.add(cmdDelete, "width 100%").setMnemonic(KeyEvent.VK_D);

		return buttonPanel.getComponent();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// Dispatches on the command strings of the OK, Cancel and Help buttons.
		String action = ae.getActionCommand();

		if (action.equals("OK_ACTION"))
		{
			okAction.actionPerformed(ae);
		}
		else if (action.equals("CANCEL_ACTION"))
		{
			// Cancel only closes, so staged changes never reach the listener.
			setVisible(false);
			dispose();
		}
		else if (action.equals("HELP_ACTION"))
		{
			helpAction.actionPerformed(ae);
		}
	}

	/**
	 * Exception thrown when filter spec is not valid.
	 */
	private class InvalidFilterException extends Exception
	{
		/**
		 * Inner class; holds the rule and the rejected text for the catch blocks in select and
		 * okAction.
		 */
		public InvalidFilterException(String message, SelectionRule rule, String definition)
		{
			super(message);
			this.rule = rule;
			this.definition = definition;
		}

		public final SelectionRule rule;
		public final String definition;
	}

	private final ActionListener okAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent ae)
		{
			// Same guard and lock as select, so OK cannot run while a selection change is being
			// handled.
			if (EditFilterDialog.this.busySelectingFilter)
			{
				return;
			}
			synchronized (lstFilters)
			{
				EditFilterDialog.this.busySelectingFilter = true;
				try
				{
					EditFilterDialog.this.updateSelected();
					// Applied only after the current text passes validation; an exception other
					// than InvalidFilterException leaves the dialog open, and the finally block
					// still clears the flag.
					EditFilterDialog.this.saveChanges();
					setVisible(false);
					dispose();
				}
				catch (InvalidFilterException ife)
				{
					// stay at current selection
					EditFilterDialog.this.selected = ife.rule;
					if (!StringUtils.isEqual(Cast.toString(lstFilters.getSelectedValue()), ife.rule.getName()))
					{
						lstFilters.setSelectedValue(ife.rule.getName(), false);
					}
					if (!StringUtils.isEqual(txtDefinition.getText(), ife.definition))
					{
						txtDefinition.setText(ife.definition);
					}
					JOptionPane.showMessageDialog(EditFilterDialog.this,
							$S("EF_D_enter_a_valid_filter")
							+ "\n" + $S("EF_D_Click_on_Help"),
							$S("EF_D_filter_is_not_valid"),
							JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					EditFilterDialog.this.busySelectingFilter = false;
				}
			}
		}
	};

	private final ActionListener helpAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent ae)
		{
			// The help window is created once and reused; later clicks only show it again if it is
			// hidden.
			if (help == null)
			{
				help = new HelpFrame(EditFilterDialog.this);
				help.setLink("help/filters.html");
				help.setVisible(true);
				EditFilterDialog.this.repaint();
			}
			else
			{
				if (!help.isVisible())
				{
					help.setVisible(true);
				}
			}
		}
	};


	private final ListSelectionListener nameSelected = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Every list change, including those made by code, goes through select.
			select(Cast.toString(lstFilters.getSelectedValue()));
		}
	};

	private final JList						lstFilters = new JList();
	private final JTextField				txtDefinition = new JTextField(20);
	private final JButton					cmdNew = new JButton(new NewFilterAction());
	private final JButton					cmdDelete = new JButton(new DeleteFilterAction());

	/** Rule listener/controller */
	private final SelectionRuleListener ruleListener;
	/**
	 * Rules by name as loaded; saveChanges compares against it.
	 */
	private final Map<String,SelectionRule> existing = new HashMap<String,SelectionRule>(20);
	/**
	 * Working set by name, changed by add, create and delete.
	 */
	private final Map<String,SelectionRule> rules = new HashMap<String,SelectionRule>(20);
	/**
	 * Pending definitions by name; null marks a rule deleted in this dialog.
	 */
	private final Map<String,String> changes = new HashMap<String,String>(20);
	private HelpFrame help;
	/**
	 * The rule whose definition the field currently shows, or null after a delete.
	 */
	private SelectionRule selected;
	private boolean busySelectingFilter = false;

	/** New action */
	private class NewFilterAction extends AbstractAction
	{
		public NewFilterAction()
		{
			super($S("New"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			// The nested dialog gets newRuleListener rather than the outer listener, so a new rule
			// is only staged here until OK.
			NewFilterDialog dlg = new NewFilterDialog(EditFilterDialog.this,
					EditFilterDialog.this.newRuleListener);
			dlg.setVisible(true);
		}
	}

	/** Delete action */
	private class DeleteFilterAction extends AbstractAction
	{
		public DeleteFilterAction()
		{
			super($S("Delete"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			// List items are the name strings set by displayFilters.
			String name = (String)lstFilters.getSelectedValue();
			if (name == null)
			{
				JOptionPane.showMessageDialog(EditFilterDialog.this,
						$S("EF_D_select_a_filter_to_delete"),
						$S("EF_D_Nothing_deleted"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (ConfirmDialogs.showYesNoQuestionDialog(EditFilterDialog.this,
					$S("EF_D_confirm_delete_filter"),
					$S("EF_D_Please_confirm"), false))
			{
				// remove from table and gui
				name = name.trim();
				// Cleared first so the select calls made by displayFilters do not record the field
				// text against the deleted rule.
				EditFilterDialog.this.selected = null;
				// A null entry marks the deletion for saveChanges.
				EditFilterDialog.this.changes.put(name, null);
				EditFilterDialog.this.rules.remove(name);
				displayFilters();
			}
		}
	}

	/**
	 * Rule listener - listens on rule changes.
	 */
	private final SelectionRuleListener newRuleListener = new SelectionRuleListener()
	{
		// Stages the rule under its own name, then redisplays and selects it.
		public void addSelectionRule(SelectionRule rule)
		{
			if (rule == null)
			{
				throw new IllegalArgumentException("Rule expected");
			}
			EditFilterDialog.this.changes.put(rule.getName(), rule.getDefinition());
			EditFilterDialog.this.rules.put(rule.getName(), rule);
			displayFilters();
			select(rule.getName());
		}
		public SelectionRule createRule(String type, String name, String definition)
		{
			// Name and definition must both have text.
			if (!StringUtils.hasText(name) || !StringUtils.hasText(definition))
			{
				throw new IllegalArgumentException("Rule name and definition expected");
			}
			EditFilterDialog.this.changes.put(name, definition);
			// An empty type or "filename" in any case is accepted; the pending entry is already
			// recorded before this check.
			if (StringUtils.hasText(type) && !StringUtils.isEqualIgnoreCase(type, "filename"))
			{
				throw new IllegalStateException("Filter type not supported: " + type);
			}
			// Creating a name that already exists replaces the working rule; on OK a loaded rule
			// with that name is then modified if its text differs.
			SelectionRule rule = new SimpleFileSelectionRule(name, definition);
			EditFilterDialog.this.rules.put(name, rule);
			displayFilters();
			select(name);
			return rule;
		}
		public SelectionRule[] getSelectionRules()
		{
			// Returns an array built from the working set, including staged rules.
			return EditFilterDialog.this.rules.values().toArray(
					new SelectionRule[EditFilterDialog.this.rules.size()]);
		}
		public SelectionRule getSelectionRule(String name)
		{
			// A null name gives null rather than a map lookup.
			return name != null ? EditFilterDialog.this.rules.get(name) : null;
		}
		public void applySelectionRule(SelectionNode node, SelectionRule rule, SelectionMode mode)
		{
			// Only add, create and lookup act on the staged set; this and the remaining operations
			// throw IllegalStateException.
			throw new IllegalStateException("This method should not be called");
		}
		public SelectionRule modifyRule(String name, String newDefinition)
		{
			throw new IllegalStateException("This method should not be called");
		}
		public void removeSelectionRule(SelectionRule rule)
		{
			throw new IllegalStateException("This method should not be called");
		}
		public void removeSelectionRule(SelectionNode node, SelectionRule rule)
		{
			throw new IllegalStateException("This method should not be called");
		}
	};

}
