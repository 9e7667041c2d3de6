/*
 * Registers the plugin's backup and restore handlers with the framework's backup event dispatcher
 * in init and removes them in stop. Both handlers are built once in the constructor with this
 * plugin's meta info. The same instances that are added are therefore the ones removed, and events
 * reach them only between init and stop.
 */
package com.jalvelio.backup5.plugin.ntbackup.service;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginLoadContext;

public class NtbackupPlugin extends AbstractPlugin {
    /**
     * Plugin ID passed to the framework.
     */
    public static final String PLUGIN_ID = "25";

    public final Manager fwManager;
    public final BackupHandler backupHandler;
    public final RestoreHandler restoreHandler;

    /**
     * Create an instance of the system state plugin.
     * 
     * @param loadContext
     *        The context the plugin is loaded with.
     */
    public NtbackupPlugin(PluginLoadContext loadContext) {
        super(loadContext.getManifest(), PLUGIN_ID);
        // Taken from the load context and used for every dispatcher lookup in init and stop.
        fwManager = loadContext.getApiManager();
        backupHandler = new BackupHandler(getMetaInfo());
        restoreHandler = new RestoreHandler(getMetaInfo());
    }

    @Override
    public void init() throws PluginException {
        fwManager.getCoreFactory().getBackupEventDispatcher().add(backupHandler);
        fwManager.getCoreFactory().getBackupEventDispatcher().add(restoreHandler);
    }

    @Override
    public void stop() {
        fwManager.getCoreFactory().getBackupEventDispatcher().remove(backupHandler);
        fwManager.getCoreFactory().getBackupEventDispatcher().remove(restoreHandler);
    }
}
