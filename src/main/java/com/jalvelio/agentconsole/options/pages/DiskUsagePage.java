/*
 * Builds the disk-usage options page and moves its values between Swing controls and a setting-key
 * map. The form framework calls setValues to load the controls and getValues to read them back,
 * and calls enableControls to refresh the warning labels and enabled states that depend on those
 * values. validateSettings checks the three folder paths through WorkingFolderHelper and writes
 * the returned paths back into their fields. Red warning labels react as the user types: one
 * appears for paths starting with two backslashes, the other for a cache time of zero. The
 * streaming-backup checkbox posts its new state on the shared EventBus as soon as it is clicked.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.events.StreamingBackupChangedEvent;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.cache.CacheFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.jalvelio.util.invoke.constructs.Operation;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class DiskUsagePage extends JPanel implements FormManagerI, Validator {
    private static final Logger log = Logger.getLogger(DiskUsagePage.class);
    
    private JTextField toBackupTextField = new JTextField();
    private JTextField cacheTextField = new JTextField();
    private JTextField dbTextField = new JTextField();
    /**
     * The spinner model comes from the BACKUP_CACHE_TIME setting; getValues and setValues read and
     * write this model, not the spinner.
     */
    private SpinnerNumberModel daysSpinnerModel = GuiUtils.createSpinnerNumberModel(UserSetting.BACKUP_CACHE_TIME);
    private JSpinner daysSpinner = new JSpinner(daysSpinnerModel);
    private JCheckBox streamingBackupCheckBox = new JCheckBox($S("D_U_P_streaming_backup_label"));
    private JCheckBox minSpaceCheckBox = new JCheckBox($S("D_U_P_min_space_label"));
    private SpinnerNumberModel minSpaceSpinnerModel = GuiUtils.createSpinnerNumberModel(UserSetting.BACKUP_FREESPACE_BARRIER);
    private JSpinner minSpaceSpinner = new JSpinner(minSpaceSpinnerModel);
    private JLabel uncWarningLabel = new JLabel($S("D_U_P_unc_path_warning"));
    private JLabel cacheWarningLabel = new JLabel($S("D_U_P_Cache_Warning"));
    private final JLabel gbLabel = new JLabel("GB");

    /**
     * The event bus is captured only by the streaming-backup listener, so a change reaches
     * subscribers right away, before any save.
     */
    public DiskUsagePage(final EventBus eventBus) {
        super();

        JButton toBackupBrowseButton = new JButton($S("D_U_P_Working_Browse"));
        toBackupBrowseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each browse button makes a fresh helper with this page as parent and lets it
                // fill the matching text field.
                new WorkingFolderHelper(DiskUsagePage.this).chooseFolder(toBackupTextField);
            }
        });
        JButton cacheBrowseButton = new JButton($S("D_U_P_Working_Browse"));
        cacheBrowseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new WorkingFolderHelper(DiskUsagePage.this).chooseFolder(cacheTextField);
            }
        });
        JButton dbBrowseButton = new JButton($S("D_U_P_Working_Browse"));
        dbBrowseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new WorkingFolderHelper(DiskUsagePage.this).chooseFolder(dbTextField);
            }
        });

        JButton clearButton = new JButton($S("D_U_P_Cache_Clear"));
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearCache();
            }
        });

        streamingBackupCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                eventBus.post(new StreamingBackupChangedEvent(streamingBackupCheckBox.isSelected()));
            }
        });
        
        DocumentListener documentListener = new DocumentListener() {
            // getText(0, 2) throws BadLocationException when the text is shorter than two
            // characters; it is swallowed, so the label keeps its last state. The one listener
            // serves all three fields, so while typing the label follows the field last edited;
            // enableControls recomputes it from all three.
            void checkForUncPath(Document document) {
                try {
                    uncWarningLabel.setVisible(document.getText(0, 2).equals("\\\\"));
                } catch (BadLocationException e1) {}
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkForUncPath(e.getDocument());
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                checkForUncPath(e.getDocument());
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                checkForUncPath(e.getDocument());
            }
        };
        toBackupTextField.getDocument().addDocumentListener(documentListener);
        cacheTextField.getDocument().addDocumentListener(documentListener);
        dbTextField.getDocument().addDocumentListener(documentListener);
        uncWarningLabel.setForeground(Color.red);
        uncWarningLabel.setVisible(false);
        
        cacheWarningLabel.setForeground(Color.red);
        cacheWarningLabel.setVisible(false);
        // Listens to the spinner editor's own text field, so the warning follows what is typed
        // before the spinner commits it to its model.
        SwingQuery qCacheDays = new SwingQuery(daysSpinner.getEditor()).find("JTextField");
        qCacheDays.addTextChangeListener(new Operation<DocumentEvent>() {
            @Override
            public void perform(DocumentEvent input) {
                try {
                    Document document = input.getDocument();
                    // Empty text has no number to test, so the committed model value decides;
                    // otherwise the warning shows only when the text is exactly "0".
                    if (document.getLength() == 0) {
                        updateCacheWarning();
                    } else {
                        boolean showWarning = "0".equals(document.getText(0, document.getLength()));
                        cacheWarningLabel.setVisible(showWarning);
                    }
                } catch (BadLocationException e) {
                    // If the text cannot be read, the warning is hidden.
                    cacheWarningLabel.setVisible(false);
                }
            }
        });
        
        setLayout(new MigLayout("fillx, ins 0"));

        // Gives the inset of the indented rows, 10 when the setting is absent. For example, the
        // column spec below becomes "10[][grow, fill][]10": a label, a text field that stretches,
        // and a browse button.
        final int levelInset = Shortcuts.$int("options.level.inset", 10);
        add(new SectionPanel("D_U_P_Working_Folders", new MigLayout("fillx, ins 0")) {{
            add(JComponentBuilder.boldLabel("D_U_P_local_disk_heading"), "wrap");

            add(new JPanel(new MigLayout("fillx", levelInset+"[][grow, fill][]"+levelInset)) {{
                add(new JLabel($S("D_U_P_Working_Temp"))); add(toBackupTextField); add(toBackupBrowseButton, "wrap");
                add(new JLabel($S("D_U_P_Working_Cache"))); add(cacheTextField); add(cacheBrowseButton, "wrap");
                add(new JLabel($S("D_U_P_Working_Db"))); add(dbTextField); add(dbBrowseButton, "wrap");
                // With hidemode 3 the hidden warning takes no space; skip places it from the
                // text-field column onward.
                add(uncWarningLabel, "hidemode 3, skip, span, wrap");
                add(new InfoLabel("D_U_P_Working_Folders_Note"), "growx, skip, span");
            }}, "growx, wrap");
            add(JComponentBuilder.boldLabel("D_U_P_cache_heading"), "wrap");
            add(new JPanel(new MigLayout("fillx, ins 0")) {{
                add(new JLabel($S("D_U_P_Cache_Days_to_keep"))); add(daysSpinner);
                add(clearButton, "gap unrelated, push");
            }}, "gapleft " + levelInset + ", growx, wrap");
            // w 0:300 sets a minimum width of 0 and a preferred width of 300, so the label can
            // shrink inside a narrow dialog.
            add(cacheWarningLabel, "gapleft " + levelInset + ", hidemode 3, growx, w 0:300, wrap");
            add(new InfoLabel("D_U_P_Cache_Desc"), "gapleft " + levelInset + ", growx, wrap");
        }}, "growx, wrap");
        
        // Outside the server edition these controls are never added and get no change listener,
        // but setValues and getValues still set and read them.
        if (Manager.isServerEdition()) {
            add(new SectionPanel("D_U_P_disk_footprint_header", new MigLayout("fillx, ins 0")) {{
                add(streamingBackupCheckBox, "wrap");
                add(new InfoLabel("D_U_P_streaming_backup_note"), "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", growx, wrap");

                add(new JPanel(new MigLayout("fillx, ins 0")) {{
                    add(minSpaceCheckBox);
                    add(minSpaceSpinner);
                    add(gbLabel, "push");
                }}, "growx");
            }}, "growx, wrap");
            // Keeps the GB spinner and its label enabled only while the minimum-space checkbox is
            // ticked; enableControls applies the same rule after values are loaded.
            minSpaceCheckBox.addChangeListener(new ChangeListener() {
                @Override public void stateChanged(ChangeEvent e) {
                    minSpaceSpinner.setEnabled(minSpaceCheckBox.isSelected());
                    gbLabel.setEnabled(minSpaceCheckBox.isSelected());
                }});
        }
    }

    @Override
    public Map<String, Object> getValues() throws Exception {
        Map<String,Object> values = new HashMap<String,Object>();
        values.put(UserSetting.BACKUP_TOBACKUP_DIR.getKey(), toBackupTextField.getText());
        values.put(UserSetting.BACKUP_CACHE_DIR.getKey(), cacheTextField.getText());
        values.put(UserSetting.DB_DIR.getKey(), dbTextField.getText());
        values.put(UserSetting.BACKUP_CACHE_TIME.getKey(), daysSpinnerModel.getNumber().intValue());
        values.put(UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getKey(), streamingBackupCheckBox.isSelected());
        values.put(UserSetting.BACKUP_FREESPACE_ENSURE.getKey(), minSpaceCheckBox.isSelected());
        values.put(UserSetting.BACKUP_FREESPACE_BARRIER.getKey(), minSpaceSpinnerModel.getNumber().intValue());
        return values;
    }

    @Override
    public void setValues(Map<String, Object> values) {
        toBackupTextField.setText(UserSetting.BACKUP_TOBACKUP_DIR.getString(values));
        cacheTextField.setText(UserSetting.BACKUP_CACHE_DIR.getString(values));
        dbTextField.setText(UserSetting.DB_DIR.getString(values));
        daysSpinnerModel.setValue(UserSetting.BACKUP_CACHE_TIME.getInt(values));
        streamingBackupCheckBox.setSelected(UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(values));
        minSpaceCheckBox.setSelected(UserSetting.BACKUP_FREESPACE_ENSURE.getBoolean(values));
        minSpaceSpinnerModel.setValue(UserSetting.BACKUP_FREESPACE_BARRIER.getInt(values));
    }

    @Override
    public void enableControls() {
        GuiUtils.profileDisable(UserSetting.BACKUP_MINIMIZE_DISKUSAGE, streamingBackupCheckBox);
        GuiUtils.profileDisable(UserSetting.BACKUP_CACHE_TIME, daysSpinner);
        boolean unc = toBackupTextField.getText().startsWith("\\\\") ||
                      cacheTextField.getText().startsWith("\\\\") ||
                      dbTextField.getText().startsWith("\\\\");
        uncWarningLabel.setVisible(unc);
        updateCacheWarning();
        minSpaceSpinner.setEnabled(minSpaceCheckBox.isSelected());
        gbLabel.setEnabled(minSpaceCheckBox.isSelected());
    }

    @Override
    public void cleanOldSettings(Map<String, Object> values) {}

    /**
     * The folders are checked in a fixed order: temp, then cache, then database. If a helper call
     * throws, later folders are not checked and their fields stay unchanged, while earlier fields
     * keep their returned paths.
     */
    public void validateSettings() throws ValidationException, VetoException {
        WorkingFolderHelper helper = new WorkingFolderHelper(this);
        String tempFolder = helper.validateAndMoveTempFolder(toBackupTextField.getText());
        toBackupTextField.setText(tempFolder);
        String cacheFolder = helper.validateAndMoveCacheFolder(cacheTextField.getText());
        cacheTextField.setText(cacheFolder);
        String dbFolder = helper.validateAndMoveDatabaseFolder(dbTextField.getText());
        dbTextField.setText(dbFolder);
    }

    private void clearCache() {
        Object[] options = {$S("D_U_P_Delete_cache"), $S("D_U_P_Keep_cache")};
        // options[1] ("keep") is the default button. A result of 0 means the user chose delete;
        // closing the dialog returns -1, which deletes nothing.
        int n = JOptionPane.showOptionDialog(this,
                $S("D_U_P_WARN_DELETE_CACHE"),
                $S("D_U_P_Delete_cache"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);
        if (n == 0) {
            IndexModel model = null;
            try {
                model = BackupCoreFactory.getIndexModel();
                model.deleteCache();
            } catch (IndexException e1) {
                javax.swing.JOptionPane.showMessageDialog(this,
                        $S("D_U_P_Error_deleting_cache") + " " + e1.getMessage(),
                        $S("IO_Error"),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            } finally {
                // The index model is closed whether or not deleteCache succeeded; it stays null
                // only if getIndexModel itself threw.
                if(model != null) model.close();
            }
            // This clear runs even after an index error has been shown, because the catch does not
            // return.
            CacheFactory.getInstance().clearCache();
        }        
    }

    /**
     * Each createPanel call builds a new page. Only the event bus is passed on; the manager,
     * listener and settings arguments are not used.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory("A_O_D_Disk_usage", "diskusagepage.html") {
        @Override
        public JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus eventBus) {
            return new DiskUsagePage(eventBus);
        }
    };

    private void updateCacheWarning() {
        // Reads the committed model value, not the editor text, so a typed but uncommitted value
        // is not seen here.
        cacheWarningLabel.setVisible(daysSpinnerModel.getNumber().intValue() == 0);
    }

}
