/*
 * Edits the global backup exclusions: file filter patterns, an "older than" date and a list of
 * excluded folders, plus a hidden read-only section for exclusions that come from a profile.
 * setValues fills the form from the local RPC service, using the system settings, the profiled
 * settings and the global folder and file exclusion lists, and falls back to specs kept in the
 * user settings map. getValues sends the filters and date through setSystemSettings and the
 * folders through setGlobalExclusions, and returns a map that mirrors the typed text for the next
 * load. enableControls reads profiledSystemSettings, which stays empty until setValues has fetched
 * it, so the profiled section stays hidden before that. validateSettings checks each enabled input
 * before saving.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.ComponentMap;
import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.guimanager.CustomValidationException;
import com.jalvelio.util.gui.guimanager.Expression;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.RuleFactory;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXDatePicker;

/**
 * The form manager reads and writes every input by component name, so the name constants below are
 * the contract between the builders, the enable rules, load, save and validation.
 */
public class GlobalExclusionsPage extends AbstractOptionsPanel implements FormManagerI, Validator {

    private static final Logger log = Logger.getLogger(GlobalExclusionsPage.class);

    /**
     * Creates the page for the options dialog; the user settings object is handed to the
     * constructor as its settings map, and the event bus is not used.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory(
                    "G_F_P_Title", "globalexclpage.html") { //$NON-NLS-1$
        @Override
        public JComponent createPanel(GuiManager manager,
                        OptionPanelListener listener, UserSettings settings,
                        EventBus eventBus) {
            return new GlobalExclusionsPage(manager, listener, settings);
        }
    };

    private static final String CMP_EXCL_FILTER_CHK = "cmpExclFilterChk";
    /**
     * The filter text area is named after the user setting key, so the manager value under this
     * name and the stored spec share one key.
     */
    private static final String CMP_EXCL_FILTER_DEF = UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.getKey();
    private static final String CMP_EXCL_OLDER_THAN_CHK = "cmpExclOlderThanChk";
    private static final String CMP_EXCL_OLDER_THAN_DATE = "cmpExclOlderThanDate";
    private static final String CMP_EXCL_FOLDERS_CHK = "cmpExclFoldersListChk";
    private static final String CMP_EXCL_FOLDERS_LIST = "cmpExclFoldersList";
    /**
     * Name of the hidden profiled section, which enableControls looks up through
     * manager.getComponent.
     */
    private static final String PROFILING = "profiling";
    /**
     * Display and entry format for the date picker, its tooltip, parsing in getValues and the
     * round-trip check in validateSettings; for example 5 March 2021 shows as 05/03/2021.
     */
    private static final String DATE_MASK = "dd/MM/yyyy";

    /**
     * Format of "excludedate" in the system settings; getValues turns the displayed 05/03/2021
     * into 2021-03-05 here, and setValues turns it back.
     */
    private final DateFormat storeDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat displayDateFormat = new SimpleDateFormat(DATE_MASK);
    
    /**
     * Starts as an empty map so that enableControls and the profiled load methods find no keys,
     * and show nothing, if the service fetch in setValues fails.
     */
    private Map<String, Object> profiledSystemSettings = new HashMap<String, Object>();
    /**
     * Editable system settings from the service; getValues falls back to its "excludedate" when
     * the new date cannot be parsed.
     */
    private Map<String, Object> localSystemSettings = new HashMap<String, Object>();
    
    /**
     * Kept as fields because enableControls toggles their visibility and the load methods set
     * their text after construction.
     */
    private JLabel excludeFilterLabel;
    private JLabel excludeFilterValue;
    private JLabel excludeDateLabelValue;

