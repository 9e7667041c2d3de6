/*
 * Exercises the console as a separate JVM against one service process that all tests share. Each
 * test passes a check name to console(), which starts Console.main in the service's install
 * directory and asserts that it exits 0 within two minutes. Console starts GuiMain, finds the main
 * frame, closes the setup wizard, runs the one helper the name selects and exits 1 on any
 * Throwable. The helpers drive Swing on the event thread and poll with waitFor. The agent field is
 * set only in the test JVM and main only in the console JVM.
 */
package com.jalvelio.agentconsole.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.BackupSelectionRuleListener;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.connection.ConnectionSettingsDialog;
import com.jalvelio.agentconsole.filters.EditFilterDialog;
import com.jalvelio.agentconsole.options.OptionsDialog;
import com.jalvelio.agentconsole.restore.RestoreDialog;
import com.jalvelio.agentconsole.wizard.backup.page.BackupSummaryPage;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.BackupSetNameDlg;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.schedule.DailyScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetManagerClientImpl;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.wizard.WizardDialog;
import com.jalvelio.agentservice.ServiceProcess;
import com.jalvelio.backup5.plugin.PluginServiceTest;
import com.jalvelio.util.gui.JScheduleEditor;
import com.jalvelio.util.type.HourMinute;

/**
 * The console as a user starts it (GuiMain in the install directory, under a display such as Xvfb) against a service
 * started here: the main window connected to the service, the options dialog with all its pages saving a changed
 * setting, a new backup set with its own schedule, the backup wizard's summary, an MS SQL Server instance removed
 * from the backup tree, a filter edit undone before OK, the restore options for shadow-copy data, new folders
 * shown in order when their folder is refreshed, and the connection settings kept open on a proxy host that is no
 * host name.
 */
public class GuiMainTest {

	/**
	 * A class rule, so the service's install directory and everything that earlier checks saved
	 * there (backup sets, filters, property files) last for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Null in the console JVM, and also in the test JVM when the display assumption skips the
	 * class.
	 */
	private static ServiceProcess agent;
	/**
	 * Set by Console.main in the console JVM; every check helper looks for its components under
	 * this frame.
	 */
	private static JFrame main;

	@BeforeClass
	public static void startService() throws Exception {
		// Without a display the class is skipped instead of failing, and agent stays null, which
		// stopService allows for.
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		agent = new ServiceProcess(folder.getRoot());
		// the plug-ins of the install directory, as the build puts them there
		for (String[] p : new String[][] { { "7", "MS SQL Server", "com.jalvelio.backup5.plugin.mssql.MSSQLPlugin" },
				{ "20", "Script", "com.jalvelio.backup5.plugin.script.ScriptPlugin" },
				{ "25", "NTBackup", "com.jalvelio.backup5.plugin.ntbackup.service.NtbackupPlugin" },
				{ "29", "VSS", "com.jalvelio.backup5.plugin.vss.VssPlugin" },
				{ "36", "Windows Server Backup", "com.jalvelio.backup5.plugin.wbadmin.WsbPlugin" },
				{ "100", "UNC network volumes", "com.jalvelio.plugin.dnl.unc.UncPlugin" },
				{ "101", "Signing", "com.jalvelio.backup5.plugin.signing.SigningPlugin" } })
			PluginServiceTest.pluginJar(new File(folder.getRoot(), "plugins"), p[0], p[1], p[2]);
		// Started only after the plug-in jars are in its plugins folder; the first jar's ID, 7, is
		// the one removeSqlInstance sends its request to.
		agent.start();
	}

	@AfterClass
	public static void stopService() {
		if (agent != null)
			agent.kill();
	}

	@Test
	public void mainWindowOpensConnectedToTheService() throws Exception {
		// Each test gets a new console process, but the service and its folder are shared, so a
		// check can see state that an earlier check left behind.
		console("mainWindow");
	}

	@Test
	public void optionsDialogShowsEveryPageAndSavesAChange() throws Exception {
		// "options" has no branch of its own in Console.main; it is the fallback branch.
		console("options");
	}

