/*
 * An options page that edits one schedule for each backup set. On the server edition it also lets
 * the user create, rename and delete backup sets. The constructor loads the existing sets from the
 * backup set manager into a combo box model of BackupSetItem wrappers. Changing the selection
 * stores the editor's schedule in the previously shown item and builds a fresh editor for the new
 * one. getValues then creates, renames and deletes sets on the manager and queues changed
 * schedules, which updateSchedules writes once a GuiSettingsSavedEvent arrives on the event bus.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.GuiSettingsSavedEvent;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.BackupSetNameDlg;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.schedule.AdvancedScheduleInfo;
import com.jalvelio.agentframework.schedule.DailyScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetManagerClientImpl;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.JScheduleEditor;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Also acts as an ActionListener so that an outside "createNewBackupSet" command can trigger the
 * same flow as the create button.
 */
public class BackupSchedulePanel extends AbstractOptionsPanel implements FormManagerI, ActionListener {
    private static final Logger log = Logger.getLogger(BackupSchedulePanel.class);

    private final BackupSetManagerI backupSetManager;
    private JScheduleEditor scheduleEditor;
    /**
     * The item whose schedule the current scheduleEditor shows; it stays null until setValues or a
     * selection change assigns it, and the delete action resets it to null.
     */
    private BackupSchedulePanel.BackupSetItem currentItem = null;
    /**
     * Filled by getValues with the schedules of existing sets, then written out and emptied by
     * updateSchedules.
     */
    private Map<BackupSetId, Schedule> modifiedSchedules = new HashMap<BackupSetId, Schedule>();

    /**
     * Combo box entry for one backup set. toString supplies the visible label, and equality
     * depends only on backupSetID, so a renamed item still matches itself; newBackupSet marks sets
     * created in this panel that the manager does not yet know.
     */
    private class BackupSetItem {
        String name;
        BackupSetId backupSetID;
        Schedule schedule;

        boolean newBackupSet;

        public boolean isNewBackupSet() {
            return newBackupSet;
        }

        public void setNewBackupSet(boolean newBackupSet) {
            this.newBackupSet = newBackupSet;
        }

        public BackupSetItem(String name, BackupSetId backupSetID, Schedule schedule, boolean newBackupSet) {
            this.name = name;
            this.backupSetID = backupSetID;
            this.schedule = schedule;
            this.newBackupSet = newBackupSet;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public BackupSetId getBackupSetID() {
            return backupSetID;
        }

        public void setBackupSetID(BackupSetId backupSetID) {
            this.backupSetID = backupSetID;
        }

        public Schedule getSchedule() {
            return schedule;
        }

        public void setSchedule(Schedule schedule) {
            this.schedule = schedule;
        }

        /**
         * Compares by id against the shared default instance, so the default set is recognised
         * whatever its displayed name is.
         */
        public boolean isDefaultSet() {
            return this.backupSetID.equals(BackupSetIdUtils.getDefaultInstance());
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BackupSetItem) {
                return this.backupSetID.equals(((BackupSetItem) obj).getBackupSetID());
            }
            return false;
        }
    }

    /**
     * Asks for a name, passing the dialog the names already in the combo box; a null result from
     * editName skips the creation.
     */
    private final Action createAction =
            new AbstractAction(null, ImageCache.getIcon(AppImage.BACKUPSET_CREATE)) {


                public void actionPerformed(ActionEvent event) {
                    List<String> nameList = makeNameList();
                    BackupSetNameDlg nameDlg =
                            new BackupSetNameDlg((JDialog) SwingUtilities.getWindowAncestor(BackupSchedulePanel.this),
                                    nameList, "B_S_Create_new_backup_set");
                    GuiUtils.centerWindowOnParent(nameDlg);
                    String name = nameDlg.editName(null);
                    if (name != null) {
                        UUID guid = UUID.randomUUID();

                        // The new id gets a random GUID, so two sets created with equal names
                        // still differ; its schedule starts as null.
                        BackupSetId bsID = new BackupSetId(guid, 0, name);
                        BackupSetItem newItem = new BackupSetItem(name, bsID, null, true);
                        bsComboBoxModel.addElement(newItem);
                        // Changing the model's selection makes the combo box fire its action
                        // listener, so bsSelectionChanged stores the old item's schedule and shows
                        // the new one.
                        bsComboBoxModel.setSelectedItem(newItem);

                        // Caps the list at ten sets; for example, adding a set when nine exist
                        // brings the size to 10 and disables this action.
                        if (bsComboBoxModel.getSize() == 10) {
                            createAction.setEnabled(false);
                        }
                    }
                }
            };

