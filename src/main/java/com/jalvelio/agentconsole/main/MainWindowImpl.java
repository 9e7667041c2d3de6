/*
 * Builds the console's main window and keeps its state for the actions and listeners it creates.
 * The constructor builds the panels, then the actions, then the menu bar and tool bar from those
 * actions. It lays them out, attaches the listeners, lets plug-ins add to the menus and tool bar,
 * places the window from the saved settings, closes the splash screen and shows itself, so
 * constructing it is what displays it. The window passes itself to most of those actions and
 * listeners. A few fields carry state between later calls: registered and bannerClosed decide the
 * banner, helpPanel and helpActive track the help pane, and restoreLoaded makes the restore data
 * load once. doExit saves the settings and ends the process.
 */
package com.jalvelio.agentconsole.main;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentconsole.backup.BackupSelectionPanelImpl;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.backupset.BackupSetManager;
import com.jalvelio.agentconsole.backupset.BackupSetSelectionPanel;
import com.jalvelio.agentconsole.backupset.export.ExportActionFactory;
import com.jalvelio.agentconsole.boot.Splash;
import com.jalvelio.agentconsole.healthcheck.HealthCheckAction;
import com.jalvelio.agentconsole.logviewing.LogPanel;
import com.jalvelio.agentconsole.main.about.AboutAction;
import com.jalvelio.agentconsole.main.actions.AccountWizardAction;
import com.jalvelio.agentconsole.main.actions.AddBackupSetAction;
import com.jalvelio.agentconsole.main.actions.AddNetworkVolumeAction;
import com.jalvelio.agentconsole.main.actions.AdditionBackupSetsAction;
import com.jalvelio.agentconsole.main.actions.BackupNowAction;
import com.jalvelio.agentconsole.main.actions.BackupWizardAction;
import com.jalvelio.agentconsole.main.actions.CloseBannerAction;
import com.jalvelio.agentconsole.main.actions.CloseHelpAction;
import com.jalvelio.agentconsole.main.actions.EditRemoteSettingsAction;
import com.jalvelio.agentconsole.main.actions.ExitAction;
import com.jalvelio.agentconsole.main.actions.FindFilesInBackupsAction;
import com.jalvelio.agentconsole.main.actions.HelpAction;
import com.jalvelio.agentconsole.main.actions.OptionsAction;
import com.jalvelio.agentconsole.main.actions.PluginDialogAction;
import com.jalvelio.agentconsole.main.actions.PluginRequestAction;
import com.jalvelio.agentconsole.main.actions.RestoreAction;
import com.jalvelio.agentconsole.main.actions.ScheduleBackupAction;
import com.jalvelio.agentconsole.main.actions.ServiceBackupAction;
import com.jalvelio.agentconsole.main.actions.SetupWizardAction;
import com.jalvelio.agentconsole.main.actions.UpgradeAccountAction;
import com.jalvelio.agentconsole.restore.RestorePanelImpl;
import com.jalvelio.agentconsole.sizecalc.CalculateSizeAction;
import com.jalvelio.agentconsole.snapshot.BackupSnapshotAction;
import com.jalvelio.agentconsole.snapshot.RestoreSnapshotAction;
import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginAction;
import com.jalvelio.agentframework.plugin.todeprecate.PluginActionSet;
import com.jalvelio.agentframework.rpc.XmlRpcUtils;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.plugin.GetAllPluginActions;
import com.jalvelio.util.SafeLabel;
import com.jalvelio.util.eq.stdobjects.Os;
import com.jalvelio.util.gui.HelpPanel;
import com.jalvelio.util.os.JRas;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * The console's main window: menu bar, tool bar, the backup, restore and log tabs, the help pane beside them, the
 * advert banner of unregistered accounts and the status bar. It joins the actions of {@code main.actions} to its
 * menus and tool bar and lets GUI plug-ins add to them.
 */
