/*
 * Builds the logging options page: a backup-log section with a folder chooser, server-only level
 * and date options and old-log deletion controls, plus a service-log section with a debug
 * checkbox. setValues loads a settings map into the controls and syncs the enabled state of the
 * deletion spinner and button. getValues reads the controls back into a new map keyed by
 * UserSetting keys and, as a side effect, applies the debug choice to the log4j root logger and to
 * the "xml-rpc" logger. validateSettings runs the typed folder through WorkingFolderHelper and
 * writes the returned path back, while enableControls applies profile locks.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.DialogIconUpdate;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.jalvelio.util.os.OperatingSystem;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Logging options page
 *
 */
public class LoggingPage extends AbstractOptionsPanel implements
        FormManagerI,
        Validator
{

    /**
     * Held as a field so the checkbox listener and setValues can toggle it together with the days
     * spinner.
     */
    private final JButton deleteLogsButton;

    /**
     * Pairs a localized display name with the stored setting value; toString returns the name, so
     * the combo box shows translated text while getValues stores the value.
     */
    private class LevelItem
    {

        private LevelItem(String name, String value)
        {
            this.value = value;
            this.name = name;
        }

        String value;
        String name;

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Order matters: setValues maps a saved level to an index in this array, and index 0 (FINE) is
     * the fallback when no entry matches.
     */
    private LevelItem[] levels = {
            new LevelItem(Shortcuts.$S("FINE"), "FINE"),
            new LevelItem(Shortcuts.$S("INFO"), "INFO"),
            new LevelItem(Shortcuts.$S("WARN"), "WARN")
    };

    private JTextField backupLogsLocationTextField = new JTextField();
    /**
     * The model wraps the levels array itself, so combo box indices line up with the levels
     * indices used in setValues.
     */
    private JComboBox logLevelComboBox = new JComboBox(new DefaultComboBoxModel(levels));
    private JCheckBox dateInLogFileCheckBox = new JCheckBox(Shortcuts.$S("L_P_Logging_include_date"));
    private JCheckBox delLogFilesCheckBox = new JCheckBox(Shortcuts.$S("L_P_Logging_delete_old"));

    /**
     * Initial range comes from the LOG_DELETEOLD_DAYS setting; the same model feeds the delete-now
     * button and getValues.
     */
    private SpinnerNumberModel daysModel = GuiUtils.createSpinnerNumberModel(UserSetting.LOG_DELETEOLD_DAYS);
    private JSpinner daysSpinner = new JSpinner(daysModel);
    private JCheckBox logDebugMessagesCheckBox = new JCheckBox(Shortcuts.$S("L_P_Logging_application_debug"));


    public LoggingPage(GuiManager manager, OptionPanelListener listener, Map<String,Object> userSettings)
    {
        super(manager, listener, userSettings);

        JButton backupLogsLocationBrowseButton = new JButton(Shortcuts.$S("L_P_Logging_browse"));
        backupLogsLocationBrowseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LoggingPage.this.selectBackupLogDir();
            }
        });

        deleteLogsButton = new JButton(Shortcuts.$S("L_P_Logging_delete_now"));
        deleteLogsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Uses the spinner's current, possibly unsaved, value; with 30 shown, logs older
                // than 30 days are deleted after the user confirms.
                LoggingPage.this.deleteOldLogs(daysModel.getNumber().intValue());
            }
        });

        // The days spinner and delete button only make sense while deletion is enabled; setValues
        // sets the same states directly after loading.
        delLogFilesCheckBox.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                daysSpinner.setEnabled(delLogFilesCheckBox.isSelected());
                deleteLogsButton.setEnabled(delLogFilesCheckBox.isSelected());
            }
        });

        setLayout(new MigLayout("fillx, ins 0"));
        add(new SectionPanel("L_P_Logging_backup_logs")
        {
            {
                setContentPanelLayout(new MigLayout("fillx, ins 0", "[pref!][pref!][pref!][fill]"));
                add(new JLabel(Shortcuts.$S("L_P_Logging_location_label")), "split 3, span 4");
                add(backupLogsLocationTextField, "growx");
                add(backupLogsLocationBrowseButton, "wrap");
                // The level combo and date checkbox are only shown in the server edition, but
                // getValues still reads them in every edition.
                if(Manager.isServerEdition())
                {
                    add(Box.createVerticalStrut(10), "wrap");
                    add(new JLabel(Shortcuts.$S("L_P_Logging_level_label")), "split 2");
                    add(logLevelComboBox, "wrap");
                    add(dateInLogFileCheckBox, "gaptop 10, wrap");
                }
                add(delLogFilesCheckBox, "span 3, split 3");
                add(daysSpinner, "gapleft 10");
                add(deleteLogsButton, "");
            }
        }, "grow, wrap");

        add(new SectionPanel("L_P_Logging_service_log")
        {
            {
                setContentPanelLayout(new MigLayout("fillx, ins 0"));
                add(logDebugMessagesCheckBox);
            }
        }, "grow, wrap");
    }

    private void deleteOldLogs(int daysToKeep)
    {
        // The localized pattern is formatted with daysToKeep as its first argument.
        MessageFormat mformat = new MessageFormat("");
        Object[] margs = {daysToKeep};
        mformat.applyPattern(Shortcuts.$S("L_P_Confirm_msg"));
        String confirmMsg = mformat.format(margs);

        Object[] options = {Shortcuts.$S("L_P_Confirm_yes"), Shortcuts.$S("L_P_Confirm_no")};
        // options[1] ("no") is the default button; only the first button returns YES_OPTION (0),
        // so pressing "no" or closing the dialog (CLOSED_OPTION, -1) deletes nothing.
        if(JOptionPane.showOptionDialog(this,
                confirmMsg,
                Shortcuts.$S("L_P_Confirm_title"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]) == JOptionPane.YES_OPTION)
        {
            try
            {
                UserLogImpl.deleteOlderThan(daysToKeep);
            }
            catch(IOException exception)
            {
                // A failed deletion is only reported in an error dialog with the exception
                // message; nothing is rethrown.
                JOptionPane.showMessageDialog(this, Shortcuts.$S("L_P_Error_deleting_logs") + " " + exception.getMessage(), Shortcuts.$S("IO_Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Shows a dialog for selecting a folder
     *
     * @param currentDir current folder
     *
     * @return absolute path to the newly selected folder or a blank
     *         String if none was selected
     */
    private String chooseFolder(String currentDir)
    {
        JFileChooser chooser = new JFileChooser();

        if(OperatingSystem.isWinVistaPlus())
        {
            DialogIconUpdate.update(chooser);
        }

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Preselects the current folder only when it is non-blank; otherwise the chooser opens at
        // its default location.
        if((currentDir != null) && !currentDir.trim().equals(""))
        {
            File folder = new File(currentDir);
            chooser.setSelectedFile(folder);
        }

        if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            return chooser.getSelectedFile().getAbsolutePath();
        }

        // Empty string signals that the dialog was cancelled.
        return "";
    }

    private void selectBackupLogDir()
    {
        String dir = chooseFolder(backupLogsLocationTextField.getText());

        // Cancelling leaves the current text untouched.
        if(!dir.equals(""))
        {
            backupLogsLocationTextField.setText(dir);
        }
    }

    public Map<String,Object> getValues() throws Exception
    {
        // Checked means DEBUG, unchecked means WARN; this takes effect in the running logger
        // hierarchy immediately, not only when the map is saved.
        Level logLevel = logDebugMessagesCheckBox.isSelected() ? Level.DEBUG : Level.WARN;
        LoggerRepository loggerRepository;
        Logger logger;

        loggerRepository = LogManager.getLoggerRepository();
        loggerRepository.getRootLogger().setLevel(logLevel);
        // exists returns null when no logger with that name has been created, so this step never
        // creates a new logger.
        logger = loggerRepository.exists("xml-rpc");
        if(logger != null)
        {
            logger.setLevel(logLevel);
        }

        Map<String,Object> values = new HashMap<String,Object>();

        // The cast holds because the combo model only contains LevelItem entries from levels.
        values.put(UserSetting.LOG_LEVEL.getKey(), ((LevelItem)logLevelComboBox.getSelectedItem()).value);
        values.put(UserSetting.LOG_DIR.getKey(), backupLogsLocationTextField.getText());
        values.put(UserSetting.LOG_INCLUDEDATE.getKey(), dateInLogFileCheckBox.isSelected());
        values.put(UserSetting.LOG_DELETEOLD.getKey(), delLogFilesCheckBox.isSelected());
        // Stored as the spinner's Number object rather than a converted primitive.
        values.put(UserSetting.LOG_DELETEOLD_DAYS.getKey(), daysModel.getValue());
        values.put(UserSetting.JALVELIO_LOG_DEBUG.getKey(), logDebugMessagesCheckBox.isSelected());

        return values;
    }

    public void setValues(Map<String,Object> values)
    {
        logDebugMessagesCheckBox.setSelected(UserSetting.JALVELIO_LOG_DEBUG.getBoolean(values));
        daysModel.setValue(UserSetting.LOG_DELETEOLD_DAYS.getInt(values));
        dateInLogFileCheckBox.setSelected(UserSetting.LOG_INCLUDEDATE.getBoolean(values));
        delLogFilesCheckBox.setSelected(UserSetting.LOG_DELETEOLD.getBoolean(values));
        backupLogsLocationTextField.setText(UserSetting.LOG_DIR.getString(values));

        // Linear search: levelIndex stops at the first match, or reaches levels.length when
        // nothing matches, e.g. a saved "DEBUG" yields 3.
        String level = UserSetting.LOG_LEVEL.getString(values);
        int levelIndex = 0;
        for(LevelItem levelItem : levels)
        {
            if(levelItem.value.equals(level))
            {
                break;
            }

            levelIndex++;
        }

        // An index past the end (no match) falls back to entry 0, FINE.
        logLevelComboBox.setSelectedIndex((levelIndex >= levels.length) ? 0 : levelIndex);
        // Sync enabled state explicitly so it matches the loaded checkbox value.
        daysSpinner.setEnabled(delLogFilesCheckBox.isSelected());
        deleteLogsButton.setEnabled(delLogFilesCheckBox.isSelected());
    }

    /**
     * This page owns no obsolete keys, so there is nothing to remove.
     */
    public void cleanOldSettings(Map<String,Object> values)
    {
    }

    private static String fixPath(String path)
    {
        try
        {
            // Resolves the path to its canonical form; on IOException the input is returned
            // unchanged.
            return new File(path).getCanonicalPath();
        }
        catch(IOException e)
        {
            return path;
        }
    }

    public void validateSettings() throws ValidationException, VetoException
    {
        // If validation throws ValidationException or VetoException, it propagates and the text
        // field keeps its typed value; otherwise the helper's returned path replaces it.
        WorkingFolderHelper helper = new WorkingFolderHelper(this);
        backupLogsLocationTextField.setText(helper.validateAndMoveLogsFolder(backupLogsLocationTextField.getText()));
    }

    public void enableControls()
    {
        // The inherited locked flag is passed to profileDisable for the deletion checkbox and days
        // spinner.
        GuiUtils.profileDisable(UserSetting.LOG_DELETEOLD, locked, new JComponent[]{delLogFilesCheckBox});
        GuiUtils.profileDisable(UserSetting.LOG_DELETEOLD_DAYS, locked, new JComponent[]{daysSpinner});
        // Walks the whole page tree; components named after a profiled setting are disabled with
        // the profiling tooltip, and unprofiled ones are re-enabled only when the page is not
        // locked.
        OptionsPanelUtils.disableProfiledSettings(this, Shortcuts.$S("PROFILING_Tooltip"), !locked);
    }

    /**
     * Each createPanel call builds a fresh page, passing the UserSettings object as the page's
     * settings map.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory("A_O_D_Logging", "loggingpage.html")
    {
        public JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus eventBus)
        {
            return new LoggingPage(manager, listener, settings);
        }
    };
}