	@Test
	public void remoteManagementDialogSavesTheUserAndThePasswordHash() throws Exception {
		console("remote");
	}

	@Test
	public void newBackupSetIsSavedWithItsOwnScheduleAndTheDefaultSetKeepsItsOwn() throws Exception {
		console("newBackupSet");
	}

	@Test
	public void backupWizardSummaryShowsTheScheduleAndThePlugins() throws Exception {
		console("backupWizard");
	}

	@Test
	public void removedSqlServerInstanceLeavesTheBackupTree() throws Exception {
		console("sqlInstance");
	}

	@Test
	public void filterEditUndoneBeforeOkKeepsTheFilter() throws Exception {
		console("filters");
	}

	@Test
	public void shadowCopyRestoreLetsTheFolderBeChosen() throws Exception {
		console("vssRestore");
	}

	@Test
	public void refreshedFolderShowsItsNewFoldersInOrder() throws Exception {
		console("refreshFolder");
	}

	@Test
	public void connectionSettingsWithAProxyHostThatIsNoHostNameStayOpen() throws Exception {
		console("connection");
	}

	/** Runs the console with the check in a process of its own, in the install directory of the service. */
	private static void console(String check) throws Exception {
		// The class name both starts the console and picks the output that becomes the failure
		// message below.
		String name = Console.class.getName();
		Process console = agent.java(name, check).start();
		// waitFor(120, SECONDS) returns false if the process is still running after two minutes,
		// which fails here before exitValue is read.
		assertTrue("the console ends", console.waitFor(120, TimeUnit.SECONDS));
		// Exit code 0 means Console reached System.exit(0) with its check passed; otherwise the
		// console's captured output is shown.
		assertEquals(agent.output(name), 0, console.exitValue());
	}

