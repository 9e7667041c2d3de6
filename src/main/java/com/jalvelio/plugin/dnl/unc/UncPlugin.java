/*
 * Plugin that passes its manifest and the fixed string "100" to the framework base class, with
 * empty start and stop hooks.
 */
package com.jalvelio.plugin.dnl.unc;

import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;

import java.util.jar.Manifest;

public class UncPlugin extends AbstractPlugin{
    public UncPlugin(Manifest manifest) {
        super(manifest, "100");
    }

    /**
     * Nothing is set up here, so init never throws PluginException.
     */
    @Override
    public void init() throws PluginException {

    }

    @Override
    public void stop() {

    }


}