    private final Action deleteAction =
            new AbstractAction(null, ImageCache.getIcon(AppImage.BACKUPSET_DELETE)) {

                public void actionPerformed(ActionEvent event) {
                    String msg = Shortcuts.$S("B_S_Confirm_backup_set_delete", new Object[]{currentItem.getName()});
                    if (!ConfirmDialogs.showYesNoQuestionDialog(getParent(), msg,
                            Shortcuts.$S("B_S_Delete", new Object[0]))) return;
                    // currentItem is cleared before selecting index 0 so that bsSelectionChanged
                    // does not write the editor's contents back into the item that was just
                    // removed.
                    bsComboBoxModel.removeElement(currentItem);
                    currentItem = null;
                    bsComboBox.setSelectedIndex(0);
                    // Only re-enables creation when below the cap, and never while the page is
                    // locked.
                    if (bsComboBoxModel.getSize() < 10) {
                        createAction.setEnabled(!locked);
                    }
                }
            };

    private final Action renameAction =
            new AbstractAction(null, ImageCache.getIcon(AppImage.BACKUPSET_RENAME)) {

                public void actionPerformed(ActionEvent event) {
                    List<String> nameList = makeNameList();
                    // The set's own name is left out of the list handed to the dialog, so the
                    // dialog sees only the other sets' names.
                    nameList.remove(currentItem.getName());
                    BackupSetNameDlg nameDlg =
                            new BackupSetNameDlg((JDialog) SwingUtilities.getWindowAncestor(BackupSchedulePanel.this),
                                    nameList, "B_S_Rename_backup_set");
                    GuiUtils.centerWindowOnParent(nameDlg);
                    String name = nameDlg.editName(currentItem.getName());
                    if (name != null) {
                        // Only the in-memory item changes here; getValues sends the new name to
                        // the manager.
                        currentItem.setName(name);
                    }
                }
            };

