/*
 * Exposes the backup selection tree to a remote console over RPC: listing roots, folders, files
 * and plugin nodes, changing what is included or excluded, and managing named filters, network
 * volumes and global exclusions. Most methods follow the same steps. They may authenticate for
 * "Selection", lock fsSession, fetch the SelectionTreeI from the Manager core factory, act on a
 * BackupTreeNode found by path, usually call saveSelection, and turn failures into IOException
 * through asIOException. Results go back as string-keyed maps built by getFolderAttribs,
 * getPluginAttribs and getFileAttribs. Global exclusion settings live in ExcludedList, the user
 * settings and the lock-down property store, and those methods return small integer status codes
 * instead of throwing.
 */
package com.jalvelio.agentservice.backuptree.remote;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.optionsdialog.ExcludedList;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.selection.BackupSelectionRpc;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeSet;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.FileBean;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionAdvisor;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.xmlrpc.RpcServiceProxy;
import com.jalvelio.util.file.FileSet;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.text.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * RPC service for browsing and changing the backup selection tree.
 */
public class BackupSelectionRpcImpl implements BackupSelectionRpc {
    private static final String GLOBAL_DATE_FILTER_EXLUSION_PROPERTY = "excludedate";
    private static final Logger logger = Logger.getLogger(BackupSelectionRpcImpl.class);
    /**
     * User choices are sent to the tree service as one of these three flag sets. Each one marks
     * the choice as made by the user and as persistent. DESELECT has neither INCLUDED nor
     * EXCLUDED, so applying it records a cleared state rather than an exclusion.
     */
    private static final SelectionFlagSet INCLUDE = new SelectionFlagSet(new NodeFlag[]{NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED});
    private static final SelectionFlagSet EXCLUDE = new SelectionFlagSet(new NodeFlag[]{NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.EXCLUDED});
    private static final SelectionFlagSet DESELECT = new SelectionFlagSet(new NodeFlag[]{NodeFlag.USER, NodeFlag.PERSISTENT});
    /**
     * The plugin limits are used only by getPluginNodes. A chunk with fewer than MIN_PLUGIN_CHUNK
     * nodes is treated as the last one.
     */
    private static final int MIN_PLUGIN_CHUNK = 100;
    private static final int MAX_PLUGIN_CHUNK = 1000;
    /**
     * MIN_CHUNK_SIZE is the lower chunk bound for getDirs, getFiles and loadBranches. In
     * loadBranches a chunk shorter than this value ends the loop. MAX_CHUNK_SIZE is the upper
     * bound only in loadBranches.
     */
    private static final int MIN_CHUNK_SIZE = 250;
    private static final int MAX_CHUNK_SIZE = 2000;
    /**
     * Static counter, so session names stay distinct across all instances of this class, not only
     * within one.
     */
    private static int chunkSession = 0;
    /**
     * Lock object for this instance. Most public methods run their tree access inside synchronized
     * blocks on it, so concurrent RPC calls on the same instance read and change the selection one
     * at a time.
     */
    private final Object fsSession;
    private static final boolean DEBUG = true;

    /**
     * Each instance creates its own lock, so calls are serialized only per instance, not across
     * instances.
     */
    public BackupSelectionRpcImpl() {
        this.fsSession = new Object();
    }

    private FilterManagerI getFilterManager() {
        return Manager.getInstance().getCoreFactory().getFilterManager();
    }

    /**
     * Pre-increments before concatenating, so the first session name is "BSRPCA1", the next
     * "BSRPCA2", and so on. Each chunked listing gets a name no earlier listing used.
     */
    private static String getNewChunkSession() {
        return "BSRPCA" + ++chunkSession;
    }

    /**
     * Every failure reported to RPC callers passes through here. It is logged at debug level
     * first. An IOException is returned as is. Any other throwable is wrapped in a new IOException
     * that keeps the message, sets the original as cause and copies its stack trace. For example,
     * an IllegalArgumentException("bad path") becomes IOException("bad path") whose trace still
     * points at the original throw site.
     */
    private static IOException asIOException(Throwable e) {
        Logger.getLogger(BackupSelectionRpcImpl.class).debug("IOException", e);
        if (e instanceof IOException) {
            return (IOException) e;
        }

        IOException err = new IOException(e.getMessage());
        err.initCause(e);
        err.setStackTrace(e.getStackTrace());
        return err;
    }

