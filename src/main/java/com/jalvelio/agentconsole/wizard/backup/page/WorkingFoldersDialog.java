/*
 * Builds a modal editor for the temporary, cache, database and logs folders of a
 * WorkingFoldersModel. The constructor builds one row per folder (label, text field, browse
 * button), fills the fields from the model and packs. It then ties the OK button's enabled state
 * to the result SwingQuery reports for the text fields. On OK, each path passes through the
 * helper's validate-and-move step in a fixed order and is written back. Any exception stops the
 * sequence, shows an error and leaves the dialog open.
 */
package com.jalvelio.agentconsole.wizard.backup.page;

import com.jalvelio.agentconsole.options.pages.WorkingFolderHelper;
import com.jalvelio.agentconsole.wizard.backup.model.WorkingFolderModel;
import com.jalvelio.agentconsole.wizard.backup.model.WorkingFoldersModel;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.StringUtils;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

class WorkingFoldersDialog extends BaseDialog {

	private static final Logger log = Logger.getLogger(WorkingFoldersDialog.class);
	private final WorkingFoldersModel model;
	private final WorkingFolderHelper helper;
	private JTextField tempTextField;
	private JTextField cacheTextField;
	private JTextField databaseTextField;
	private JTextField logsTextField;

	private Action tempAction;
	private Action cacheAction;
	private Action databaseAction;
	private Action logsAction;

	public WorkingFoldersDialog(Dialog parent, WorkingFoldersModel model) {
		super(parent, $S("EDIT_WORKING_FOLDERS_TITTLE"));
		this.model = model;
		helper = new WorkingFolderHelper(this);
		build();
		setup();
		pack();
		// This runs after build, because the query finds the fields and the button named OkButton
		// in the finished component tree.
		addValidationLogic();
		// Do not allow shrinking below the packed size.
		setMinimumSize(getPreferredSize());
	}

	private void addValidationLogic() {
		SwingQuery q = new SwingQuery(this);
		// Every JTextField in the dialog is watched, and the callback's flag enables or disables
		// the button found by the name set in build.
		q.find("JTextField").monitorTextChanges(new Operation<Boolean>() {
			@Override
			public void perform(Boolean isOk) {
				q.find("#OkButton").setEnabled(isOk);
			}
		});
	}