    public BackupSchedulePanel(GuiManager manager,
                               OptionPanelListener listener,
                               Map<String, Object> userSettings,
                               EventBus eventBus) throws Exception {

        super(manager, listener, userSettings);
        this.backupSetManager = new BackupSetManagerClientImpl(Manager.getInstance().getCoreFactory().getBackupTreeService());
        // The three enable flags are already computed here, because field initializers run right
        // after the super call and before this body.
        this.scheduleEditor = new JScheduleEditor(enableCancelSchedule, enableBasicSchedule, enableAdvancedSchedule);

        builder.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        // Registration is what lets updateSchedules receive GuiSettingsSavedEvent.
        eventBus.register(this);
        // create panel for backup set selection list and mgr buttons
        JComponentBuilder<JPanel> panel = builder.addSectionPanel(
                "SCHED_automatic_backups", "growx, wrap");
        panel.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        JPanel backupSetListPanel = new JPanel(new MigLayout("ins 0"));
        backupSetListPanel.add(new JLabel(Shortcuts.$S("B_S_M_P_BackupSet", new Object[0])));
        bsComboBoxModel = new DefaultComboBoxModel();

        backupSetList = backupSetManager.listBackupSets();
        for (BackupSetId bsID : backupSetList.list()) {
            if (bsID.isDefaultBackupSet()) {
                // The default set's id is given a bold HTML label, and the item below copies that
                // label as its display name.
                bsID.setName("<html><b>" + Shortcuts.$S("B_S_Default", new Object[0]) + "</b></html>");
            }
            Schedule bsSchedule = backupSetManager.getSchedule(bsID);
            BackupSetItem bsItem = new BackupSetItem(bsID.getName(), bsID, bsSchedule, false);
            bsComboBoxModel.addElement(bsItem);
        }
        // Creation starts disabled when the page is locked or ten sets already exist.
        createAction.setEnabled(!locked && bsComboBoxModel.getSize() < 10);

        bsComboBox = new JComboBox(bsComboBoxModel);
        bsComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bsSelectionChanged();
            }
        });
        backupSetListPanel.add(bsComboBox);

        addButton = initButton(new JButton(createAction));
        addButton.setToolTipText(Shortcuts.$S("B_S_Create_new_backup_set", new Object[0]));
        backupSetListPanel.add(addButton);

        JButton deleteButton = initButton(new JButton(deleteAction));
        deleteButton.setToolTipText(Shortcuts.$S("B_S_Delete", new Object[0]));
        backupSetListPanel.add(deleteButton);

        JButton renameButton = initButton(new JButton(renameAction));
        renameButton.setToolTipText(Shortcuts.$S("B_S_Rename_backup_set", new Object[0]));
        backupSetListPanel.add(renameButton);

        // The set selector and its buttons are shown only on the server edition; otherwise only
        // the editor appears, for whichever set setValues selects.
        if (Manager.isServerEdition()) {
            panel.add(backupSetListPanel, "span, growx, wrap");
        }
        scheduleEditorPanel = new JPanel(new BorderLayout());
        scheduleEditorPanel.add(scheduleEditor, BorderLayout.CENTER);
        panel.add(scheduleEditorPanel, "growx");
    }

    private JComboBox bsComboBox;
    private DefaultComboBoxModel bsComboBoxModel;
    private BackupSetList backupSetList;
    private JButton addButton;
    private JPanel scheduleEditorPanel;
    /**
     * Each editor section is enabled only when the page is unlocked and its own lockdown key is
     * not locked.
     */
    private boolean enableCancelSchedule = !locked && !LockDown.isLocked("cancelbackup");
    private boolean enableBasicSchedule = !locked && !LockDown.isLocked("scheduler");
    private boolean enableAdvancedSchedule = !locked && !LockDown.isLocked("advsched");

    /**
     * Makes an icon button flat, non-focusable and hand-cursored, and returns the same instance so
     * it can be used inline.
     */
    private static JButton initButton(JButton button) {
        button.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        button.setFocusable(false);
        button.setOpaque(true);
        button.setContentAreaFilled(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Collects the display names in model order, for the name dialogs.
     */
    private List<String> makeNameList() {
        ArrayList<String> nameList = new ArrayList<String>(bsComboBoxModel.getSize());
        for (int i = 0; i < bsComboBoxModel.getSize(); i++) {
            BackupSetItem item = (BackupSetItem) bsComboBoxModel.getElementAt(i);
            nameList.add(item.getName());
        }
        return nameList;
    }

    private void bsSelectionChanged() {
        BackupSetItem selectedItem = (BackupSetItem) bsComboBox.getSelectedItem();
        // Reselecting the same set, which is compared by id, keeps the current editor and its
        // unsaved edits.
        if (selectedItem.equals(currentItem)) {
            return;
        }
        if (currentItem != null) {
            // Stores the outgoing set's edits before the editor is replaced, so switching between
            // sets loses nothing.
            currentItem.setSchedule(scheduleEditor.getValue());
        }
        initScheduleEditor(selectedItem);
        currentItem = selectedItem;

        // The default set can never be deleted or renamed.
        deleteAction.setEnabled(!locked && !selectedItem.isDefaultSet());
        renameAction.setEnabled(!locked && !selectedItem.isDefaultSet());
    }


    /**
     * Builds a new editor instance each time instead of reusing the old one, then swaps it into
     * the holder panel and revalidates and repaints it so the new component is laid out and shown.
     */
    private void initScheduleEditor(BackupSetItem item) {
        scheduleEditor = new JScheduleEditor(enableCancelSchedule, enableBasicSchedule, enableAdvancedSchedule);
        scheduleEditorPanel.removeAll();
        scheduleEditorPanel.add(scheduleEditor, BorderLayout.CENTER);
        scheduleEditorPanel.invalidate();
        scheduleEditorPanel.validate();
        scheduleEditorPanel.repaint();

        Schedule sched = item.getSchedule();
        // The default set leaves the editor unforced. When policy profiles
        // MULTIPLE_BACKUPSET_ALLOW as false, other sets are forced off. Otherwise they are forced
        // on.
        if (item.isDefaultSet()) {
            scheduleEditor.setAlwaysEnabled(false);
            scheduleEditor.setAlwaysDisabled(false);
        } else if (Shortcuts.$isProfiled(UserSetting.MULTIPLE_BACKUPSET_ALLOW) &&
                !Shortcuts.$UB(UserSetting.MULTIPLE_BACKUPSET_ALLOW)) {
            if (sched != null) {
                DailyScheduleInfo dInfo = sched.getDailySchedule();
                AdvancedScheduleInfo aInfo = sched.getAdvancedSchedule();
                // Disabling is written into the item's own Schedule object, so the off state is
                // also what getValues later saves for this set.
                aInfo.setEnabled(false);
                dInfo.setEnabled(false);
                sched.setDailySchedule(dInfo);
                sched.setAdvancedSchedule(aInfo);
            }
            scheduleEditor.setAlwaysEnabled(false);
            scheduleEditor.setAlwaysDisabled(true);
        } else {
            scheduleEditor.setAlwaysEnabled(true);
            scheduleEditor.setAlwaysDisabled(false);
        }
        scheduleEditor.setValue(sched);
    }

    /**
     * Linear scan by id over the combo box model; it is used to find sets that were deleted in the
     * panel.
     */
    private boolean containsBackupSet(BackupSetId bsID) {
        for (int i = 0; i < bsComboBoxModel.getSize(); i++) {
            BackupSetItem item = (BackupSetItem) bsComboBoxModel.getElementAt(i);
            if (item.getBackupSetID().equals(bsID)) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void updateSchedules(GuiSettingsSavedEvent evt) {
        // Each set is written on its own; a failure is logged and the loop goes on with the
        // remaining sets.
        for (Map.Entry<BackupSetId, Schedule> entry : modifiedSchedules.entrySet()) {
            try {
                backupSetManager.setSchedule(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                log.error("Could not update the backup schedule", e);
            }
        }
        // Clearing the map after the write means a later save event does not resend these
        // schedules.
        modifiedSchedules.clear();
    }

    public Map<String, Object> getValues() throws Exception {
        // Captures the edits of the visible set first, because other sets already hold their
        // schedules in their items.
        currentItem.setSchedule(scheduleEditor.getValue());
        try {
            // Only the first call does any work; the finally block sets saved even after an
            // exception, so a failed save is not retried by this instance.
            if (!saved) {
                modifiedSchedules.clear();

                for (int i = 0; i < bsComboBoxModel.getSize(); i++) {
                    BackupSetItem item = (BackupSetItem) bsComboBoxModel.getElementAt(i);
                    // New sets are created together with their schedule, so they are not queued in
                    // modifiedSchedules.
                    if (item.isNewBackupSet()) {
                        backupSetManager.createBackupSet(item.getName(), item.getBackupSetID().getGUID(), item.getSchedule());
                    } else {
                        // Items that are neither new nor in the originally loaded list are
                        // skipped.
                        if (backupSetList.contains(item.getBackupSetID())) {
                            modifiedSchedules.put(item.getBackupSetID(), item.getSchedule());
                            if (item.isDefaultSet()) {
                                // For the default set, the daily enabled flag and time are also
                                // mirrored into userSettings, and the advanced schedule writes its
                                // own keys there too.
                                userSettings.put(UserSetting.SCHEDULER_ACTIVE.getKey(), item.getSchedule().getDailySchedule().isEnabled());
                                userSettings.put(UserSetting.SCHEDULER_TIME.getKey(), item.getSchedule().getDailySchedule().getTime().toString());
                                item.getSchedule().getAdvancedSchedule().updateUserSettings(userSettings);
                            } else {
                                // The id object is given the new name as well, so it carries the
                                // same label as the item.
                                item.getBackupSetID().setName(item.getName());
                                backupSetManager.renameBackupSet(item.getBackupSetID(), item.getName());
                            }
                        }
                    }
                }


                // delete old backup sets
                for (BackupSetId bsID : backupSetList.list()) {
                    // A set from the originally loaded list that no longer has an entry in the
                    // model was deleted in the panel, so it is deleted on the manager.
                    if (!containsBackupSet(bsID)) {
                        backupSetManager.deleteBackupSet(bsID);
                    }
                }

            }
        } catch (Exception e) {
            // An exception stops the remaining create, rename and delete steps and is only logged.
            log.warn("Failed to update backup set schedule", e);
        } finally {
            saved = true;
        }
        // Always returns an empty map; this page delivers its results through userSettings and the
        // backup set manager instead.
        return new HashMap<String, Object>();
    }

    /**
     * Private and only ever set to true, so this panel instance persists its changes at most once.
     */
    private boolean saved;

    /**
     * Ignores values and selects the manager's active backup set; if no item matches, neither the
     * selection nor currentItem changes.
     */
    public void setValues(Map<String, Object> values) {
        BackupSetId currentBsID = backupSetManager.getActiveBackupSetID();

        for (int i = 0; i < bsComboBoxModel.getSize(); i++) {
            BackupSetItem item = (BackupSetItem) bsComboBoxModel.getElementAt(i);
            if (item.getBackupSetID().equals(currentBsID)) {
                // currentItem is set before the selection changes, so bsSelectionChanged returns
                // early and the editor has to be built explicitly on the next lines.
                currentItem = item;
                bsComboBox.setSelectedItem(item);
                initScheduleEditor(item);
                deleteAction.setEnabled(!locked && !item.isDefaultSet());
                renameAction.setEnabled(!locked && !item.isDefaultSet());
            }
        }
    }

    public void enableControls() {
        // Delegates to the editor built most recently, which is the one currently shown.
        scheduleEditor.enableControls();
    }

    /**
     * Intentionally empty: this page has no old settings keys to remove.
     */
    public void cleanOldSettings(Map<String, Object> settings) {
    }

    public void actionPerformed(ActionEvent event) {
        // Simulates a click so the create action's full flow, including its enabled check and name
        // dialog, applies.
        if (event.getActionCommand().equals("createNewBackupSet")) {
            addButton.doClick();
        }
    }

    /**
     * Registers the page under its text key and help page; each createPanel call builds a new
     * panel that subscribes to the given event bus.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory("A_O_D_Schedule",
            "schedulepage.html") {

        public JComponent createPanel(GuiManager manager,
                                      OptionPanelListener listener,
                                      UserSettings settings,
                                      EventBus eventBus) throws Exception {

            return new BackupSchedulePanel(manager, listener, settings, eventBus);
        }
    };

}
