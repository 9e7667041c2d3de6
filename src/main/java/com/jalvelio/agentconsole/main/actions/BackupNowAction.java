/*
 * Gates a backup request behind several checks before handing the event to the wrapped listener
 * that starts the backup. First every registered plugin offering ActionInterceptSupport may veto
 * it. Then an empty selection for the active backup set may need user confirmation. Last, a
 * non-default backup set is refused when profiling disallows multiple sets. Any exception thrown
 * by these checks is shown in an error dialog and stops the backup.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backupset.BackupSetSelectionPanel;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentframework.gui.menu.ActionInterceptSupport;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSelectionRpc;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class BackupNowAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(BackupNowAction.class);

    private final JFrame parent;
    private final BackupSetSelectionPanel backupSetPanel;
    /**
     * Receives the original event only after every check passes; it is never called on a veto, a
     * declined prompt or an error.
     */
    private final ActionListener backupAction;

    public BackupNowAction(final JFrame parent, final BackupSetSelectionPanel backupSetPanel, final ActionListener backupAction) {
        this.parent = parent;
        this.backupSetPanel = backupSetPanel;
        this.backupAction = backupAction;
    }

    public void actionPerformed(ActionEvent event) {
        /* Run any plugins that wish to inspect/intercept the backup
         * request. Every plugin in the registry is checked, and
         * backup is only processed if all plugins confirm that they
         * are happy. */
        try {
            Plugin[] plugins = Manager.getInstance().getRegisteredPlugins();
            // A single false return cancels the whole backup. An exception from one plugin is
            // logged and the loop moves on, so that plugin does not block the backup.
            for (Plugin p : plugins) {
                try {
                    ActionInterceptSupport intercept = PluginUtil.queryPluginInterface(p, ActionInterceptSupport.class);
                    if (intercept != null) {
                        if (!intercept.backupNowAction(parent)) return;
                    }
                } catch (Exception e) {
                    log.error("Error while doing backup intercept check.", e);
                }
            }

            // Check for empty selection for the currently active backup set
            SelectionTreeI treeService = Manager.getInstance().getCoreFactory().getBackupTreeService();
            BackupSetId backupSet = treeService.getActiveBackupSetID();
            // The prompt appears only when the set is empty, the empty-backup warning setting is
            // on and profiling has no inclusions; declining returns without backing up.
            if (treeService.isEmpty(backupSet))
            {
                if (Shortcuts.$UB(UserSetting.BACKUP_WARN_WHEN_EMPTY))
                {
                    if (!ProfiledSelections.getInstance().hasInclusions())
                    {                    
                        // Building the message makes RPC calls; their RpcException or IOException
                        // reaches the outer catch and prevents the backup.
                        boolean confirmed = ConfirmDialogs.showYesNoWarningDialog(parent, getEmptySelectionMessage());
                        if (!confirmed) return;
                    }
                }
            }

            /* If an additional backup set is active and profiling forbids multiple
             * backup sets, refuse to back up and tell the user why. */
            if (
                (backupSetPanel != null)
                && (backupSet != null) //we have a backup set ID
                && (!backupSet.isDefaultBackupSet()) //it's not the default backup set i.e. there are additional backup sets.
                && Shortcuts.$isProfiled(UserSetting.MULTIPLE_BACKUPSET_ALLOW) //check that backup set provisioning has been set
                && !Shortcuts.$UB(UserSetting.MULTIPLE_BACKUPSET_ALLOW) //finally check the setting
               )
            {
                JOptionPane.showMessageDialog(
                    parent,
                    Shortcuts.$S("B_S_Multiple_backup_sets_disabled_by_profiling_backup"),//text
                    Shortcuts.$S("Warning"), //title
                    JOptionPane.WARNING_MESSAGE //type
                );
                return; //refuse to backup
            }
        } catch (Exception e) {
            // The exception's message is shown as is; a null message gives an empty dialog text.
            JOptionPane.showMessageDialog(parent, e.getMessage(), $S("Error"), JOptionPane.ERROR_MESSAGE);
            return; // Prevent backup from running
        }

        // Run backup
        backupAction.actionPerformed(event);
    }

    /**
     * Starts from the generic empty-backup question and replaces it when some plugins have
     * inclusions that the selection tree does not show. Plugin ids are mapped to their names
     * through the service and joined with "/": two ids named "Mail" and "Photos" give
     * "Mail/Photos" with the plural text, one id gives its name with the singular text.
     */
    private String getEmptySelectionMessage() throws RpcException, IOException
    {
        String msg = $S("B_T_Confirm_resume_empty_backup");
        BackupSelectionRpc selection = RpcFacade.client(BackupSelectionRpc.class);

        final Service service = RpcFacade.client(Service.class);

        List<String> pluginIds = selection.enumPluginsWithInvisibleInclusions();

        if (!pluginIds.isEmpty())
        {
            String names = Itq
                .from(pluginIds)
                .select(new Transform<String, String>() {
                    public String transform(String pluginId) {
                        // Looks up each name through a separate RPC call, one per plugin id.
                        return (String)service.getPluginInfo(pluginId).get("name");
                    }
                })
                .concat("/")
                .toString();

            if (pluginIds.size() == 1)
            {
                msg = $S("B_T_Confirm_empty_backup_but_with_plugin_data_singular", new Object[]{names});
            }
            else
            {
                msg = $S("B_T_Confirm_empty_backup_but_with_plugin_data_plural", new Object[]{names});
            }
        }

        return msg;
    }
}
