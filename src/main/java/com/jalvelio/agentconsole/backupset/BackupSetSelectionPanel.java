/*
 * A Swing panel that shows the known backup sets in a combo box, with icon buttons to create,
 * delete, rename or manage them, and that also implements BackupSetManagerI by passing most calls
 * on to a lazily resolved manager. When the user picks a set, backupSetListener pushes it to the
 * manager as the active set. Code that refreshes the combo increments the busy counter so that its
 * own selection changes are not sent back. After any change, enableControls recomputes which
 * actions are enabled and whether the panel is visible. Dialog-driven actions reload the combo
 * afterwards and, for the options dialog, re-send the active set if it changed while the dialog
 * was open.
 */
package com.jalvelio.agentconsole.backupset;

import com.jalvelio.agentconsole.options.OptionsDialog;
import com.jalvelio.agentconsole.options.pages.BackupSchedulePanel;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.NewBackupSetDialog;
import com.jalvelio.agentframework.gui.RenameBackupSetDialog;
import com.jalvelio.agentframework.gui.backupset.JBackupSetComboBox;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.google.common.base.Optional;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.common.XmlRpcInvocationException;

/**
 * A panel allowing the selection of backup sets. Methods will cause activation
 * of respective backup sets.
 * 
 */
public class BackupSetSelectionPanel extends JPanel implements BackupSetManagerI {

    private static final Logger log = Logger.getLogger(BackupSetSelectionPanel.class);
    /**
     * Passed as the stateChange of the ItemEvent sent after a deletion. It differs from
     * ItemEvent.SELECTED (1) and DESELECTED (2), so listeners can tell a deletion apart from a
     * selection change.
     */
    public static final int DELETED = 1001;

    // Guards access to the manager
    private static final Object LOCK = new Object(); 
    
    // --------------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------------
    // GUI
    private final JBackupSetComboBox cboBackupSets = new JBackupSetComboBox(new BackupSetId[0]);

    /**
     * On the main page this opens the options dialog and starts creation there. Elsewhere it opens
     * NewBackupSetDialog directly.
     */
    private final Action createAction;
    private final JButton createButton;
    /**
     * True outside the main page. The main-page panel shows only when more than one backup set
     * exists.
     */
    private final boolean alwaysVisible;

    // Member
    private BackupSetManagerI manager;
    /**
     * Last selection that the manager accepted. backupSetListener reverts the combo to it when
     * activating a new selection fails.
     */
    private BackupSetId active;

    // Event control
    private int busy;

    // --------------------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------------------
    /**
     * Creates a new instance with the specified manager.
     * 
     * @param manager The backup set manager
     */
    public BackupSetSelectionPanel(BackupSetManagerI manager, boolean mainPage) {

        // The action fields are instance initializers, so they already hold values here even
        // though they are declared further down.
        this.createAction = mainPage ? mainPageCreateAction : optionsDialogCreateAction;
        this.createButton = new JButton(createAction);
        this.alwaysVisible = !mainPage;
        
        if (manager == null) {
            throw new IllegalArgumentException("manager is required");
        }
        // The combo is filled and selected before build() attaches backupSetListener, so this
        // initial selection is not pushed back to the manager.
        setManager(manager);
        cboBackupSets.setBackupSets(manager.listBackupSets().list());
        cboBackupSets.setSelectedItem(manager.getActiveBackupSetID());

        build(mainPage);
        enableControls();
    }

    /**
     * Creates a new instance without a manager; the main constructor rejects this.
     * 
     * @throws Exception
     */
    public BackupSetSelectionPanel(boolean mainPage) throws Exception {
        this(null, mainPage);
    }