    /**
     * Any failure while obtaining the tree service, checked or unchecked, reaches callers as an
     * IOException.
     */
    private SelectionTreeI getBackupTreeService() throws IOException {
        try {
            return Manager.getInstance().getCoreFactory().getBackupTreeService();
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /**
     * Looks up a named file filter by name and attaches it as a rule to the node for the path. It
     * returns true whenever no exception occurs. It neither checks that the filter or node was
     * found nor calls saveSelection, unlike applyExclusionFilter.
     */
    public boolean applyFilter(int sessionID, String path, String filterName) throws IOException {
        // Authentication for the "Selection" service runs before the lock is taken and outside the
        // try, so whatever it throws is not wrapped by asIOException.
        RpcServiceProxy.authenticate("Selection");
        // Lookup and rule change happen under the shared lock so no other call on this instance
        // changes the tree between them.
        synchronized (this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = svc.getFileNode(new File(path));
                SelectionRule rule = svc.getNamedFileFilters().get(filterName);
                svc.addRule(node, rule);
            } catch (Exception e) {
                throw asIOException(e);
            }

            return true;
        }
    }

    /**
     * List the filters applied to the specified file.
     *
     * @param sessionID the session ID.
     * @param path      the file path;
     * @return the list of filters. A list of maps containing the keys name (filter name) and flags (applied selection state for this filter).
     */
    public List<Map<String, String>> getNodeFilters(int sessionID, String path) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized (this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = svc.getFileNode(new File(path));
                // Three cases give an empty list rather than an error: a path with no node, a node
                // with no rule set, and a rule set whose rule array is null.
                if (node == null) {
                    return Collections.emptyList();
                } else {
                    SelectionRuleSet ruleSet = svc.getRules(node);
                    if (ruleSet == null) {
                        return Collections.emptyList();
                    } else {
                        SelectionRule[] ruleList = ruleSet.getRules();
                        if (ruleList == null) {
                            return Collections.emptyList();
                        } else {
                            // One map per rule, in the order of the rule array. Flags are
                            // formatted by NodeFlag.format so every value in the map stays a
                            // String.
                            List<Map<String, String>> rules = Lists.newArrayList();

                            for (SelectionRule rule : ruleList) {
                                Map<String, String> info = Maps.newHashMap();
                                info.put("name", rule.getName());
                                info.put("flags", NodeFlag.format(rule.getSelectionFlags()));
                                rules.add(info);
                            }

                            return rules;
                        }
                    }
                }
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Uses the exclusion filter table, not the plain file filter table used by applyFilter. It
     * returns false when the filter name is unknown or the path has no node. It returns true only
     * after the rule is added and the selection saved.
     */
    public boolean applyExclusionFilter(int sessionID, String path, String filterName) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized (this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                SelectionRule rule = svc.getNamedExclusionFileFilters().get(filterName);
                if (rule != null) {
                    // The stored rule is converted with getExclusiveRule before use.
                    // removeExclusionFilter applies the same conversion before removing, so both
                    // methods act on the same form of the rule.
                    rule = rule.getExclusiveRule();
                    BackupTreeNode node = svc.getFileNode(new File(path));
                    if (node != null) {
                        svc.addRule(node, rule);
                        // The selection is saved only on the success path; the false returns leave
                        // the tree and the saved selection untouched.
                        svc.saveSelection();
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Mirror of applyExclusionFilter that removes the converted rule instead of adding it. It has
     * the same false cases and saves only after a removal.
     */
    public boolean removeExclusionFilter(int sessionID, String path, String filterName) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized (this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                SelectionRule rule = svc.getNamedExclusionFileFilters().get(filterName);
                if (rule != null) {
                    rule = rule.getExclusiveRule();
                    BackupTreeNode node = svc.getFileNode(new File(path));
                    if (node != null) {
                        svc.removeRule(node, rule);
                        svc.saveSelection();
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Get the set of icons from the selection node associated with a specified node to the root.
     *
     * @param sessionID  the session ID.
     * @param pathToNode the path to the node
     * @return the list of icons from the path node to the root. The first element in the list is for the specified path and the last is for the root node.
     */
    public List<String> getIconsAlongNodePath(int sessionID, String pathToNode) throws IOException {
        // Walks parent links from the node for the path up to the root, adding one icon file name
        // per node. A node without a Selection contributes the folder icon. If the path has no
        // node, the loop never runs and the list is empty.
        RpcServiceProxy.authenticate("Selection");
        synchronized (this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = svc.getFileNode(new File(pathToNode));

                // The Stack is used only through List.add, which appends. Index 0 therefore holds
                // the requested node and the last entry holds the root.
                List<String> list = new Stack<>();
                while (node != null) {
                    Selection sel = node.getSelection();
                    if (sel != null) {
                        list.add(sel.getImage().getFilename());
                    } else {
                        list.add(AppImage.FOLDER.getFilename());
                    }
                    node = node.getParent();
                }

                return list;
            } catch (Exception e) {
                throw asIOException(e);
            }
        }

    }

    /**
     * Counterpart of applyFilter that removes the named file filter rule from the node. Like
     * applyFilter, it returns true whenever no exception occurs and does not save the selection.
     */
    public boolean removeFilter(int sessionID, String path, String filterName) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized (this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = svc.getFileNode(new File(path));
                SelectionRule rule = svc.getNamedFileFilters().get(filterName);
                svc.removeRule(node, rule);
            } catch (Exception e) {
                throw asIOException(e);
            }

            return true;
        }
    }

    /**
     * Lists every filter known to the filter manager as a map with "name" and "definition", in the
     * order getAll returns them. No authentication call is made here.
     */
    public List<Map<String, String>> getFilters(int sessionID) {
        synchronized (this.fsSession) {
            FilterI[] filters = this.getFilterManager().getAll();
            List<Map<String, String>> filterList = new ArrayList<>(filters.length);

            for (int i = 0; i < filters.length; ++i) {
                Map<String, String> filter = new HashMap<>();
                filter.put("name", filters[i].getName());
                filter.put("definition", filters[i].getDefinition());
                filterList.add(filter);
            }

            return filterList;
        }
    }

    /**
     * Asks the tree service to create a named file filter from the spec. The result is true only
     * when the service returned a rule. Exceptions propagate unwrapped because the method declares
     * Exception.
     */
    public boolean addFilterSpec(int sessionId, String name, String spec) throws Exception {
        RpcServiceProxy.authenticate("Selection");

        synchronized(this.fsSession) {
            SelectionTreeI svc = this.getBackupTreeService();
            SelectionRule filter = svc.createNamedFileFilter(name, spec);
            return filter != null;
        }
    }

    /**
     * Looks the filter up by name, removes it from the filter manager and saves the manager. It
     * returns true whenever nothing throws.
     */
    public boolean removeFilterSpec(int sessionId, String name) throws IOException {
        RpcServiceProxy.authenticate("Selection");

        synchronized(this.fsSession) {
            FilterManagerI fm = this.getFilterManager();
            fm.removeFilter(fm.getFilter(name));
            fm.save();
            return true;
        }
    }

    /**
     * The select string is parsed before authentication and outside the try, so a parse failure
     * reaches the caller unwrapped. The parsed value picks INCLUDE, EXCLUDE or DESELECT. Any other
     * value leaves result null.
     */
    public Map<String, Object> setFileSelection(int sessionID, String path, int index, String select) throws IOException {
        XmlNodeSelector.Selected sel = XmlNodeSelector.Selected.parse(select);

        RpcServiceProxy.authenticate("Selection");
        synchronized(this.fsSession) {
            try {
                File file = new File(path);
                SelectionFlagSet result = null;
                switch(sel) {
                    case INCLUDED:
                        result = this.getBackupTreeService().setFileSelection(file, INCLUDE);
                        break;
                    case EXCLUDED:
                        result = this.getBackupTreeService().setFileSelection(file, EXCLUDE);
                        break;
                    case UNSELECTED:
                        result = this.getBackupTreeService().setFileSelection(file, DESELECT);
                        break;
                    default:
                        break;
                }

                // The file is wrapped with the flag set just returned by the service, and index
                // becomes the "row" key. getFileAttribs reads flags only when the object is
                // Selectable. The selection is saved after the attributes are built, so a save
                // failure discards the built map and is reported as IOException.
                Map<String, Object> fileAttributes = this.getFileAttribs(new FileBean(file, result), index);
                this.getBackupTreeService().saveSelection();
                return fileAttributes;
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Validation comes before authentication. A blank folder throws IllegalArgumentException, not
     * IOException. A null or empty file list, or a folder that is missing or is not a directory,
     * gives an empty list. Names are resolved relative to the folder.
     */
    public List<Map<String, Object>> setFileListSelection(int sessionID, String folder, String select, List<String> files) throws IOException {
        if (!StringUtils.hasText(folder)) {
            throw new IllegalArgumentException("Folder must be specified");
        } else if (files != null && files.size() != 0) {
            File dir = new File(folder);
            if (dir.exists() && dir.isDirectory()) {
                XmlNodeSelector.Selected sel = XmlNodeSelector.Selected.parse(select);

                RpcServiceProxy.authenticate("Selection");
                synchronized(this.fsSession) {
                    try {
                        SelectionTreeI service = this.getBackupTreeService();
                        Vector<Map<String, Object>> result = new Vector<>(files.size());

                        for (String filename : files) {
                            File file = new File(dir, filename);
                            // Names that do not exist on disk are skipped silently. The result can
                            // therefore be shorter than the input, and its entries do not line up
                            // with the input positions.
                            if (!file.exists()) {
                                continue;
                            }

                            SelectionFlagSet newSelection = null;
                            switch(sel) {
                                case INCLUDED:
                                    newSelection = service.setFileSelection(file, INCLUDE);
                                    break;
                                case EXCLUDED:
                                    newSelection = service.setFileSelection(file, EXCLUDE);
                                    break;
                                case UNSELECTED:
                                    newSelection = service.setFileSelection(file, DESELECT);
                                    break;
                                default:
                                    break;
                            }

                            // Index -1 keeps getFileAttribs from adding a "row" key, because
                            // positions are not tracked in the batch.
                            result.add(this.getFileAttribs(new FileBean(file, newSelection), -1));
                        }

                        // One save covers the whole batch. A failure on any file aborts the loop
                        // before this point, so none of the batch is saved.
                        service.saveSelection();
                        return result;
                    } catch (Exception e) {
                        throw asIOException(e);
                    }
                }
            } else {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Unlike setFileSelection, this works on the tree node. A path with no node fails with an
     * IOException naming the absolute path. The returned attributes include the parent's local
     * filters as "ifilter".
     */
    public Map<String, String> setFolderSelection(int sessionID, String path, String select) throws IOException {
        XmlNodeSelector.Selected sel = XmlNodeSelector.Selected.parse(select);

        RpcServiceProxy.authenticate("Selection");
        synchronized(this.fsSession) {
            try {
                SelectionTreeI service = this.getBackupTreeService();
                File file = new File(path);
                BackupTreeNode node = service.getFileNode(file);
                if (node == null) {
                    throw new IOException("File not found: " + file.getAbsolutePath());
                } else {
                    SelectionFlagSet result = null;
                    switch(sel) {
                        case INCLUDED:
                            result = service.setSelection(node, INCLUDE);
                            break;
                        case EXCLUDED:
                            result = service.setSelection(node, EXCLUDE);
                            break;
                        case UNSELECTED:
                            result = service.setSelection(node, DESELECT);
                            break;
                        default:
                            break;
                    }

                    // The flag set returned by the service is stored back on the node, because
                    // getFolderAttribs reads the node's own flag sets to choose the icon and
                    // attribs. If the selection value matched no case, null is stored.
                    node.setSelectionFlagSet(result);
                    Map<String, String> folderAttributes = this.getFolderAttribs(service, node, node.getParent());
                    service.saveSelection();
                    return folderAttributes;
                }
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * True applies INCLUDE. False applies DESELECT, so turning inclusion off clears the user
     * choice rather than excluding the path. The method returns true whenever no exception occurs.
     */
    public boolean setPathInclusion(int sessionID, String path, boolean included) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized(this.fsSession) {
            try {
                this.getBackupTreeService().setFileSelection(new File(path), included ? INCLUDE : DESELECT);
                this.getBackupTreeService().saveSelection();
            } catch (Exception e) {
                throw asIOException(e);
            }

            return true;
        }
    }

    /**
     * Deselects the node for the path through the service and saves, returning true whenever no
     * exception occurs.
     */
    public boolean clearSelection(int sessionID, String path) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized(this.fsSession) {
            try {
                SelectionTreeI srv = this.getBackupTreeService();
                BackupTreeNode node = srv.getFileNode(new File(path));
                srv.deselect(node);
                srv.saveSelection();
            } catch (Exception e) {
                throw asIOException(e);
            }

            return true;
        }
    }

    /**
     * True applies EXCLUDE. False applies DESELECT, so turning exclusion off clears the choice
     * instead of including the path.
     */
    public boolean setPathExclusion(int sessionID, String path, boolean excluded) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized(this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                svc.setFileSelection(new File(path), excluded ? EXCLUDE : DESELECT);
                svc.saveSelection();
            } catch (Exception e) {
                throw asIOException(e);
            }

            return true;
        }
    }

    /**
     * Read-only and without authentication. The node and its parent are both looked up by path so
     * the parent's local filters can be reported as "ifilter".
     */
    public Map<String, String> getFolderAttributes(int sessionID, String path) throws IOException {
        synchronized(this.fsSession) {
            try {
                File f = new File(path);
                File p = f.getParentFile();
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = svc.getFileNode(f);
                BackupTreeNode parent = svc.getFileNode(p);
                return this.getFolderAttribs(svc, node, parent);
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Returns the names of the non-global rules on the node, each followed by ';', or an empty string.
     */
    private String getLocalFilters(SelectionTreeI service, BackupTreeNode node) throws Exception {
        if (node == null) {
            return "";
        } else {
            SelectionFlagSet sel = node.getSelectionFlagSets();
            if (sel == null) {
                return "";
            } else {
                boolean hasFilters = false;

                // Flag sets produced by calculation up or down the tree, by a profile, by an
                // administrator or by filtering do not count. If no other flag set is present, the
                // node has no rule worth listing and the rule lookup is skipped. For example, a
                // node whose only flag set contains FILTERED gives an empty string.
                for (Set<NodeFlag> flags : sel.getFlagSets()) {
                    if (flags != null && !flags.contains(NodeFlag.CALC_DOWNSTREAM) && !flags.contains(NodeFlag.CALC_UPSTREAM) && !flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && !flags.contains(NodeFlag.FILTERED)) {
                        hasFilters = true;
                        break;
                    }
                }

                if (!hasFilters) {
                    return "";
                } else {
                    // Global filters are stripped from the node's rule set, so only rules set on
                    // this node are named. Two remaining rules named "tmp" and "logs" give
                    // "tmp;logs;", with a trailing separator after each name.
                    SelectionRuleSet tmp = node != null ? SelectionRuleSet.removeGlobalFilters(service.getRules(node)) : null;
                    SelectionRule[] filters = tmp != null ? tmp.getRules() : null;
                    if (filters != null && filters.length != 0) {
                        StringBuilder result = new StringBuilder();

                        for (SelectionRule rule : filters) {
                            result.append(rule.getName());
                            result.append(";");
                        }

                        return result.toString();
                    } else {
                        return "";
                    }
                }
            }
        }
    }

    /**
     * Resolves the parent's local filter names first, so callers that hold only nodes can use the
     * string-based overload.
     */
    private Map<String, String> getFolderAttribs(SelectionTreeI service, BackupTreeNode node, BackupTreeNode parent) throws IOException {
        try {
            String parentFilters = this.getLocalFilters(service, parent);
            return this.getFolderAttribs(service, node, parentFilters);
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /**
     * Builds the attribute map for one node. "name" is the node's object path. "ifilter" and
     * "filter" are added only when the parent or the node has local filters. "icon" is an image
     * file name. "attribs" is the selection's console icon flags followed by any extra characters.
     * The Selection is picked from the node's flag sets by node type.
     */
    private Map<String, String> getFolderAttribs(SelectionTreeI service, BackupTreeNode node, String parentFilters, char... extraAttribs) throws IOException {
        HashMap<String, String> result = new HashMap<>(5);
        // The buffer stays empty when there is no selection and no extra characters, so "attribs"
        // is then an empty string rather than absent.
        StringBuilder buf = new StringBuilder(0);
        try {
            result.put("name", node.getObjectPath());
            if (StringUtils.hasText(parentFilters)) {
                result.put("ifilter", parentFilters);
            }

            String filters = this.getLocalFilters(service, node);
            if (StringUtils.hasText(filters)) {
                result.put("filter", filters);
            }

            BackupTreeNodeType type = node.getNodeType();
            SelectionFlagSet selfs = node.getSelectionFlagSets();
            Selection sel = selfs != null ? selfs.getSelection(type) : null;
            if (sel != null) {
                buf.append(sel.getConsoleIconFlags());
                result.put("icon", sel.getImage().getFilename());
            } else if (type != null) {
                switch(type) {
                    case FILE:
                        result.put("icon", AppImage.FILE.getFilename());
                        break;
                    case FOLDER:
                        result.put("icon", AppImage.FOLDER.getFilename());
                        break;
                    case VOLUME:
                        result.put("icon", AppImage.DISK.getFilename());
                        break;
                    case NETWORK:
                        result.put("icon", AppImage.UNC_SHARE.getFilename());
                        break;
                    case COMPUTER:
                        result.put("icon", AppImage.SERVER.getFilename());
                        break;
                    case PLUGIN:
                        result.put("icon", AppImage.PLUGIN_DESELECTED.getFilename());
                        break;
                    case PLUGIN_NODE:
                        result.put("icon", AppImage.PLUGIN_DESELECTED.getFilename());
                        break;
                    case PLUGIN_ITEM:
                        result.put("icon", AppImage.FILE.getFilename());
                        break;
                    default:
                        break;
                }
            } else {
                result.put("icon", AppImage.FILE.getFilename());
            }

            // Callers that pass no extra characters get an empty varargs array, which adds
            // nothing. getPluginAttribs passes exactly one letter.
            if (extraAttribs != null) {
                for (char attrib : extraAttribs) {
                    buf.append(attrib);
                }
            }

            result.put("attribs", buf.toString());
            return result;
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /**
     * Appends a one-letter kind marker to attribs: 'X' for a plugin root, 'Y' for a plugin node,
     * 'Z' for a plugin item, and 'X' for any other type. getPluginNode reads these same letters.
     * "name" is then replaced by the node's short name instead of its object path, and "id" is
     * added.
     */
    private Map<String, String> getPluginAttribs(SelectionTreeI service, BackupTreeNode node, String parentFilters) throws IOException {
        char type;
        switch(node.getNodeType()) {
            case PLUGIN:
                type = 'X';
                break;
            case PLUGIN_NODE:
                type = 'Y';
                break;
            case PLUGIN_ITEM:
                type = 'Z';
                break;
            default:
                type = 'X';
        }

        Map<String, String> result = this.getFolderAttribs(service, node, parentFilters, new char[]{type});
        result.put("name", node.getName());
        result.put("id", node.getID());
        return result;
    }

    /**
     * Derives a display type from the file itself. A directory is a folder, or a volume or network
     * share when FileUtils says so by path. Anything else is a file. Selection data is read only
     * when the File object is Selectable. Values are Integer, Date and String, hence the
     * Object-valued map.
     */
    private Map<String, Object> getFileAttribs(File file, int index) {
        NodeFlag type = NodeFlag.FILE;
        if (file.isDirectory()) {
            type = NodeFlag.FOLDER;
            String path = file.getAbsolutePath();
            if (FileUtils.isVolume(path)) {
                type = NodeFlag.VOLUME;
            } else if (FileUtils.isNetworkShare(path)) {
                type = NodeFlag.NETWORK;
            }
        }

        SelectionFlagSet selfs = file instanceof Selectable ? ((Selectable)file).getSelectionFlagSets() : null;
        Selection sel = selfs != null ? selfs.getSelection(type) : null;
        int iconIndex = sel != null ? sel.getConsoleIconIndex() : 0;
        Map<String, Object> result = new HashMap<>(5);
        // "row" appears only for a non-negative index, so batch results built with -1 carry no
        // row.
        if (index >= 0) {
            result.put("row", index);
        }

        result.put("name", file.getName());
        result.put("iconidx", iconIndex);
        // "usersel" falls back to 0 when there are no selection flags, just as "iconidx" does.
        result.put("usersel", selfs != null ? selfs.getConsoleUserSelectionState() : 0);
        // size in KB, at least 1 for any non-empty file
        Integer size = file.length() > 0L ? (int)Math.max(1L, file.length() / 1024L) : 0;
        // Worked values: a 500-byte file is reported as 1, a 5000-byte file as 4 because the
        // division rounds down, and an empty file as 0.
        result.put("size", size);
        // File.lastModified returns 0 for a file that does not exist, which gives the epoch date
        // here.
        result.put("date", new Date(file.lastModified()));
        if (sel != null) {
            result.put("icon", sel.getImage().getFilename());
        } else {
            // The default branch gives the file icon to any other type.
            switch(type) {
                case FILE:
                    result.put("icon", AppImage.FILE.getFilename());
                    break;
                case FOLDER:
                    result.put("icon", AppImage.FOLDER.getFilename());
                    break;
                case VOLUME:
                    result.put("icon", AppImage.DISK.getFilename());
                    break;
                case NETWORK:
                    result.put("icon", AppImage.UNC_SHARE.getFilename());
                    break;
                default:
                    result.put("icon", AppImage.FILE.getFilename());
            }
        }

        return result;
    }

    /**
     * Uses a fresh session name and makes one getFoldersChunk call with Integer.MAX_VALUE as the
     * upper bound. It reads only the chunk returned, unlike loadBranches which loops. No
     * authentication call is made.
     */
    public Vector<Map<String, String>> getDirs(int sessionID, String path) throws IOException {
        synchronized(this.fsSession) {
            SelectionTreeI svc = this.getBackupTreeService();
            String session = getNewChunkSession();
            File folder = new File(path);
            Vector<Map<String, String>> result = new Vector<>();

            try {
                FileSet chunk = svc.getFoldersChunk(session, folder, false, MIN_CHUNK_SIZE, Integer.MAX_VALUE, BackupSetIdUtils.getDefaultInstance());
                if (chunk != null) {
                    BackupTreeNode parent = svc.getFileNode(folder);
                    // The parent's local filters are computed once and shared by every entry, each
                    // of which reports them as "ifilter".
                    String parentFilters = this.getLocalFilters(svc, parent);
                    File[] files = chunk.getFiles();

                    for (File file : files) {
                        Selectable sel = file instanceof Selectable ? (Selectable)file : null;
                        // Builds a temporary folder node under the parent for each returned file,
                        // using the file as the Selectable source of its selection and no extra
                        // flags. The node exists only to format attributes.
                        BackupTreeNode node = new BackupTreeNode(parent, BackupTreeNodeType.FOLDER, file.getName(), sel, new NodeFlag[0]);
                        Map<String, String> attribs = this.getFolderAttribs(svc, node, parentFilters);
                        result.add(attribs);
                    }
                }
            } catch (Exception e) {
                throw asIOException(e);
            }

            return result;
        }
    }

    /**
     * Builds a plugin node from its name and id paths. The attribs must contain 'X' (plugin root),
     * 'Y' (plugin node) or 'Z' (plugin item).
     */
    private BackupTreeNode getPluginNode(String namePath, String idPath, String attribs) {
        if (attribs == null) {
            throw new IllegalArgumentException("Attribs must be specified");
        } else {
            // Backslashes become forward slashes, so either separator works in both paths.
            // String.split then drops trailing empty segments, so "a/b/" behaves like "a/b".
            namePath = namePath.replaceAll("\\\\", "/");
            idPath = idPath.replaceAll("\\\\", "/");
            String[] nameParts = namePath.split("/");
            String[] idParts = idPath.split("/");
            if (nameParts != null && nameParts.length != 0) {
                // The name path and the id path must have the same number of segments, because
                // each name segment is paired with the id at the same position.
                if (idParts != null && idParts.length == nameParts.length) {
                    String name = nameParts[nameParts.length - 1];
                    String id = idParts[idParts.length - 1];
                    int i;
                    // Letters are checked in the order X, Y, Z, so attribs holding several letters
                    // is treated by the first one found in that order. For a root, exactly one
                    // segment is allowed and the node has no parent.
                    if (attribs.indexOf('X') >= 0) {
                        if (nameParts.length != 1) {
                            throw new IllegalArgumentException("For plugin root node, the path may not contain seperator characters");
                        } else {
                            return new BackupTreeNode(null, BackupTreeNodeType.PLUGIN, name, id, EnumSet.of(NodeFlag.PLUGIN));
                        }
                    } else if (attribs.indexOf('Y') >= 0) {
                        if (nameParts.length <= 1) {
                            throw new IllegalArgumentException("For plugin nodes other than the root, the path must contain at least one seperator character");
                        } else {
                            // The first segment is rebuilt recursively as the plugin root. With
                            // "Y" and "a/b/c", the chain is root a, then plugin nodes b and c, and
                            // c is returned.
                            BackupTreeNode result = this.getPluginNode(nameParts[0], idParts[0], "X");

                            for(i = 1; i < nameParts.length; ++i) {
                                result = new BackupTreeNode(result, BackupTreeNodeType.PLUGIN_NODE, nameParts[i], idParts[i], EnumSet.of(NodeFlag.PLUGIN_NODE));
                            }

                            return result;
                        }
                    } else if (attribs.indexOf('Z') >= 0) {
                        if (nameParts.length <= 1) {
                            throw new IllegalArgumentException("For plugin items, the path must contain at least one seperator character");
                        } else {
                            // With "Z" and "a/b/c", the chain is root a and plugin node b, and c
                            // becomes the returned plugin item. With "a/c", the item sits directly
                            // under the root.
                            BackupTreeNode result = this.getPluginNode(nameParts[0], idParts[0], "X");

                            for(i = 1; i < nameParts.length - 1; ++i) {
                                result = new BackupTreeNode(result, BackupTreeNodeType.PLUGIN_NODE, nameParts[i], idParts[i], EnumSet.of(NodeFlag.PLUGIN_NODE));
                            }

                            return new BackupTreeNode(result, BackupTreeNodeType.PLUGIN_ITEM, nameParts[nameParts.length - 1], idParts[idParts.length - 1], EnumSet.of(NodeFlag.PLUGIN_ITEM));
                        }
                    } else {
                        throw new IllegalArgumentException("All plugin nodes must contain 'X','Y' or'Z' in attribs");
                    }
                } else {
                    throw new IllegalArgumentException("Plugin node id path is invalid");
                }
            } else {
                throw new IllegalArgumentException("Plugin node name path is invalid");
            }
        }
    }

    /**
     * Rebuilds the plugin node from its paths, then collects its children chunk by chunk. The
     * session key is fixed per RPC session as "CONSOLE_PLUGIN_N:" plus the session ID, not a fresh
     * chunk session. Entries get no parent filters.
     */
    public Vector<Map<String, String>> getPluginNodes(int sessionID, String namePath, String idPath, String attribs) throws IOException {
        synchronized(this.fsSession) {
            Vector<Map<String, String>> result;
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = this.getPluginNode(namePath, idPath, attribs);
                result = new Vector<>();

                BackupTreeNodeSet nodeSet;
                BackupTreeNode[] nodes;
                do {
                    nodeSet = svc.getBranchesChunk("CONSOLE_PLUGIN_N:" + sessionID, node, MIN_PLUGIN_CHUNK, MAX_PLUGIN_CHUNK);
                    if (nodeSet == null) {
                        break;
                    }

                    nodes = nodeSet.getNodes();
                    if (nodes == null || nodes.length == 0) {
                        break;
                    }

                    for(int i = 0; i < nodes.length; ++i) {
                        Map<String, String> nodeAttribs = this.getPluginAttribs(svc, nodes[i], "");
                        result.add(nodeAttribs);
                    }
                } while(nodes != null && nodes.length >= MIN_PLUGIN_CHUNK);
            } catch (Exception e) {
                throw asIOException(e);
            }

            return result;
        }
    }

    /**
     * Rebuilds the node from its paths and returns the plugin metadata the tree service gives for
     * the GLADE type.
     */
    public String getPluginMetaData(int sessionID, String namePath, String idPath, String attribs) throws IOException {
        synchronized(this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = this.getPluginNode(namePath, idPath, attribs);
                return svc.getPluginMetaData(node, MetaDataType.GLADE);
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Pulls the plugin's data in pieces, appending each one. Every call uses the same key,
     * "CONSOLE_PLUGIN_D:" plus the session ID. The loop ends at the first chunk that
     * StringUtils.hasText rejects.
     */
    public String getPluginData(int sessionID, String namePath, String idPath, String attribs) throws IOException {
        synchronized(this.fsSession) {
            String data;
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = this.getPluginNode(namePath, idPath, attribs);
                StringBuilder result = new StringBuilder();

                String text;
                do {
                    text = svc.getPluginDataChunk("CONSOLE_PLUGIN_D:" + sessionID, node, null);
                    result.append(text);
                } while(StringUtils.hasText(text));

                data = result.toString();
            } catch (Exception e) {
                throw asIOException(e);
            }

            return data;
        }
    }

    /**
     * Rebuilds the node from its name and id paths, applies the parsed selection, and stores the
     * returned flag set on the node so getPluginAttribs reports the new state. An unmatched
     * selection value leaves the node unchanged.
     */
    public Map<String, String> setPluginSelection(int sessionID, String namePath, String idPath, String attribs, String select) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        synchronized(this.fsSession) {
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                BackupTreeNode node = this.getPluginNode(namePath, idPath, attribs);
                XmlNodeSelector.Selected sel = XmlNodeSelector.Selected.parse(select);
                switch(sel) {
                    case INCLUDED:
                        node.setSelectionFlagSet(svc.setSelection(node, INCLUDE));
                        break;
                    case EXCLUDED:
                        node.setSelectionFlagSet(svc.setSelection(node, EXCLUDE));
                        break;
                    case UNSELECTED:
                        node.setSelectionFlagSet(svc.setSelection(node, DESELECT));
                        break;
                    default:
                        break;
                }

                return this.getPluginAttribs(svc, node, "");
            } catch (Exception e) {
                throw asIOException(e);
            }
        }
    }

    /**
     * Collects all child nodes of the parent under one fresh session name. The loop stops on a
     * null set or a chunk shorter than MIN_CHUNK_SIZE. For example, chunks of 2000, 2000 and 120
     * give 4120 nodes. A chunk of exactly 250 causes another request.
     */
    private BackupTreeNode[] loadBranches(SelectionTreeI service, BackupTreeNode parent) throws IOException {
        try {
            String session = getNewChunkSession();
            List<BackupTreeNode> result = new ArrayList<>(50);
            boolean done = false;

            while(true) {
                BackupTreeNodeSet nodeSet = service.getBranchesChunk(session, parent, MIN_CHUNK_SIZE, MAX_CHUNK_SIZE);
                BackupTreeNode[] nodes = nodeSet != null ? nodeSet.getNodes() : null;
                if (nodes != null) {
                    for (BackupTreeNode node : nodes) {
                        result.add(node);
                    }
                }

                // a short chunk means there are no more branches
                done = nodes == null || nodes.length < MIN_CHUNK_SIZE;
                if (done) {
                    return result.toArray(new BackupTreeNode[result.size()]);
                }
            }
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /**
     * Lists the top of the tree without authentication or the fsSession lock. A COMPUTER root is
     * expanded one level through loadBranches, and its folder, volume, network and plugin children
     * are listed. Roots of those four types are listed directly, and any other type is skipped. No
     * parent filters are passed.
     */
    public Vector<Map<String, String>> getFilesystemRoots(int sessionID) throws IOException {
        SelectionTreeI svc = getBackupTreeService();
        BackupTreeNodeSet nodeSet = svc.getRootNodes(null);
        BackupTreeNode[] nodes = nodeSet != null ? nodeSet.getNodes() : null;
        if (nodes != null && nodes.length != 0) {
            Vector<Map<String, String>> result = new Vector<>(nodes.length);

            for (BackupTreeNode node : nodes) {
                switch(node.getNodeType()) {
                    case COMPUTER:
                        BackupTreeNode[] branches = this.loadBranches(svc, node);

                        for (BackupTreeNode branch : branches) {
                            switch(branch.getNodeType()) {
                                case FOLDER:
                                case VOLUME:
                                case NETWORK:
                                    result.add(this.getFolderAttribs(svc, branch, ""));
                                    break;
                                case PLUGIN:
                                    result.add(this.getPluginAttribs(svc, branch, ""));
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case FOLDER:
                    case VOLUME:
                    case NETWORK:
                        result.add(this.getFolderAttribs(svc, node, ""));
                        break;
                    case PLUGIN:
                        result.add(this.getPluginAttribs(svc, node, ""));
                        break;
                    default:
                        break;
                }
            }

            return result;
        } else {
            // No root nodes gives an empty Vector rather than null.
            return new Vector<>(1);
        }
    }

    /**
     * Only UNC paths starting with two backslashes are accepted; anything else, including an empty
     * string, returns false before charAt could run on it. The path is lower-cased and given a
     * trailing backslash, so "\\Server\Share" is stored as "\\server\share\". The add flag is not
     * read.
     */
    public boolean addNetworkVolume(int sessionID, String newPath, boolean add) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        if (!newPath.startsWith("\\\\")) {
            return false;
        } else {
            newPath = newPath.toLowerCase();
            synchronized(this.fsSession) {
                SelectionTreeI svc = this.getBackupTreeService();
                // The length is at least two here, because the path passed the prefix check, so
                // reading the last character is in range.
                if (newPath.charAt(newPath.length() - 1) != '\\') {
                    newPath = newPath + '\\';
                }

                try {
                    svc.addNetworkFolder(newPath);
                } catch (Exception e) {
                    throw asIOException(e);
                }

                return true;
            }
        }
    }

    /**
     * Applies the same lower-casing and trailing backslash as addNetworkVolume, so a path removed
     * here has the same form as one added there.
     */
    public boolean removeNetworkVolume(int sessionID, String path) throws IOException {
        RpcServiceProxy.authenticate("Selection");
        if (!path.startsWith("\\\\")) {
            return false;
        } else {
            path = path.toLowerCase();
            synchronized(this.fsSession) {
                SelectionTreeI svc = this.getBackupTreeService();
                if (path.charAt(path.length() - 1) != '\\') {
                    path = path + '\\';
                }

                try {
                    svc.removeNetworkFolder(path);
                } catch (Exception e) {
                    throw asIOException(e);
                }

                return true;
            }
        }
    }

    /**
     * Gathers network volume names from every backup set the service lists. The HashSet drops
     * names that appear in several sets, so the order of the result is not defined. Arrays.asList
     * gives a fixed-size list.
     */
    public List<String> listNetworkVolumes(int sessionID) throws Exception {
        RpcServiceProxy.authenticate("Selection");
        Set<String> networkVolumes = new HashSet<>();
        synchronized(this.fsSession) {
            SelectionTreeI svc = this.getBackupTreeService();
            BackupSetList ids = svc.listBackupSets();

            for (BackupSetId id : ids.list()) {
                BackupSetI set = svc.getBackupSetI(id);
                networkVolumes.addAll(this.getNetworkVolumes(set));
            }
        }

        return Arrays.asList(networkVolumes.toArray(new String[networkVolumes.size()]));
    }

    /**
     * Only direct children of the set's computer node that have the NETWORK type are collected,
     * each name once.
     */
    private List<String> getNetworkVolumes(BackupSetI set) throws Exception {
        List<String> networkVolumes = new ArrayList<>();
        SelectionNode computer = set.getComputerNode();

        for (SelectionNode node : computer.getChildren()) {
            if (node.getNodeType() == BackupTreeNodeType.NETWORK) {
                String name = node.getName();
                if (!networkVolumes.contains(name)) {
                    networkVolumes.add(name);
                }
            }
        }

        return networkVolumes;
    }

    /**
     * Never throws from the try: any failure is logged and gives false. Anything thrown by
     * authenticate is outside the try and is not turned into false. Every named file under the
     * folder gets the same toggle, and the result is true if at least one file changed.
     */
    public boolean toggleFileExclusion(int sessionID, String path, List<String> files) {
        RpcServiceProxy.authenticate("Selection");

        try {
            synchronized(this.fsSession) {
            if (files != null && files.size() != 0) {
                SelectionTreeI svc = this.getBackupTreeService();
                File folder = new File(path);
                int success = 0;
                // the selection applied to the first file is reused for the rest
                SelectionFlagSet set = null;

                for (String name : files) {
                    File file = new File(folder, name);
                    // The toggle is chosen from the first file whose change succeeds. The first
                    // flag set that is user-made (not filtered, profiled or administrator) and
                    // persistent decides it: if that set is excluded the toggle is DESELECT,
                    // otherwise EXCLUDE. With no such set, or no flags, EXCLUDE is used. For
                    // example, if the first file was excluded by the user, every listed file is
                    // deselected.
                    SelectionFlagSet flagSet = set;
                    if (flagSet == null) {
                        BackupTreeNode node = svc.getFileNode(file);
                        SelectionFlagSet cur = node.getSelectionFlagSets();
                        if (cur != null) {
                            Set<NodeFlag>[] flagSets = cur.getFlagSets();
                            if (flagSets != null) {
                                for (Set<NodeFlag> flags : flagSets) {
                                    if (flags != null && !flags.contains(NodeFlag.FILTERED) && !flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && flags.contains(NodeFlag.PERSISTENT)) {
                                        if (flags.contains(NodeFlag.EXCLUDED)) {
                                            flagSet = DESELECT;
                                        } else {
                                            flagSet = EXCLUDE;
                                        }
                                        break;
                                    }
                                }
                            }

                            if (flagSet == null) {
                                flagSet = EXCLUDE;
                            }
                        } else {
                            flagSet = EXCLUDE;
                        }
                    }

                    // An IOException aborts the whole call before saveSelection, and the outer
                    // catch returns false. Other failures are logged and skipped. Because set is
                    // assigned only after a success, a failed first file lets the next file choose
                    // the toggle from its own state.
                    try {
                        svc.setFileSelection(file, flagSet);
                    } catch (IOException e) {
                        throw e;
                    } catch (InvocationTargetException e) {
                        Logger.getLogger(BackupSelectionRpcImpl.class).error(e.getTargetException());
                        continue;
                    } catch (Exception e) {
                        Logger.getLogger(BackupSelectionRpcImpl.class).error(e);
                        continue;
                    }

                    set = flagSet;
                    ++success;
                }

                svc.saveSelection();
                return success > 0;
            } else {
                return false;
            }
            }
        } catch (Exception e) {
            Logger.getLogger(BackupSelectionRpcImpl.class).error(e);
            return false;
        }
    }

    /**
     * Mirror of toggleFileExclusion for inclusion. A first qualifying flag set that is included
     * gives DESELECT; otherwise, or with no qualifying set, INCLUDE is applied to every file. The
     * same failure and success rules apply.
     */
    public boolean toggleFileInclusion(int sessionID, String path, List<String> files) {
        RpcServiceProxy.authenticate("Selection");

        try {
            synchronized(this.fsSession) {
            if (files != null && files.size() != 0) {
                SelectionTreeI svc = this.getBackupTreeService();
                File folder = new File(path);
                int success = 0;
                // the selection applied to the first file is reused for the rest
                SelectionFlagSet set = null;

                for (String name : files) {
                    File file = new File(folder, name);
                    SelectionFlagSet flagSet = set;
                    if (flagSet == null) {
                        BackupTreeNode node = svc.getFileNode(file);
                        SelectionFlagSet cur = node.getSelectionFlagSets();
                        if (cur != null) {
                            Set<NodeFlag>[] flagSets = cur.getFlagSets();
                            if (flagSets != null) {
                                for (Set<NodeFlag> flags : flagSets) {
                                    if (flags != null && !flags.contains(NodeFlag.FILTERED) && !flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && flags.contains(NodeFlag.PERSISTENT)) {
                                        if (flags.contains(NodeFlag.INCLUDED)) {
                                            flagSet = DESELECT;
                                        } else {
                                            flagSet = INCLUDE;
                                        }
                                        break;
                                    }
                                }
                            }

                            if (flagSet == null) {
                                flagSet = INCLUDE;
                            }
                        } else {
                            flagSet = INCLUDE;
                        }
                    }

                    try {
                        svc.setFileSelection(file, flagSet);
                    } catch (IOException e) {
                        throw e;
                    } catch (InvocationTargetException e) {
                        Logger.getLogger(BackupSelectionRpcImpl.class).error(e.getTargetException());
                        continue;
                    } catch (Exception e) {
                        Logger.getLogger(BackupSelectionRpcImpl.class).error(e);
                        continue;
                    }

                    set = flagSet;
                    ++success;
                }

                svc.saveSelection();
                return success > 0;
            } else {
                return false;
            }
            }
        } catch (Exception e) {
            Logger.getLogger(BackupSelectionRpcImpl.class).error(e);
            return false;
        }
    }

    /**
     * Reads a single chunk under a fresh session name, with Integer.MAX_VALUE as the upper bound.
     * Rows are numbered from 0 in the order the chunk lists the files. No authentication call is
     * made.
     */
    public Vector<Map<String, Object>> getFiles(int sessionID, String path) throws IOException {
        synchronized(this.fsSession) {
            Vector<Map<String, Object>> result;
            try {
                SelectionTreeI svc = this.getBackupTreeService();
                String session = getNewChunkSession();
                File folder = new File(path);
                int index = 0;
                result = new Vector<>();
                FileSet chunk = svc.getFilesChunk(session, folder, false, false, MIN_CHUNK_SIZE, Integer.MAX_VALUE);

                if (chunk != null) {
                    File[] files = chunk.getFiles();

                    for (File file : files) {
                        Map<String, Object> fdata = this.getFileAttribs(file, index++);
                        result.add(fdata);
                    }
                }
            } catch (Exception e) {
                throw asIOException(e);
            }

            return result;
        }
    }

    /**
     * Failures are only logged, so the caller gets no signal that the active backup set did not
     * change.
     */
    public void setActiveBackupset(int sessionID, String backupSetGuid) {
        try {
            BackupSetManagerFactory.getInstance().setActiveBackupSet(backupSetGuid);
        } catch (Exception e) {
            logger.error("Error setting the active backup set", e);
        }

    }

    /**
     * Status codes: 1 when the folder is already listed, otherwise the code from
     * saveGlobalNamedFolderExclusions (0 saved, 2 not saved), and 4 for any exception. A null list
     * counts as empty. The new entry is added to a copy, so the list returned by ExcludedList is
     * not changed in place.
     */
    public int addGlobalNamedFolderExclusion(String folder) {
        try {
            List<String> result = ExcludedList.getInstance().getExcludedDirs();
            if (result == null) {
                result = new ArrayList<>(1);
            }

            if (result.contains(folder)) {
                return 1;
            } else {
                List<String> copy = new ArrayList<>(result);
                result = copy;
                result.add(folder);
                return saveGlobalNamedFolderExclusions(result);
            }
        } catch (Exception e) {
            return 4;
        }
    }

    /** Saves the folders as the global folder exclusions and reloads the filters that use them. */
    private int saveGlobalNamedFolderExclusions(List<String> folders) throws Exception {
        // The user setting is written and the user settings saved before ExcludedList is touched.
        // If that step throws, the excluded list is not updated.
        UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC.setValue(Manager.getInstance().getCoreFactory().getUserSettings(), Itq.from(folders).concat("*"));
        Manager.getInstance().getCoreFactory().saveUserSettings();
        ExcludedList ins = ExcludedList.getInstance();
        int ret;
        // Setting and saving the list happen while holding the ExcludedList instance's monitor, so
        // other code synchronizing on it does not see the new list before the save attempt.
        synchronized(ins) {
            ins.setExcludedFolders(folders);
            ret = ins.save() ? 0 : 2;
        }
        // The exclusions filter is reloaded and the global filters reset even when the save
        // returned false, so the running filters follow the new list either way.
        FilterManagerI filterManager = Manager.getInstance().getCoreFactory().getFilterManager();
        filterManager.reloadExclusionsFilter();
        BackupSetManagerFactory.getInstance().resetGlobalFilters(filterManager);
        return ret;
    }

    /**
     * Returns the list held by ExcludedList as given. The add and remove methods here treat a null
     * from it as empty.
     */
    public List<String> getGlobalNamedFolderExclusions() {
        return ExcludedList.getInstance().getExcludedDirs();
    }

    /**
     * Reads the ';'-separated "filetypes" property from the lock-down store. StringTokenizer skips
     * empty tokens, so "a;;b" gives [a, b]. A missing property gives an empty list, and any
     * exception gives null.
     */
    public List<String> getGlobalFileFilterExclusions() {
        try {
            Properties props = this.getSystem2Properties();
            String types = props.getProperty("filetypes");
            if (types != null) {
                StringTokenizer tok = new StringTokenizer(types, ";");
                return Itq.from(tok).cast(String.class).toList();
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole stored list with the given exclusions joined by ';'. Returns 0 after
     * saving, or 2 on any failure.
     */
    public int setGlobalFileFilterExclusions(int sessionID, List<String> exclusions) {
        try {
            Properties props = this.getSystem2Properties();
            props.setProperty("filetypes", Itq.from(exclusions).concat(";").toString());
            this.saveSystem2Properties(props);
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Returns 1 when the filter is already present, 0 after adding and saving, and 2 on any
     * failure. A null from getGlobalFileFilterExclusions ends in the catch and gives 2.
     */
    public int addGlobalFileFilterExclusion(String filter) {
        try {
            List<String> filters = this.getGlobalFileFilterExclusions();
            if (filters.contains(filter)) {
                return 1;
            } else {
                filters.add(filter);
                Properties props = this.getSystem2Properties();
                props.setProperty("filetypes", Itq.from(filters).concat(";").toString());
                this.saveSystem2Properties(props);
                return 0;
            }
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Returns 1 when the filter is not present, 0 after removing and saving, and 2 on any failure.
     */
    public int removeGlobalFileFilterExclusion(String filter) {
        try {
            List<String> filters = this.getGlobalFileFilterExclusions();
            if (!filters.contains(filter)) {
                return 1;
            } else {
                filters.remove(filter);
                Properties props = this.getSystem2Properties();
                props.setProperty("filetypes", Itq.from(filters).concat(";").toString());
                this.saveSystem2Properties(props);
                return 0;
            }
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Returns 1 when the folder is not listed. Otherwise it removes the folder from a copy and
     * returns the save code. A failure during the save gives 2 here, where
     * addGlobalNamedFolderExclusion gives 4. The lookup before the try is not covered by the
     * catch.
     */
    public int removeGlobalNamedFolderExclusion(String folder) {
        List<String> result = ExcludedList.getInstance().getExcludedDirs();
        if (result == null) {
            result = new ArrayList<>();
        }

        if (!result.contains(folder)) {
            return 1;
        } else {
            List<String> copy = new ArrayList<>(result);
            result = copy;
            result.remove(folder);
            try {
                return saveGlobalNamedFolderExclusions(result);
            } catch (Exception e) {
                return 2;
            }
        }
    }

    /**
     * Stores the date under "excludedate" in yyyy-MM-dd form, using the default time zone. Returns
     * 1 when nothing would change: the same formatted date is already stored, or null is passed
     * and no date is stored. Null removes the entry. Returns 0 after saving and 3 on any failure.
     */
    public int setGlobalDateFilterExclusion(Date exludeOlderThanDate) {
        try {
            Properties props = this.getSystem2Properties();
            if (exludeOlderThanDate != null) {
                DateFormat storeDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String fmt = storeDateFormat.format(exludeOlderThanDate);
                if (fmt.equals(props.get("excludedate"))) {
                    return 1;
                }

                props.put("excludedate", fmt);
            } else {
                if (props.getProperty("excludedate") == null) {
                    return 1;
                }

                props.remove("excludedate");
            }

            this.saveSystem2Properties(props);
            return 0;
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * Same codes as setGlobalDateFilterExclusion with null: 1 when no date is stored, 0 after
     * removal.
     */
    public int unsetGlobalDateFilterExclusion() {
        return this.setGlobalDateFilterExclusion(null);
    }

    /**
     * Returns the hex UIDs of registered plugins that expose a SelectionAdvisor reporting extra
     * invisible inclusions. Plugins without that interface are skipped. A failure is logged, and
     * the UIDs collected before it are still returned.
     */
    @Override
    public List<String> enumPluginsWithInvisibleInclusions() {
        List<String> result = new ArrayList<>();

        try {
            Plugin[] plugins = Manager.getInstance().getRegisteredPlugins();

            for (Plugin p : plugins) {
                SelectionAdvisor sa = PluginUtil.queryPluginInterface(p, SelectionAdvisor.class);
                if (sa != null && sa.extraInvisibleInclusions()) {
                    result.add(p.getHexUID());
                }
            }
        } catch (Exception e) {
            logger.error("Error determining whether any plug-ins have invisible inclusions.", e);
        }

        return result;
    }

    /**
     * All file type and date exclusions are read from the lock-down property store. Each change
     * reads a fresh Properties object, edits it, and writes it back through saveSystem2Properties.
     */
    private Properties getSystem2Properties() throws IOException {
        return PropertyStore.getLockDownPropertyStore().getProperties();
    }

    private void saveSystem2Properties(Properties props) throws IOException {
        Loader.saveLockdownSettings(props);
    }
}
