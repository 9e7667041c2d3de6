package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.plugin.PluginCatalogue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** How a restore writes the files: where, whether it overwrites, keeps the folder structure, etc. */
public class ExtractOptions implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The folder restored into (unless original). */
    public String extractpath;
    /** Restore to the files' original locations. */
    public boolean original;
    public boolean overwrite;
    /** Keep the folder structure below the extract path. */
    public boolean recurse;
    public boolean restoreEmptyFolders;
    public boolean restorePermissions;

    private final Map<String, Object> pluginOptions = new HashMap<>();

    /** @return the options a plug-in's restore page set, or null */
    @SuppressWarnings("unchecked")
    public <T> T getPluginOptions(String pluginId)
    {
        return (T) pluginOptions.get(pluginId);
    }

    /** @return the options the restore page of a catalogued plug-in set, or null */
    public <T> T getPluginOptions(PluginCatalogue plugin)
    {
        return getPluginOptions(plugin.getHexUid());
    }

    public void setPluginOptions(String pluginId, Object options)
    {
        pluginOptions.put(pluginId, options);
    }
}