	/** The console started by GuiMain, then one check; exits 0 when it holds. */
	public static class Console {
		public static void main(String[] args) throws Exception {
			try {
				GuiMain.main(new String[0]);
				// The main frame is told apart from other windows as the showing JFrame that has a
				// menu bar; the lambda returns null until it appears, so waitFor keeps polling.
				main = waitFor(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getJMenuBar() != null)
							return (JFrame) w;
					return null;
				});
				// the setup wizard opens by itself while there is no account: close it
				JDialog wizard = waitFor(() -> showing(JDialog.class));
				// showing() returns the last showing dialog, which at this point is the setup
				// wizard; it is disposed on the event thread.
				SwingUtilities.invokeAndWait(wizard::dispose);
				if (args[0].equals("mainWindow"))
					mainWindow();
				else if (args[0].equals("remote"))
					remoteSettings();
				else if (args[0].equals("newBackupSet"))
					newBackupSet();
				else if (args[0].equals("backupWizard"))
					backupWizard();
				else if (args[0].equals("sqlInstance"))
					removeSqlInstance();
				else if (args[0].equals("filters"))
					editFilters();
				else if (args[0].equals("vssRestore"))
					vssRestoreOptions();
				else if (args[0].equals("refreshFolder"))
					refreshFolder();
				else if (args[0].equals("connection"))
					connectionSettings();
				else
					options();
				// An explicit exit, because the console's open windows would otherwise keep the
				// JVM alive after the check.
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace();
				// Failed assertions are Throwables too, so any failure reaches this branch and
				// console() sees exit code 1 along with the printed stack trace.
				System.exit(1);
			}
		}
	}

	private static void mainWindow() throws Exception {
		assertEquals(Shortcuts.$S("B_5_NAME").trim(), main.getTitle());
		assertTrue(main.getJMenuBar().getMenuCount() >= 4);
		// The first JTabbedPane in depth-first component order is taken to be the main window's
		// tab set.
		assertEquals(3, find(main, JTabbedPane.class).get(0).getTabCount());
		// the selection tree shows the computer from the service's backup tree; expanded, its volumes
		JTree tree = find(main, JTree.class).get(0);
		SwingUtilities.invokeAndWait(() -> tree.expandRow(0));
		// Children load asynchronously: the condition yields null while row 1 is missing or still
		// shows the "Loading..." placeholder, and yields the row's text once it is real.
		assertEquals("/", waitFor(() -> tree.getRowCount() > 1 && !"Loading...".equals(text(tree, 1)) ? text(tree, 1) : null));
	}

	private static void options() throws Exception {
		OptionsDialog dialog = openOptions();
		JTree pages = find(dialog, JTree.class).get(0);
		// getRowCount counts only visible rows, so the pages visited are the top-level pages plus
		// any that are already expanded.
		for (int row = 0; row < pages.getRowCount(); row++) {
			final int r = row;
			SwingUtilities.invokeAndWait(() -> pages.setSelectionRow(r));
			// An error dialog opened by a page would be the last showing JDialog, so it would
			// replace the options dialog in this comparison.
			assertEquals("no error at page " + text(pages, row), dialog, showing(JDialog.class));
			// the dialog at the bundle's size shows the page whole, without cutting it on the right or below
			JViewport view = find(dialog, JScrollPane.class).get(0).getViewport();
			Dimension need = view.getView().getPreferredSize(), has = view.getExtentSize();
			// The page fits when both preferred dimensions are at most the viewport extent; for
			// example, a need of 500x400 in 480x420 fails on width.
			assertTrue(text(pages, row) + " needs " + need + " in " + has, need.width <= has.width && need.height <= has.height);
		}
		// the connection page tests the storage platform connection on OK: the change is made in a dialog without it
		SwingUtilities.invokeAndWait(dialog::dispose);
		dialog = openOptions();
		JTree logging = find(dialog, JTree.class).get(0);
		// The last visible row is the page where the debug check box is then looked up by its
		// bundle text.
		SwingUtilities.invokeAndWait(() -> logging.setSelectionRow(logging.getRowCount() - 1));
		AbstractButton debug = button(dialog, Shortcuts.$S("L_P_Logging_application_debug"));
		// Remembering the state first lets the check work whichever way the box starts.
		boolean before = debug.isSelected();
		SwingUtilities.invokeAndWait(debug::doClick);
		// invokeLater rather than invokeAndWait: if OK opens a modal dialog, doClick would not
		// return and invokeAndWait would block this thread, while invokeLater leaves it free to
		// poll.
		SwingUtilities.invokeLater(button(dialog, Shortcuts.$S("Ok"))::doClick);
		// An effectively final copy of the reassigned variable, for use in the lambda.
		OptionsDialog saving = dialog;
		// The condition yields null while the dialog shows and true once it has closed, the form
		// every later close-wait uses.
		waitFor(() -> saving.isShowing() ? null : true);

		Properties saved = new Properties();
		// A relative path, so it resolves in the console's working directory, the service's
		// install directory.
		try (InputStream in = new FileInputStream("a5backup.properties")) {
			saved.load(in);
		}
		// Properties store the flag as text, so the expected value is the flipped state rendered
		// as "true" or "false".
		assertEquals(String.valueOf(!before), saved.getProperty(UserSetting.JALVELIO_LOG_DEBUG.getKey()));
		// Reopening checks that the dialog reads the saved value back as well as writing it.
		OptionsDialog again = openOptions();
		JTree pagesAgain = find(again, JTree.class).get(0);
		SwingUtilities.invokeAndWait(() -> pagesAgain.setSelectionRow(pagesAgain.getRowCount() - 1));
		assertEquals(!before, button(again, Shortcuts.$S("L_P_Logging_application_debug")).isSelected());
	}

	private static void remoteSettings() throws Exception {
		// OK once with a user and password typed, then once with nothing changed
		for (String user : new String[] { "admin", null }) {
			SwingUtilities.invokeLater(menuItem(main.getJMenuBar(), Shortcuts.$S("MW_Remote_settings"))::doClick);
			JDialog dialog = waitFor(() -> showing(JDialog.class));
			for (JTextField field : find(dialog, JTextField.class))
				if (user != null && (field.getClass() == JTextField.class || field instanceof JPasswordField))
					SwingUtilities.invokeAndWait(() -> field.setText(field instanceof JPasswordField ? "secret" : user));
			SwingUtilities.invokeLater(button(dialog, Shortcuts.$S("Ok"))::doClick);
			waitFor(() -> dialog.isShowing() ? null : true);
			Properties saved = new Properties();
			try (InputStream in = new FileInputStream("a5backup.properties")) {
				saved.load(in);
			}
			assertEquals("admin", saved.getProperty(UserSetting.SERVICE_RPC_SERVER_USER.getKey()));
			assertEquals("true", saved.getProperty(UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getKey()));
			// The setting holds the SHA-256 hex digest of the typed password, not the password
			// itself.
			assertEquals(DigestUtils.sha256Hex("secret"), saved.getProperty(UserSetting.SERVICE_RPC_SERVER_PASS.getKey()));
		}
	}

	/** File, Backup sets, Add: named, given its own schedule (automatic backups on), saved with OK. */
	private static void newBackupSet() throws Exception {
		// A client on the console's backup tree service reads the sets that the service actually
		// holds, not what the UI shows.
		BackupSetManagerI sets = new BackupSetManagerClientImpl(Manager.getInstance().getCoreFactory().getBackupTreeService());
		// The default set's schedule is read first, so the new set's own schedule can be shown not
		// to have overwritten it.
		DailyScheduleInfo before = sets.getSchedule(backupSet(sets, null)).getDailySchedule();
		SwingUtilities.invokeLater(menuItem(main.getJMenuBar(), Shortcuts.$S("B_5_Additional_backup_sets_add"))::doClick);
		BackupSetNameDlg name = waitFor(() -> showing(BackupSetNameDlg.class));
		SwingUtilities.invokeAndWait(() -> find(name, JTextField.class).get(0).setText("docs-set"));
		SwingUtilities.invokeLater(button(name, Shortcuts.$S("Ok"))::doClick);
		// Polls until the name dialog has closed and the options dialog for the new set is
		// showing.
		OptionsDialog options = waitFor(() -> name.isShowing() ? null : showing(OptionsDialog.class));
		// doClick toggles the box, so the later isEnabled assertion relies on automatic backups
		// starting off for a new set.
		SwingUtilities.invokeAndWait(button(options, Shortcuts.$S("SCHED_automatic_backups"))::doClick);
		SwingUtilities.invokeLater(button(options, Shortcuts.$S("Ok"))::doClick);
		waitFor(() -> options.isShowing() ? null : true);

		// backupSet returns null until the service lists the new set, so waitFor polls for it.
		BackupSetId docs = waitFor(() -> backupSet(sets, "docs-set"));
		assertTrue(sets.getSchedule(docs).getDailySchedule().isEnabled());
		DailyScheduleInfo after = sets.getSchedule(backupSet(sets, null)).getDailySchedule();
		assertEquals(before.isEnabled(), after.isEnabled());
		// Comparing through String.valueOf also treats two null times as equal without a
		// NullPointerException.
		assertEquals(String.valueOf(before.getTime()), String.valueOf(after.getTime()));
	}

	/** The backup set of the name, the default one for null. */
	private static BackupSetId backupSet(BackupSetManagerI sets, String name) {
		// Returns the first match, and null when there is none, which is what lets waitFor callers
		// keep polling.
		for (BackupSetId id : sets.listBackupSets().list())
			if (name == null ? id.isDefaultBackupSet() : name.equals(id.getName()))
				return id;
		return null;
	}

	/** Wizards, Backup wizard: a time on Mondays, then Next to the summary. */
	private static void backupWizard() throws Exception {
		SwingUtilities.invokeLater(menuItem(main.getJMenuBar(), Shortcuts.$S("BACKUP_WIZARD"))::doClick);
		WizardDialog wizard = waitFor(() -> showing(WizardDialog.class));
		Schedule schedule = new Schedule();
		schedule.getAdvancedSchedule().setEnabled(true);
		// One advanced entry: Monday at 10h30, which the summary should show as the bundle's
		// Monday text followed by " @ 10h30".
		schedule.getAdvancedSchedule().add(Calendar.MONDAY, HourMinute.valueOf("10h30"));
		// Sets the schedule directly on the wizard's first schedule editor, bypassing its
		// controls.
		SwingUtilities.invokeAndWait(() -> find(wizard, JScheduleEditor.class).get(0).setValue(schedule));
		SwingUtilities.invokeAndWait(button(wizard, Shortcuts.$S("Next"))::doClick);

		// After Next, the summary page is part of the wizard's component tree.
		BackupSummaryPage summary = find(wizard, BackupSummaryPage.class).get(0);
		List<String> texts = new ArrayList<String>();
		JLabel noPlugins = null;
		for (JLabel label : find(summary, JLabel.class)) {
			texts.add(label.getText());
			// The no-plug-ins label is found by its text whether or not it is visible; only its
			// visibility is checked later.
			if (Shortcuts.$S("BACKUP_SETTINGS_SUMMARY_NO_INSTALLED_PLUGINS").equals(label.getText()))
				noPlugins = label;
		}
		// The labels' texts are joined through List.toString so that one substring search covers
		// every label.
		assertTrue(texts.toString(), texts.toString().contains(Shortcuts.$S("Mon") + " @ 10h30"));
		// the plug-ins listed, or the label that says there are none; the dialog sized to the filled summary
		int plugins = 0;
		// Hidden plug-ins are not counted, so only plug-ins that a user would see decide whether
		// the label is shown.
		for (Plugin plugin : Manager.getInstance().getRegisteredPlugins())
			if (!plugin.isHidden())
				plugins++;
		// The summary must have been given at least its preferred height once it is filled.
		assertTrue(summary.getSize() + " for " + summary.getPreferredSize(), summary.getHeight() >= summary.getPreferredSize().height);
		assertNotNull(noPlugins);
		// The label is visible exactly when no plug-in is visible; for example, one visible
		// plug-in makes plugins 1 and requires a hidden label.
		assertEquals(texts.toString(), plugins == 0, noPlugins.isVisible());
	}

	/** Backup tab: an MS SQL Server instance (added by a plug-in request) selected and removed with its Remove button. */
	private static void removeSqlInstance() throws Exception {
		// An RPC request to plug-in 7 adds an instance whose tree row is then expected to read
		// "sqlhost:1433".
		Manager.getInstance().getCoreFactory().getRpcServices().executeRequest("prp://plugin:7/addServerInstance?host=sqlhost&port=1433");
		JTree tree = find(main, JTree.class).get(0);
		SwingUtilities.invokeAndWait(() -> tree.expandRow(0));
		// row() yields null until the plug-in's node is loaded; the Integer returned is unboxed to
		// int for the lambdas below.
		int plugin = waitFor(() -> row(tree, "MS SQL Server"));
		SwingUtilities.invokeAndWait(() -> tree.expandRow(plugin));
		int instance = waitFor(() -> row(tree, "sqlhost:1433"));
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(instance));
		// The Remove button is matched by literal text and must be showing and enabled, which it
		// may become only after the selection.
		AbstractButton remove = waitFor(() -> {
			for (AbstractButton b : find(main, AbstractButton.class))
				if ("Remove".equals(b.getText()) && b.isShowing() && b.isEnabled())
					return b;
			return null;
		});
		SwingUtilities.invokeAndWait(remove::doClick);
		// Done once the instance's row has gone while the plug-in's row is still there.
		waitFor(() -> row(tree, "sqlhost:1433") == null && row(tree, "MS SQL Server") != null ? true : null);
	}

	/** Edit filters: a filter's text changed, another filter shown, the filter's text typed back, then OK. */
	private static void editFilters() throws Exception {
		SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
		// Two filters are created through the service, so the dialog's list has a second entry to
		// switch to.
		service.createNamedFileFilter("docs", "*.doc");
		service.createNamedFileFilter("music", "*.mp3");
		String before = service.getNamedFileFilters().get("docs").getDefinition();
		BackupSelectionPanel panel = find(main, BackupSelectionPanel.class).get(0);
		SwingUtilities.invokeLater(() -> new EditFilterDialog(main, new BackupSelectionRuleListener(panel)).setVisible(true));
		EditFilterDialog dialog = waitFor(() -> showing(EditFilterDialog.class));
		JList<?> names = find(dialog, JList.class).get(0);
		JTextField text = find(dialog, JTextField.class).get(0);
		// The list loads asynchronously; this waits for at least both filters.
		waitFor(() -> names.getModel().getSize() >= 2 ? true : null);
		// All in one invokeAndWait, so the steps run on the event thread in order: change the docs
		// text, switch away, switch back, type the original text back, and switch away again
		// before OK.
		SwingUtilities.invokeAndWait(() -> {
			names.setSelectedValue("docs", false);
			text.setText("*.txt");
			names.setSelectedValue("music", false);
			names.setSelectedValue("docs", false);
			text.setText(before);
			names.setSelectedValue("music", false);
		});
		SwingUtilities.invokeLater(button(dialog, Shortcuts.$S("Ok"))::doClick);
		waitFor(() -> dialog.isShowing() ? null : true);
		// The stored definition must equal the original one.
		assertEquals(before, service.getNamedFileFilters().get("docs").getDefinition());
	}

	/** The restore options with shadow-copy data selected, the last restore having gone to the original location. */
	private static void vssRestoreOptions() throws Exception {
		// The last restore going to the original location is simulated by setting the user setting
		// before the dialog opens.
		UserSetting.RESTORE_ORIGINAL_LOCATION.setValue(Manager.getInstance().getCoreFactory().getUserSettings(), true);
		SwingUtilities.invokeLater(() -> new RestoreDialog(main, true, true).setVisible(true));
		RestoreDialog dialog = waitFor(() -> showing(RestoreDialog.class));
		// Despite that setting, the target field and Browse must be enabled, so the folder can be
		// chosen for shadow-copy data.
		assertTrue(find(dialog, JTextField.class).get(0).isEnabled());
		assertTrue(button(dialog, Shortcuts.$S("RESTORE_D_Browse")).isEnabled());
	}

	/** Backup tab: two folders made in an expanded folder (of the install directory) shown in order after a refresh. */
	private static void refreshFolder() throws Exception {
		// A relative name resolved against the working directory, the service's install directory.
		File dir = new File("tree").getAbsoluteFile();
		// Creating "m" first gives the folder one known child to wait for before the refresh.
		assertTrue(new File(dir, "m").mkdirs());
		JTree tree = find(main, JTree.class).get(0);
		SwingUtilities.invokeAndWait(() -> tree.expandRow(0));
		int row = waitFor(() -> row(tree, "/"));
		// Walks the absolute path one segment at a time from the "/" row, expanding each level;
		// for example, "/x/tree" gives "x" and then "tree".
		for (String name : dir.getPath().substring(1).split("/")) {
			// An effectively final copy of row for the lambda, since row is reassigned inside the
			// loop.
			int parent = row;
			SwingUtilities.invokeAndWait(() -> tree.expandRow(parent));
			row = waitFor(() -> row(tree, name));
		}
		int folder = row;
		SwingUtilities.invokeAndWait(() -> tree.expandRow(folder));
		// The folder's first child row shows "m" once the expansion has loaded.
		waitFor(() -> "m".equals(text(tree, folder + 1)) ? true : null);
		// "z" is made before "a", so a by-name order differs from the creation order.
		assertTrue(new File(dir, "z").mkdir() && new File(dir, "a").mkdir());
		BackupSelectionPanel panel = find(main, BackupSelectionPanel.class).get(0);
		// The refresh is called directly on the panel for the folder's path, with a complete
		// refresh.
		SwingUtilities.invokeAndWait(() -> panel.refresh(tree.getPathForRow(folder), DetailTableRefreshAction.CompleteRefresh));
		waitFor(() -> "a".equals(text(tree, folder + 1)) ? true : null);
		assertEquals("m", text(tree, folder + 2));
		// Expected rows are a, m, z, sorted by name rather than in creation order.
		assertEquals("z", text(tree, folder + 3));
	}

	/**
	 * The account wizard's connection settings, OK with an HTTP proxy whose host is no host name: an error, still open;
	 * OK with the host mended: the proxy kept.
	 */
	private static void connectionSettings() throws Exception {
		ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(main, null);
		// Shown via invokeLater, because a modal dialog's setVisible would block this thread until
		// the dialog closes.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		waitFor(() -> dialog.isShowing() ? true : null);
		SwingUtilities.invokeAndWait(button(dialog, Shortcuts.$S("C_P_Use_HTTP_proxy"))::doClick);
		// The proxy host field is found by its component name, not by its position.
		JTextField proxyHost = find(dialog, JTextField.class).stream().filter(f -> "ProxyHost".equals(f.getName()))
				.findFirst().get();
		// The underscore makes the value no valid host name.
		SwingUtilities.invokeAndWait(() -> proxyHost.setText("proxy_host"));
		SwingUtilities.invokeLater(button(dialog, Shortcuts.$S("Ok"))::doClick);
		// Ends when the dialog has closed or when some other dialog (the error) is the last
		// showing JDialog.
		waitFor(() -> !dialog.isShowing() || showing(JDialog.class) != dialog ? true : null);
		assertTrue("the dialog stays open", dialog.isShowing() && !dialog.isAccepted());
		// String.valueOf keeps labels with null text from throwing in the search for the
		// invalid-proxy message.
		assertTrue(find(showing(JDialog.class), JLabel.class).stream()
				.anyMatch(l -> String.valueOf(l.getText()).contains(Shortcuts.$S("P_D_Invalid_Proxy_Configuration"))));
		SwingUtilities.invokeAndWait(showing(JDialog.class)::dispose);
		SwingUtilities.invokeAndWait(() -> proxyHost.setText("proxy.example"));
		SwingUtilities.invokeLater(button(dialog, Shortcuts.$S("Ok"))::doClick);
		waitFor(() -> dialog.isShowing() ? null : true);
		// After the second OK, the dialog's data holds the mended host.
		assertEquals("proxy.example", dialog.getData().getProxy().getHost());
	}

	/**
	 * Searches only visible rows, returning the first index whose node text matches, or null.
	 */
	private static Integer row(JTree tree, String text) {
		for (int r = 0; r < tree.getRowCount(); r++)
			if (text.equals(text(tree, r)))
				return r;
		return null;
	}

	/**
	 * Depth-first through menu elements: an element is returned when it is a JMenuItem with the
	 * text, otherwise its sub-elements are searched; null when nothing matches.
	 */
	private static JMenuItem menuItem(MenuElement in, String text) {
		for (MenuElement e : in.getSubElements()) {
			JMenuItem found = e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()) ? (JMenuItem) e : menuItem(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static OptionsDialog openOptions() throws Exception {
		// invokeLater, because the options dialog may be modal; waitFor then picks it up once it
		// shows.
		SwingUtilities.invokeLater(button(main, Shortcuts.$S("Options"))::doClick);
		return waitFor(() -> showing(OptionsDialog.class));
	}

	/**
	 * Takes the first button with the text in depth-first order.
	 */
	private static AbstractButton button(Container in, String text) {
		for (AbstractButton b : find(in, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		// Throws AssertionError instead of returning null, so a missing button fails the check
		// with its text.
		throw new AssertionError("no button " + text);
	}

	private static String text(JTree tree, int row) {
		// The row's text is the last node's toString, the text row() and the checks compare
		// against.
		return String.valueOf(tree.getPathForRow(row).getLastPathComponent());
	}

	/**
	 * Returns the last showing window of the type in Window.getWindows order, or null, so waitFor
	 * can poll for it.
	 */
	private static <T extends Window> T showing(Class<T> type) {
		T result = null;
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				result = type.cast(w);
		return result;
	}

	/**
	 * Pre-order and recursive, so components nested at any depth are collected, parents before
	 * their children.
	 */
	private static <T> List<T> find(Container in, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				result.add(type.cast(c));
			if (c instanceof Container)
				result.addAll(find((Container) c, type));
		}
		return result;
	}

	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// At most 120 tries 500 ms apart, about a minute; an exception from the condition ends the
		// wait at once.
		for (int i = 0; i < 120; i++) {
			T result = condition.call();
			if (result != null)
				return result;
			Thread.sleep(500);
		}
		throw new AssertionError("timed out");
	}
}