    /**
     * Builds the two editable sections and the hidden profiled section, then wires the enable
     * rules.
     */
    public GlobalExclusionsPage(GuiManager manager, OptionPanelListener listener,
                    Map<String, Object> userSettings) {
        super(manager, listener, userSettings);

        JComponentBuilder<JPanel> rootPanel = new JComponentBuilder<JPanel>(manager, this);
        rootPanel.setLayout(new MigLayout("fillx, ins 0", "[fill]")); //$NON-NLS-1$ //$NON-NLS-2$

        createExcludeFilesPanel(rootPanel);
        createExcludeFoldersPanel(rootPanel);

        createProfiledExcludeFilesPanel(rootPanel);

        // When the page is locked, no rules are added, so the checkboxes do not enable or disable
        // their inputs.
        if (!locked) {

            // Setup rules

            RuleFactory<Component> ruleFact = new RuleFactory<Component>(manager, manager);
            // The map is built from names already set in the create methods, so any renamed
            // component must keep its name in step with the constants or the rule lookup returns
            // null.
            Map<String, Component> namedComponents = GuiComponentTree
                            .buildNamedComponentMap(this);

            // Each checkbox drives the enabled state of its own input: the filter text area, the
            // date picker and the folder list.
            manager.addRule(namedComponents.get(CMP_EXCL_FILTER_CHK), ruleFact.setEnabled(
                            CMP_EXCL_FILTER_DEF, ruleFact.selected(CMP_EXCL_FILTER_CHK)));
            manager.addRule(namedComponents.get(CMP_EXCL_OLDER_THAN_CHK), ruleFact.setEnabled(
                            CMP_EXCL_OLDER_THAN_DATE, ruleFact.selected(CMP_EXCL_OLDER_THAN_CHK)));
            manager.addRule(namedComponents.get(CMP_EXCL_FOLDERS_CHK), ruleFact.setEnabled(
                            CMP_EXCL_FOLDERS_LIST, ruleFact.selected(CMP_EXCL_FOLDERS_CHK)));
        }
    }

