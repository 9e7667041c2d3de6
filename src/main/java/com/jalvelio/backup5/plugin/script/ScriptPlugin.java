/*
 * Runs user-configured external programs when backup or restore events fire. init registers the
 * plug-in with the backup event dispatcher and adds command-line and setup-wizard support; stop
 * deregisters it; initGUI adds a Scripting menu item that opens the settings dialog. On each
 * event, the saved actions are reloaded from user settings, and the enabled ones whose event id
 * matches are launched with the logger of the backup or restore that raised the event. A
 * waited-for script with a nonzero exit code can mark the current thread as interrupted.
 */
package com.jalvelio.backup5.plugin.script;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliSupport;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;
import com.jalvelio.agentframework.restore.RestoreCommandI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.wizard.SetupConfigurable;
import com.jalvelio.util.env.OutputGobbler;
import com.jalvelio.util.invoke.itql.SingleItemIterator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * Allows the user to set up scripts to be executed at different times during backup
 */
public class ScriptPlugin extends AbstractPlugin implements GuiPlugin, ActionListener, BackupEventListener
{
  /**
   * Parent for the settings dialog; it is null until initGUI runs.
   */
  private JFrame owner;
  public static final String LOG_PREFIX = "[Script Plugin] ";

  private static final Logger log4j = Logger.getLogger(ScriptPlugin.class);

  /**
   * The last BackupProcessor that raised a matching event; execAction records script warnings and
   * exceptions in its backup statistics, and restore events leave it unchanged.
   */
  private BackupProcessor processor;
  
  public ScriptPlugin(Manifest manifest)
  {
    super(manifest, "20");
  }

  public List<Action> getToolBarActions()
  {
    return null;
  }

  public void init()
    throws PluginException
  {
    // Paired with the removal in stop, so no events arrive after the plug-in is stopped.
    Manager.getInstance().getCoreFactory().getBackupEventDispatcher().add(this);
    
    addInterfaceSupport(IcliSupport.class, new IcliSupport()
    {
      public Iterator<Class<?>> getIcliClasses()
      {
        return new SingleItemIterator<Class<?>>(ScriptIcli.class);
      }
      
      public Iterator<Class<?>> getIcliObjects()
      {
        return null;
      }
    });
    
    
    addInterfaceSupport(SetupConfigurable.class, new 
        SetupWizardSupport(this.getMetaInfo()));
  }

  public void initGUI(JFrame parent, JToolBar toolBar, JTabbedPane tabs)
    throws PluginException
  {
    owner = parent;
    JMenuBar menuBar = parent.getJMenuBar();
    // Menus are matched by component name, not displayed text; if no menu is named "settingsMenu",
    // GUI setup fails with PluginException.
    int cnt = menuBar.getMenuCount();
    JMenu menu, settingsMenu = null;
    Component comp;
    String name;

    // find settings-menu
    for (int i = 0; i < cnt; i++)
    {
      menu = menuBar.getMenu(i);
      name = menu.getName();
      if (name != null && name.equals("settingsMenu"))
      {
        settingsMenu = menu;
        break;
      }
    }
    if (settingsMenu == null)
      throw new PluginException(this, "settings menu not found");

    // look for plugin-menu and add item if found
    comp = findMenuComponent(settingsMenu, "pluginMenu");
    JMenuItem menuItem = new JMenuItem("Scripting");
    menuItem.setActionCommand("scriptSettings");
    menuItem.addActionListener(this);
    // The item goes into the plug-in submenu when one exists, which is made visible in case it was
    // hidden; otherwise it goes straight into the settings menu.
    if (comp != null)
    {
      JMenu pluginMenu = (JMenu) comp;
      pluginMenu.setVisible(true);
      pluginMenu.add(menuItem);
    }
    else
    {
      settingsMenu.add(menuItem);
    }
  }

  private Component findMenuComponent(JMenu menu, String menuName)
  {
    // Only direct children are searched, and the first one with the given name is returned.
    int cnt = menu.getMenuComponentCount();
    Component comp;
    String name;

    for (int i = 0; i < cnt; i++)
    {
      comp = menu.getMenuComponent(i);
      name = comp.getName();
      if (name != null && name.equals(menuName))
        return comp;
    }
    return null;
  }

  public void stop()
  {
    Manager.getInstance().getCoreFactory().getBackupEventDispatcher().remove(this);
  }

