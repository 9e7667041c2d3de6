/*
 * Collects a name and a definition for a new file filter in a dialog and registers the result as a
 * selection rule. A shared caret listener enables OK only while both fields hold text. OK, or
 * Enter in the definition field, runs FilterDefinitionAction. It checks the name against the rules
 * loaded from the listener at construction, asks before replacing a rule whose definition differs,
 * validates the spec, adds the rule, records the name and hides the dialog. After the dialog
 * closes, callers read getFilterName or getFilter, which both depend on that recorded name.
 */
package com.jalvelio.agentconsole.filters;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;
import com.jalvelio.agentframework.selection.SimpleFileSelectionRule;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.text.StringUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Dialog for adding a filter.  The first field contains the name of
 * the filter and the second field contains the filter definition.
 */
class NewFilterDialog extends BaseDialog implements java.awt.event.ActionListener {
	private final JTextField tfName = new JTextField(20);
	private final JTextField tfDefinition = new JTextField(20);

	private final ButtonPanel buttons = new ButtonPanel();
	/**
	 * actionPerformed sends the OK button here, while each constructor makes its own
	 * FilterDefinitionAction for Enter in the definition field; the action keeps no state of its
	 * own, so both routes behave the same.
	 */
	private final ActionListener okAction = new FilterDefinitionAction();
	private final JButton cmdOK;

	private final SelectionRuleListener ruleListener;
	/**
	 * Keyed by rule name and filled once by loadRules; a later rule with the same name overwrites
	 * an earlier one, and rules added by this dialog are not put back into it.
	 */
	private final Map<String, SelectionRule> rules = new HashMap<String, SelectionRule>( 20 );
	private HelpFrame help;
	/**
	 * Stays null until a rule is added successfully; Cancel resets it to null.
	 */
	private String filterName = null;

	public NewFilterDialog( JFrame parent, SelectionRuleListener ruleListener ) {
		super( parent, $S( "F_D_TITLE" ) );

		this.ruleListener = ruleListener;

		// One listener serves both fields, so the OK state is recomputed whenever either caret
		// moves.
		CaretListener caretListener = new DefinitionCaretListener();
		ActionListener okAction = new FilterDefinitionAction();
		tfName.addActionListener( new FilterNameAction() );
		tfName.addCaretListener( caretListener );

		tfDefinition.addActionListener( okAction );
		tfDefinition.addCaretListener( caretListener );

		// The buttons report to this dialog's actionPerformed; cmdOK must be fetched before build,
		// which makes it the default button and disables it.
		buttons.createOkCancelHelp( this );
		cmdOK = buttons.getButtonByAction( "OK_ACTION" );

		build();
		setLocationRelativeTo( parent );
		setModal( true );

		// Runs last because it reads ruleListener, assigned above.
		loadRules();
	}

	public NewFilterDialog( JDialog parent, SelectionRuleListener ruleListener ) {
		super( parent, $S( "F_D_TITLE" ) );

		this.ruleListener = ruleListener;

		CaretListener caretListener = new DefinitionCaretListener();
		ActionListener okAction = new FilterDefinitionAction();
		tfName.addActionListener( new FilterNameAction() );
		tfName.addCaretListener( caretListener );

		tfDefinition.addActionListener( okAction );
		tfDefinition.addCaretListener( caretListener );

		buttons.createOkCancelHelp( this );
		cmdOK = buttons.getButtonByAction( "OK_ACTION" );

		build();
		setLocationRelativeTo( parent );
		setModal( true );

		// Unlike the frame constructor, this one also clears both fields and puts focus on the
		// name field.
		tfName.setText( "" );
		tfDefinition.setText( "" );
		tfName.requestFocus();

		loadRules();
	}

	private void loadRules() {
		SelectionRule[] rules = ruleListener.getSelectionRules();
		// A null array leaves the map empty, so every name is treated as new.
		if ( rules != null )
			for ( SelectionRule rule: rules )
				this.rules.put( rule.getName(), rule );
	}

	protected void build() {
		// content panel
		JPanel content = new JPanel( new GridBagLayout() );
		GridBagConstraintsBuilder constraints = GridBagConstraintsBuilder.getStandardPageConstraints().fill( GridBagConstraints.HORIZONTAL );
		JComponentBuilder<JPanel> builder = new JComponentBuilder<JPanel>( (AccessorFactory) new GuiManager( content, false ), content );

		// add content
		builder.setEmptyBorder( 5, 5, 5, 5 );

		builder.addLabel( "F_D_Filter_name", constraints );
		builder.add( tfName, constraints.eoln() );

		builder.addLabel( "F_D_Filter", constraints );
		builder.add( tfDefinition, constraints.eoln() );

		// buttons
		content.add( buttons, constraints.fill( GridBagConstraints.NONE ).anchor( GridBagConstraints.EAST ).eoln().build() );

		setContentPane( content );
		getRootPane().setDefaultButton( cmdOK );
		cmdOK.setEnabled( false );
		pack();
	}