public class MainWindowImpl extends JFrame implements MainWindow
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MainWindowImpl.class);
	/**
	 * Index of the Restore tab; it matches the order in which the tabs are added in the
	 * constructor (Backup 0, Restore 1, Log 2). showPage uses 0 and 2 literally for the other two
	 * tabs, so reordering the tabs needs all three kept in step.
	 */
	private static final int TAB_RESTORE = 1;
	/**
	 * Length of the countdown shown in the resume question of askBackupResume.
	 */
	private static final int RESUME_COUNTDOWN_SECONDS = 30;

	private final GuiSettings settings;
	/**
	 * Private copy of the command-line arguments, never null; only isBackupNow reads it.
	 */
	private final String[] args;
	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final JSplitPane hsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private final JPanel topPanel = new JPanel(new BorderLayout());
	private final JPanel bannerPanel = new JPanel(new BorderLayout());
	private final ToolBar toolBar = new ToolBar();
	private final StatusBar statusBar = new StatusBar();
	private final JButton helpButton = new JButton();
	private final SafeLabel serviceStatus = new SafeLabel("");
	private final SafeLabel backupSetStatus = new SafeLabel("");
	private final JMenu pluginsMenu = new JMenu($S("MW_MENU_Plugins"));
	private final JMenu pluginMenu = new JMenu($S("MW_MENU_Plugin_settings"));
	/**
	 * Every menu item added by addPluginActions, across all calls, so they can be enabled or
	 * disabled together and the Plugins menu hidden while the list is empty.
	 */
	private final List<JMenuItem> pluginMenuItems = new ArrayList<JMenuItem>();

	private final BackupSelectionPanelImpl backupPanel;
	private final BackupSetManager backupSetManager;
	private final BackupSetSelectionPanel backupSetPanel;
	private final RestorePanelImpl restorePanel;
	private final LogPanel logPanel = new LogPanel();
	private final JPanel backupTab = new JPanel(new BorderLayout());

	/**
	 * Null while no help pane is shown; addHelpPane sets it and removeHelpPane clears it, and
	 * showPage tests it to choose between opening a pane and relinking the open one.
	 */
	private HelpPanel helpPanel;
	private boolean helpActive;
	/**
	 * Read once from the account state at construction; together with bannerClosed it decides
	 * whether addBanner shows anything.
	 */
	private boolean registered;
	private boolean bannerClosed;
	/**
	 * Set only after a successful loadRestoreData, so a failed load is tried again on the next
	 * switch to the Restore tab.
	 */
	private boolean restoreLoaded;
	private String databasePassword;
	/**
	 * Starts from the last security level stored in the user settings; later only setSecurityLevel
	 * changes it.
	 */
	private int securityLevel;

	public MainWindowImpl(GuiSettings settings, AtomicReference<Splash> splash, String[] args, ApplicationFiles applicationFiles,
			DecoupledStreamProvider decoupledStreamProvider) throws Exception
	{
		super($S("B_5_NAME").trim());
		this.settings = settings;
		// Cloning keeps later changes to the caller's array from reaching isBackupNow, and a null
		// array becomes an empty one so its loop needs no null check.
		this.args = args != null ? args.clone() : new String[0];
		CoreFactory coreFactory = Manager.getInstance().getCoreFactory();
		this.registered = BackupCoreFactory.isRegisteredUser();
		this.securityLevel = UserSetting.SECURITY_LAST_LEVEL.getInt(coreFactory.getUserSettings());
		setIconImage(ImageCache.getIcon(AppImage.ICON).getImage());
		// Closing the window does nothing by itself; Swing still sends the closing event to the
		// window listener attached below, which must handle it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// panels
		serviceStatus.setIcon(AppImage.SB_SERVICE_CONNECTED);
		// The backup panel reports the service connection state through this listener onto the
		// status label.
		backupPanel = new BackupSelectionPanelImpl(this, new RpcStatusListener(serviceStatus));
		backupSetManager = new BackupSetManager(this, this, logPanel, backupPanel, backupSetStatus, coreFactory.getBackupTreeService());
		// Several backup sets are allowed unless the setting is profiled and false; for example a
		// profile that sets it to false yields false here and gets the single-set wrapper.
		boolean multipleSets = !Shortcuts.$isProfiled(UserSetting.MULTIPLE_BACKUPSET_ALLOW) || Shortcuts.$UB(UserSetting.MULTIPLE_BACKUPSET_ALLOW);
		// The panels receive setManager, which may be the wrapper, while the window itself keeps
		// the full backupSetManager for plug-in checks.
		BackupSetManagerI setManager = multipleSets ? backupSetManager : new SingleBackupSetManager(backupSetManager);
		backupSetPanel = new BackupSetSelectionPanel(setManager, true);
		// The manager and the panels refer to each other, so the back references are set only
		// after both exist.
		backupSetManager.setBackupSetPanel(backupSetPanel);
		SetupWizardAction setupWizardAction = new SetupWizardAction(this, this, backupPanel);
		restorePanel = new RestorePanelImpl(this, setManager, setupWizardAction, applicationFiles, decoupledStreamProvider);
		backupSetManager.setRestorePanel(restorePanel);
		backupTab.add(backupSetPanel, BorderLayout.NORTH);
		backupTab.add(backupPanel, BorderLayout.CENTER);
		// The order of these three addTab calls fixes the tab indices that TAB_RESTORE and
		// showPage rely on.
		tabbedPane.addTab($S("Backup"), backupTab);
		tabbedPane.addTab($S("Restore"), restorePanel);
		tabbedPane.addTab($S("MW_Log"), logPanel);

		// actions
		ExitAction exitAction = new ExitAction(this);
		ServiceBackupAction backupAction = new ServiceBackupAction(this, this, tabbedPane, logPanel, exitAction);
		BackupNowAction backupNowAction = new BackupNowAction(this, backupSetPanel, backupAction);
		CalculateSizeAction calcAction = new CalculateSizeAction(this, tabbedPane, backupPanel);
		RestoreAction restoreAction = new RestoreAction(this, tabbedPane, restorePanel);
		FindFilesInBackupsAction findAction = new FindFilesInBackupsAction(this, tabbedPane, restorePanel);
		AppOptionPanelListener optionListener = new AppOptionPanelListener(this, this, coreFactory.getFilterManager());
		OptionsAction optionsAction = new OptionsAction(this, optionListener, backupPanel, backupSetPanel, restorePanel);
		ScheduleBackupAction scheduleAction = new ScheduleBackupAction(this, this, optionListener, backupPanel, backupSetPanel);
		HelpAction helpAction = new HelpAction(this, helpButton, hsplit);
		AboutAction aboutAction = new AboutAction(this, this);
		String upgradeURL = UpgradeAccountAction.getAccountUpgradeURL();
		UpgradeAccountAction upgradeAction = upgradeURL != null ? new UpgradeAccountAction(upgradeURL) : null;
		// Toggles the log panel between summary and full view. The event source must be a JButton,
		// as on the tool bar, whose selected state then mirrors the toggle.
		AbstractAction summaryAction = new AbstractAction($S("Summary"))
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				logPanel.setSummaryOnly(!logPanel.isSummaryOnly());
				((JButton) e.getSource()).setSelected(logPanel.isSummaryOnly());
			}
		};

		setJMenuBar(buildMenuBar(exitAction, backupNowAction, calcAction, restoreAction, findAction, optionsAction, scheduleAction,
				helpAction, aboutAction, upgradeAction, setupWizardAction, multipleSets));
		toolBar.buildToolBar(topPanel, helpButton, backupNowAction, calcAction, restoreAction, findAction, optionsAction, scheduleAction,
				helpAction, summaryAction, upgradeAction);

		// layout
		topPanel.add(toolBar, BorderLayout.CENTER);
		// The banner row stays hidden until addBanner fills it.
		bannerPanel.setVisible(false);
		hsplit.setLeftComponent(tabbedPane);
		// A resize weight of 1.0 gives all extra width to the tabs, so the help pane keeps its
		// size when the window grows.
		hsplit.setResizeWeight(1.0);
		statusBar.addStatus(serviceStatus.getJLabel(), 20);
		statusBar.addStatus(backupSetStatus.getJLabel(), 200);
		// The filler after the two status labels takes up the rest of the status bar.
		statusBar.addFiller();
		JPanel south = new JPanel(new BorderLayout());
		south.add(bannerPanel, BorderLayout.NORTH);
		south.add(statusBar, BorderLayout.SOUTH);
		getContentPane().add(topPanel, BorderLayout.NORTH);
		getContentPane().add(hsplit, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);

		// listeners
		tabbedPane.addChangeListener(new TabChangeListener(this, tabbedPane, backupNowAction, backupAction, calcAction));
		addWindowListener(new AppMainWindowListener(this, this, backupPanel, setupWizardAction, settings, hsplit, backupAction, backupNowAction));
		BackupCoreFactory.addLBPEventListener(new AppLBPEventListener(this));
		// On macOS only, the application menu's Quit, About and Preferences are tied to the same
		// actions as the window's menus; the handler instance is not kept.
		if (Os.isMac())
			new AppleMenuEventHandler(exitAction, aboutAction, optionsAction);

		// Plug-ins run after the menu bar and tool bar exist, since they add items to both.
		initGuiPlugins(Manager.getInstance().getRegisteredPlugins());
		addPluginActions(new GetAllPluginActions().execute());
		// The advert banner is shown to unregistered users, and to registered ones when the core
		// factory asks for it.
		if (!registered || coreFactory.isDisplayAdvert())
			addBanner(BackupCoreFactory.getDisplayAdvertUrl());

		setBounds(settings.getPlacement());
		// getAndSet(null) takes the splash out of the shared reference, so only one caller ever
		// hides and disposes it; it is closed just before the main window appears.
		Splash s = splash != null ? splash.getAndSet(null) : null;
		if (s != null)
		{
			s.setVisible(false);
			s.dispose();
		}
		setVisible(true);
	}

	/**
	 * Builds the File, Settings, Wizards, Plugins and Help menus in that order. Where setText
	 * follows add, it overrides the action's own name on that menu item only.
	 */
	private JMenuBar buildMenuBar(ExitAction exitAction, Action backupNowAction, Action calcAction, Action restoreAction, Action findAction,
			Action optionsAction, Action scheduleAction, Action helpAction, ActionListener aboutAction, Action upgradeAction,
			Action setupWizardAction, boolean multipleSets)
	{
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu($S("MW_MENU_File"));
		file.add(backupNowAction).setText($S("B_5_Backup_Now"));
		file.add(calcAction);
		file.addSeparator();
		file.add(restoreAction).setText($S("Restore"));
		file.add(findAction);
		file.addSeparator();
		// The backup-set submenu exists only when several sets are allowed; otherwise the
		// single-set wrapper is in use.
		if (multipleSets)
		{
			JMenu sets = new JMenu($S("MW_MENU_Backup_sets"));
			sets.add(new AddBackupSetAction(backupSetPanel));
			sets.add(new AdditionBackupSetsAction(backupSetPanel));
			file.add(sets);
		}
		file.add(ExportActionFactory.getExportAction(this));
		file.add(item("MW_Backup_to_disk", new BackupSnapshotAction(this, backupNowAction)));
		file.addSeparator();
		file.add(exitAction);
		bar.add(file);

		JMenu settingsMenu = new JMenu($S("MW_MENU_Settings"));
		settingsMenu.setName("settingsMenu");
		settingsMenu.add(optionsAction);
		settingsMenu.add(scheduleAction);
		settingsMenu.add(item("MW_Add_network_volume", new AddNetworkVolumeAction(backupPanel)));
		settingsMenu.add(item("MW_Restore_from_disk", new RestoreSnapshotAction(this, this)));
		settingsMenu.add(item("MW_Remote_settings", new EditRemoteSettingsAction(this)));
		settingsMenu.add(new HealthCheckAction(this));
		settingsMenu.add(new LanguageMenu());
		pluginMenu.setName("pluginMenu");
		// Kept hidden here; plug-ins may fill this submenu during initGuiPlugins.
		pluginMenu.setVisible(false);
		settingsMenu.add(pluginMenu);
		bar.add(settingsMenu);

		JMenu wizards = new JMenu($S("MW_MENU_Wizards"));
		// The setup wizard stays in the menu but is disabled while the "setup" lock is on.
		wizards.add(setupWizardAction).setEnabled(!LockDown.isLocked("setup"));
		wizards.add(new AccountWizardAction(this, this, backupPanel));
		wizards.add(new BackupWizardAction(this, backupPanel));
		bar.add(wizards);

		// Stays hidden until addPluginActions adds at least one item.
		pluginsMenu.setVisible(false);
		bar.add(pluginsMenu);

		JMenu help = new JMenu($S("MW_MENU_Help"));
		help.add(helpAction);
		if (upgradeAction != null)
			help.add(upgradeAction).setText($S("B_5_ACCOUNT_UPGRADE_MENU"));
		help.add(item("MW_About", aboutAction));
		bar.add(help);
		return bar;
	}

	/**
	 * Builds a plain item whose label comes from the string key and whose click goes to the
	 * listener, for listeners that are not Actions and so carry no name.
	 */
	private static JMenuItem item(String key, ActionListener listener)
	{
		JMenuItem result = new JMenuItem($S(key));
		result.addActionListener(listener);
		return result;
	}

	public JMenu getPluginsMenu()
	{
		return pluginsMenu;
	}

	public JPanel getBackupPanel()
	{
		return backupPanel;
	}

	public JPanel getRestorePanel()
	{
		return restorePanel;
	}

	public boolean isRegistered()
	{
		return registered;
	}

	public void setRegistered(boolean registered)
	{
		this.registered = registered;
	}

	public void setBannerClosed(boolean closed)
	{
		this.bannerClosed = closed;
	}

	/** Shows the page at the URL (e.g. "file:backpage.html", the advert the service downloads) as the banner. */
	public void addBanner(String url)
	{
		// Closing the banner only sticks for registered users; for unregistered ones every call
		// shows it again.
		if (bannerClosed && registered)
			return;
		try
		{
			// If the URL is malformed or the page cannot be loaded, the catch below logs it and
			// clears the banner instead.
			JEditorPane page = new JEditorPane(new URL(url));
			page.setEditable(false);
			// The small preferred width lets the BorderLayout stretch the page across the window,
			// while the height fixes the banner at 70 pixels.
			page.setPreferredSize(new Dimension(10, 70));
			JButton close = new JButton("X");
			close.setToolTipText($S("MW_Close_banner"));
			close.addActionListener(new CloseBannerAction(this, this));
			// Clearing first makes a repeated call replace the banner instead of stacking a second
			// one.
			bannerPanel.removeAll();
			bannerPanel.add(page, BorderLayout.CENTER);
			bannerPanel.add(close, BorderLayout.EAST);
			bannerPanel.setVisible(true);
			bannerPanel.revalidate();
		}
		catch (Exception e)
		{
			log.warn("Could not show banner " + url + ": " + e.getMessage());
			removeBanner();
		}
	}

	public void removeBanner()
	{
		bannerPanel.removeAll();
		bannerPanel.setVisible(false);
		bannerPanel.revalidate();
	}

	/** @return true if the console was started to back up at once (argument -backupnow) */
	public boolean isBackupNow()
	{
		for (String arg : args)
		{
			// Matches case-insensitively with a leading dash, so for example both "-BACKUPNOW" and
			// "-backupnow" count if the constant is "backupnow".
			if (("-" + BackupInProgressCheck.BACKUP_NOW).equalsIgnoreCase(arg))
				return true;
		}
		return false;
	}

	/** Saves the selection and the window's place, and ends the console. */
	public void doExit()
	{
		// The selection is saved first, so a later failure to write the window settings cannot
		// lose it.
		saveSelection();
		settings.setExtendedState(getExtendedState());
		// The bounds are stored only when the window is not maximized, so a maximized window keeps
		// the normal-size placement saved before; the maximized state itself is restored from the
		// extended state.
		if ((getExtendedState() & MAXIMIZED_BOTH) == 0)
			settings.setPlacement(getBounds());
		// Writes the whole GuiSettings object with Java serialization to the settings file; on
		// failure the error is logged and the exit still goes ahead.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Files.getFile(AppFile.LB_SETTINGS_FILE))))
		{
			out.writeObject(settings);
		}
		catch (Exception e)
		{
			log.error("Could not save the window settings", e);
		}
		dispose();
		// Ends the JVM whatever other threads are still running.
		System.exit(0);
	}

	public String getDatabasePassword()
	{
		return databasePassword;
	}

	public void setDatabasePassword(String password)
	{
		this.databasePassword = password;
	}

	public int getSecurityLevel()
	{
		return securityLevel;
	}

	public void setSecurityLevel(int level)
	{
		this.securityLevel = level;
	}

	/** Plug-in actions work on the default backup set's plug-ins only. */
	public void updatePluginMenuItemsEnabledState()
	{
		// Plug-in items are enabled when no backup set is active or the active one is the default
		// set; any other set disables them all.
		boolean enabled = backupSetManager.getActiveBackupSetID() == null || backupSetManager.getActiveBackupSetID().isDefaultBackupSet();
		for (JMenuItem item : pluginMenuItems)
			item.setEnabled(enabled);
	}

	public boolean isHelpActive()
	{
		return helpActive;
	}

	public void setHelpActive(boolean active)
	{
		this.helpActive = active;
	}

	/** Shows the help page (a path below the install directory) beside the tabs. */
	public void addHelpPane(String helpKey)
	{
		// Each call builds a new panel, replacing any pane shown before.
		helpPanel = new HelpPanel();
		helpPanel.setLink(helpKey);
		JButton close = new JButton("X");
		close.setActionCommand("X");
		close.addActionListener(new CloseHelpAction(this, helpButton));
		JPanel header = new JPanel(new BorderLayout());
		header.add(close, BorderLayout.EAST);
		helpPanel.add(header, BorderLayout.NORTH);
		hsplit.setRightComponent(helpPanel);
		// Gives 70% of the split's width to the tabs and the rest to the help page.
		hsplit.setDividerLocation(0.7D);
	}

	public void removeHelpPane()
	{
		// Removing the right component hides the pane; clearing helpPanel makes showPage build a
		// new one next time.
		hsplit.setRightComponent(null);
		helpPanel = null;
	}

	public HelpPanel getHelpPanel()
	{
		return helpPanel;
	}

	/** @return the dialog of the remote management (XML-RPC) server settings; null while the options are locked */
	public JDialog createRPCSettingsDialog()
	{
		// Returns null while the options are locked, so every caller must check for null before
		// showing the dialog.
		if (LockDown.isLocked("option"))
			return null;
		final Map<String, Object> us = Manager.getInstance().getCoreFactory().getUserSettings();
		final JDialog dialog = new JDialog(this, $S("MW_Remote_settings"), true);
		final JCheckBox start = new JCheckBox($S("MW_Remote_settings_start"), UserSetting.SERVICE_RPC_SERVER_START.getBoolean(us));
		// The spinner keeps the port within 1 to 65535 in steps of 1.
		final JSpinner port = new JSpinner(new SpinnerNumberModel(UserSetting.SERVICE_RPC_SERVER_PORT.getInt(us), 1, 65535, 1));
		final JTextField user = new JTextField(UserSetting.SERVICE_RPC_SERVER_USER.getString(us), 20);
		final JPasswordField password = new JPasswordField(UserSetting.SERVICE_RPC_SERVER_PASS.getString(us), 20);
		JButton ok = new JButton($S("Ok"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The values are written into the shared user-settings map and only persisted by
				// saveUserSettings below.
				us.put(UserSetting.SERVICE_RPC_SERVER_START.getKey(), start.isSelected());
				us.put(UserSetting.SERVICE_RPC_SERVER_PORT.getKey(), port.getValue());
				us.put(UserSetting.SERVICE_RPC_SERVER_USER.getKey(), user.getText().trim());
				// Custom access is switched on exactly when a user name is given; a blank or
				// all-space name turns it off.
				us.put(UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getKey(), !user.getText().trim().isEmpty());
				// the field shows the stored hash until a password is typed
				String typed = new String(password.getPassword());
				// The field starts with the stored hash, so comparing with it tells whether a new
				// password was typed; hashing only then keeps an unchanged field from storing a
				// hash of the hash.
				if (!typed.equals(UserSetting.SERVICE_RPC_SERVER_PASS.getString(us)))
					us.put(UserSetting.SERVICE_RPC_SERVER_PASS.getKey(), XmlRpcUtils.getPasswordHash(typed));
				try
				{
					// The dialog closes only after a successful save; on failure it stays open and
					// shows an error.
					Manager.getInstance().getCoreFactory().saveUserSettings();
					dialog.dispose();
				}
				catch (Exception x)
				{
					log.error("Could not save the remote settings", x);
					JOptionPane.showMessageDialog(dialog, $S("A_O_D_Unable_to_save_settings"), $S("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JButton cancel = new JButton($S("Cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		// Two columns: labels on the left, fields on the right growing to fill the width.
		JPanel content = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
		content.add(start, "span 2");
		content.add(new JLabel($S("MW_Remote_settings_port")));
		content.add(port);
		content.add(new JLabel($S("MW_Remote_settings_user")));
		content.add(user);
		content.add(new JLabel($S("MW_Remote_settings_password")));
		content.add(password);
		// The ok and cancel tags let MigLayout put the two buttons in the platform's usual order.
		content.add(ok, "span 2, split 2, tag ok");
		content.add(cancel, "tag cancel");
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		return dialog;
	}

	public boolean isRestoreTabSelected()
	{
		return tabbedPane.getSelectedIndex() == TAB_RESTORE;
	}

	/** Reads the backups of the active backup set into the restore panel. */
	public void loadRestoreData()
	{
		try
		{
			// The tree is reset before the view is refreshed, so the view shows the active set's
			// backups; restoreLoaded is set only if neither step throws.
			restorePanel.resetTree();
			restorePanel.updateView();
			restoreLoaded = true;
		}
		catch (Exception e)
		{
			log.error("Could not load the backups", e);
		}
	}

	public void changeForBackup()
	{
		toolBar.setSummaryVisible(false);
	}

	public void changeForRestore()
	{
		// The summary toggle appears only on the Log tab.
		toolBar.setSummaryVisible(false);
		// The backups are read the first time the Restore tab is shown, not at start-up.
		if (!restoreLoaded)
			loadRestoreData();
	}

	public void changeForLog()
	{
		toolBar.setSummaryVisible(true);
		logPanel.updateLogList();
	}

	/** Lets each GUI plug-in add its menu items (under settingsMenu › pluginMenu) and tool bar actions. */
	public void initGuiPlugins(Plugin[] plugins)
	{
		// A null array adds nothing, and plug-ins that do not offer the GUI interface come back
		// null and are skipped.
		for (Plugin plugin : plugins != null ? plugins : new Plugin[0])
		{
			GuiPlugin guiPlugin = PluginUtil.queryPluginInterface(plugin, GuiPlugin.class);
			if (guiPlugin == null)
				continue;
			// A failing plug-in is logged and the loop goes on with the next one.
			try
			{
				guiPlugin.initGUI(this, toolBar, tabbedPane);
				List<Action> actions = guiPlugin.getToolBarActions();
				for (Action action : actions != null ? actions : new ArrayList<Action>())
					toolBar.add(action);
			}
			catch (Exception e)
			{
				log.error("Could not add the GUI of plug-in " + plugin.getName(), e);
			}
		}
	}

	public void refreshBackupPanelAndSets()
	{
		// The backup panel refresh runs outside the try, so an exception from it reaches the
		// caller and the set panel is not refreshed.
		backupPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
		try
		{
			backupSetPanel.refresh();
		}
		catch (Exception e)
		{
			log.error("Could not refresh the backup sets", e);
		}
	}

	public void saveSelection()
	{
		try
		{
			backupPanel.saveSelection();
		}
		catch (Exception e)
		{
			log.error("Could not save the selection", e);
		}
	}

	/**
	 * Asks, when the last backup did not finish, whether the backup about to start resumes it; without an answer
	 * within the countdown it does.
	 *
	 * @return false if the user cancels the backup
	 */
	public boolean askBackupResume()
	{
		Map<String, Object> us = Manager.getInstance().getCoreFactory().getUserSettings();
		// Defaults to -1 when unset; only a positive value is taken as an unfinished backup that
		// could be resumed.
		Long pending = UserSetting.BACKUP_LAST_CREATED.getValue(us, Long.class, -1L);
		if (pending == null || pending <= 0)
			return true;
		Object[] options = { $S("Yes"), $S("No"), $S("Cancel") };
		JOptionPane pane = new JOptionPane($S("MW_Resume_question"), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null,
				options, options[0]);
		pane.add(new CountDownLabel(pane, $S("MW_Resume_countdown_TEMPLATE"), RESUME_COUNTDOWN_SECONDS, 0));
		JDialog dialog = pane.createDialog(this, $S("MW_Resume_title"));
		// The dialog is modal, so this call blocks until it is answered, closed or ended by the
		// countdown.
		dialog.setVisible(true);
		Object value = pane.getValue();
		// An Integer value is used directly as the choice; any other value is mapped to its
		// option's index, and a null or unknown value gives -1.
		int choice = value instanceof Integer ? (Integer) value : indexOf(options, value);
		// Only Yes (0) and No (1) let the backup start; Cancel, closing the dialog or -1 return
		// false.
		if (choice != 0 && choice != 1)
			return false;
		// Yes stores true, so the backup resumes; No stores false. A failed save is logged and the
		// backup still goes ahead.
		us.put(UserSetting.BACKUP_RETRY_FAILED.getKey(), choice == 0);
		try
		{
			Manager.getInstance().getCoreFactory().saveUserSettings();
		}
		catch (Exception e)
		{
			log.error("Could not save the resume choice", e);
		}
		return true;
	}

	private static int indexOf(Object[] options, Object value)
	{
		for (int i = 0; i < options.length; i++)
		{
			if (options[i].equals(value))
				return i;
		}
		return -1;
	}

	/** Refreshes the panels after a backup and offers to hang up a dial-up connection. */
	public void updateAfterBackup()
	{
		refreshBackupPanelAndSets();
		restorePanel.updateLastBackupNode();
		// The log list is reloaded only if the Log tab is the one on screen; otherwise
		// changeForLog reloads it when the tab is next shown.
		if (tabbedPane.getSelectedComponent() == logPanel)
			logPanel.updateLogList();
		if (JRas.isAvailable())
			new Timer("DisconnectTimer", true).schedule(new DisconnectTimerTask(this), 0);
	}

	public void addPluginActions(PluginActionSet actions)
	{
		for (PluginAction action : actions.getActions())
		{
			try
			{
				// A definition whose first non-blank character is "<", for example "  <form>",
				// opens a dialog; any other definition, or none, sends a plain request.
				boolean dialog = action.getDefinition() != null && action.getDefinition().trim().startsWith("<");
				JMenuItem item = pluginsMenu.add(dialog ? new PluginDialogAction(this, action) : new PluginRequestAction(action));
				pluginMenuItems.add(item);
			}
			catch (Exception e)
			{
				// A failing action is logged and the others are still added.
				log.error("Could not add plug-in action " + action.getName(), e);
			}
		}
		// Visibility follows the whole list, so items from earlier calls keep the menu shown.
		pluginsMenu.setVisible(!pluginMenuItems.isEmpty());
		// Newly added items get the same enabled state as the rest at once.
		updatePluginMenuItemsEnabledState();
	}

	/** Shows the page of the given name: a tab ("backup", "restore", "log") or a help page. */
	public void showPage(String name)
	{
		// The name is trimmed and lower-cased; a null or blank name selects nothing and opens no
		// help.
		String page = name != null ? name.trim().toLowerCase() : "";
		if (page.equals("backup"))
			tabbedPane.setSelectedIndex(0);
		else if (page.equals("restore"))
			tabbedPane.setSelectedIndex(TAB_RESTORE);
		else if (page.equals("log"))
			tabbedPane.setSelectedIndex(2);
		else if (!page.isEmpty())
		{
			// Other names map to a help page, for example " Options" to "help/options.html"; an
			// open pane is relinked instead of rebuilt.
			if (helpPanel == null)
				addHelpPane("help/" + page + ".html");
			else
				helpPanel.setLink("help/" + page + ".html");
			// The help state and the help button's selected look are both set, so they match the
			// pane now on screen.
			setHelpActive(true);
			helpButton.setSelected(true);
		}
	}
}