    /**
     * Lays out the file section: a checkbox, a scrolling filter text area, a column of example
     * patterns, and an older-than checkbox with a date picker.
     */
    private void createExcludeFilesPanel(JComponentBuilder<JPanel> rootPanel) {
        JComponentBuilder<JPanel> excludeFilesPanel = rootPanel.addSectionPanel(
                        "G_F_P_Exclude_Files", "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
        excludeFilesPanel.setLayout(new MigLayout("fillx, ins 0", "[fill][pref!]", //$NON-NLS-1$ //$NON-NLS-2$
                        "[][top][]")); //$NON-NLS-1$
        excludeFilesPanel.addCheckBox(CMP_EXCL_FILTER_CHK,
                        "G_F_P_Exclude_these_files", //$NON-NLS-1$
                        "wrap, span"); //$NON-NLS-1$

        // Scroll pane
        JTextArea excludeFileTextArea = new JTextArea(7, 20);
        excludeFileTextArea.setName(CMP_EXCL_FILTER_DEF);
        excludeFilesPanel.add(new JScrollPane(excludeFileTextArea,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
                            @Override
                            public Dimension getPreferredSize() {
                                // Reports the minimum width as the preferred width so that long
                                // lines scroll inside the pane instead of widening the dialog,
                                // while the preferred height of about seven rows is kept.
                                return new Dimension(super.getMinimumSize().width,
                                                super.getPreferredSize().height);
                            }
                        }, "gapleft 21, growx"); //$NON-NLS-1$

        // File filters example for the properties dialog
        JComponentBuilder<JPanel> excludeFileDescPanelBuilder = excludeFilesPanel.add(
                        new JPanel(new MigLayout("ins 5")), "w 100!, wrap"); //$NON-NLS-1$
        // The examples column is fixed at 100 pixels by "w 100!" so that it never competes with
        // the text area for width.
        excludeFileDescPanelBuilder
                        .addStaticLabel(Shortcuts.$S("G_F_P_Examples"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
        excludeFileDescPanelBuilder.addStaticLabel("file?.doc", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$
        excludeFileDescPanelBuilder.addStaticLabel("video*.*", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$
        excludeFileDescPanelBuilder.addStaticLabel("*.mp3", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$
        excludeFileDescPanelBuilder.addStaticLabel("specific.avi", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$

        // Files older than
        JXDatePicker datePicker = new JXDatePicker();
        // The picker uses the same mask as displayDateFormat, so the text the manager reads back
        // parses in getValues and passes the round-trip check in validateSettings.
        datePicker.setFormats(DATE_MASK);
        datePicker.setToolTipText(DATE_MASK);
        // With this false, moving focus into the picker does not run the input verifier of the
        // component that is losing focus.
        datePicker.setVerifyInputWhenFocusTarget(false);

        // Add the date options in a sub-panel
        JComponentBuilder<JPanel> filesOlderThanPanel = excludeFilesPanel
                        .addPanelNoBorder("gaptop 10, wrap, span, growx"); //$NON-NLS-1$
        filesOlderThanPanel.setLayout(new MigLayout("ins 0")); //$NON-NLS-1$
        filesOlderThanPanel.addCheckBox(CMP_EXCL_OLDER_THAN_CHK, "G_F_P_Files_older_than", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The name is set on the returned component so that the rule map built later in the
        // constructor can find the picker.
        filesOlderThanPanel.add(datePicker, "").setName(CMP_EXCL_OLDER_THAN_DATE); //$NON-NLS-1$
    }

    /**
     * Lays out the folder section in the same way as the file section, with folder name examples
     * and no date row.
     */
    private void createExcludeFoldersPanel(JComponentBuilder<JPanel> rootPanel) {
        JComponentBuilder<JPanel> excludeFoldersPanel = rootPanel.addSectionPanel(
                        "G_F_P_Exclude_Folders", "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
        excludeFoldersPanel.setLayout(new MigLayout("fillx, ins 0", "[fill][pref!]", //$NON-NLS-1$ //$NON-NLS-2$
                        "[][top]")); //$NON-NLS-1$
        excludeFoldersPanel.addCheckBox(CMP_EXCL_FOLDERS_CHK,
                        "G_F_P_Exclude_these_folders", //$NON-NLS-1$
                        "wrap, span"); //$NON-NLS-1$

        // Exclude folders textarea
        JTextArea excludeFolderTextArea = new JTextArea(7, 20);
        // Folder entries are entered one per line under this name, and validateSettings checks
        // them line by line.
        excludeFolderTextArea.setName(CMP_EXCL_FOLDERS_LIST);

        excludeFoldersPanel.add(new JScrollPane(excludeFolderTextArea,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
                            @Override
                            public Dimension getPreferredSize() {
                                return new Dimension(super.getMinimumSize().width,
                                                super.getPreferredSize().height);
                            }
                        }, "gapleft 21, growx"); //$NON-NLS-1$

        JComponentBuilder<JPanel> excludeFolderDescPanelBuilder = excludeFoldersPanel.add(
                        new JPanel(new MigLayout("ins 5")), "w 100!, wrap"); //$NON-NLS-1$
        excludeFolderDescPanelBuilder.addStaticLabel(Shortcuts.$S("G_F_P_Examples"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
        excludeFolderDescPanelBuilder.addStaticLabel("My Music", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$
        excludeFolderDescPanelBuilder.addStaticLabel("Data", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$
        excludeFolderDescPanelBuilder.addStaticLabel("Photos", "gapleft 15, wrap") //$NON-NLS-1$ //$NON-NLS-2$
                        .setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK)); //$NON-NLS-1$
    }

    /**
     * Adds a section that starts hidden; with "hidemode 3" MigLayout gives hidden components no
     * space, so the page does not reserve room for the profiled section when there is nothing to
     * show.
     */
    private void createProfiledExcludeFilesPanel(JComponentBuilder<JPanel> rootPanel) {
        SectionPanel panel = new SectionPanel("G_F_P_Profiled_Exclusions", //$NON-NLS-1$
                        new MigLayout("ins 5")); //$NON-NLS-1$
        // Named so that enableControls can find it through the manager.
        panel.setName(PROFILING);
        panel.setVisible(false);
        rootPanel.add(panel, "hidemode 3, wrap"); //$NON-NLS-1$

        // All three labels share one tooltip, which explains where the profiled values come from.
        String tooltip = Shortcuts.$S("G_F_P_Profile_Tooltip"); //$NON-NLS-1$
        excludeFilterLabel = new JLabel(
                Shortcuts.$S("G_F_P_Files_or_folders")); //$NON-NLS-1$
        excludeFilterLabel.setVisible(false);
        excludeFilterLabel.setToolTipText(tooltip);
        panel.getContentPanel().add(excludeFilterLabel, "hidemode 3, gapleft 15, wrap"); //$NON-NLS-1$

        excludeFilterValue = new JLabel();
        excludeFilterValue.setVisible(false);
        excludeFilterValue.setToolTipText(tooltip);
        panel.getContentPanel().add(excludeFilterValue, "hidemode 3, gapleft 30, wrap"); //$NON-NLS-1$

        excludeDateLabelValue = new JLabel();
        excludeDateLabelValue.setVisible(false);
        excludeDateLabelValue.setToolTipText(tooltip);
        panel.getContentPanel().add(excludeDateLabelValue,
                        "hidemode 3, gapleft 15, gaptop 10, wrap"); //$NON-NLS-1$
    }

    
    /**
     * Nothing is removed from the settings map for this page.
     */
    @Override
    public void cleanOldSettings(Map<String, Object> values) {
    }

    /**
     * Visibility depends on whether the keys are present, not on their text: a key mapped to an
     * empty string still counts as present, while the load methods leave the label text unset for
     * it.
     */
    @Override
    public void enableControls() {
        boolean filtersPresent = profiledSystemSettings.get("exclusions") != null; //$NON-NLS-1$
        boolean datePresent = profiledSystemSettings.get("excludedate") != null; //$NON-NLS-1$
        
        // The section is shown when either profiled value exists, and each label follows only its
        // own key.
        JComponent section = manager.getComponent(PROFILING);
        if (!filtersPresent && !datePresent) {
                section.setVisible(false);
        } else {
                section.setVisible(true);
        }

        if (filtersPresent) {
                excludeFilterLabel.setVisible(true);
                excludeFilterValue.setVisible(true);
        } else {
                excludeFilterLabel.setVisible(false);
                excludeFilterValue.setVisible(false);
        }

        if (datePresent) {
                excludeDateLabelValue.setVisible(true);
        } else {
                excludeDateLabelValue.setVisible(false);
        }
    }

    /**
     * Returns the two specs that the user settings map mirrors; the live settings are written to
     * the service as a side effect.
     */
    @Override
    public Map<String, Object> getValues() throws Exception {
        Map<String, Object> result = new LinkedHashMap<String, Object>(10);

        // Store all system settings at once

        Map<String, Object> excludedProps = new LinkedHashMap<String, Object>();

        // Edited under File Exclusion Filters
        // Read and convert textlines to semicolon separated list
        String exclFilter = manager.getValue(CMP_EXCL_FILTER_DEF, String.class);
        if (exclFilter != null) {
            // The lines are trimmed, blank ones are dropped and the rest are joined with ';'; for
            // example "*.mp3\n  \nvideo*.*\n" becomes "*.mp3;video*.*".
            String[] items = exclFilter.split("\n"); //$NON-NLS-1$
            exclFilter = ""; //$NON-NLS-1$
            boolean first = true;
            for (String item : items) {
                item = item.trim();
                if (item.length() == 0) {
                    continue;
                }
                if (!first) {
                    exclFilter += ";"; //$NON-NLS-1$
                }
                exclFilter += item;
                first = false;
            }
        }

        // "filetypes" is sent only when the box is checked and some pattern remains; otherwise the
        // key is left out of excludedProps and the stored value is not touched by this call.
        if (Cast.toBoolean(manager.getValue(CMP_EXCL_FILTER_CHK))
                        && !Strings.isNullOrEmpty(exclFilter)) {
            excludedProps.put("filetypes", exclFilter); //$NON-NLS-1$
        }

        // The joined text is mirrored whatever the checkbox state, so unchecked patterns survive
        // and setValues can restore them by turning ';' back into line breaks.
        UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.setValue(result, exclFilter);

        // Edited under global exclusion date -- read as is
        String localExcludeDate = (String) localSystemSettings.get("excludedate");
        // The date read at load time goes in first; the block below replaces it in every case
        // except when the entered date cannot be parsed, and then the old date is sent again.
        if (!Strings.isNullOrEmpty(localExcludeDate)) {
            excludedProps.put("excludedate", localExcludeDate); //$NON-NLS-1$
        }

        // Change global exclusion date of older than
        if (Cast.toBoolean(manager.getValue(CMP_EXCL_OLDER_THAN_CHK))) {
            try {
                String from = manager.getValue(CMP_EXCL_OLDER_THAN_DATE, String.class);
                // For example, 05/03/2021 is stored as 2021-03-05.
                excludedProps.put("excludedate", storeDateFormat.format(displayDateFormat.parse(from))); //$NON-NLS-1$
            } catch (ParseException e) {
            }
        } else {
            // An empty string is sent when the box is unchecked, so that the service clears the
            // date.
            excludedProps.put("excludedate", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Write it all
        try {
            // A failure here is shown to the user and swallowed, so the folder save below still
            // runs and the result map is still returned.
            getService().setSystemSettings(excludedProps);
        } catch (Exception e) {
            // Falls back to the exception class name when there is no message, so the dialog never
            // ends in "null".
            JOptionPane.showMessageDialog(this,
                            Shortcuts.$S("E_F_D_Unable_to_save") + " " //$NON-NLS-1$ //$NON-NLS-2$
                                            + (e.getMessage() == null ? e
                                                            .getClass().getName() : e
                                                            .getMessage()), 
                                                            Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        }

        // Edited under Exclude Folders
        // Read textlines into a list
        try {

            String s = manager.getValue(CMP_EXCL_FOLDERS_LIST, String.class);

            // Each line is trimmed and blank lines are skipped, as for the file filters.
            List<String> folders = new ArrayList<String>();
            if (s != null) {
                String[] items = s.split("\n"); //$NON-NLS-1$
                for (String item : items) {
                    item = item.trim();
                    if (item.length() == 0) {
                        continue;
                    }
                    folders.add(item);
                }
            }

            // An empty file list is always sent; file patterns travel through "filetypes" in the
            // system settings instead.
            List<String> files = Collections.emptyList();

            // There is no swing component representing folder specs, so we fake
            // one to store and re-read
            UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC.setValue(result,
                            Itq.from(folders).concat("*")); //$NON-NLS-1$

            // The folder spec is mirrored before this check so that the list survives while
            // unchecked. '*' works as its separator because validateSettings rejects '*' in folder
            // lines, and setValues turns '*' back into line breaks.
            if (!Cast.toBoolean(manager.getValue(CMP_EXCL_FOLDERS_CHK))) {
                folders = Collections.emptyList();
            }

            // When the box is unchecked, an empty folder list is sent, which clears the global
            // folder exclusions.
            getService().setGlobalExclusions(files, folders);

        } catch (Exception e) {
            // Unlike the system settings save, failures here reach the caller; the localized
            // prefix is added and the original stack trace is kept for the log.
            Exception error = new Exception(Shortcuts.$S("Could_Not_Save_Settings") + ": " //$NON-NLS-1$ //$NON-NLS-2$
                            + e.getMessage());
            error.setStackTrace(e.getStackTrace());
            throw error;
        }

        return result;
    }
    

    /**
     * Loads the service state first, because the filter, date and profiled parts all read the two
     * settings maps fetched here.
     */
    @Override
    public void setValues(Map<String, Object> values) {
        // Get system settings since we need this for editable and
        // non-editable settings
        try {
            // If a fetch fails, the error is logged and the maps keep their earlier contents,
            // which are empty on first load; if only the second call fails, the local settings are
            // still updated.
            localSystemSettings = getService().getSystemSettings();
            profiledSystemSettings = getService().getProfiledSystemSettings();
        } catch (Exception e) {
            log.error("Could not read system settings", e); //$NON-NLS-1$
        }

        // Global file type exclusions
        String localFileTypes = (String) localSystemSettings.get("filetypes");
        // A service value is shown as is and checks the box. Otherwise the mirrored spec is used
        // with ';' turned into line breaks, and the checkbox is left as it was.
        if (Strings.isNullOrEmpty(localFileTypes)) {
            // If those are missing use the locally stored ones
            localFileTypes = (String) UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.getValue(values);
            if (localFileTypes != null) {
                localFileTypes = localFileTypes.replace(';', '\n');
            }
        } else {
            manager.setValue(CMP_EXCL_FILTER_CHK, true);
        }
        manager.setValue(CMP_EXCL_FILTER_DEF, localFileTypes);

        // The profiled labels get their text here, before enableControls decides whether to show
        // them.
        loadProfiledFilters();
        loadProfiledDate();

        String exclDate = (String) localSystemSettings.get("excludedate");
        Date excludeDate = null;
        try {
            // An unparsable stored date is logged and treated as no date, which clears the picker
            // and unchecks the box below.
            excludeDate = (Strings.isNullOrEmpty(exclDate) ? null : storeDateFormat.parse(exclDate));
        } catch (ParseException e) {
            log.error("Could not parse exclude date", e); //$NON-NLS-1$
        }

        boolean excludeDateOn;
        if (excludeDate != null) {
            excludeDateOn = true;
            // For example, a stored value of 2021-03-05 is shown as 05/03/2021.
            String to = displayDateFormat.format(excludeDate);
            manager.setValue(CMP_EXCL_OLDER_THAN_DATE, to);
        } else {
            excludeDateOn = false;
            manager.setValue(CMP_EXCL_OLDER_THAN_DATE, ""); //$NON-NLS-1$
        }
        manager.setValue(CMP_EXCL_OLDER_THAN_CHK, excludeDateOn);

        // Now the folders, they have their own allocated list of entries,
        // unlike the others
        try {
            MainRpcServices service = getService();

            List<String> folders = service.getGlobalFolderExclusions();
            // A non-empty service list is shown one folder per line and checks the box; otherwise
            // the mirrored spec is shown with '*' turned back into line breaks, and the box is
            // left unchecked.
            if (folders.size() > 0) {
                manager.setValue(CMP_EXCL_FOLDERS_LIST, Itq.from(folders)
                                .concat("\n")); //$NON-NLS-1$
                manager.setValue(CMP_EXCL_FOLDERS_CHK, true);
            } else {
                // Fall back to the locally stored folder spec
                String s = UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC.getValue(
                                values, String.class);
                if (s != null) {
                    manager.setValue(CMP_EXCL_FOLDERS_LIST,
                                    s.replace('*', '\n'));
                }

                manager.setValue(CMP_EXCL_FOLDERS_CHK, false);
            }

            // Also load files
            List<String> files = service.getGlobalFileExclusions();
            // Rebuilds the filter text from what was just set: commas and semicolons split it into
            // lines, then each service file exclusion is added; "*.mp3,video*.*" with the file
            // "a.tmp" becomes "*.mp3\nvideo*.*\na.tmp\n".
            String s = manager.getValue(CMP_EXCL_FILTER_DEF, String.class);
            if (s == null) {
                s = ""; //$NON-NLS-1$
            }

            s = s.replace(',', ';');
            StringBuilder b = new StringBuilder();
            if (s.length() > 0) {
                for (String f : s.split(";")) { //$NON-NLS-1$
                    b.append(f).append('\n');
                }
            }
            for (String f : files) {
                b.append(f).append('\n');
            }
            manager.setValue(CMP_EXCL_FILTER_DEF, b.toString());
        } catch (Exception e) {
            // Any failure in the folder or file part is only logged; the filter text and date set
            // above stay in place.
            log.error("G_F_P_Error_loading_exclude_folders", e); //$NON-NLS-1$
        }
    }

    /**
     * Shows the profiled "exclusions" value with each comma turned into an HTML line break, so
     * "*.tmp,*.bak" becomes two lines; an empty or missing value leaves the label text as it was.
     */
    private void loadProfiledFilters() {
        String profiledFileTypes = (String) profiledSystemSettings.get("exclusions");
        
        if (!Strings.isNullOrEmpty(profiledFileTypes)) {
                excludeFilterValue.setText("<html>" //$NON-NLS-1$
                                + profiledFileTypes.replaceAll(",", "<br>") //$NON-NLS-1$ //$NON-NLS-2$
                                + "</html>"); //$NON-NLS-1$
        }
    }

    /**
     * Converts the profiled date from the stored format to the display mask and shows it in bold
     * after the localized prefix; a parse failure is logged and leaves the label text as it was.
     */
    private void loadProfiledDate() {
        String profiledExcludeDate = (String) profiledSystemSettings.get("excludedate");
        
        if (!Strings.isNullOrEmpty(profiledExcludeDate)) {
            Date excludeDate = null;
            try {
                excludeDate = storeDateFormat.parse(profiledExcludeDate);
            } catch (ParseException e) {
                log.error("Could not parse profiled exclude date", e); //$NON-NLS-1$
            }
            if (excludeDate != null) {
                // Uses the same pattern as displayDateFormat.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_MASK);
                excludeDateLabelValue
                                .setText("<html>" //$NON-NLS-1$
                                                + Shortcuts.$S("G_F_P_Files_older") + " <b>" //$NON-NLS-1$ //$NON-NLS-2$
                                                + simpleDateFormat
                                                                .format(excludeDate)
                                                + "</b></html>"); //$NON-NLS-1$
            }
        }
    }


    /**
     * Each of the three checks runs only while its checkbox is selected; the first failure focuses
     * the offending input and throws with a localized title and message.
     */
    public void validateSettings() throws CustomValidationException, ValidationException,
                    VetoException {
        if (Cast.toBoolean(manager.getValue(CMP_EXCL_FILTER_CHK))) {
                String spec = manager.getValue(CMP_EXCL_FILTER_DEF, String.class);
                // A box that is checked with an empty or blank spec is rejected before the pattern
                // check runs.
                if (!StringUtils.hasText(spec)) {
                    manager.requestFocus(CMP_EXCL_FILTER_DEF);
                    throw new CustomValidationException(Shortcuts.$S("G_F_P_Invalid_exclusions_title"), //$NON-NLS-1$
                                    Shortcuts.$S("G_F_P_Invalid_exclusions_content")); //$NON-NLS-1$
                }
                // Validation of file spec, check buttons and that the list is
                // enabled
                if (!Filter.isValidFilterSpec(spec)) {
                    // The raw multi-line text is what gets checked here, not the ';'-joined form
                    // that getValues sends.
                    manager.requestFocus(CMP_EXCL_FILTER_DEF);
                    throw new CustomValidationException(Shortcuts.$S("G_F_P_Invalid_exclusions_title"), //$NON-NLS-1$
                                    Shortcuts.$S("G_F_P_Invalid_file_types_specification")); //$NON-NLS-1$
                }
                // The Windows character check runs only while the text area is enabled.
                if (manager.getComponent(CMP_EXCL_FILTER_DEF).isEnabled()
                        && OperatingSystem.isWindows()) {
                    if (StringUtils.containsAnyOf(spec,
                                    OperatingSystem.ILLEGAL_WINDOWS_FILENAME_WILDCARD_CHARS)) {
                        manager.requestFocus(CMP_EXCL_FILTER_DEF);
                        throw new CustomValidationException(Shortcuts.$S("G_F_P_Invalid_exclusions_title"), //$NON-NLS-1$
                                        Shortcuts.$S("G_F_P_Invalid_OS_chars_in_excl_file_spec",
                                                        "Windows", //$NON-NLS-1$
                                                        String.valueOf(OperatingSystem.ILLEGAL_WINDOWS_FILENAME_WILDCARD_CHARS))); //$NON-NLS-1$
                    }
                }
        }
        // A default SimpleDateFormat is lenient, so the parsed date is formatted back and
        // compared: "32/01/2021" parses as 01/02/2021 and is rejected, and so is "5/3/2021",
        // because it comes back as "05/03/2021".
        if (Cast.toBoolean(manager.getValue(CMP_EXCL_OLDER_THAN_CHK))) {
                try {
                        String inputDate = manager.getValue(CMP_EXCL_OLDER_THAN_DATE, String.class);
                        if(!StringUtils.hasLength(inputDate)) {
                            throw new CustomValidationException(
                                    Shortcuts.$S("G_F_P_Invalid_date_format_title"), Shortcuts.$S("G_F_P_Invalid_date_format")); //$NON-NLS-1$ //$NON-NLS-2$
                        }

                        Date date = null;
                        try {
                                date = displayDateFormat.parse(inputDate);
                        } catch (ParseException e) {
                            throw new CustomValidationException(
                                    Shortcuts.$S("G_F_P_Invalid_date_format_title"), Shortcuts.$S("G_F_P_Invalid_date_format")); //$NON-NLS-1$ //$NON-NLS-2$
                        }

                        String returnDate = displayDateFormat.format(date);
                        if (!inputDate.equals(returnDate)) {
                                throw new CustomValidationException(
                                                Shortcuts.$S("G_F_P_Invalid_date_format_title"), Shortcuts.$S("G_F_P_Invalid_date_format")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                } catch (Exception e) {
                        // Every failure above, including the exceptions thrown inside this block,
                        // ends here so that the date input gets focus before the same message is
                        // thrown again.
                        manager.requestFocus(CMP_EXCL_OLDER_THAN_DATE);
                        throw new CustomValidationException(Shortcuts.$S("G_F_P_Invalid_date_format_title"), //$NON-NLS-1$
                                        Shortcuts.$S("G_F_P_Invalid_date_format")); //$NON-NLS-1$
                }
        }

        if (Cast.toBoolean(manager.getValue(CMP_EXCL_FOLDERS_CHK))) {
            String folders = manager.getValue(CMP_EXCL_FOLDERS_LIST, String.class);
            // Only null is rejected here; an empty text splits into one empty line, which passes
            // the character checks.
            if (folders == null) {
                manager.requestFocus(CMP_EXCL_FOLDERS_LIST);
                throw new CustomValidationException(
                                Shortcuts.$S("G_F_P_Invalid_exclude_folders_title"),
                                Shortcuts.$S("G_F_P_Invalid_exclude_folders")); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Check each folder line
            for (String s : folders.split("\n")) { //$NON-NLS-1$
                // Wildcards are rejected because folders are matched by name, and this also keeps
                // '*' free as the separator of the mirrored folder spec.
                if (StringUtils.containsAnyOf(s, new char[]{'*', '?'})) {
                    manager.requestFocus(CMP_EXCL_FOLDERS_LIST);
                    throw new CustomValidationException(
                                    Shortcuts.$S("G_F_P_Invalid_exclude_folders_title"), //$NON-NLS-1$
                                    Shortcuts.$S("G_F_P_Wild_cards_not_allowed_in_excl_folder_spec")); //$NON-NLS-1$
                }

                // On Windows, each line is also checked against the characters that are not
                // allowed in a path element.
                if (OperatingSystem.isWindows()) {
                    if (StringUtils
                                    .containsAnyOf(
                                                    s,
                                                    OperatingSystem.ILLEGAL_WINDOWS_PATH_ELEMENT_WILDCARD_CHARS)) {
                        manager.requestFocus(CMP_EXCL_FOLDERS_LIST);
                        throw new CustomValidationException(
                                        Shortcuts.$S("G_F_P_Invalid_exclude_folders_title"), //$NON-NLS-1$
                                        Shortcuts
                                                        .$S("G_F_P_Invalid_OS_chars_in_excl_folder_spec",
                                                                        "Windows", //$NON-NLS-1$
                                                                        String.valueOf(OperatingSystem.ILLEGAL_WINDOWS_PATH_ELEMENT_WILDCARD_CHARS))); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Looks up the local service proxy again on every call; RpcException and IOException reach the
     * callers, each of which catches them.
     */
    private MainRpcServices getService() throws RpcException, IOException {
        return RpcFacade.getLocalInstance().getLocalClientFactory()
                        .getInstance(MainRpcServices.class, "service"); //$NON-NLS-1$
    }

}
