package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.index.shared.SearchData;
import com.jalvelio.agentframework.plugin.todeprecate.NodeDetailPaneRenderer;
import com.jalvelio.util.gui.filetable.TableColumnFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the console's restore tree (a backup date, a directory, ...) with the user's choice on it: the node
 * selected or excluded as a whole, or single files of it selected or excluded; and the files loaded for it.
 */
public class RestoreNodeInfo
{
    private String name;
    private String path;
    private String dbName;
    private Date date;
    private DirectoryId dirId = DirectoryId.INVALID;
    private boolean archivedDate;
    private boolean selected;
    private boolean primarySelect;
    private boolean excluded;
    private boolean loading;
    private boolean retrieved;
    private final Set<Fdata> selectedFiles = new LinkedHashSet<>();
    private final Set<Fdata> excludedFiles = new LinkedHashSet<>();
    private final List<Fdata> files = new ArrayList<>();

    public RestoreNodeInfo(String name)
    {
        this.name = name;
    }

    public RestoreNodeInfo(String name, String dbName)
    {
        this(name);
        this.dbName = dbName;
    }

    public RestoreNodeInfo(String name, Date date)
    {
        this(name);
        this.date = date;
    }

    public RestoreNodeInfo(String name, Date date, boolean archivedDate)
    {
        this(name, date);
        this.archivedDate = archivedDate;
    }

    public RestoreNodeInfo(String name, Date date, DirectoryId dirId)
    {
        this(name, date);
        this.dirId = dirId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /** @return the index the node's entries are read from */
    public String getDbName()
    {
        return dbName;
    }

    public void setDbName(String dbName)
    {
        this.dbName = dbName;
    }

    /** @return the backup date of a date node, else null */
    public Date getDate()
    {
        return date;
    }

    public boolean isDateNode()
    {
        return date != null;
    }

    public DirectoryId getDirId()
    {
        return dirId;
    }

    public void setDirId(DirectoryId dirId)
    {
        this.dirId = dirId;
    }

    /** @return whether the backup of the node is only in the archive (not restorable from the tree) */
    public boolean isArchivedDate()
    {
        return archivedDate;
    }

    public void setArchivedDate(boolean archivedDate)
    {
        this.archivedDate = archivedDate;
    }

    /** @return whether the whole node is selected */
    public boolean isChecked()
    {
        return selected;
    }

    /** @return whether the node is selected through the selection of an ancestor */
    public boolean isChecked2()
    {
        return selected && !primarySelect;
    }

    /** Selecting or deselecting the whole node drops the choices on single files. */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        selectedFiles.clear();
        excludedFiles.clear();
    }

    /** Marks the node on which the user selected a subtree. */
    public void setPrimarySelect(boolean primarySelect)
    {
        this.primarySelect = primarySelect;
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    public void setExcluded(boolean excluded)
    {
        this.excluded = excluded;
    }

    /** @return whether single files of the node are selected */
    public boolean hasSelected()
    {
        return !selectedFiles.isEmpty();
    }

    public boolean hasExcluded()
    {
        return !excludedFiles.isEmpty();
    }

    public Set<Fdata> getIncludedFiles()
    {
        return selectedFiles;
    }

    public Set<Fdata> getExcludedFiles()
    {
        return excludedFiles;
    }

    public boolean containsFile(Fdata file)
    {
        return selectedFiles.contains(file);
    }

    public void addSelected(Fdata file)
    {
        selectedFiles.add(file);
    }

    public void removeSelected(Fdata file)
    {
        selectedFiles.remove(file);
    }

    public void addExcluded(Fdata file)
    {
        excludedFiles.add(file);
    }

    public void removeExcluded(Fdata file)
    {
        excludedFiles.remove(file);
    }

    /** Adds a file loaded for the node. */
    public void addFile(SearchData file)
    {
        files.add(file);
    }

    public Iterator<Fdata> getFileIterator()
    {
        return files.iterator();
    }

    public void removeFiles()
    {
        files.clear();
        retrieved = false;
    }

    /** @return whether the node's files are loaded */
    public boolean isRetrieved()
    {
        return retrieved;
    }

    public void setRetrieved(boolean retrieved)
    {
        this.retrieved = retrieved;
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * The renderer of the node's own detail pane; null for a node whose files the file table shows (plug-in nodes
     * with a pane of their own override this).
     */
    public NodeDetailPaneRenderer getNodeDetailPaneRenderer()
    {
        return null;
    }

    /** How the file table shows the node's columns; null for the plain file columns. */
    public TableColumnFormatter getColumnFormatter()
    {
        return null;
    }
}
