/*
 * Serves two GET endpoints under /upgrade. The root returns a DiscoveredFeatureModel that
 * FeatureDiscoveryService builds from settings, account, operating-system, backup-set, plugin,
 * context and utility accessors gathered at call time. The /test path returns the injected
 * Service's checkForUpdate result as a boolean.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.core.AppGlobalsAccessor;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.plugin.PluginsManager;
import com.jalvelio.agentservice.upgrade.model.DiscoveredFeatureModel;
import com.jalvelio.agentservice.upgrade.service.FeatureDiscoveryService;
import com.jalvelio.agentservice.util.BackupUtilsAccessor;
import com.jalvelio.util.os.OperatingSystem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/upgrade")
public class UpgradeController
{
    @Autowired
    private Service service;

    /**
     * Created directly rather than injected, so there is one per controller instance, shared by
     * every request.
     */
    private final FeatureDiscoveryService featureDiscoveryService = new FeatureDiscoveryService();

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public DiscoveredFeatureModel getModel()
    {
        // Each call fetches its collaborators anew and builds a new PluginsManager, so the
        // controller holds none of them between requests.
        return featureDiscoveryService.buildModel(
                BackupCoreFactory.getUserSettingsManager(), BackupCoreFactory.getAccountSettings(),
                OperatingSystem.getLocalOperatingSystem(), BackupSetManagerFactory.getInstance(),
                new PluginsManager(), BackupCoreFactory.getContext(), AppGlobalsAccessor.INSTANCE,
                BackupUtilsAccessor.INSTANCE);
    }

    @RequestMapping(value = "/test", method = RequestMethod.GET)
    @ResponseBody
    public boolean getUpdate()
    {
        return service.checkForUpdate();
    }

}
