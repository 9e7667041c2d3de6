/*
 * Builds a modal-style settings dialog for where snapshot restores come from, either a folder on
 * disk or a recovery server with address, port and optional proxy. Each input component is named
 * with the key of its user setting, so the GuiManager can load the whole form from UserSettings
 * and write it back by name. Enable rules registered on the two source checkboxes keep the two
 * sources mutually exclusive and grey out inputs that belong to the unselected source. On Ok, the
 * settings are saved and the main window's restore data is reloaded when its restore tab is
 * showing.
 */
package com.jalvelio.agentconsole.snapshot;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.FolderBrowsePanel;
import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.guimanager.Expression;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.RuleFactory;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.invoke.constructs.OutParamI;
import com.jalvelio.util.net.Proxy;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class SnapshotRecoveryDialog extends BaseDialog {
    /**
     * Component names double as setting keys; the GuiManager's setValues and getValues match
     * components to settings through these strings.
     */
    private final String CMP_FROM_DISK_SHOW_RESTORES_CHK = UserSetting.DR_DISK_RESTORE_SHOW.getKey();
    private final String CMP_FROM_DISK_PATH = UserSetting.DR_DISK_RESTORE_PATH.getKey();
    
    private final String CMP_FROM_SERVER_CHK = UserSetting.DR_SERVER_RESTORE.getKey();
    private final String CMP_FROM_SERVER_PATH = UserSetting.DR_SERVER_RECOVER_ADDRESS.getKey();
    private final String CMP_FROM_SERVER_PORT = UserSetting.DR_SERVER_RECOVER_PORT.getKey();
    
    private final String CMP_FROM_SERVER_PROXY_CHK = UserSetting.DR_SERVER_RESTORE_USE_PROXY.getKey();
    
    public SnapshotRecoveryDialog(final JFrame owner, final MainWindow mainPanel) {
        super(owner);
        setLayout(new MigLayout("fillx"));
        setTitle(Shortcuts.$S("SNAPSHOT_R_Dialog_Title"));

        final JPanel content = new JPanel();
        getContentPane().add(content, "width 450px, growx");
        
        final GuiManager manager = new GuiManager(content, false);

        // Empty holders that bindCmp fills while the builder runs, so the buttons can be wired
        // after the chained build returns.
        final OutParamI<JButton> okButton = new OutParam<JButton>();
        final OutParamI<JButton> cancelButton = new OutParam<JButton>();
        
        // Each getParent call steps back out of the panel just built; an extra or missing call
        // would attach later components to the wrong container.
        new JComponentBuilder(manager, content)
            .setLayout(new MigLayout())
            .addPanel("SNAPSHOT_R_From_Disk", "width 100%, wrap")
                .setLayout(new MigLayout())
                .addCheckBox(CMP_FROM_DISK_SHOW_RESTORES_CHK, "SNAPSHOT_R_Show_restores_on_disk", "wrap")
                    .getParent()
                .add(new FolderBrowsePanel(Shortcuts.$S("SNAPSHOT_R_Snapshot_location")), "width 100%").setName(CMP_FROM_DISK_PATH)
                    .getParent()
                .getParent()
            .addPanel("SNAPSHOT_R_From_Recovery_Server", "width 100%, wrap")
                .setLayout(new MigLayout())
                .addCheckBox(CMP_FROM_SERVER_CHK, "SNAPSHOT_R_Do_restores_from_recovery_server", "span 2, wrap")
                    .getParent()
                .addLabel("SNAPSHOT_R_Recovery_server_address", "").getParent()
                .add(new JTextField(20), "wrap").setName(CMP_FROM_SERVER_PATH).getParent()
                .addLabel("SNAPSHOT_R_Server_port", "").getParent()
                .addNumberField("wrap").setName(CMP_FROM_SERVER_PORT).getParent()
                .addCheckBox(CMP_FROM_SERVER_PROXY_CHK, "SNAPSHOT_R_Use_proxy_for_recovery", "span 2, wrap").getParent()
                .getParent()
            .add(new JPanel(), "align center")
                .addButton("Ok", "split 2").bindCmp(okButton).getParent()
                .addButton("Cancel", "wrap").bindCmp(cancelButton).getParent();                
                
        // Also captured by the proxy expression and the Ok listener, which read and write this
        // same settings object.
        final UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

        
        final RuleFactory<Component> ruleFact = new RuleFactory<>(manager, manager);
        
        // Must run after the builder has added every component, otherwise the lookups below return
        // null for the names set during building.
        final Map<String, Component> namedComponents = GuiComponentTree.buildNamedComponentMap(this);
        
        // Path browsing is enabled only while "show restores on disk" is ticked.
        manager.addRule(namedComponents.get(CMP_FROM_DISK_SHOW_RESTORES_CHK)
            , ruleFact.setEnabled(CMP_FROM_DISK_PATH, ruleFact.selected(CMP_FROM_DISK_SHOW_RESTORES_CHK)));
        
        manager.addRule(namedComponents.get(CMP_FROM_SERVER_CHK)
            , ruleFact.setEnabled(CMP_FROM_SERVER_PATH, ruleFact.selected(CMP_FROM_SERVER_CHK)));

        manager.addRule(namedComponents.get(CMP_FROM_SERVER_CHK)
            , ruleFact.setEnabled(CMP_FROM_SERVER_PORT, ruleFact.selected(CMP_FROM_SERVER_CHK)));

        // These two rules make the sources exclusive: ticking the disk checkbox disables the
        // server checkbox and vice versa, so at most one can be switched on by the user.
        manager.addRule(namedComponents.get(CMP_FROM_DISK_SHOW_RESTORES_CHK)
            , ruleFact.setEnabled(CMP_FROM_SERVER_CHK, new Expression<Boolean>() {
                public Boolean evaluate() {
                    return !ruleFact.selected(CMP_FROM_DISK_SHOW_RESTORES_CHK).evaluate();
                }
            }));

        manager.addRule(namedComponents.get(CMP_FROM_SERVER_CHK)
            , ruleFact.setEnabled(CMP_FROM_DISK_SHOW_RESTORES_CHK, new Expression<Boolean>() {
                public Boolean evaluate() {
                    return !ruleFact.selected(CMP_FROM_SERVER_CHK).evaluate();
                }
            }));
        
        // Reads the global connection proxy each time it is evaluated; a missing proxy setting
        // counts as not using a proxy.
        final Expression<Boolean> usingProxy = new Expression<Boolean>() {
            public Boolean evaluate() {
                final Proxy proxy = UserSetting.CONNECTION_PROXY.getValue(settings, Proxy.class);
                return proxy != null && proxy.useProxy();
            }
        };
        // The proxy checkbox is enabled only when the server source is ticked and a proxy is
        // configured and active, e.g. server ticked but no proxy set gives disabled.
        manager.addRule(namedComponents.get(CMP_FROM_SERVER_CHK)
            , ruleFact.setEnabled(CMP_FROM_SERVER_PROXY_CHK, ruleFact.selected(CMP_FROM_SERVER_CHK).and(usingProxy)));
        
        // Fills every named component from the stored settings before the dialog is shown.
        manager.setValues(settings);
        
        okButton.get().addActionListener(new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    manager.getValues(settings);
                    // The two source checkbox states are written explicitly after getValues, under
                    // the same keys the components are named with.
                    settings.setBoolean(UserSetting.DR_DISK_RESTORE_SHOW.getKey()
                        , ((JCheckBox) namedComponents.get(CMP_FROM_DISK_SHOW_RESTORES_CHK)).isSelected());
                    settings.setBoolean(UserSetting.DR_SERVER_RESTORE.getKey()
                        , ((JCheckBox) namedComponents.get(CMP_FROM_SERVER_CHK)).isSelected());
                    
                    Manager.getInstance().getCoreFactory().saveUserSettings();
                    
                    setVisible(false);
                    dispose();
                } 
                catch (Exception ee) {
                	JOptionPane.showMessageDialog(SnapshotRecoveryDialog.this, Shortcuts.$S("Could_not_save_settings"), Shortcuts.$S("IO_Error"), JOptionPane.ERROR_MESSAGE);
                }
                                   
                // Runs after both the success and the failure path, so the restore tab is
                // refreshed even when saving threw.
                if (mainPanel.isRestoreTabSelected()) {
                    mainPanel.loadRestoreData();
                }
            }
        });
        
        cancelButton.get().addActionListener(new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                SnapshotRecoveryDialog.this.setVisible(false);
                SnapshotRecoveryDialog.this.dispose();
            }
        });
        
        // Sizes the dialog to its content before centring it on the owner frame.
        pack();
        setLocationRelativeTo(owner);
        
    }
}
