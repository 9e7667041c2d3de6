package com.jalvelio.agentconsole.backup.selectiontasks;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.util.Shortcuts;

import javax.swing.Icon;

/**
 * A simple menu command that performs an action on the given items of the
 * selection tree, regardless if the action is to turn on or off a selection
 * in the tree.
 *
 *
 */
public abstract class SelectionTask {
    /**
     * This holds a resource key, not display text. toString resolves it into the shown text.
     */
    private final String resource;
    private final AppImage icon;

    /**
     * Constructor
     *
     * @param resource
     *            - resource key of the menu text
     */
    public SelectionTask(String resource)
    {
        // Tasks built this way have no icon, so getIcon returns null for them.
        this(resource, null);
    }

    /**
     * Constructor
     *
     * @param resource
     *            - resource key of the menu text
     * @param icon
     *            - icon of this menu, may be null
     */
    public SelectionTask(String resource, AppImage icon)
    {
        this.resource = resource;
        this.icon = icon;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The key is resolved with an empty argument array, so the text must need no format
        // arguments.
        return Shortcuts.$S(resource, new Object[0]);
    }

    /**
     * @return the icon of this task, or null if it has none
     */
    public Icon getIcon()
    {
        // A null icon skips the cache lookup and yields null. Callers must handle tasks that have
        // no icon.
        return (icon != null) ? ImageCache.getIcon(icon) : null;
    }

    /**
     * @param items
     * @param checked
     * @param typeFlag
     */
    public abstract void perform(Selectable[] items, boolean checked, NodeFlag typeFlag);
}
