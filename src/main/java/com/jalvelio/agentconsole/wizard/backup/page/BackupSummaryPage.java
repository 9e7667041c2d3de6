/*
 * Builds a wizard summary page listing backup schedules, the four working folders, the plugins and
 * an optimisation note, all read from one shared BackupSummaryModel. The constructor lays out the
 * sections once with empty labels. updatePage refills them when the page is entered and again
 * after the working-folders dialog closes. The schedule list is capped at four lines, and a single
 * hyperlink swaps between show-all and hide actions to toggle scheduleExpanded and redraw the
 * list.
 */
package com.jalvelio.agentconsole.wizard.backup.page;

import com.jalvelio.agentconsole.wizard.backup.model.BackupSummaryModel;
import com.jalvelio.agentconsole.wizard.backup.model.PluginsModel;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.wizard.SetupConfigurable;
import com.jalvelio.agentframework.wizard.WizardPage;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class BackupSummaryPage extends WizardPage {

	private final BackupSummaryModel model;

	private JPanel schedulesPanel;
	private JLabel schedulesLabel;

	private JXHyperlink scheduleLink;
	/**
	 * This is how many schedules show while collapsed. With six schedules, four lines appear and
	 * the show-all link is added.
	 */
	private static final int MAX_SCHEDULE_COUNT = 4;
	/**
	 * This flag picks the cap passed to updateListLabel: Integer.MAX_VALUE when true,
	 * MAX_SCHEDULE_COUNT when false.
	 */
	private boolean scheduleExpanded = false;
	private Action scheduleShowAllAction;
	private Action scheduleHideAction;

	private JLabel tempFolderLabel;
	private JLabel cacheFolderLabel;
	private JLabel databaseFolderLabel;
	private JLabel logsFolderLabel;

	private JPanel pluginsPanel;
	private JLabel pluginsLabel;

	private JPanel optimizationPanel;
	private JLabel optimizationInfoLabel;

	/**
	 * Constructor.
	 *
	 * @param model BackupSummaryModel
	 */
	public BackupSummaryPage(final BackupSummaryModel model) {
		super(
				$S("S_W_Summary"), // The page's title
				$S("S_W_Summary_Description") // The page's description
		);
		this.model = model;
		initPanel();
	}

	@Override
	public BackupSummaryModel getData() {
		return model;
	}

	private void initPanel() {
		// The layout has two columns: the first fixed at its preferred width, then a 10-pixel gap.
		// Section panels span both columns.
		setLayout(new MigLayout("ins 0", "[pref!]10[]"));

		buildBackupScheduleSection();
		buildWorkingFoldersSection();
		buildInstalledPluginsSection();
		buildOptimisationSection();
	}

	private void buildBackupScheduleSection() {
		//
		// Backup Schedule
		//
		JLabel lable = new JLabel($S("BACKUP_SETTINGS_SUMMARY_HEADER1"));
		lable.setFont(lable.getFont().deriveFont(Font.BOLD, lable.getFont().getSize() + 3));
		add(lable, "wrap");

		schedulesPanel = new JPanel(new MigLayout());
		add(schedulesPanel, "span, wrap");

		schedulesLabel = new JLabel("<html></html>");
		schedulesPanel.add(schedulesLabel, "wrap");

		// Each of the two actions points the link at the other one, so one hyperlink toggles
		// between show-all and hide.
		scheduleHideAction = new AbstractAction($S("BACKUP_SETTINGS_SUMMARY_HIDE")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				scheduleExpanded = false;
				scheduleLink.setAction(scheduleShowAllAction);
				updateSchedules();
			}
		};

		scheduleShowAllAction = new AbstractAction($S("BACKUP_SETTINGS_SUMMARY_SHOW_ALL")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				scheduleExpanded = true;
				scheduleLink.setAction(scheduleHideAction);
				updateSchedules();
			}
		};

		// The link is created but not added here; updateSchedules adds it to or removes it from
		// schedulesPanel.
		scheduleLink = new JXHyperlink(scheduleExpanded ? scheduleHideAction : scheduleShowAllAction);
	}

	private void buildWorkingFoldersSection() {
		//
		// Working folders
		//
		JLabel lable = new JLabel($S("BACKUP_SETTINGS_SUMMARY_HEADER2"));
		lable.setFont(lable.getFont().deriveFont(Font.BOLD, lable.getFont().getSize() + 3));
		add(lable, "");

		JXHyperlink editWorkingFoldersLink = new JXHyperlink(new AbstractAction($S("EDIT")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				BackupSummaryPage thisPage = BackupSummaryPage.this;
				// getAncestorOfClass yields null when no JDialog encloses the page.
				JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, thisPage);
				WorkingFoldersDialog dlg = new WorkingFoldersDialog(parent, model.getWorkingFoldersModel());
				dlg.setModal(true);
				dlg.setLocationRelativeTo(thisPage);
				// The dialog is modal, so setVisible blocks until it closes; only then is the page
				// refilled from the edited model.
				dlg.setVisible(true);
				updatePage();
				// Revalidating and repainting lets the layout resize to fit the new folder text
				// and any change to the schedule link.
				thisPage.invalidate();
				thisPage.validate();
				thisPage.repaint();
			}
		});
		// While the "option" lock is on, the Edit link stays visible but disabled.
		if (LockDown.isLocked("option")) {
			editWorkingFoldersLink.setEnabled(false);
		}
		add(editWorkingFoldersLink, "wrap");

		tempFolderLabel = new JLabel("<html></html>");
		cacheFolderLabel = new JLabel("<html></html>");
		databaseFolderLabel = new JLabel("<html></html>");
		logsFolderLabel = new JLabel("<html></html>");

		JPanel panel = new JPanel(new MigLayout("", "[pref!]10[]"));
		add(panel, "span, wrap");

		panel.add(new JLabel($S("D_U_P_Working_Temp")), "");
		panel.add(tempFolderLabel, "wrap");

		panel.add(new JLabel($S("D_U_P_Working_Cache")), "");
		panel.add(cacheFolderLabel, "wrap");

		panel.add(new JLabel($S("D_U_P_Working_Db")), "");
		panel.add(databaseFolderLabel, "wrap");

		panel.add(new JLabel($S("D_U_P_Working_Log")), "");
		panel.add(logsFolderLabel, "wrap");
	}

	private void buildInstalledPluginsSection() {
		//
		// List of installed plugins.
		//
		JLabel lable = new JLabel($S("BACKUP_SETTINGS_SUMMARY_HEADER3"));
		lable.setFont(lable.getFont().deriveFont(Font.BOLD, lable.getFont().getSize() + 3));
		add(lable, "wrap");

		pluginsLabel = new JLabel($S("BACKUP_SETTINGS_SUMMARY_NO_INSTALLED_PLUGINS"));
		// hidemode 3 drops an invisible component from the layout, so a hidden item takes no
		// space. updatePlugins shows exactly one of this label and pluginsPanel.
		add(pluginsLabel, "gap 10 10 10 10, hidemode 3, wrap");

		pluginsPanel = new JPanel(new MigLayout());
		add(pluginsPanel, "hidemode 3, span, wrap");
	}

	private void buildOptimisationSection() {
		//
		// Optimisation.
		//
		JLabel lable = new JLabel($S("BACKUP_SETTINGS_SUMMARY_HEADER4"));
		lable.setFont(lable.getFont().deriveFont(Font.BOLD, lable.getFont().getSize() + 3));

		JPanel panel = new JPanel(new MigLayout());
		optimizationInfoLabel = new JLabel("<html></html>");
		panel.add(optimizationInfoLabel, "");

		// Container.
		optimizationPanel = new JPanel(new MigLayout("ins 0"));
		optimizationPanel.add(lable, "wrap");
		optimizationPanel.add(panel, "");
		// The whole section, header included, hides when the model reports that optimisation is
		// not visible.
		add(optimizationPanel, "hidemode 3, span");
	}

	public String getHelp() {
		return "help/wizard/bwsummary.html";
	}

	/**
	 * {@inheritDoc}
	 */
	public void onEnter(final List<WizardPage> path) {
		updatePage();
	}

	private void updatePage() {
		updateSchedules();

		tempFolderLabel.setText("<html><body><p>" + model.getTemporaryFolder() + "</p></body></html>");
		cacheFolderLabel.setText("<html><body><p>" + model.getCacheFolder() + "</p></body></html>");
		databaseFolderLabel.setText("<html><body><p>" + model.getDatabaseFolder() + "</p></body></html>");
		logsFolderLabel.setText("<html><body><p>" + model.getLogsFolder() + "</p></body></html>");

		updatePlugins();

		optimizationPanel.setVisible(model.isOptimizationVisible());
		// The model returns a resource key rather than text, so $S looks it up before display.
		optimizationInfoLabel.setText("<html>" + $S(model.getOptimisationSummaryTextKey()) + "</html>");
	}

	/**
	 * Puts up to maxCount items, one per line, into listLabel, or the emptyMsgKey message when
	 * there are none, and returns whether any were left out. With six items and maxCount 4, four
	 * lines show and the result is true. With zero items, only the empty message shows and the
	 * result is false.
	 */
	private boolean updateListLabel(final Iterable<String> iterable, final JLabel listLabel,
			final String emptyMsgKey, final int maxCount) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		sb.append("<html>");
		for (String line : iterable) {
			// Counting continues past maxCount so the result reflects the full size.
			count++;
			if (count <= maxCount) {
				sb.append(line);
				sb.append("<br>");
			}
		}
		if (count == 0) {
			sb.append($S(emptyMsgKey));
		}
		sb.append("</html>");
		listLabel.setText(sb.toString());
		return count > maxCount;
	}

	private void updateSchedules() {

		// Update the list of the schedules. Capture the truncated flag.
		boolean truncated = updateListLabel(model.getSchedules(), schedulesLabel,
				"BACKUP_SETTINGS_SUMMARY_NO_BACKUP_SCHEDULES", scheduleExpanded ? Integer.MAX_VALUE : MAX_SCHEDULE_COUNT);

		// Compute the not-truncated count of the schedules.
		int count = 0;
		// This walks getSchedules a second time with a fresh iterator, so the Iterable it returns
		// must be re-iterable.
		Iterator<String> iterator = model.getSchedules().iterator();
		while (iterator.hasNext()) {
			iterator.next();
			count++;
		}

		// The link is removed only when nothing is cut off and collapsing would hide nothing. With
		// five schedules it stays, as show-all when collapsed and as hide when expanded. With
		// three it is removed either way.
		if (!truncated && (!scheduleExpanded || count <= MAX_SCHEDULE_COUNT)) {
			// Checking the parent stops repeated updates from adding the link twice or removing it
			// when it is absent.
			if (scheduleLink.getParent() != null) {
				schedulesPanel.remove(scheduleLink);
			}
		} else {
			if (scheduleLink.getParent() == null) {
				schedulesPanel.add(scheduleLink, "wrap");
			}
		}
	}

	private void updatePlugins() {
		int count = createPluginLinks();
		pluginsLabel.setVisible(count == 0);
		pluginsPanel.setVisible(count > 0);
	}

	private int createPluginLinks() {
		pluginsPanel.removeAll();
		int count = 0;
		// The owner is looked up on each rebuild and is null when no Dialog encloses the page. It
		// is handed to every ConfigurePluginAction.
		Dialog dlg = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
		PluginsModel pluginsModel = model.getPluginsModel();
		for (Plugin plugin : pluginsModel.getPlugins()) {
			// Configurable plugins become hyperlinks and the rest become plain name labels; both
			// kinds count toward the result.
			if (pluginsModel.isConfigurable(plugin)) {
				SetupConfigurable sc = pluginsModel.getConfigurablePlugin(plugin);
				pluginsPanel.add(new JXHyperlink(new ConfigurePluginAction(dlg, sc)), "wrap");
			} else {
				pluginsPanel.add(new JLabel(plugin.getName()), "wrap");
			}
			count++;
		}
		return count;
	}
}