  /**
   * Handle menu-items
   *
   * @param e ActionEvent
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The command is not checked, because the Scripting item is the only component this listener
    // is added to.
    ScriptSettingsDialog dialog = new ScriptSettingsDialog(owner);
    dialog.setVisible(true);
  }

  /**
   * Read the ScriptActions from settings
   *
   * @return A list of ScriptAction
   */
  static List<ScriptAction> loadScriptActions()
  {
    UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
    ArrayList<ScriptAction> list = new ArrayList<ScriptAction>();
    // Entries are numbered 1 to numscripts, and a missing number is skipped: with numscripts 3 and
    // no entry 2, the list holds two actions in numeric order.
    int num = settings.getInt("scriptplugin.numscripts", 0);
    String actionString;
    for (int i = 0; i < num; i++)
    {
      actionString = settings.getString("scriptplugin.script." + (i + 1), null);
      if (actionString != null)
        list.add(ScriptAction.parseAction(actionString));
    }
    return list;
  }

  /**
   * Execute the script
   *
   * @param action The action to execute
   * @param logger The logger of the running backup or restore
   */
  private void execAction(ScriptAction action, com.jalvelio.agentframework.logging.Logger logger)
  {
    try
    {
      String msg = "Running script " + action.getName();
      logger.logInfo(LOG_PREFIX + msg);
      logger.prlog(msg);

      // A null working directory starts the process in the JVM's current directory.
      File workDir = null;
      if (action.getWorkDir().length() > 0)
        workDir = new File(action.getWorkDir());

      Runtime runtime = Runtime.getRuntime();
      List<String> command = new ArrayList<String>();
      command.add(action.getBinary());
      // Parameters are split on whitespace with no quote handling, so "-o 'my file'" becomes -o,
      // 'my and file'. The binary stays one argument, so spaces in its path are kept.
      StringTokenizer paramTokens = new StringTokenizer(action.getParams());
      while (paramTokens.hasMoreTokens())
        command.add(paramTokens.nextToken());
      Process process = runtime.exec(command.toArray(new String[command.size()]), null , workDir);

      // Without waiting, the exit code is never read, so abortNotZero has no effect.
      if (action.isWaitfor())
      {
        msg = "Waiting for script to complete";
        logger.logInfo(LOG_PREFIX + msg);
        logger.prlog(msg);
        OutputGobbler.startGobblingOutput(process, log4j);
        // Blocks the thread that dispatched the event until the script exits; an interrupt during
        // the wait goes to the InterruptedException handler.
        int exitCode = process.waitFor();
        msg = "Script completed with exitcode: " + exitCode;
        if (exitCode == 0)
        {
          logger.logInfo(LOG_PREFIX + msg);
          logger.prlog(msg);
        }
        else
        {
          logger.logWarning(LOG_PREFIX + msg);
          logger.prlogWarn(msg);
        }
        if (action.isAbortNotZero() && exitCode != 0)
        {
          msg = "Aborting backup (exit code not 0)";
          logger.logInfo(LOG_PREFIX + msg);
          logger.prlog(msg);
          // Only the interrupt flag is set and no exception is thrown; the flag stays on the
          // thread that dispatched the event.
          Thread.currentThread().interrupt();
        }
      }
    }
    catch (InterruptedException ie)
    {
      String msg = "Script interrupted";
      logger.logError(LOG_PREFIX + msg);
      logger.prlogErr(msg);
      if (processor != null)
      {
        processor.getBackupStats().backupAnalysis.addException("error.plugin.script");
      }
      // Throwing InterruptedException clears the flag, so it is set again to keep the interrupt
      // visible to the caller.
      Thread.currentThread().interrupt();
    }
    catch (Exception e)
    {
      // Launch failures, such as a missing executable or working directory, are logged as warnings
      // and do not stop handling of the event.
      String msg = "Could not execute script " + action.getName() + ": " + e.getMessage();
      logger.logWarning(LOG_PREFIX + msg);
      logger.prlogWarn(msg);
      if (processor != null)
      {
        processor.getBackupStats().backupAnalysis.addWarning("warning.plugin.script");
      }
      e.printStackTrace();
    }
  }

  /**
   * Execute any Scripts registered for this event
   *
   * @param be BackupEvent
   */
  public void handleBackupEvent(BackupEvent be)
  {
    // Scripts run only for events from the default backup set.
    if (!be.getBackupSet().isDefaultSet())
      return;

    // Settings are reread on every event, so edits take effect without restarting the plug-in.
    List<ScriptAction> list = loadScriptActions();
    Iterator<ScriptAction> it = list.iterator();
    ScriptAction action;
    
    while (it.hasNext())
    {
      action = it.next();
      if (!action.isEnabled())
        continue;
      // Matching enabled actions run one after another in list order; an event from a source that
      // is neither BackupProcessor nor RestoreCommandI runs nothing.
      if (action.getEventID() == be.getId())
      {
        if (be.getSource() instanceof BackupProcessor)
        {
          processor = (BackupProcessor)be.getSource();
          execAction(action, ((BackupProcessor)be.getSource()).getLogger());
        }
        else if (be.getSource() instanceof RestoreCommandI)
        {
          execAction(action, ((RestoreCommandI)be.getSource()).getLogger());
        }
      }
    }
  }
}