    private void build(boolean mainPage) {

        // The layout places the label, then the combo with a small horizontal weight, then a
        // button strip, then an empty panel with weight 1. That last panel takes up the extra
        // width so the controls stay packed to the left.
        GuiManager guiManager = new GuiManager(this, true);
        JComponentBuilder<JPanel> builder = new JComponentBuilder<JPanel>((AccessorFactory) guiManager, this).setGridBagLayout();
        GridBagConstraintsBuilder con = GridBagConstraintsBuilder.getStandardPageConstraints().weightX(0).insets(2, 2, 2, 2);

        builder.addLabel("B_S_M_P_BackupSet", con).setBorder(new EmptyBorder(0, 5, 0, 5));
        builder.add(cboBackupSets, con.weightX(0.1).fill(GridBagConstraints.HORIZONTAL));

        JButton deleteButton = new JButton(deleteAction);
        deleteButton.setToolTipText(Shortcuts.$S("B_S_Delete"));
        
        JButton renameButton = new JButton(renameAction);
        renameButton.setToolTipText(Shortcuts.$S("B_S_Rename_backup_set"));
        
        JButton manageButton = new JButton(manageAction);
        manageButton.setToolTipText(Shortcuts.$S("B_S_Manage"));

        // The main page offers create and manage; the options-dialog variant offers create, delete
        // and rename. The delete and rename buttons are still built in both cases, and their
        // actions are enabled by enableControls either way.
        if (mainPage) {
            JComponentBuilder<JPanel> buttons = builder.add(new JPanel(), con).setGridLayout(1, 2);
            initButton(buttons.add(createButton).getComponent());
            initButton(buttons.add(manageButton).getComponent());
        } else {
            JComponentBuilder<JPanel> buttons = builder.add(new JPanel(), con).setGridLayout(1, 3);
            initButton(buttons.add(createButton).getComponent());
            initButton(buttons.add(deleteButton).getComponent());
            initButton(buttons.add(renameButton).getComponent());
        }
        builder.add(new JPanel(), con.weightX(1));
        
        cboBackupSets.addItemListener(backupSetListener);
    }

