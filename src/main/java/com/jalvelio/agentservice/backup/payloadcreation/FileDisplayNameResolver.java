/*
 * Names a file for logs: a PluginFile's display name, otherwise the absolute path.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;

import java.io.File;

class FileDisplayNameResolver implements DisplayNameResolver {

    @Override
    public String getLogName(File file) {
        String logName;
        // Casting through Object lets the test and cast compile however File and PluginFile are
        // related.
        if ((Object) file instanceof PluginFile) {
            logName = ((PluginFile) (Object) file).getDisplayName();
        } else {
            logName = file.getAbsolutePath();
        }
        return logName;
    }

}