	public void actionPerformed( ActionEvent event ) {
		String action = event.getActionCommand();
		if ( action.equals( "OK_ACTION" ) ) {
			okAction.actionPerformed( event );
		} else if ( action.equals( "CANCEL_ACTION" ) ) {
			// Clearing the name tells the caller that nothing was added.
			filterName = null;

			setVisible( false );
		} else if ( action.equals( "HELP_ACTION" ) ) {
			// The help frame is created on first use and reused; later clicks only show it again
			// if it was hidden.
			if (help == null) {
				help = new HelpFrame(this);
				help.setLink("help/filters.html");
				help.setVisible(true);
				repaint();
			} else if ( !help.isVisible() ) {
				help.setVisible( true );
			}
		}
	}

	public String getFilterName() {
		return filterName;
	}

	public String getDefinition() {
		String result = tfDefinition.getText();
		// Returns the trimmed text, or null when StringUtils.hasText rejects it, in which case
		// getFilter returns null.
		if ( StringUtils.hasText( result ) )
			return result.trim();

		return null;
	}

	public Set<NodeFlag> getSelectionFlags() {
		return EnumSet.of( NodeFlag.USER, NodeFlag.INCLUDED);
	}

	/**
	 * Returns null unless OK recorded a name and the definition field has text; with the fixed
	 * USER and INCLUDED flags there is no EXCLUDED, so the priority is 700, not 500.
	 */
	public SelectionRule getFilter() {
		String name = getFilterName();
		String def = getDefinition();
		Set<NodeFlag> flags = getSelectionFlags();
		if ( ( name != null ) && ( def != null ) && ( flags != null ) ) {
			FileFilter filter = StandardFileFilter.getFileOnlyInstance( name, def );
			final int priority;
			if ( flags.contains( NodeFlag.EXCLUDED ) )
				priority = 500;
			else
				priority = 700;

			return new SimpleFileSelectionRule( priority, name, def, filter, flags );
		}

		return null;
	}


	private class FilterNameAction implements ActionListener {
		public void actionPerformed( ActionEvent event ) {
			// Enter in the name field moves focus on to the definition field.
			if ( tfName.getText() != null ) {
				tfDefinition.setEnabled( true );
				tfDefinition.requestFocus();
			}
		}
	} // end class

	private class FilterDefinitionAction implements ActionListener {
		public void actionPerformed( ActionEvent event ) {
			String name = tfName.getText();
			if ( name == null )
				name = "";
			// The trimmed name is written back so the field shows the exact key used, e.g. "  logs
			// " becomes "logs".
			name = name.trim();
			if ( ! name.equals( tfName.getText() ) )
				tfName.setText( name );

			SelectionRule rule = rules.get( name );

			String definition = tfDefinition.getText();

			if ( rule != null ) {
				// existing rule; see if definitions are equals
				if ( StringUtils.isEqual( rule.getDefinition(), definition ) ) {
					// same definition; just close dialog
					setVisible( false );
					return;
				}

				// ask if should replace existing filter
				MessageFormat mformat = new MessageFormat("");
				mformat.applyPattern($S("F_D_REPLACE_FILTER_TEMPLATE"));
				Object[] margs = {name};
				// Declining the replacement returns with the dialog still open.
				if ( ! ConfirmDialogs.showOkCancelQuestionDialog( NewFilterDialog.this, mformat.format(margs), $S("F_D_Replace_filter") ) )
					return;
			}

			// An empty name or a spec that Filter rejects falls through to the error message and
			// keeps the dialog open.
			if ( name.length() != 0 && Filter.isValidFilterSpec( definition ) ) {
				// presently, only creating filters at USER lvl
				try {
					final int priority = 1700;
					Set<NodeFlag> flags = EnumSet.of( NodeFlag.INCLUDED, NodeFlag.USER );
					// The rule is built at priority 1700 from the untrimmed definition text,
					// unlike getDefinition, which trims.
					ruleListener.addSelectionRule( new SimpleFileSelectionRule( priority, name, definition, flags ) );
				} catch ( Exception io ) {
					// Any failure while adding shows a save error and returns before filterName is
					// set.
					JOptionPane.showMessageDialog( NewFilterDialog.this, $S("EF_D_Unable_to_save_filter"), $S("File_write_error"), JOptionPane.ERROR_MESSAGE );
					return;
				}

				filterName = name;
				setVisible( false );
			} else	{
				JOptionPane.showMessageDialog( NewFilterDialog.this, $S("EF_D_enter_a_valid_filter") + "\n" + $S("EF_D_Click_on_Help"), $S("EF_D_filter_is_not_valid"), JOptionPane.ERROR_MESSAGE );
			}
		}
	} // end class

	private class DefinitionCaretListener implements CaretListener {

		public void caretUpdate( CaretEvent ce ) {
			// Runs on every caret move in either field, so OK tracks whether both fields currently
			// hold text.
			cmdOK.setEnabled( StringUtils.hasText( tfName.getText() ) && StringUtils.hasText( tfDefinition.getText() ) );
		}

	}
}