    private void initButton(JButton button) {
        
        button.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        // The buttons never take keyboard focus, so clicking one leaves focus where it was.
        button.setFocusable(false);
        button.setOpaque(true);
        button.setContentAreaFilled(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    // --------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------
    public void fireSelectEvent() {
        // Sends a synthetic SELECTED event for the current active id to every combo listener. This
        // includes backupSetListener, which then re-sends that id to the manager unless busy is
        // set.
        ItemListener[] listeners = cboBackupSets.getItemListeners();
        if (listeners == null) {
            return;
        }
        ItemEvent event = new ItemEvent(cboBackupSets, ItemEvent.ITEM_STATE_CHANGED, getActiveBackupSetID(), ItemEvent.SELECTED);
        for (ItemListener l: listeners) {
            l.itemStateChanged(event);
        }
    }
    
    /**
     * Refreshes the selection panel GUI.
     * 
     * @throws Exception
     */
    public void refresh() throws Exception {
        // While busy is positive, backupSetListener ignores the item events that setBackupSets and
        // setSelectedItem may raise. The reload therefore does not re-activate a set on the
        // manager. The finally block restores the counter even when the manager throws.
        busy++;
        try {
            BackupSetId[] list = getManager().listBackupSets().list();
            cboBackupSets.setBackupSets(list);
            cboBackupSets.setSelectedItem(getManager().getActiveBackupSetID());
            // Same visibility rule as enableControls. For example, on the main page a list of one
            // set hides the panel and a list of two shows it.
            setVisible(alwaysVisible || (list.length > 1));
        } finally {
            busy--;
        }
    }

    /**
     * Links the panel to a backup set manager.
     * 
     * @param manager The backup set manager
     */
    public void setManager(BackupSetManagerI manager) {
        // LOCK is static, so all instances of this panel share it when they read or replace their
        // manager.
        synchronized(LOCK) {
            this.manager = manager;
        }
    }

    /**
     * Gets the manager this panel is linked to.
     * 
     * @return The manager
     * @throws Exception
     */
    public BackupSetManagerI getManager() throws Exception {
        // If no manager was set, the backup tree service from the core factory is used and cached
        // in the field. If that is also absent, an exception carrying a message key is thrown, so
        // callers never receive null.
        synchronized(LOCK) {
            if (manager == null) {
                manager = Manager.getInstance().getCoreFactory().getBackupTreeService();
                if (manager == null) {
                    throw new Exception("B_S_Backup_set_manager_not_available");
                }
            }
            return manager;
        }
    }

    @Override
    public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception {
        // Only the button state is re-evaluated here, against the combo's current items. Reloading
        // the list itself is done by refresh or by the actions.
        BackupSetId result = getManager().createBackupSet(name, guid, schedule);
        enableControls();
        return result;
    }

    @Override
    public int loadBackupSets() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteBackupSet(BackupSetId backupSet) throws Exception {
        getManager().deleteBackupSet(backupSet);
        
        // After the manager deletes the set, each combo listener gets an event with id -1, the
        // deleted id as item and DELETED as state. backupSetListener does not check the state;
        // when busy is 0, it re-activates whatever the combo now selects.
        ItemEvent event = new ItemEvent(cboBackupSets, -1, backupSet, DELETED);
        for (ItemListener l: cboBackupSets.getItemListeners()) {
            l.itemStateChanged(event);
        }
        
        enableControls();
    }

    public boolean backupSetExists(BackupSetId backupSet) {
        if (backupSet == null) {
            return false;
        }

        try {
            // Only the ids currently loaded in the combo are checked, not the manager. A null id,
            // or an IndexOutOfBoundsException during the scan, gives false.
            for (int i = 0; i < cboBackupSets.getItemCount(); i++) {
                if (cboBackupSets.getItemAt(i).equals(backupSet)) {
                    return true;
                }
            }
            return false;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean hasMultipleBackupSets() {
        try {
            // If the manager cannot be reached or fails, the answer falls back to whether this is
            // the server edition.
            return getManager().hasMultipleBackupSets();
        } catch (Exception e) {
            log.error("Error checking for multiple backup sets.", e);
            return Manager.isServerEdition();
        }
    }

    @Override
    public BackupSetList listBackupSets() {
        try {
            // On failure, callers get an empty list rather than an exception.
            return getManager().listBackupSets();
        } catch (Exception e) {
            log.error("Error querying backup set list.", e);
            return new BackupSetList(new BackupSetId[0]);
        }
    }

    @Override
    public void renameBackupSet(BackupSetId backupSet, String newName)
            throws Exception {

        getManager().renameBackupSet(backupSet, newName);
        enableControls();
    }

    @Override
    public BackupSetId getActiveBackupSetID() {
        // The answer comes from the combo, not the manager. With nothing selected, it is the
        // default backup set id.
        BackupSetId result = cboBackupSets.getSelectedBackupSet();
        return result != null ? result : BackupSetIdUtils.getDefaultInstance(); 
    }

    @Override
    public BackupSetI getBackupSetI(BackupSetId set) throws Exception {
        throw new UnsupportedOperationException();
    }

    public BackupSetI getActiveBackupSet() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setActiveBackupSet(BackupSetId backupSet) {
        // A null id means the default set. If that id is already selected, the method returns at
        // once, without touching the combo or the controls.
        if (backupSet == null) {
            backupSet = BackupSetIdUtils.getDefaultInstance();
        }
        BackupSetId active = cboBackupSets.getSelectedBackupSet();
        if (active != null && active.equals(backupSet)) {
            return;
        }
        // If the combo reports this change to its item listeners, backupSetListener forwards the
        // new selection to the manager.
        cboBackupSets.setSelectedItem(backupSet);
        enableControls();
    }

    @Override
    public boolean isEmpty(BackupSetId set) {
        try {
            // Errors are logged and reported as "not empty".
            return getManager().isEmpty(set);
        } catch (Exception e) {
            log.error("Error checking if backup set is empty.", e);
            return false;
        }
    }

    @Override
    public Schedule getSchedule(BackupSetId backupSet) throws Exception {
        return getManager().getSchedule(backupSet);
    }

    @Override
    public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
        getManager().setSchedule(backupSet, schedule);
    }

    /**
     * Returns the parent frame of this instance.
     *
     * @return The enclosing top-level frame
     */
    protected JFrame getFrame() {
        // First walks up the parent chain to an enclosing JFrame. Failing that, it uses the first
        // application frame if that is a JFrame, and then the focused window. It returns null if
        // none of these is a JFrame.
        Component cmp = this;
        while (cmp != null && !(cmp instanceof JFrame)) {
            cmp = cmp.getParent();
        }

        if (cmp != null) {
            return (JFrame)cmp;
        }

        // Now try just to get any frame
        Frame[] frames = JFrame.getFrames();
        if (frames.length > 0 && frames[0] instanceof JFrame) {
            return (JFrame)frames[0];
        }

        // As a last resort, ask the focus manager
        Window result = FocusManager.getCurrentManager().getActiveWindow();

        // If the active window is a JFrame, return it.
        return result instanceof JFrame ? (JFrame)result : null;
    }

    // --------------------------------------------------------------------------
    // Support methods
    // --------------------------------------------------------------------------
    private void enableControls() {

        BackupSetId set = cboBackupSets.getSelectedBackupSet();
        // Creation is allowed when the setting is not profiled at all, or when its profiled value
        // is true.
        boolean allow = !Shortcuts.$isProfiled(UserSetting.MULTIPLE_BACKUPSET_ALLOW) || Shortcuts.$UB(UserSetting.MULTIPLE_BACKUPSET_ALLOW);
        // At most ten sets can be created from here. With ten items in the combo, create is
        // disabled even when allowed.
        boolean limitReached = cboBackupSets.getItemCount() >= 10;
        createAction.setEnabled(allow && !limitReached);
        // The default set can never be renamed or deleted, and nothing can be when there is no
        // selection.
        renameAction.setEnabled(set != null && !set.isDefaultBackupSet());
        deleteAction.setEnabled(set != null && !set.isDefaultBackupSet());

        setVisible(alwaysVisible || cboBackupSets.getItemCount() > 1);

        // The create tooltip tells whether creation is blocked by profiling. It does not mention
        // the ten-set limit.
        if (!allow) {
            createButton.setToolTipText(Shortcuts.$S("B_S_Multiple_backup_sets_disabled_by_profiling"));
        } else {
            createButton.setToolTipText(Shortcuts.$S("B_S_Create_new_backup_set"));
        }
    }
    
    // --------------------------------------------------------------------------
    // Selection combo Item Listener forwarding
    // --------------------------------------------------------------------------
    public void addItemListener(ItemListener listener) {
        // Listeners go straight onto the inner combo, so they receive its selection events as well
        // as the DELETED events from deleteBackupSet.
        cboBackupSets.addItemListener(listener);
    }

    public void removeItemListener(ItemListener listener) {
        cboBackupSets.removeItemListener(listener);
    }

    public ItemListener[] getItemListeners() {
        return cboBackupSets.getItemListeners();
    }

    // --------------------------------------------------------------------------
    // Available actions (Option dialog-like)
    // --------------------------------------------------------------------------
    public void performCreateAction(ActionEvent event) {
        // Triggers whichever create variant the constructor chose, so other screens can start
        // creation as if this button had been clicked.
        createAction.actionPerformed(event);
    }

    public void performManageAction(ActionEvent event) {
        manageAction.actionPerformed(event);
    }
    
    // --------------------------------------------------------------------------
    // GUI actions
    // --------------------------------------------------------------------------
    private final Action optionsDialogCreateAction = new AbstractAction(
            null, ImageCache.getIcon(AppImage.BACKUPSET_CREATE)) {

        public void actionPerformed(ActionEvent event) {

            // If the manager cannot be resolved, the error is logged and the dialog still opens
            // with a null manager.
            BackupSetManagerI mgr = null;
            try {
                mgr = getManager();
            } catch (Exception e) {
                log.error("Error requesting backup set manager.", e);
            }

            NewBackupSetDialog dlg = new NewBackupSetDialog(getFrame(), mgr);
            dlg.setVisible(true);

            BackupSetId created = dlg.getBackupSet();
            // A null result means the dialog produced no backup set. Otherwise the combo is
            // reloaded and the new set is selected, which backupSetListener passes on to the
            // manager.
            if (created != null) {
                cboBackupSets.setBackupSets(mgr.listBackupSets().list());
                cboBackupSets.setSelectedItem(created);
            }
        }
    };

    private final Action mainPageCreateAction = new AbstractAction(
            null, ImageCache.getIcon(AppImage.BACKUPSET_CREATE)) {

        public void actionPerformed(ActionEvent event) {

            try {
                // First, remember current backupset
                BackupSetId previous = getActiveBackupSetID();

                // Open the options dialog on the backup schedule page
                final OptionsDialog dlg = OptionsDialog.getInstance(getFrame());
                dlg.setActivePage(BackupSchedulePanel.FACTORY.getName());

                // Once the dialog appears, it is sent a "createNewBackupSet" command with this
                // panel as source, so creation starts on the schedule page.
                ComponentListener listener = new ComponentAdapter() {

                    @Override
                    public void componentShown(ComponentEvent event) {
                        
                        dlg.actionPerformed(new ActionEvent(
                                BackupSetSelectionPanel.this, 9999, "createNewBackupSet"));
                    }
                };
                dlg.addComponentListener(listener);
                
                try {
                    // This will shows BackupSchedulePanel before activating "Create new backup set" action
                    dlg.setVisible(true);
                } finally {
                    // The listener is removed even if showing the dialog throws. Without this,
                    // every later showing of the dialog obtained from getInstance would start
                    // creating another set.
                    dlg.removeComponentListener(listener);
                }
                
                // Refresh backup set list 
                refresh();
                BackupSetId current = getActiveBackupSetID();
                if (current != null && manager != null) {
                    
                    // BackupSetSelectionPanel doesn't know when active backupset was changed in
                    // OptionsDialog.
                    
                    // So we remember it before modal dialog was shown, and if it changed after it was
                    // closed, we manually set it as active backupset.
                    if (previous == null || !previous.equals(current)) {
                        // For example, if set A was active before and the user created and
                        // selected B in the dialog, B is activated here. If A is still selected,
                        // nothing is sent.
                        manager.setActiveBackupSet(current);
                    }
                }
            } catch (XmlRpcInvocationException e) {
                // For remote-call and reflection wrappers, the wrapped cause is logged instead of
                // the wrapper.
                log.error("Error creating backup set.", e.getCause());
            } catch (InvocationTargetException e) {
                log.error("Error creating backup set.", e.getTargetException());
            } catch (Exception e) {
                log.error("Error creating backup set.", e);
            }
        }
    };
    
    private final Action deleteAction = new AbstractAction(
            null, ImageCache.getIcon(AppImage.BACKUPSET_DELETE)) {

        public void actionPerformed(ActionEvent event) {

            BackupSetId active = cboBackupSets.getSelectedBackupSet();
            // The default set cannot be deleted, and deleting asks the user to confirm first.
            if (active == null || active.isDefaultBackupSet()) {
                return;
            }

            String msg = Shortcuts.$S("B_S_Confirm_backup_set_delete", active.getName());
            if (!ConfirmDialogs.showYesNoQuestionDialog(BackupSetSelectionPanel.this.getParent(), msg)) {
                return;
            }

            try {
                // The old index is kept so the selection can stay in place once the list shrinks.
                int ndx = cboBackupSets.getSelectedIndex();

                BackupSetManagerI manager = getManager();
                manager.deleteBackupSet(active);
                cboBackupSets.setBackupSets(manager.listBackupSets().list());
                // For example, with [default, A, B] and B at index 2 deleted, the two-item list
                // has no index 2, so index 1 (A) is selected. If A at index 1 is deleted instead,
                // index 1 now holds B.
                if (ndx < cboBackupSets.getItemCount()) {
                    cboBackupSets.setSelectedIndex(ndx);
                } else if (ndx > 0) {
                    cboBackupSets.setSelectedIndex(ndx-1);
                }
                // The selection after the reload is pushed to the manager explicitly, so the
                // manager's active set matches what the combo shows.
                manager.setActiveBackupSet(cboBackupSets.getSelectedBackupSet());

                enableControls();
            } catch (Exception e) {
                log.error("Error deleting backup set.", e);
                // Failures are both logged and shown to the user, using the exception message.
                JOptionPane.showMessageDialog(BackupSetSelectionPanel.this, e.getMessage(),
                        Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    };

    private final Action renameAction = new AbstractAction(
            null, ImageCache.getIcon(AppImage.BACKUPSET_RENAME)) {

        public void actionPerformed(ActionEvent event) {

            BackupSetId active = cboBackupSets.getSelectedBackupSet();
            if (active == null) {
                return;
            }

            BackupSetManagerI mgr = null;
            try {
                mgr = getManager();
            } catch (Exception e) {
                log.error("Error requesting backup set manager.", e);
            }

            // Show the dialog
            int selected = cboBackupSets.getSelectedIndex();
            RenameBackupSetDialog dlg = new RenameBackupSetDialog(getFrame(), mgr, active);
            dlg.setVisible(true);
            cboBackupSets.setBackupSets(mgr.listBackupSets().list());
            if (selected >= 0 && selected < cboBackupSets.getItemCount()) {
                cboBackupSets.setSelectedIndex(selected);
            }
        }
    };

    private final Action manageAction = new AbstractAction(
            null, ImageCache.getIcon(AppImage.BACKUPSET_MANAGE)) {

        public void actionPerformed(ActionEvent event) {

            try {
                // First, remember current backupset
                BackupSetId previous = getActiveBackupSetID();

                // Opens the options dialog on the backup schedule page. Unlike the main-page
                // create action, it starts no command, so the user manages sets by hand.
                OptionsDialog dlg = OptionsDialog.getInstance(getFrame());
                dlg.setActivePage(BackupSchedulePanel.FACTORY.getName());
                dlg.setVisible(true);
                
                // Refresh backup set list 
                refresh();
                BackupSetId current = getActiveBackupSetID();
                if (current != null && manager != null) {
                    
                    // BackupSetSelectionPanel doesn't know when active backupset was changed in
                    // OptionsDialog.
                    
                    // So we remember it before modal dialog was shown, and if it changed after it was
                    // closed, we manually set it as active backupset.
                    if (previous == null || !previous.equals(current)) {
                        manager.setActiveBackupSet(current);
                    }
                }
            } catch (InvocationTargetException e) {
                // Errors go both to standard error and to the log as warnings; the reflection
                // wrapper's target message is printed.
                System.err.println(e.getTargetException().getMessage());
                log.warn("Exception", e);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                log.warn("Exception", e);
            }
        }
    };

    private final ItemListener backupSetListener = new ItemListener() {

        public void itemStateChanged(ItemEvent event) {

            // Events that arrive while the panel is refreshing, or during this listener's own
            // rollback, are ignored. This keeps the rollback's setSelectedItem from recursing.
            if (busy > 0) {
                return;
            }

            busy++;
            try {
                // The manager is updated first. The accepted selection is stored in active only if
                // that succeeds, so a failure reverts the combo to the last selection that worked.
                getManager().setActiveBackupSet(cboBackupSets.getSelectedBackupSet());
                enableControls();
                active = cboBackupSets.getSelectedBackupSet();
            } catch (Exception e) {
                log.error("Error selecting backup set.", e);
                if (active != null) {
                    cboBackupSets.setSelectedItem(active);
                }
            } finally {
                busy--;
            }
        }
    };

	/**
	 * Exporting the selection and tracking last backup times are not provided by this panel. These
	 * methods all throw UnsupportedOperationException.
	 */
	public void exportBackupsetSelection(File file) throws Exception {
		throw new UnsupportedOperationException();
	}


	public void exportBackupSetSelection(String reportFilename) {
		throw new UnsupportedOperationException();
		
	}

    public Optional<Date> getLastBackupTime(BackupSetId backupSetId) {
        throw new UnsupportedOperationException();
    }

    public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() {
        throw new UnsupportedOperationException();
    }

    public void setLastBackupTime(BackupSetId backupSetId, Date time) {
        throw new UnsupportedOperationException();
    }
}