	private void build() {
		// There are three columns: a label at preferred width, a text field filling the remaining
		// width, and a browse button at preferred width.
		setLayout(new MigLayout("fillx", "[pref!][fill][pref!]"));

		// Temp folder
		this.tempTextField = new JTextField();
		// Each field carries a required tag and the model's default folder validator as client
		// properties. The order of these two calls varies between fields and has no effect.
		tempTextField.putClientProperty("tags", "required");
		tempTextField.putClientProperty("validator", model.getDefaultFolderValidator());
		this.tempAction = new WorkingFolderBrowseAction($S("D_U_P_Working_Browse"), helper, tempTextField);
		add(new JLabel($S("D_U_P_Working_Temp")));
		add(tempTextField);
		add(new JButton(tempAction), "wrap");

		// Cache folder
		this.cacheTextField = new JTextField();
		cacheTextField.putClientProperty("validator", model.getDefaultFolderValidator());
		cacheTextField.putClientProperty("tags", "required");
		this.cacheAction = new WorkingFolderBrowseAction($S("D_U_P_Working_Browse"), helper, cacheTextField);
		add(new JLabel($S("D_U_P_Working_Cache")));
		add(cacheTextField);
		add(new JButton(cacheAction), "wrap");

		// Database Folder
		this.databaseTextField = new JTextField();
		databaseTextField.putClientProperty("tags", "required");
		databaseTextField.putClientProperty("validator", model.getDefaultFolderValidator());
		this.databaseAction = new WorkingFolderBrowseAction($S("D_U_P_Working_Browse"), helper, databaseTextField);
		add(new JLabel($S("D_U_P_Working_Db")));
		add(databaseTextField);
		add(new JButton(databaseAction), "wrap");

		// Logs folder
		this.logsTextField = new JTextField();
		logsTextField.putClientProperty("tags", "required");
		logsTextField.putClientProperty("validator", model.getDefaultFolderValidator());
		this.logsAction = new WorkingFolderBrowseAction($S("D_U_P_Working_Browse"), helper, logsTextField);
		add(new JLabel($S("D_U_P_Working_Log")));
		add(logsTextField);
		add(new JButton(logsAction), "wrap");

		add(new JSeparator(SwingConstants.HORIZONTAL), "span, wrap");
				
		// Ok/Cancel buttons.
		JPanel buttonPanel = new JPanel(new MigLayout("fillx", "push[][]"));
		JButton okButton = new JButton(new AbstractAction($S("Ok")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onAccept();
			}
		});
		// addValidationLogic finds the button by this name through "#OkButton", so the two must
		// stay in step.
		okButton.setName("OkButton");
		buttonPanel.add(okButton);
		buttonPanel.add(new JButton(new AbstractAction($S("Cancel")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onCancel();
			}
		}));
		add(buttonPanel, "growx, span, wrap");
	}

	private void setup() {
		setup(model.getTempFolder(), tempTextField, tempAction);
		setup(model.getCacheFolder(), cacheTextField, cacheAction);
		setup(model.getDatabaseFolder(), databaseTextField, databaseAction);
		setup(model.getLogsFolder(), logsTextField, logsAction);
	}

	/**
	 * A profiled folder is shown but locked. Its field and browse action are disabled and carry
	 * the profiling tooltip; disabling the Action also disables the JButton built from it.
	 */
	private void setup(WorkingFolderModel folderModel, JTextField textField, Action action) {
		textField.setText(folderModel.getPath());
		if (folderModel.isProfiled()) {
			textField.setEnabled(false);
			textField.setToolTipText($S("PROFILING_Tooltip"));
			action.setEnabled(false);
			action.putValue(Action.SHORT_DESCRIPTION, $S("PROFILING_Tooltip"));
		}
	}

	private void onAccept() {
		try {
			// Each folder is validated and moved before the next begins. If the cache step throws,
			// the new temp path is already in the model while the other three keep their old
			// values.
			String tempFolder = helper.validateAndMoveTempFolder(tempTextField.getText());
			model.getTempFolder().setPath(tempFolder);

			String cacheFolder = helper.validateAndMoveCacheFolder(cacheTextField.getText());
			model.getCacheFolder().setPath(cacheFolder);

			String databaseFolder = helper.validateAndMoveDatabaseFolder(databaseTextField.getText());
			model.getDatabaseFolder().setPath(databaseFolder);

			String logsFolder = helper.validateAndMoveLogsFolder(logsTextField.getText());
			model.getLogsFolder().setPath(logsFolder);

			// The dialog closes only after all four steps succeed.
			dispose();
		} catch (Exception ex) {
			log.warn("Working folder validation failed.", ex);
			String msg = ex.getMessage();
			if (StringUtils.hasText(msg)) {
				// Strip HTML tags and convert line breaks, since the message is wrapped in HTML below.
				msg = msg.replaceAll("<html>", "").replaceAll("<HTML>", "");
				// Only all-lowercase and all-uppercase tag spellings are stripped.
				msg = msg.replaceAll("</html>", "").replaceAll("</HTML>", "");
				// \r\n is replaced before \r and \n so it becomes one break, not two; "a\r\nb"
				// becomes "a<br>b".
				msg = msg.replaceAll("\\r\\n", "<br>").replaceAll("\\r", "<br>").replaceAll("\\n", "<br>");
				msg = "<html>" + $S("A_O_D_Unable_to_save_settings") + ": " + msg + "</html>";
				JOptionPane.showMessageDialog(this, msg, $S("Error"), JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, $S("A_O_D_Unable_to_save_settings"), $S("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void onCancel() {
		// This discards the edits, since the model is only written in onAccept.
		dispose();
	}
}
