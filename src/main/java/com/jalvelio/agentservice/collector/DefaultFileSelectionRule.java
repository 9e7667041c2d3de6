/*
 * Defines a file selection rule that pairs a java.io.FileFilter with a set of NodeFlag values and
 * a priority. When a file or a file-system selection node passes the filter, the rule returns its
 * flag set, and otherwise it returns null. The first constructor builds the filter from a
 * definition through StandardFileFilter, and it looks that definition up by name in FilterFactory
 * when none is given. The second constructor takes a ready-made filter. Both constructors copy the
 * flags and leave exactly one of INCLUDED or EXCLUDED in the copy. Two static factories read
 * comma-separated lists from lock-down property stores and turn them into priority-0 exclusion
 * rules.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.selection.AbstractSelectionRule;
import com.jalvelio.agentframework.selection.FileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.filters.ConstantFileFilter;
import com.jalvelio.agentframework.selection.filters.FilterFactory;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.io.FileFilter;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class DefaultFileSelectionRule extends AbstractSelectionRule implements FileSelectionRule {
    private final int priority;
    private final String name;
    private final String definition;
    /**
     * Both constructors set this to null, so getCustomRule returns null for instances of this
     * class, and toString falls back to it only when name is null.
     */
    private final String custom;
    /**
     * This is the rule's own EnumSet copy. getSelectionFlags and both apply methods hand out this
     * same instance rather than a copy.
     */
    private final Set<NodeFlag> selectionFlags;
    private final FileFilter fileFilter;

    public DefaultFileSelectionRule(String name, String definition, Set<NodeFlag> selectionFlags,  int priority)
    {
        if(selectionFlags==null)
            throw new IllegalArgumentException("Selection parameter is required");
        this.name = name;
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, so callers must pass an EnumSet or a set holding at least one flag.
        this.selectionFlags = selectionFlags!=null?EnumSet.copyOf(selectionFlags):EnumSet.noneOf(NodeFlag.class);
        this.priority = priority;
        this.custom = null;
        // With no explicit definition, the name is treated as a registered filter type and its
        // description becomes the definition. If the lookup also yields null, the constructor
        // fails below.
        if(definition==null)
            definition = FilterFactory.getInstance().getFilenameFilterTypeDescription(name);
        if(definition==null)
            throw new IllegalArgumentException("No rule with name \""+name+"\" exists");

        // If StandardFileFilter cannot build a filter, the rule falls back to ALWAYS_DENY, so it
        // never matches instead of throwing during apply.
        FileFilter tmpFilter = StandardFileFilter.getInstance(name, new String[]{definition});
        this.definition = definition;
        this.fileFilter = tmpFilter!=null?tmpFilter:ConstantFileFilter.ALWAYS_DENY;
        // Adds INCLUDED as the default direction when the caller gave neither direction, so {USER}
        // becomes {USER, INCLUDED}.
        if (!this.selectionFlags.contains(NodeFlag.INCLUDED) && !this.selectionFlags.contains(NodeFlag.EXCLUDED))
            this.selectionFlags.add(NodeFlag.INCLUDED);
        // A set holding both directions is rejected, so every constructed rule carries exactly one
        // of them.
        if(this.selectionFlags.contains(NodeFlag.INCLUDED) && this.selectionFlags.contains(NodeFlag.EXCLUDED))
            throw new IllegalArgumentException("A rule may not have INCLUDED_BY_USER and EXCLUDED flags");
    }

    public DefaultFileSelectionRule(String name, String definition, FileFilter filter, Set<NodeFlag> selectionFlags,  int priority)
    {
        if(selectionFlags==null)
            throw new IllegalArgumentException("Selection parameter is required");
        this.name = name;
        this.selectionFlags = selectionFlags!=null?EnumSet.copyOf(selectionFlags):EnumSet.noneOf(NodeFlag.class);
        this.priority = priority;
        this.custom = null;
        // "?" keeps getDefinition non-null when the caller supplies the filter but no readable
        // definition.
        if(definition==null)
            definition = "?";
        this.definition = definition;

        // Unlike the first constructor, this one stores the filter as given, even if it is null.
        // Both apply methods treat a null filter as no match.
        this.fileFilter = filter;
        if (!this.selectionFlags.contains(NodeFlag.INCLUDED) && !this.selectionFlags.contains(NodeFlag.EXCLUDED))
            this.selectionFlags.add(NodeFlag.INCLUDED);
        if(this.selectionFlags.contains(NodeFlag.INCLUDED) && this.selectionFlags.contains(NodeFlag.EXCLUDED))
            throw new IllegalArgumentException("A rule may not have INCLUDED_BY_USER and EXCLUDED flags");
    }

    public String getName()
    {
        return name;
    }
    public String getDefinition()
    {
        return definition;
    }
    public String getCustomRule()
    {
        return custom;
    }
    public Set<NodeFlag> getSelectionFlags()
    {
        return selectionFlags;
    }
    /**
     * Only FileSystemNode instances can be tested, because the filter needs a File. For any other
     * node type, and for a file the filter rejects, the method returns null.
     */
    public Set<NodeFlag> apply(SelectionNode node)
    {
        if(!(node instanceof FileSystemNode))
            return null;
        FileSystemNode fsnode = (FileSystemNode)node;
        File file = fsnode.getFile();
        if(fileFilter!=null && fileFilter.accept(file))
            return this.selectionFlags;
        return null;
    }
    public FileFilter getFileFilter()
    {
        return fileFilter;
    }
    /**
     * Works like the node variant but takes the File directly. A null result means the rule does
     * not apply.
     */
    public Set<NodeFlag> apply(File file)
    {
        if(this.fileFilter==null)
            return null;
        if(this.fileFilter.accept(file))
            return this.selectionFlags;
        return null;
    }
    public int getPriority() {
        return priority;
    }

    /**
     *
     * @return <code>true</code> if this is an exclude rule
     */
    public boolean isHidden() {
        // An exclude rule counts as hidden. FileCollector leaves hidden rules out when it builds
        // its union of visible rule flags.
        return (selectionFlags!=null)?selectionFlags.contains(NodeFlag.EXCLUDED):true;
    }

    public String toString()
    {
        boolean included = this.selectionFlags.contains(NodeFlag.INCLUDED);
        // A rule named "Docs" whose flags include INCLUDED prints "Include Docs". Any flag set
        // without INCLUDED prints the "Exclude " prefix.
        return	(selectionFlags!=null?(included?"Include ":"Exclude "):"")+(name!=null?name:custom);
    }
    /**
     * Gets the local system filter defined by the lock down property store or null if no such filter exists
     *
     * @return The FileSelectionRule or null if no such filter exists
     */
    public static FileSelectionRule getSystemExclusionsRule()
    {
        String filter;

        try {
            // Reads the "filetypes" property from the lock-down store. When the property is
            // absent, the method returns null, meaning there is no system exclusion rule.
            PropertyStore propertyStore = PropertyStore.getLockDownPropertyStore();
            Properties properties = propertyStore.getProperties();
            filter = properties.getProperty("filetypes");
            if(filter==null)
                return null;
            // Commas are rewritten to semicolons before the list becomes a definition, so
            // "*.tmp,*.log" becomes "*.tmp;*.log".
            filter = filter.replaceAll(",", ";");
            return new DefaultFileSelectionRule("Global exclusions", filter, Selection.EXCLUDED_BY_ADMINISTRATOR.getFlags(), 0);
        }
        catch(Exception e){
            // Any failure, including one thrown by the constructor, is logged and leads to the
            // null return below. Callers therefore see the same result for a failure as for a
            // missing property.
            Logger.getLogger(StandardFileFilter.class).error("Could not load global exclusion filter",e);
        }
        return null;
    }
    public static FileSelectionRule getProfiledGlobalExclusionsRule()
    {
        String filter;

        try {
            // Same steps as getSystemExclusionsRule, but it reads the "exclusions" property from
            // the profiled lock-down store and uses the profiling-filter exclusion flags.
            PropertyStore propertyStore = PropertyStore.getProfiledLockDownPropertyStore();
            Properties properties = propertyStore.getProperties();
            filter = properties.getProperty("exclusions");
            if(filter==null)
                return null;
            filter = filter.replaceAll(",", ";");
            return new DefaultFileSelectionRule("Profiled global exclusions", filter, Selection.FOLDER_EXCLUDED_BY_PROFILING_FILTER.getFlags(), 0);
        }
        catch(Exception e){
            Logger.getLogger(StandardFileFilter.class).error("Could not load profiled global exclusion filter",e);
        }
        return null;
    }
}
