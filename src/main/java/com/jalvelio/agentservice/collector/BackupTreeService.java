/*
 * Serves the backup selection tree to clients by mapping client-side BackupTreeNode values onto
 * SelectionNode objects in the active backup set. It reads and changes their selection flags and
 * rules, then converts the results back into BackupTreeNode objects. Folder listings and plugin
 * branches arrive in chunks from Collector threads, so repeated chunk calls with the same key
 * continue one scan instead of starting over. Every selection edit runs under Selection.LOCK and
 * marks the tree changed through selectionChanged. The changes reach disk through saveSelection,
 * through setActiveBackupSet before it switches sets, or through the shutdown task. Network shares
 * are added to and removed from every backup set the manager lists, and inactive sets are saved at
 * once.
 */
package com.jalvelio.agentservice.collector;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeSet;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.FileBean;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NamedFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectableFile;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleBook;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.SimpleFileSelectionRule;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.agentframework.selection.nodes.VirtualFileSystemNode;
import com.jalvelio.agentservice.backupset.export.BackupsetExport;
import com.jalvelio.util.file.FileSet;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.type.Cast;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Backup tree service implementation.
 * <br/><br/>
 * This class is responsible for backup selection operations, such as maintaining selections
 * and handle tree operations.
 * <br/><br/>
 * File and folder listings are produced by collectors that are cached per session name and
 * scanned folder. A background cleaner releases collectors after their timeout or when they
 * can be released; {@link #terminateFileScan(java.lang.String, java.io.File)} stops a scan explicitly.
 */
public class BackupTreeService extends AbstractSelectionTree {

    private static Logger log4j = Logger.getLogger(BackupTreeService.class);

    /**
     * Lower and upper chunk bounds handed to the plugin data collector in getPluginDataChunk; the
     * collector decides what they mean.
     */
    private static final int PLUGIN_DATA_MIN = 1;
    private static final int PLUGIN_DATA_MAX = -1;

    // collectors are released 2 minutes after they were started
    private static final long TERMINATION_TIMEOUT_MS = 2 * 60 * 1000;

    /**
     * Created eagerly at class initialisation, so loading the class also starts the cleaner thread
     * and registers the shutdown task from the constructor.
     */
    private static final BackupTreeService INSTANCE = new BackupTreeService();
    private final Thread cleanerThread;

    /**
     * Counter behind getNewSession; it is static and is only incremented inside that synchronized
     * method of the single instance.
     */
    private static long lastSession = 0;
    /**
     * Running collectors by key: makeCollectorKey for file scans, the collector's toString for
     * plugin collectors. Every read and write of this map, and of collectorTimeoutTimes, happens
     * while holding this map's monitor.
     */
    private final Map<String, Collector<?>> activeCollectors = new HashMap<String, Collector<?>>(20);
    /**
     * Deadline in epoch milliseconds per collector key, set to the registration time plus
     * TERMINATION_TIMEOUT_MS; the cleaner treats a null or zero value as never expiring.
     */
    private final WeakHashMap<String, Long> collectorTimeoutTimes = new WeakHashMap<String, Long>(20);

    private final Runnable cleaner = new Runnable() {

        public void run() {
            try {
                while (true) {
                    // Iterates a snapshot taken under the activeCollectors lock, so
                    // removeCollector can take that lock for each entry without disturbing this
                    // loop.
                    for (Map.Entry<String, Long> t : getCollectorTimeoutTimes()) {                    	
                        if (t != null) {
                            Long val = t.getValue();
                            long time = val != null ? val.longValue() : 0;
                            // Only a positive deadline in the past expires. Example: a collector
                            // registered at 1,000,000 ms gets 1,120,000, and the first pass at or
                            // after that moment interrupts it and drops it.
                            if (time > 0 && time < System.currentTimeMillis())
                                removeCollector(t.getKey());
                        }
                    }
                    // The second pass drops collectors that report canRelease; it does not
                    // interrupt them and does not touch their timeout entries.
                    synchronized (activeCollectors) {
                        Iterator<Map.Entry<String, Collector<?>>> it = activeCollectors.entrySet().iterator();
                        while (it.hasNext()) {
                            if (it.next().getValue().canRelease())
                                it.remove();
                        }
                    }

                    // Polls every 5 seconds, so a collector can outlive its deadline by up to
                    // about that long.
                    Thread.sleep(5 * 1000);
                }
            } catch (InterruptedException ex) {
                // Interrupted on shutdown: stop silently.
            }
        }

    };

    private BackupTreeService() {

        // A daemon thread, so the cleaner never keeps the JVM alive; the shutdown task interrupts
        // it, which ends the loop through the InterruptedException raised by sleep.
        cleanerThread = new Thread(cleaner, "Backup Tree Service Cleaner");
        cleanerThread.setDaemon(true);
        cleanerThread.start();

        // On shutdown, unsaved selection changes are written first; a save failure is only logged,
        // and the cleaner is still interrupted afterwards.
        Manager.getInstance().addShutDownTask(new Runnable() {

            public void run() {
                if (BackupTreeService.this.hasSelectionChanged())
                    try {
                        saveSelection();
                    } catch (IOException ex) {
                        Logger.getLogger(BackupTreeService.class).error(ex);
                    }
                cleanerThread.interrupt();
            }
        });
    }
    
    public void exportBackupSetSelection(String reportFilename) {
    	BackupsetExport.doExport(reportFilename);  
    }

    public void exportBackupsetSelection(File file) throws Exception {
    	BackupsetExport.doExport(file);  
    }

    public static BackupTreeService getInstance() {
        return INSTANCE;
    }

    private static String makeCollectorKey(String session, File folder) {
        return "file://" + (folder == null ? "*" : folder.getAbsolutePath()) + "?session=" + session;
    }

    /**
     * Turns each TreePath component into a string with Cast.toString; a null path or a null
     * component array yields an empty array, which is what sendPluginRequest gets for a plugin
     * root.
     */
    private static String[] toArray(TreePath path) {
        if (path == null) return new String[0];
        Object[] parts = path.getPath();
        if (parts == null) return new String[0];
        String[] result = new String[parts.length];

        for (int i = 0; i < result.length; i++)
            result[i] = Cast.toString(parts[i]);

        return result;
    }

    /**
     * Adds the share as a child of the computer node in every backup set that lacks it, and
     * returns the active set's new share node as a tree node. If the active set already holds that
     * path, result stays null and null is returned.
     */
    public BackupTreeNode addNetworkFolder(String path) throws Exception {
        if (path == null) throw new IllegalArgumentException("path is required");
        File net = NodeFactory.getInstance().createNativeFile(null, path, null);
        try {
            // Opening a URL connection serves as a probe. Only a FileNotFoundException whose
            // message contains "(access is denied)" becomes an AccessControlException; other
            // not-found failures fall through to the exists and canRead checks, and any other
            // IOException propagates.
            net.toURI().toURL().openConnection().connect();
        } catch (FileNotFoundException ex) {
            // An "access is denied" failure is reported as missing read access to the share.
            if (ex.getMessage().toLowerCase().contains("(access is denied)"))
                throw new java.security.AccessControlException($S("B_T_S_UNC_access_denied", path));
        }
        if (!net.exists()) throw new IllegalArgumentException($S("B_T_S_UNC_does_not_exist", path));
        if (!net.canRead()) throw new java.security.AccessControlException($S("B_T_S_UNC_access_denied", path));

        SelectionNode result = null;
        BackupSetI active = getBackupSet();
        BackupSetManager mgr = BackupSetManagerFactory.getInstance();
        BackupSetList ids = mgr.listBackupSets();
        // Each set is loaded and edited in turn. Inactive sets are saved immediately, with
        // failures only logged, while the change to the active set is only marked through
        // selectionChanged and written later.
        for (BackupSetId id : ids.list()) {
            BackupSetI set = mgr.getBackupSet(id);
            SelectionNode computer = set.getComputerNode();
            NodeFactory factory = NodeFactory.getInstance();
            if (computer.findChild(path) == null) {
                SelectionNode share = factory.createNetworkShareNode(computer, path, path);
                computer.addChildren(share);
                if (set.equals(active)) result = share;
                else
                    try {
                        set.save();
                    } catch (Exception ex) {
                        Logger.getLogger(BackupTreeService.class).error("Could not save backup set (" + set.getId().getName() + ")", ex);
                    }
            }
        }

        selectionChanged();
        return convertSelectionNodeToTreeNode(result);
    }

    /**
     * Adds the rule to the backup-set node matching the tree node, creating that node if needed.
     * Selection is then recomputed starting at the node's peer when it has one, otherwise at the
     * node itself.
     */
    public void addRule(BackupTreeNode node, SelectionRule rule) throws Exception {
        synchronized (Selection.LOCK) {

            if (node == null || rule == null)
                throw new IllegalArgumentException("Both node and rule must be specified");

            // build and add are both true, so a node not yet in the set is created and attached; a
            // null result is still possible and is rejected.
            SelectionNode bsnode = findBackupSetNode(node, true, true);
            if (bsnode == null)
                throw new IllegalArgumentException("Could not find node in backup set: " + node);

            bsnode.addRule(rule);
            SelectionNode peer = bsnode.getPeer(true);
            if (peer == null || peer == node)
                SelectionUtils.updateSelection(bsnode);
            else
                SelectionUtils.updateSelection(peer);

            getBackupSet().printDebugInfo("Added rule \"" + rule + "\" to " + node);
            selectionChanged();
        }
    }

    public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception {
        return BackupSetManagerFactory.getInstance().createBackupSet(name, guid, schedule);
    }

    /**
     * Registers or fetches the filter by name and definition, saves the filter manager and
     * refreshes filter-based rules in the backup sets before building the rule. The save and
     * refresh happen even when no filter comes back, and in that case null is returned.
     */
    public SelectionRule createNamedFileFilter(String name, String definition) throws java.io.IOException {
        FilterManagerI manager = Manager.getInstance().getCoreFactory().getFilterManager();
        FilterI filter = manager.getFilter(name, definition);
        manager.save();
        BackupSetManagerFactory.getInstance().refreshRefreshableFilters();
        if (filter != null)
            return new NamedFileSelectionRule(name, EnumSet.of(NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.FILTERED));
        else
            return null;
    }

    public void deleteBackupSet(BackupSetId backupSet) throws Exception {
        BackupSetManagerFactory.getInstance().deleteBackupSet(backupSet);
    }

    /**
     * Clears the selection on the node and on its peer, looked up with getPeer(false), and
     * recomputes each one separately. The flags returned are the node's after recomputation, not
     * the peer's.
     */
    public SelectionFlagSet deselect(BackupTreeNode node) throws Exception {
        synchronized (Selection.LOCK) {
            SelectionNode snode = findBackupSetNode(node, true, true);
            if (snode == null) throw new IllegalArgumentException("Could not find node for " + node + " in backup set");
            SelectionUtils.deselect(snode);
            SelectionUtils.updateSelection(snode);

            SelectionNode pnode = snode.getPeer(false);
            if (pnode != null && pnode != snode) {
                SelectionUtils.deselect(pnode);
                SelectionUtils.updateSelection(pnode);
            }
            selectionChanged();
            return snode.getSelectionFlagSets();
        }
    }

    /**
     * Same as deselect, but the node is located by the file's absolute path. The file must be
     * non-null; a path that cannot be resolved even with build and add raises an Exception
     * carrying the SEARCH_File_not_found message.
     */
    public SelectionFlagSet deselectFile(File file) throws Exception {
        synchronized (Selection.LOCK) {
            FileSystemNode node = getBackupSet().findFileSystemSelectionNode(file.getAbsolutePath(), true, true);
            if (node == null) throw new Exception($S("SEARCH_File_not_found"));
            SelectionUtils.deselect(node);
            SelectionUtils.updateSelection(node);
            selectionChanged();
            return node.getSelectionFlagSets();
        }
    }

    public BackupSetId getActiveBackupSetID() {
        return BackupSetManagerFactory.getInstance().getActiveBackupSetID();
    }

    /**
     * Returns the next chunk of children for a tree node by dispatching on its type. A null parent
     * or a SET node yields the top-level nodes for the user documents folder rather than a chunk.
     */
    public BackupTreeNodeSet getBranchesChunk(String session, BackupTreeNode parent, int minChunkSize, int maxChunkSize) throws Exception {
        if (parent == null)
            return getRootNodes(FileUtils.getUserDocumentsFolder());

        switch (parent.getNodeType()) {
            case SET:
                return getRootNodes(FileUtils.getUserDocumentsFolder());

            case VOLUME:
            case FOLDER:
            case NETWORK:
                File folder;
                // Virtual nodes are listed from their peer path, which
                // convertSelectionNodeToTreeNode stores on them; all other nodes are listed from
                // their own object path.
                if (parent.isVirtual())
                    folder = new File(parent.getPeerPath());
                else
                    folder = new File(parent.getObjectPath());

                // A folder-only scan with hidden entries included. Repeated calls with the same
                // session and folder keep reading from the same cached collector.
                FileSet fileSet = getFoldersChunk(session, folder, true, minChunkSize, maxChunkSize);
                if (fileSet != null) {
                    File[] files = fileSet.getFiles();
                    if (files != null && files.length > 0) {
                        // One empty flag set is shared by every entry whose file is not
                        // Selectable.
                        SelectionFlagSet noFlags = new SelectionFlagSet();
                        BackupTreeNode[] nodes = new BackupTreeNode[files.length];
                        for (int i = 0; i < nodes.length; i++) {
                            File file = files[i];
                            // The node type is decided per file from isDirectory, even though the
                            // scan asked for folders only.
                            BackupTreeNodeType type = file.isDirectory() ? BackupTreeNodeType.FOLDER : BackupTreeNodeType.FILE;
                            SelectionFlagSet flags = file instanceof Selectable ?
                                ((Selectable) file).getSelectionFlagSets() : noFlags;

                            nodes[i] = new BackupTreeNode(parent, type, file.getName(), flags);
                        }
                        return new BackupTreeNodeSet(nodes);
                    } else
                        return new BackupTreeNodeSet(new BackupTreeNode[0]);
                } else
                    return new BackupTreeNodeSet(new BackupTreeNode[0]);

            case FILE:
                return new BackupTreeNodeSet(new BackupTreeNode[0]);

            case PLUGIN:
            case PLUGIN_NODE:
            case PLUGIN_ITEM:
                // A plugin without a TreePlugin interface yields an empty set; otherwise the
                // branches come from a cached PluginNodeCollector (see getTreePluginBranches).
                Plugin plugin = getNodePlugin(parent);
                TreePath path = getPluginNodePath(parent);
                TreePlugin<?> tp = (TreePlugin<?>) PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
                if (tp != null) {
                    SelectionNode[] nodes = getTreePluginBranches(session, tp, path, minChunkSize, maxChunkSize);
                    BackupTreeNode[] result = convertSelectionNodesToTreeNodes(parent, nodes);
                    return new BackupTreeNodeSet(result);
                } else
                    return new BackupTreeNodeSet(new BackupTreeNode[0]);

            case COMPUTER:
                // Children are read straight from the set's computer node named by the tree node,
                // without a collector or chunking.
                SelectionNode[] nodes = getBackupSet().getComputerNode(parent.getName()).getChildren();
                BackupTreeNode[] result = convertSelectionNodesToTreeNodes(parent, nodes);
                return new BackupTreeNodeSet(result);

            case LOG:
                throw new UnsupportedOperationException("LOG nodes Not supported yet.");

            default:
                throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Lists the children of the computer node resolved for the given documents folder; any failure
     * is logged and gives an empty set instead of an exception.
     */
    public BackupTreeNodeSet getComputerNodes(File userDocsFolder) {
        synchronized (Selection.LOCK) {
            try {
                BackupSetI set = getBackupSet();
                SelectionNode computer = set.getComputerNode(userDocsFolder);
                List<SelectionNode> result = computer.getChildrenList();
                return new BackupTreeNodeSet(convertSelectionNodesToTreeNodes(result));

            } catch (Exception ex) {
                Logger.getLogger(BackupTreeService.class).error(ex);
                return new BackupTreeNodeSet(new BackupTreeNode[0]);
            }
        }
    }

    /**
     * The node is looked up with build true and add false; a null file, or a path that yields no
     * node, returns null.
     */
    public BackupTreeNode getFileNode(File file) throws Exception {
        if (file == null) return null;
        SelectionNode node = getBackupSet().findFileSystemSelectionNode(file.getAbsolutePath(), true, false);
        return convertSelectionNodeToTreeNode(node);
    }

    /**
     * Errors while reading a chunk are logged and give an empty set, but a failure while obtaining
     * the collector propagates to the caller.
     */
    public FileSet getFilesChunk(String session, File folder,
        boolean includeFolders, boolean includeHidden,
        int minChunkSize, int maxChunkSize) throws Exception {
        // The cache key ignores the flags, so a file scan and a folder scan for the same session
        // and folder share whichever collector was started first.
        Collector<SelectableFile> collector = getNewOrActiveFileCollector(session, folder,
            includeFolders, true, includeHidden, false);

        try {
            List<SelectableFile> result = collector.getChunk(minChunkSize, maxChunkSize);
            FileSet res = result != null ? new FileSet(result.toArray(new File[result.size()]))
                : new FileSet(new File[0]);
            return res;
        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error(ex);
            return new FileSet(new File[0]);
        }

    }

    /**
     * Read-only lookup with add false; returns null for a null file or an unresolved path.
     */
    public SelectionFlagSet getFileSelection(File file) throws Exception {
        synchronized (Selection.LOCK) {
            if (file == null) return null;
            SelectionNode node = getBackupSet().findFileSystemSelectionNode(file.getAbsolutePath(), true, false);
            return node != null ? node.getSelectionFlagSets() : null;
        }
    }

    /**
     * A folders-only scan with checkExpandable set, run against the active backup set; chunk
     * errors give an empty set, as in getFilesChunk.
     */
    public FileSet getFoldersChunk(String session, File folder,
        boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception {

        Collector<SelectableFile> collector = getNewOrActiveFileCollector(session, folder, true, false, includeHidden, true);
        try {
            List<SelectableFile> result = collector.getChunk(minChunkSize, maxChunkSize);
            return result != null ? new FileSet(result.toArray(new File[result.size()])) :
                new FileSet(new File[0]);

        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error(ex);
            return new FileSet(new File[0]);
        }

    }

    /**
     * The same scan against a named backup set. If a collector for this session and folder is
     * already cached, it is returned even when it was built for another set.
     */
    public FileSet getFoldersChunk(String session, File folder,
        boolean includeHidden, int minChunkSize, int maxChunkSize, BackupSetId backupSet) throws Exception {
        BackupSetI bs = BackupSetManagerFactory.getInstance().getBackupSet(backupSet);
        Collector<SelectableFile> collector = getNewOrActiveFileCollector(session, folder, true, false, includeHidden, true, bs);
        try {
            List<SelectableFile> result = collector.getChunk(minChunkSize, maxChunkSize);
            return result != null ? new FileSet(result.toArray(new File[result.size()])) :
                new FileSet(new File[0]);
        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error(ex);
            return new FileSet(new File[0]);
        }
    }

    public SelectionRuleSet getNamedFileFilters() {
        return getNamedFileIncExlFilters(true);
    }

    public SelectionRuleSet getNamedExclusionFileFilters() {
        return getNamedFileIncExlFilters(false);
    }

    /**
     * Builds one SimpleFileSelectionRule per registered filter, flagged USER and FILTERED plus
     * either INCLUDED or EXCLUDED; every rule is given the same flag set object. A null filter
     * array gives an empty rule set.
     */
    private SelectionRuleSet getNamedFileIncExlFilters(boolean include) {
        FilterI[] filters = Manager.getInstance().getCoreFactory().getFilterManager().getAll();
        if (filters == null) return new SelectionRuleSet(new SelectionRule[0]);
        SelectionRule[] rules = new SelectionRule[filters.length];
        Set<NodeFlag> selection = EnumSet.of(NodeFlag.USER, include ? NodeFlag.INCLUDED : NodeFlag.EXCLUDED,
            NodeFlag.FILTERED);
        for (int i = 0; i < filters.length; i++)
            rules[i] = new SimpleFileSelectionRule(filters[i].getName(),
                filters[i].getDefinition(), filters[i].getFilenameFilter(),
                selection);

        return new SelectionRuleSet(rules);
    }

    /**
     * Example: the first call returns "Backup#1" and the next "Backup#2". The counter is static
     * and starts again from zero when the process restarts.
     */
    public synchronized String getNewSession() {
        return "Backup#" + (++lastSession);
    }

    /**
     * Reads plugin data through a PluginDataCollector, reusing a running one with the same
     * toString key. The strings in the chunk are joined with no separator, so ["ab","cd"] becomes
     * "abcd"; an empty or failed read gives "".
     */
    public String getPluginDataChunk(String session, BackupTreeNode parent, String type) throws Exception {

        TreePlugin<?> plugin = getNodePlugin(parent);
        TreePath path = getPluginNodePath(parent);
        Collector<String> collector = getActiveCollector(
            new PluginDataCollector(getBackupSet(), session, plugin, path));

        try {
            List<String> data = collector.getChunk(PLUGIN_DATA_MIN, PLUGIN_DATA_MAX);
            if (data == null || data.size() == 0) return "";
            else if (data.size() == 1) return data.get(0);
            
            StringBuilder result = new StringBuilder();
            for (String s : data) {
                result.append(s);
            }

            return result.toString();
        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error(ex);
            return "";
        }
    }

    /**
     * Read-only lookup with build true and add false; a missing node or any exception is logged
     * with the node path and returns null.
     */
    public String getPluginMetaData(BackupTreeNode parent, MetaDataType preferredType) {
        try {
            SelectionNode node = getBackupSet().findPluginSelectionNode(parent, true, false);
            if (node == null) {
                Logger.getLogger(BackupTreeService.class).error("Plugin node not found in backup set (" + parent.getAbsolutePath() + ")");
                return null;
            } else
                return node.getNodeMetaData(preferredType);
        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error("Plugin node not found in backup set (" + parent.getAbsolutePath() + ")", ex);
            return null;
        }
    }

    /**
     * Copies the set root's children, drops the first COMPUTER child and puts the computer node
     * for userDocsFolder at index 0. Example: [COMPUTER, PLUGIN x] becomes [computer for docs,
     * PLUGIN x].
     */
    public BackupTreeNodeSet getRootNodes(File userDocsFolder) {
        synchronized (Selection.LOCK) {
            try {
                BackupSetI set = getBackupSet();
                List<SelectionNode> result = new ArrayList<SelectionNode>(20);
                result.addAll(set.getRootNode().getChildrenList());

                for (int i = 0; i < result.size(); i++)
                    if (result.get(i).getNodeType() == BackupTreeNodeType.COMPUTER) {
                        result.remove(i);
                        break;
                    }

                result.add(0, set.getComputerNode(userDocsFolder));

                return new BackupTreeNodeSet(convertSelectionNodesToTreeNodes(result));
            } catch (Exception ex) {
                Logger.getLogger(BackupTreeService.class).error(ex);
                return new BackupTreeNodeSet(new BackupTreeNode[0]);
            }
        }

    }

    /**
     * A null node is rejected, but an unresolved node or a node without rules gives an empty rule
     * set. The node is created in the set if it is missing, since build and add are true.
     */
    public SelectionRuleSet getRules(BackupTreeNode node) throws Exception {
        synchronized (Selection.LOCK) {
            if (node == null) throw new IllegalArgumentException("Node must be specified");
            SelectionNode bsnode = findBackupSetNode(node, true, true);
            if (bsnode == null) return new SelectionRuleSet(new SelectionRule[0]);
            List<SelectionRule> result = bsnode.getRulesList();
            if (result == null) return new SelectionRuleSet(new SelectionRule[0]);

            return new SelectionRuleSet(result.toArray(new SelectionRule[result.size()]));
        }
    }

    public Schedule getSchedule(BackupSetId backupSet) throws Exception {
        return BackupSetManagerFactory.getInstance().getSchedule(backupSet);
    }

    /**
     * When the node has no stored selection, the active set is the default one and the node's path
     * lies in a profiled included path, this returns synthetic flags:
     * FOLDER_PARTIAL_INCLUDED_BY_USER plus CALC_UPSTREAM. Those flags are not stored on the node.
     */
    public SelectionFlagSet getSelection(BackupTreeNode node) throws Exception {
        synchronized (Selection.LOCK) {
            SelectionNode snode = findBackupSetNode(node, true, true);
            if (snode == null) return null; // No selection or node does not exists.
            if (snode.getSelection() == null) {
                boolean defBackupSet = BackupSetManagerFactory.getInstance().getActiveBackupSetID().equals(BackupSetIdUtils.getDefaultInstance());
                ProfiledSelections profiledSelections = ProfiledSelections.getInstance();
                if (defBackupSet && profiledSelections.isInIncludedPath(node.getObjectPath())) {
                    Set<NodeFlag> flagSet = Selection.FOLDER_PARTIAL_INCLUDED_BY_USER.getFlags();
                    flagSet.add(NodeFlag.CALC_UPSTREAM);
                    return new SelectionFlagSet(flagSet);
                }
            }
            return node != null ? snode.getSelectionFlagSets() : null;
        }
    }

    /**
     * Batch form of getSelection over a single root. Nodes are looked up without adding (add
     * false), and the profiled default is written onto the node with setSelectionFlagSet.
     * Unresolved nodes are logged and left out, so the result can be shorter than the input.
     */
    public BackupTreeNodeSet getSelectionBatch(BackupTreeNodeSet nodes) throws Exception {
        if (nodes == null) return new BackupTreeNodeSet(new BackupTreeNode[0]);
        synchronized (Selection.LOCK) {

            boolean defBackupSet = BackupSetManagerFactory.getInstance().getActiveBackupSetID().equals(BackupSetIdUtils.getDefaultInstance());
            SelectionNode root = getBackupSet().getRootNode();

            BackupTreeNode[] source = nodes.getNodes();
            List<SelectionNode> snodes = new ArrayList<SelectionNode>(source.length);

            for (BackupTreeNode node : source) {
                SelectionNode snode = findBackupSetNode(root, node, true, false);
                if (snode != null) {
                    if (snode.getSelection() == null) {
                        ProfiledSelections profiledSelections = ProfiledSelections.getInstance();
                        if (defBackupSet && profiledSelections.isInIncludedPath(node.getObjectPath())) {
                            Set<NodeFlag> flagSet = Selection.FOLDER_PARTIAL_INCLUDED_BY_USER.getFlags();
                            flagSet.add(NodeFlag.CALC_UPSTREAM);
                            snode.setSelectionFlagSet(new SelectionFlagSet(flagSet));
                        }
                    }
                    snodes.add(snode);
                } else
                    log4j.error("Could not find backup tree node for " + node);
            }
            List<BackupTreeNode> result = convertSelectionNodesToTreeNodes(snodes);
            if (result == null) return new BackupTreeNodeSet(new BackupTreeNode[0]);

            return new BackupTreeNodeSet(result);
        }
    }

    public BackupSetList listBackupSets() {
        return BackupSetManagerFactory.getInstance().listBackupSets();
    }

    /**
     * Updates an existing filter's definition or creates a new filter, then saves and refreshes
     * filters. It returns a SimpleFileSelectionRule built from the filter's definition and
     * filename filter, with FILTERED added to its flags.
     */
    public SelectionRule modifyNamedFileFilter(String name, String definition) throws Exception {

        FilterManagerI manager = Manager.getInstance().getCoreFactory().getFilterManager();
        FilterI filter = manager.getFilter(name);
        if (filter == null) {
            filter = manager.getFilter(name, definition);
        } else
            filter.setDefinition(definition);

        manager.save();
        BackupSetManagerFactory.getInstance().refreshRefreshableFilters();

        if (filter != null) {
            SimpleFileSelectionRule simpleFileSelectionRule = new SimpleFileSelectionRule(name, filter.getDefinition(), filter.getFilenameFilter());
            simpleFileSelectionRule.getSelectionFlags().add(NodeFlag.FILTERED);
            return simpleFileSelectionRule;
        } else
            return null;
    }

    /**
     * For the set root or a computer node, every plugin root beneath it has its cache dropped; for
     * any other node, only the owning plugin drops its cache for that node. Lookup failures become
     * a RuntimeException carrying only the original message.
     */
    public void dropNodeCache(BackupTreeNode node) {
        synchronized (Selection.LOCK) {
            SelectionNode snode;
            try {
                snode = findBackupSetNode(node, true, false);
            } catch (Exception ex) {
                throw new RuntimeException("Error converting node during refresh: " + ex.getMessage());
            }

            if (snode instanceof RootNode || snode instanceof ComputerNode) {
                for (PluginRootNode pluginRoot : BackupTreeUtils.getPluginRootNodes(snode)) {
                    TreePlugin<?> tp = (TreePlugin<?>) PluginUtil.queryPluginInterface(pluginRoot.getPlugin(), TreePlugin.class);
                    if (tp != null)
                        tp.dropNodeCache(pluginRoot);
                }
            } else {
                TreePlugin<?> plugin = BackupTreeUtils.getPluginFromNode(snode);
                if (plugin != null)
                    plugin.dropNodeCache(snode);
            }
        }
    }

    public void refreshUserFilters() {
        BackupSetManagerFactory.getInstance().refreshRefreshableFilters();
    }

    /**
     * The user filter is removed from the backup sets before the filter itself is removed. The
     * manager is saved and the selection marked changed even when no filter has that name.
     */
    public void removeNamedFileFilter(String name) throws java.io.IOException {
        FilterManagerI manager = Manager.getInstance().getCoreFactory().getFilterManager();
        FilterI filter = manager.getFilter(name);
        if (filter != null) {
            BackupSetManagerFactory.getInstance().removeUserFilter(new NamedFileSelectionRule(name));
            manager.removeFilter(filter);
        }
        manager.save();
        selectionChanged();
    }

    /**
     * Removes the share from the computer node of every backup set. Each inactive set is saved
     * immediately, while the active set is only marked changed.
     */
    public void removeNetworkFolder(String path) throws Exception {
        if (path == null) throw new IllegalArgumentException("path is required");
        BackupSetI active = getBackupSet();
        BackupSetManager mgr = BackupSetManagerFactory.getInstance();
        BackupSetList ids = mgr.listBackupSets();
        for (BackupSetId id : ids.list()) {
            BackupSetI set = mgr.getBackupSet(id);
            SelectionNode computer = set.getComputerNode();
            if (computer != null)
                computer.removeChild(computer.findChild(path));
            if (!set.equals(active))
                try {
                    set.save();
                } catch (Exception ex) {
                    Logger.getLogger(BackupTreeService.class).error("Could not save backup set (" + set.getId().getName() + ")", ex);
                }
        }
        selectionChanged();
    }

    /**
     * Mirror of addRule; here the peer is looked up with getPeer(false) before recomputation.
     */
    public void removeRule(BackupTreeNode node, SelectionRule rule) throws Exception {
        synchronized (Selection.LOCK) {

            if (node == null || rule == null)
                throw new IllegalArgumentException("Both node and rule must be specified");

            SelectionNode bsnode = findBackupSetNode(node, true, true);
            if (bsnode == null)
                throw new IllegalArgumentException("Could not find node in backup set: " + node);

            bsnode.removeRule(rule);
            SelectionNode peer = bsnode.getPeer(false);
            if (peer == null || peer == node)
                SelectionUtils.updateSelection(bsnode);
            else
                SelectionUtils.updateSelection(peer);

            getBackupSet().printDebugInfo("Removed rule \"" + rule + "\" from " + node);
            selectionChanged();
        }
    }

    public void renameBackupSet(BackupSetId backupSet, String newName) throws Exception {
        BackupSetManagerFactory.getInstance().renameBackupSet(backupSet, newName);
    }

    /**
     * The filter must exist: if getFilter returns null, setName throws a NullPointerException
     * before anything is saved or refreshed.
     */
    public void renameNamedFileFilter(String oldName, String newName) throws java.io.IOException {
        FilterManagerI manager = Manager.getInstance().getCoreFactory().getFilterManager();
        manager.getFilter(oldName).setName(newName);
        manager.save();
        BackupSetManagerFactory.getInstance().refreshRefreshableFilters();
    }

    public void resetGlobalFilters() {
        BackupSetManagerFactory.getInstance().resetGlobalFilters();
    }

    /**
     * The changed flag is reset only after a successful save. Non-I/O failures are rethrown as an
     * IOException that keeps the original cause and stack trace.
     */
    public void saveSelection() throws java.io.IOException {
        synchronized (Selection.LOCK) {
            try {
                BackupSetI backupSet = getBackupSet();
                backupSet.save();
                resetChangedFlag();
            } catch (java.io.IOException ex) {
                throw ex;
            } catch (Exception ex) {
                IOException error = new IOException(ex.getMessage());
                error.initCause(ex);
                error.setStackTrace(ex.getStackTrace());
                throw error;
            }
        }
    }

    /**
     * Runs a plugin request against the item named by the node's path below its plugin root,
     * without building or adding nodes. selectionChanged runs in finally, so the tree is marked
     * changed even when the request throws.
     */
    public String sendPluginRequest(BackupTreeNode pluginNode, String request) throws Exception {
        synchronized (Selection.LOCK) {
            TreePlugin<?> plugin = getNodePlugin(pluginNode);
            String path[] = toArray(getPluginNodePath(pluginNode));
            try {
                return plugin.performRequest(findPluginItemNode(plugin, pluginNode, path, false, false), request);
            } finally {
                selectionChanged();
            }

        }
    }

    /**
     * Saves the currently active set first when the selection has changed, so switching keeps
     * pending edits; a save failure aborts the switch.
     */
    public void setActiveBackupSet(BackupSetId backupSet) throws Exception {
        synchronized (Selection.LOCK) {
            BackupSetManager manager = BackupSetManagerFactory.getInstance();
            BackupSetId active = manager.getActiveBackupSetID();
            if (active != null) {
                BackupSetI set = manager.getBackupSet(active);
                if (hasSelectionChanged())
                    set.save();
            }
            manager.setActiveBackupSet(backupSet);
        }
    }

    /**
     * Resolves the node for the file's absolute path, creating it if needed, and applies the
     * change through setNodeSelection with all of its lock and parent checks.
     */
    public SelectionFlagSet setFileSelection(File file, SelectionFlagSet selection) throws Exception {
        synchronized (Selection.LOCK) {
            System.out.println("Setting file selection of " + file.getAbsolutePath() + " to " + selection);
            FileSystemNode node = getBackupSet().findFileSystemSelectionNode(file.getAbsolutePath(), true, true);
            if (node == null) throw new Exception($S("SEARCH_File_not_found"));
            return setNodeSelection(node, selection);
        }
    }

    /**
     * Applies one selection to many files. Parent folders are checked once each, and files under
     * blocked parents or with profiled or administrator selections are skipped silently. Only
     * files that actually changed are returned, as FileBean objects carrying their new flags.
     */
    public FileSet setMultiFileSelection(FileSet fileSet, SelectionFlagSet selection) throws Exception {
        // Same flag normalisation as setNodeSelection: a null selection gives USER and PERSISTENT;
        // otherwise USER is added unless PROFILED, ADMINISTRATOR or USER is already present.
        Set<NodeFlag> flags = selection != null ? selection.getNodeFlags() : null;

        if (flags == null)
            flags = EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT);
        else
            if (!flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && !flags.contains(NodeFlag.USER))
                flags.add(NodeFlag.USER);

        synchronized (Selection.LOCK) {
            BackupSetI backupSet = getBackupSet();
            File[] files = fileSet.getFiles();
            // When the files array is null or empty, the input set is returned unchanged before
            // any lookup.
            if (files == null || files.length == 0) return fileSet;

            // Caches allowChildSelection per parent path, with an empty key for files that have no
            // parent; count is the number of distinct allowed parents. Example: C:\a\x, C:\a\y and
            // C:\b\z, with C:\b excluded by the user, give {C:\a=true, C:\b=false} and count 1.
            Map<String, Boolean> folders = new HashMap<String, Boolean>();
            int count = 0;
            for (File f : files) {
                File pf = f.getParentFile();
                String pp = pf != null ? pf.getAbsolutePath() : "";
                Boolean allow = folders.get(pp);
                if (allow == null) {
                    SelectionNode pn = backupSet.findFileSystemSelectionNode(pp, true, true);
                    boolean allowed = allowChildSelection(pn);
                    folders.put(pp, allowed);
                    if (allowed) count++;
                }
            }

            // If every parent blocks child selection, nothing is applied and an Exception with the
            // B_5_folder_parent_excluded message is raised.
            if (count == 0) throw new Exception($S("B_5_folder_parent_excluded"));

            List<File> updated = new ArrayList<File>(files.length);

            for (File f : files) {
                File pf = f.getParentFile();
                String pp = pf != null ? pf.getAbsolutePath() : "";
                Boolean allow = folders.get(pp);

                if (allow != null && allow) {
                    // allow change
                    SelectionNode fn = backupSet.findFileSystemSelectionNode(f.getAbsolutePath(), true, true);
                    // checkParent is false because the parent was already checked in the first
                    // pass.
                    if (allowSelectionChange(fn, selection, false)) {
                        flags = NodeFlag.removeNodeTypeFlags(flags);
                        // The type flag is FOLDER or FILE for entries that have a parent. A
                        // parentless root gets NETWORK only when it is a network share and not a
                        // volume; otherwise it gets VOLUME.
                        if (pf != null)
                            if (f.isDirectory())
                                flags.add(NodeFlag.FOLDER);
                            else
                                flags.add(NodeFlag.FILE);
                        else
                            if (FileUtils.isVolume(f.getAbsolutePath()))
                                flags.add(NodeFlag.VOLUME);
                            else
                                if (FileUtils.isNetworkShare(f.getAbsolutePath()))
                                    flags.add(NodeFlag.NETWORK);
                                else
                                    flags.add(NodeFlag.VOLUME);

                        fn.setSelectionSet(flags);

                        // FileBean inputs are updated in place; plain files are wrapped in a new
                        // FileBean.
                        if (f instanceof FileBean) {
                            ((FileBean) f).setSelectionFlagSet(fn.getSelectionFlagSets());
                            updated.add(f);
                        } else
                            updated.add(new FileBean(f, fn.getSelectionFlagSets()));
                    }
                }
            }
            // Selection is recomputed once for the whole tree after all nodes are set, rather than
            // per node as setNodeSelection does.
            SelectionUtils.recalculateSelectionTree(backupSet.getRootNode());
            selectionChanged();

            return new FileSet(updated.toArray(new File[updated.size()]));
        }
    }

    public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
        BackupSetManagerFactory.getInstance().setSchedule(backupSet, schedule);
    }

    /**
     * Tree-node variant of setFileSelection; the node is created in the set if it is missing.
     */
    public SelectionFlagSet setSelection(BackupTreeNode node, SelectionFlagSet selection) throws Exception {
        synchronized (Selection.LOCK) {

            System.out.println("Setting selection of " + node + " to " + selection);
            SelectionNode snode = findBackupSetNode(node, true, true);
            if (snode == null) throw new IllegalArgumentException("Could not find node for " + node + " in backup set");

            return setNodeSelection(snode, selection);
        }
    }

    /**
     * Removes the collector under the lock but interrupts it outside the lock. Its timeout entry
     * stays in place, unknown keys are ignored, and any exception is logged rather than thrown.
     */
    public void terminateFileScan(String session, File folder) {
        try {
            String key = makeCollectorKey(session, folder);
            Collector<?> collector;
            synchronized (activeCollectors) {
                collector = activeCollectors.remove(key);
            }
            if (collector != null) {
                Logger.getLogger(BackupTreeService.class).info("Terminating scan session " + session);
                collector.interrupt();
            }
        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error("Could not terminate scan session", ex);
        }
    }

    protected void finalize() throws Throwable {
        cleanerThread.interrupt();
        super.finalize();
    }

    /**
     * Links a node into its parent's children by name when it is absent, then repeats for the
     * parent, up to the node with no parent. Because of the name check, calling this again on a
     * chain that is already linked changes nothing.
     */
    private void addNewChildNodes(SelectionNode child) {
        SelectionNode parent = child.getParent();
        if (parent == null) return;
        if (parent.findChild(child.getName()) == null)
            parent.addChildren(child);
        addNewChildNodes(parent);
    }

    /**
     * Walks from the given node up through all of its ancestors. Any ancestor whose persistent
     * flags contain EXCLUDED without FILTERED or INCLUDED blocks child changes. Example: a folder
     * the user excluded blocks, while one excluded by a filter (FILTERED) does not. A null start
     * returns true.
     */
    private boolean allowChildSelection(SelectionNode parent) {
        while (parent != null) {
            SelectionFlagSet tmpsel = parent.getSelectionFlagSets();
            if (tmpsel != null) {
                Set<NodeFlag> flags = tmpsel.getPersistentFlags();
                if (flags != null && flags.contains(NodeFlag.EXCLUDED) &&
                    !flags.contains(NodeFlag.FILTERED) && !flags.contains(NodeFlag.INCLUDED))
                    return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Checks whether the selection of a node may be changed: profiled and
     * administrator selections are locked, and optionally the parents must
     * allow child selection.
     */
    private boolean allowSelectionChange(SelectionNode node, SelectionFlagSet selection, boolean checkParent) {

        // Only the final selection of the old flags is checked; a node without flags can always be
        // changed.
        SelectionFlagSet oldsel = node.getSelectionFlagSets();
        Set<NodeFlag> sel = oldsel != null ? oldsel.getFinalSelection(false) : null;
        if (sel != null) {
            if (sel.contains(NodeFlag.PROFILED))
                return false;
            if (sel.contains(NodeFlag.ADMINISTRATOR))
                return false;
        }

        return checkParent ? allowChildSelection(node.getParent()) : true;
    }

    /**
     * Every node gets the same given parent; null or empty input gives an empty array.
     */
    private BackupTreeNode[] convertSelectionNodesToTreeNodes(BackupTreeNode parent, SelectionNode[] nodes) {
        if (nodes == null || nodes.length == 0) return new BackupTreeNode[0];
        BackupTreeNode[] result = new BackupTreeNode[nodes.length];
        for (int i = 0; i < result.length; i++)
            result[i] = convertSelectionNodeToTreeNode(parent, nodes[i]);
        return result;
    }

    /**
     * Skips null entries and the set root, so the result can be shorter than the input. Each
     * distinct parent is converted once and reused, so siblings share one parent tree node.
     */
    private List<BackupTreeNode> convertSelectionNodesToTreeNodes(List<SelectionNode> nodes) {
        if (nodes == null) throw new IllegalArgumentException("nodes arguments expected");
        List<BackupTreeNode> result = new ArrayList<BackupTreeNode>(nodes.size());
        Map<SelectionNode, BackupTreeNode> parents = new HashMap<SelectionNode, BackupTreeNode>(nodes.size());

        for (SelectionNode node : nodes)
            if (node != null && !(node instanceof RootNode)) {
                SelectionNode parent = node.getParent();
                if (parent != null) {
                    BackupTreeNode btparent = parents.get(parent);
                    if (btparent == null) {
                        btparent = convertSelectionNodeToTreeNode(parent);
                        parents.put(parent, btparent);
                    }
                    result.add(convertSelectionNodeToTreeNode(btparent, node));
                } else
                    result.add(convertSelectionNodeToTreeNode(null, node));
            }

        return result;
    }

    private BackupTreeNode convertSelectionNodeToTreeNode(BackupTreeNode parent, SelectionNode node) {
        if (node == null)
            return null;

        // Attribute flags are copied into an array, or passed as null when the node has none.
        Set<NodeFlag> tmp = node.getAttributes();
        NodeFlag[] attribs = tmp != null ? tmp.toArray(new NodeFlag[tmp.size()]) : null;

        BackupTreeNode result;
        // Plugin root nodes carry their plugin's hex UID, which getNodePlugin can use to find the
        // plugin when the name yields no ID.
        if (node instanceof PluginRootNode)
            result = new BackupTreeNode(parent, node.getNodeType(), node.getName(),
                ((PluginRootNode) node).getPlugin().getHexUID(), node.getSelectionFlagSets(),
                attribs);
        else
            result = new BackupTreeNode(parent, node.getNodeType(), node.getName(), node.getSelectionFlagSets(), attribs);

        // Virtual nodes record their peer path, which getBranchesChunk uses to list their
        // contents.
        if (node instanceof VirtualFileSystemNode)
            result.setPeerPath(((VirtualFileSystemNode) node).getAbsolutePeerPath());

        return result;
    }

    /**
     * Builds the whole parent chain recursively, so the cost grows with depth. The set root
     * converts to null, so top-level nodes end up with a null parent.
     */
    private BackupTreeNode convertSelectionNodeToTreeNode(SelectionNode node) {
        if (node == null || node instanceof RootNode)
            return null;

        SelectionNode parent = node.getParent();
        if (parent == null)
            return convertSelectionNodeToTreeNode(null, node);
        else
            return convertSelectionNodeToTreeNode(convertSelectionNodeToTreeNode(parent), node);

    }

    private SelectionNode findBackupSetNode(BackupTreeNode node, boolean build, boolean add) throws Exception {
        return findBackupSetNode(getBackupSet().getRootNode(), node, build, add);
    }

    /**
     * Maps a tree node to the set's selection node by its type, passing build and add unchanged to
     * the lookup helpers. A null node fails at the switch with a NullPointerException.
     */
    private SelectionNode findBackupSetNode(SelectionNode root, BackupTreeNode node, boolean build, boolean add) throws Exception {
        if (root == null)
            throw new IllegalStateException("No root node found in backup set");

        switch (node.getNodeType()) {
            case SET:
                return root;

            case VOLUME:
            case FOLDER:
            case NETWORK:
            case FILE:
                return SelectionUtils.findNode(root, BackupTreeUtils.getPath(node), 0, build, add);

            case PLUGIN:
                return getBackupSet().getPluginRootNode(getNodePlugin(node), build, add);

            case PLUGIN_NODE:
            case PLUGIN_ITEM:
                return findPluginItemNode(node, build, add);

            case COMPUTER:
                return BackupSet.getComputerNode(root);

            case LOG:
                throw new UnsupportedOperationException("LOG nodes Not supported yet.");

            default:
                throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Resolves the plugin and the string path below its root, then starts the search from the
     * set's plugin root node. When add is set, the found node's ancestor chain is linked into the
     * tree.
     */
    private SelectionNode findPluginItemNode(BackupTreeNode itemNode, boolean build, boolean add) throws Exception {
        TreePlugin<?> plugin = getNodePlugin(itemNode);
        String[] path = BackupSet.toTreePath(getPluginNodePath(itemNode));

        PluginRootNode pnode = getBackupSet().getPluginRootNode(plugin, build, add);
        SelectionNode result = findPluginItemNode(plugin, pnode, path, build, add);
        if (result != null && add) {
            addNewChildNodes(result);
            return result;
        } else
            return result;
    }

    /**
     * Finds a plugin item by path from a start node. A BackupTreeNode start is first resolved
     * through the other overload, and that result is returned directly when the path is empty. A
     * null start, or one whose type is not PLUGIN, is replaced by the set's plugin root, built and
     * added. The found node then takes inherited flags from
     * updateNewPluginNodeDownstreamSelection.
     */
    private SelectionNode findPluginItemNode(TreePlugin<?> plugin, SelectionNode pluginNode, String[] path,
        boolean build, boolean add) throws Exception {
        if (pluginNode instanceof BackupTreeNode) {
            SelectionNode result = findPluginItemNode((BackupTreeNode) pluginNode, build, add);
            if (result == null || path == null || path.length == 0) {
                return result;
            }
            pluginNode = result;
        }

        if (pluginNode != null) {
            if (pluginNode.getNodeType() != BackupTreeNodeType.PLUGIN)
                pluginNode = getBackupSet().getPluginRootNode(plugin, true, true);

        } else
            pluginNode = getBackupSet().getPluginRootNode(plugin, true, true);

        SelectionNode result = plugin.findChildNode(pluginNode, path, build, add);
        if (result != null && add)
            addNewChildNodes(result);

        updateNewPluginNodeDownstreamSelection(result);
        return result;
    }

    /**
     * For PLUGIN nodes, the ID comes from the name or else from the node's stored plugin ID, and
     * the plugin is looked up by UID; failing that, it is looked up by the plugin name extracted
     * from the node name. Item nodes defer to their parent, so a chain without a PLUGIN ancestor
     * ends in IllegalArgumentException at the null parent. Every other type throws.
     */
    private TreePlugin<?> getNodePlugin(BackupTreeNode node) throws Exception {
        if (node == null)
            throw new IllegalArgumentException("node parameter node specified");

        TreePlugin<?> tp;
        Plugin result;
        switch (node.getNodeType()) {

            case PLUGIN:
                String name = node.getName();
                String uid = PluginUtil.extractPluginID(name);
                if (uid == null)
                    uid = node.getPluginID();

                if (uid != null) {
                    result = Manager.getInstance().getPluginByUID(uid);
                    tp = (TreePlugin<?>) PluginUtil.queryPluginInterface(result, TreePlugin.class);
                    if (tp != null) return tp;
                }

                String pluginName = PluginUtil.extractPluginName(name);
                result = Manager.getInstance().getPluginByName(pluginName);
                tp = (TreePlugin<?>) PluginUtil.queryPluginInterface(result, TreePlugin.class);
                if (tp != null) return tp;
                throw new Exception("Cannot get a tree plugin for plugin ID=" + uid + ", name=" + pluginName);

            case PLUGIN_NODE:
            case PLUGIN_ITEM:
                return getNodePlugin(node.getParent());

            default:
                throw new Exception("Cannot get a plugin from a node of type " + node.getNodeType());
        }
    }

    /**
     * Collects node names below the plugin root, excluding the root itself. Example: PLUGIN p >
     * PLUGIN_NODE db > PLUGIN_ITEM t1 gives [db, t1]; the plugin node itself and non-plugin nodes
     * give null.
     */
    private TreePath getPluginNodePath(BackupTreeNode node) {
        if (node == null)
            return null;

        switch (node.getNodeType()) {
            case PLUGIN:
                return null;

            case PLUGIN_NODE:
            case PLUGIN_ITEM:
                TreePath parent = getPluginNodePath(node.getParent());
                if (parent != null)
                    return parent.pathByAddingChild(node.getName());
                else
                    return new TreePath(node.getName());

            default:
                return null;
        }
    }

    /**
     * Uses the collector's toString as its key. If a collector with that key is already cached,
     * the one passed in is discarded without being started; otherwise it is registered with a
     * deadline and started under the lock.
     */
    private <T> Collector<T> getActiveCollector(Collector<T> collector) {

        synchronized (activeCollectors) {
            Collector<T> result = (Collector<T>) activeCollectors.get(collector.toString());
            if (result != null) return result;

            String key = collector.toString();
            activeCollectors.put(key, collector);
            collectorTimeoutTimes.put(key, System.currentTimeMillis() + TERMINATION_TIMEOUT_MS);

            collector.start();
            return collector;
        }
    }

    private FileCollector getNewOrActiveFileCollector(String session, File folder,
        boolean includeFolders, boolean includeFiles, boolean includeHidden,
        boolean checkExpandable) throws Exception {
        return getNewOrActiveFileCollector(session, folder, includeFolders, includeFiles,
            includeHidden, checkExpandable, getBackupSet());
    }

    /**
     * Returns the cached collector for this session and folder, whatever flags or backup set it
     * was built with. Otherwise it creates, registers and starts a new one, all under the lock so
     * two callers cannot start duplicate scans for one key. A null folder fails with a
     * NullPointerException when a new collector must be built.
     */
    private FileCollector getNewOrActiveFileCollector(String session, File folder,
        boolean includeFolders, boolean includeFiles, boolean includeHidden,
        boolean checkExpandable, BackupSetI backupset) throws Exception {

        String key = makeCollectorKey(session, folder);

        synchronized (activeCollectors) {
            Collector<?> result = activeCollectors.get(key);
            if (result != null) {
				return (FileCollector) Cast.uncheckedConvert(result);
			}
            FileCollector collector = new FileCollector(backupset, 
                session, folder.getAbsolutePath(), 
                includeFolders, includeFiles, includeHidden, checkExpandable);

            activeCollectors.put(key, collector);
            collectorTimeoutTimes.put(key, System.currentTimeMillis() + TERMINATION_TIMEOUT_MS);

            collector.start();
            return collector;
        }
    }

    /**
     * Copies the timeout entries under the activeCollectors lock so the cleaner can walk them
     * while the live map keeps changing.
     */
    private Map.Entry<String, Long>[] getCollectorTimeoutTimes() {
        synchronized (activeCollectors) {
            return collectorTimeoutTimes.entrySet().toArray(new Map.Entry[collectorTimeoutTimes.size()]);
        }
    }

    /**
     * Fetches the next chunk from a PluginNodeCollector limited to TREE_NODES_ONLY; read failures
     * are logged and, like a null chunk, give an empty array.
     */
    private SelectionNode[] getTreePluginBranches(String session, TreePlugin<?> plugin, TreePath path,
        int minChunkSize, int maxChunkSize) throws Exception {

        Collector<SelectionNode> collector = getActiveCollector(
            new PluginNodeCollector(getBackupSet(), session, plugin, path, NodeChildFilter.TREE_NODES_ONLY));

        try {
            List<SelectionNode> result = collector.getChunk(minChunkSize, maxChunkSize);
            if (result != null) return result.toArray(new SelectionNode[result.size()]);
        } catch (Exception ex) {
            Logger.getLogger(BackupTreeService.class).error(ex);
        }

        return new SelectionNode[0];
    }

    /**
     * Drops the collector and its timeout entry together, interrupting the collector only if it is
     * still alive; an unknown key leaves the timeout map untouched.
     */
    private void removeCollector(String key) {
        if (key == null) return;
        synchronized (activeCollectors) {
            Collector<?> r = activeCollectors.remove(key);
            if (r != null) {
                if (r.isAlive()) r.interrupt();
                collectorTimeoutTimes.remove(key);
            }
        }
    }
    
    /**
     * Applies a selection to one node, enforcing the same locks as allowSelectionChange plus the
     * parent check. Violations are reported as exceptions whose message depends on whether the old
     * selection was included.
     */
    private SelectionFlagSet setNodeSelection(SelectionNode node, SelectionFlagSet selection) throws Exception {
        if (node == null)
            throw new IllegalArgumentException("Node parameter is expected");

        SelectionFlagSet oldsel = node.getSelectionFlagSets();

        // When the selection is the same object or has the same stream form, nothing changes; the
        // argument rather than the node's set is returned, and nothing is marked changed.
        if (oldsel == selection)
            return selection;

        String tmpOld = oldsel != null ? oldsel.stream() : "";
        String tmpNew = selection != null ? selection.stream() : "";

        if (tmpOld.equals(tmpNew))
            return selection;

        Set<NodeFlag> sel;
        boolean included;
        if (oldsel != null) {
            sel = oldsel.getFinalSelection(false);
            included = sel.contains(NodeFlag.INCLUDED);
        } else {
            sel = null;
            included = false;
        }

        if (sel != null) {
            if (sel.contains(NodeFlag.PROFILED))
                throw new Exception(included ? $S("B_5_file_profiling_included") : $S("B_5_file_profiling_excluded"));

            if (sel.contains(NodeFlag.ADMINISTRATOR))
                throw new Exception(included ? $S("B_5_file_admin_included") : $S("B_5_file_admin_excluded"));
        }

        if (!allowChildSelection(node.getParent()))
            throw new Exception($S("B_5_folder_parent_excluded"));

        Set<NodeFlag> flags = selection != null ? selection.getNodeFlags() : null;
        if (flags == null)
            flags = EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT);
        else
            if (!flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && !flags.contains(NodeFlag.USER))
                flags.add(NodeFlag.USER);

        // Any node-type flag supplied by the caller is replaced by the one for this node's type.
        // Example: a null selection on a FOLDER node becomes USER and PERSISTENT plus the FOLDER
        // flag.
        flags = NodeFlag.removeNodeTypeFlags(flags);
        flags.add(NodeFlag.getInstance(node.getNodeType()));

        node.setSelectionSet(flags);

        // The peer is fetched before recomputation; the node and its peer are each recomputed, the
        // peer only when it is a distinct node.
        SelectionNode peer = node.getPeer(true);

        SelectionUtils.updateSelection(node);
        if (peer != null && peer != node)
            SelectionUtils.updateSelection(peer);
        selectionChanged();
        // After the change, exclusions below the node are propagated upward again so that their
        // ancestors reflect them.
        checkForDownstreamSelections(node);
        getBackupSet().printDebugInfo("Set selection on " + node + " tp " + selection);

        return node.getSelectionFlagSets();
    }

    /**
     * For each exclusion that the active set reports below the node, selection is recomputed
     * upward starting from that exclusion.
     */
    private void checkForDownstreamSelections(SelectionNode node) throws Exception {
        List<SelectionNode> excludedNodes = getBackupSet().getDownstreamExclusions(node);
        for (SelectionNode exclNode : excludedNodes) {
            SelectionUtils.updateSelectionUpstream(exclNode);
        }
    }

    /**
     * Computes flags for a plugin node from its parent's rules and its ancestors; a plugin root
     * returns its own flags and other types return null. For a node or item, the parent's rules
     * are applied through SelectionRuleBook and kept only if they yield INCLUDED or EXCLUDED. If
     * the node's final selection is then decided, that set is returned. Otherwise the parent's
     * flags are computed recursively, its downstream flags are merged in with CALC_DOWNSTREAM, and
     * the result is stored on the node.
     */
    private SelectionFlagSet updateNewPluginNodeDownstreamSelection(SelectionNode node) {
        if (node == null) return null;

        BackupTreeNodeType type = node.getNodeType();
        switch (type) {
            case PLUGIN:
                return node.getSelectionFlagSets();

            case PLUGIN_NODE:
            case PLUGIN_ITEM:

                SelectionNode parent = node.getParent();
                Set<NodeFlag> filterFlags = null;

                switch (type) {
                    case PLUGIN_NODE:
                    case PLUGIN_ITEM:
                        if (parent != null) {
                            List<SelectionRule> rules = parent != null ? parent.getNodeRules() : null;
                            if (rules != null && rules.size() > 0) {
                                filterFlags = new SelectionRuleBook(parent, rules).apply(node);
                                if (filterFlags != null && !filterFlags.contains(NodeFlag.INCLUDED) && !filterFlags.contains(NodeFlag.EXCLUDED))
                                    filterFlags = null;
                            }
                        }
                        break;
                }

                SelectionFlagSet result = node.getSelectionFlagSets();
                if (result == null) result = new SelectionFlagSet();

                if (filterFlags != null)
                    result.set(type, filterFlags);

                Set<NodeFlag> selection = result.getFinalSelection(false);
                if (selection != null && (selection.contains(NodeFlag.INCLUDED) || selection.contains(NodeFlag.EXCLUDED)))
                    return result;

                SelectionFlagSet psel = updateNewPluginNodeDownstreamSelection(parent);
                if (psel != null) {
                    Set<NodeFlag>[] tmp = psel.getDownstreamFlags();
                    tmp = NodeFlag.prepareDownstreamFlags(tmp);
                    result.merge(NodeFlag.getInstance(type), tmp, NodeFlag.CALC_DOWNSTREAM);
                    node.setSelectionFlagSet(result);
                }
                return result;
        }

        return null;
    }

	public Optional<Date> getLastBackupTime(BackupSetId backupSetId) {
		throw new UnsupportedOperationException();
	}

	public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() {
		throw new UnsupportedOperationException();
	}

	public void setLastBackupTime(BackupSetId backupSetId, Date time) {
		throw new UnsupportedOperationException();
	}
}
