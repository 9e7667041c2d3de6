/*
 * Lists the entries directly inside one folder of a backup set and turns each entry into a
 * SelectableFile that carries selection flags and an expandable marker. The constructor finds the
 * selection node for the path and snapshots its rules. It also picks an entry predicate from the
 * folder, file and hidden options, skipping links in every variant, and precomputes the union of
 * the flags of all visible rules. execute clones the node, opens a directory iterator, runs
 * NodeScanOperation over it and closes the iterator afterwards. For each entry, NodeScanOperation
 * combines the flags of a matching child node found by binary search, the rule-book flags, the
 * flags inherited from the nearest ancestor and the visible-rule union, then passes the resulting
 * sequence to the Collector.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectableFile;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleBook;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Predicate;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Collects the files and folders directly below a selection node as SelectableFiles
 * together with their selection flags.
 */
public final class FileCollector extends Collector<SelectableFile>
{
    private static Logger log4j = Logger.getLogger(FileCollector.class);
    private final FileSystemNode scanTargetSelectionNode;
    private final SelectionRule[] scanTargetSelectionRules;
    //Union of the flags of all non-hidden rules, or null if none of them includes or excludes
    private final Set<NodeFlag> allRuleFlags;
    /**
     * When true, each listed folder is itself opened to see whether it has subfolders. When false,
     * every folder is marked expandable without being opened.
     */
    private final boolean checkExpandable;
    /**
     * Chosen once in the constructor and applied to every entry before any flags are computed.
     */
    private final Predicate<FileInfo> includeCondition;

    public FileCollector(final BackupSetI backupset, final String sessionId, String pathToScanFor, final boolean includeFolders,
                         final boolean includeFiles, final boolean includeHidden, final boolean checkExpandable) throws Exception
    {
        // The third argument joins the path with flagsToText, so a scan of folders only under
        // "/data" gives "/data#FOLDERS".
        super(backupset, sessionId, pathToScanFor + "#" + flagsToText(includeFolders, includeFiles));
        // May be null when no selection node exists for the path. In that case execute returns at
        // once and adds nothing.
        this.scanTargetSelectionNode = getBackupSet().findFileSystemSelectionNode(pathToScanFor, true, false);
        this.checkExpandable = checkExpandable;

        final Collection<SelectionRule> rules = (this.scanTargetSelectionNode != null) ? this.scanTargetSelectionNode.getAllRules() : null;
        // An empty array when there is no node or it has no rules, so the loop below adds no
        // flags.
        this.scanTargetSelectionRules = (rules != null) ? rules.toArray(new SelectionRule[rules.size()]) : new SelectionRule[0];
        // The four explicit branches cover the common option combinations. For example, files and
        // folders without hidden entries gives "neither hidden nor a link". The last branch
        // handles every other combination, and when neither files nor folders are wanted it
        // rejects every entry.
        if (includeFiles && includeFolders && includeHidden)
            includeCondition = new Predicate<FileInfo>() {
                public Boolean transform(FileInfo input) {
                    return !input.isLink();
                }
            };
        else if (includeFiles && includeFolders)
            includeCondition = new Predicate<FileInfo>() {
                public Boolean transform(FileInfo input) {
                    return !(input.isHidden() || input.isLink());
                }
            };
        else if (includeFiles && includeHidden)
            includeCondition = new Predicate<FileInfo>() {
                public Boolean transform(FileInfo input) {
                    return !input.isDirectory() && !input.isLink();
                }
            };
        else if (includeFolders && includeHidden)
            includeCondition = new Predicate<FileInfo>() {
                public Boolean transform(FileInfo input) {
                    return input.isDirectory() && !input.isLink();
                }
            };
        else
            includeCondition = new Predicate<FileInfo>() {
                public Boolean transform(FileInfo input) {
                    final boolean isDirectory = input.isDirectory();
                    return
                            !((!includeFolders && isDirectory)
                                    || (!includeFiles && !isDirectory)
                                    || (!includeHidden && input.isHidden())
                                    || (input.isLink())
                            );
                }
            };

        //Union of the flags of all non-hidden rules
        Set<NodeFlag> tmp = EnumSet.noneOf(NodeFlag.class);
        // Only visible rules contribute. Hidden rules, such as exclude rules and
        // ExactMatchExclusionRule, are skipped.
        for (SelectionRule rule : this.scanTargetSelectionRules) {
            if (!rule.isHidden()) {
                final Set<NodeFlag> tmpf = rule.getSelectionFlags();
                if (tmpf != null)
                    tmp.addAll(tmpf);
            }
        }
        // If no visible rule carries a direction, the union stays null and folders receive no rule
        // flags in perform.
        if (!(tmp.contains(NodeFlag.INCLUDED) || tmp.contains(NodeFlag.EXCLUDED)))
            this.allRuleFlags = null;
        else {
            this.allRuleFlags = tmp;
            // The union becomes a marker that says a filter applies here. FILTERED is added,
            // PERSISTENT and PARTIAL are removed, and USER is kept only alongside PROFILED or
            // ADMINISTRATOR. So {INCLUDED, USER, PERSISTENT} becomes {INCLUDED, FILTERED}.
            allRuleFlags.add(NodeFlag.FILTERED);
            allRuleFlags.remove(NodeFlag.PERSISTENT);
            allRuleFlags.remove(NodeFlag.PARTIAL);
            if (!allRuleFlags.contains(NodeFlag.PROFILED) && !allRuleFlags.contains(NodeFlag.ADMINISTRATOR))
                allRuleFlags.remove(NodeFlag.USER);
        }
    }

    private static String flagsToText(boolean includeFolders, boolean includeFiles) {
        // Returns ALL when both options are set, FOLDERS when only folders are set, and FILES
        // otherwise, including when neither is set.
        if (includeFolders && includeFiles)
            return "ALL";
        return (includeFolders) ? "FOLDERS" : "FILES";
    }

    public final void execute() throws Exception {
        long startTimeMs = System.currentTimeMillis();

        try {
            // Returning here skips the scan and the benchmark call, and nothing is added to the
            // collector.
            if (this.scanTargetSelectionNode == null) {
                return;
            }

            // The child list is read from the original node before cloning. The scan then runs on
            // the clone.
            final List<SelectionNode> children = this.scanTargetSelectionNode.getChildrenList();
            FileSystemNode fsnode;

            try {
                // If cloning fails, the error is logged and the scan continues on the original
                // node instead of aborting.
                fsnode = (FileSystemNode) NodeFactory.clone(this.scanTargetSelectionNode);
            } catch (Exception e) {
                Logger.getLogger(this.scanTargetSelectionNode.getClass()).error("Could not clone node", e);
                fsnode = this.scanTargetSelectionNode;
            }
            final CloseIterator<FileInfo> itr = DirIteratorFactory.create(fsnode.getFile().getAbsolutePath());
            try {
                new NodeScanOperation(fsnode, children, checkExpandable).perform(itr);
            } finally {
                itr.close();
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown, so the caller still sees it.
            Logger.getLogger(FileCollector.class).error(e);
            throw e;
        }
        StringUtils.benchmark("Service: FileCollector.execute()", startTimeMs);
    }

    /**
     * Turns one ancestor flag set into the set a child inherits, or returns null when nothing
     * carries down. After node-type flags are stripped, the set must still hold a direction, and
     * it is marked CALC_DOWNSTREAM. For a file, {INCLUDED, FILTER_APPLIED} passes as is,
     * {INCLUDED, FILTERED} gives null, and {INCLUDED, PERSISTENT} becomes {INCLUDED,
     * CALC_DOWNSTREAM, FILE}. A folder always keeps its flags and gains FOLDER.
     */
    protected static Set<NodeFlag> getInheritedSelection(Set<NodeFlag> flags, boolean isFile) {
        if (flags == null || flags.size() == 0)
            return null;
        flags = NodeFlag.removeNodeTypeFlags(flags);
        if (!(flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED)))
            return null;
        flags.add(NodeFlag.CALC_DOWNSTREAM);
        if (isFile) {
            if (flags.contains(NodeFlag.FILTER_APPLIED) && !flags.contains(NodeFlag.PARTIAL))
                return flags;
            if (flags.contains(NodeFlag.PARTIAL) || flags.contains(NodeFlag.FILTERED))
                return null;
            flags.remove(NodeFlag.PERSISTENT);
            flags.add(NodeFlag.FILE);
            return flags;
        }
        flags.add(NodeFlag.FOLDER);
        return flags;
    }

    @SuppressWarnings("unchecked")
    protected static Set<NodeFlag>[] getInheritedSelection(Set<NodeFlag>[] selections, boolean isFile) {
        if (selections == null || selections.length == 0)
            return null;

        final List<Set<NodeFlag>> result = new ArrayList<Set<NodeFlag>>(selections.length);
        for (Set<NodeFlag> flags : selections) {
            flags = getInheritedSelection(flags, isFile);
            if (flags != null)
                result.add(flags);
        }
        return (result.size() > 0) ? result.toArray(new Set[result.size()]) : null;
    }

    public final String toString() {
        return "file://" + ((scanTargetSelectionNode != null) ? scanTargetSelectionNode.toString() : "*") + "?session=" + sessionId;
    }

    /**
     * Holds everything precomputed for scanning one folder: the sorted children, the inherited
     * selections and the rule book.
     */
    private class NodeScanOperation implements Operation<Iterator<FileInfo>> {
        private final SelectionNode[] children;
        private final FileSystemNode parent;
        private final Set<NodeFlag>[] parentFileSel;
        private final Set<NodeFlag>[] parentFolderSel;
        private final Set<NodeFlag>[] downstreamFlags;
        private final SelectionRuleBook ruleBook;
        private final boolean checkExpandable;

        private NodeScanOperation(final FileSystemNode parent, List<SelectionNode> children, boolean checkExpandable) {
            this.children = (children != null) ? children.toArray(new SelectionNode[children.size()]) : new SelectionNode[0];
            this.parent = parent;
            // The downstream flags are computed once from the nearest ancestor that has any, then
            // split into file and folder variants, so each entry only merges ready-made arrays.
            this.downstreamFlags = getDownstreamFlags();
            this.parentFileSel = getInheritedSelection(this.downstreamFlags, true);
            this.parentFolderSel = getInheritedSelection(this.downstreamFlags, false);
            this.checkExpandable = checkExpandable;
            // Each listed entry is tested against the rule book built from the node's full rule
            // collection.
            this.ruleBook = new SelectionRuleBook(parent, parent.getAllRules());
            //Sort by name so the children can be binary searched
            Arrays.sort(this.children, NAME_COMPARATOR);
        }

        /**
         * Walks from this node up through getParent; the loop variable shadows the field. It
         * returns the first non-empty result of NodeFlag.prepareDownstreamFlags, or null if no
         * ancestor yields one.
         */
        private Set<NodeFlag>[] getDownstreamFlags() {
            if (parent == null)
                return null;
            for (SelectionNode parent = this.parent; parent != null; parent = parent.getParent()) {
                SelectionFlagSet sfset = parent.getSelectionFlagSets();
                if (sfset != null) {
                    Set<NodeFlag>[] result = sfset.getDownstreamFlags();
                    if (result != null && result.length > 0) {
                        result = NodeFlag.prepareDownstreamFlags(result);
                        if (result != null && result.length > 0)
                            return result;
                    }
                }
            }
            return null;
        }

        /**
         * Stops as soon as one subdirectory is found. A folder with only files, or an empty
         * folder, gives false. A folder that cannot be opened counts as expandable. The iterator
         * is closed in every case.
         */
        private boolean expandable(FileInfo file) {
            DirIterator it = null;
            try {
                it = DirIteratorFactory.createIterator(file.getPath());
            } catch (IOException ioe) {
                return true;    //Assume expandable when the folder cannot be listed
            }
            try {
                while (it.hasMoreFiles()) {
                    final FileInfo n = it.nextFile();
                    if (n.isDirectory())
                        return true;
                }
            } finally {
                it.close();
            }
            return false;
        }

        public void perform(final Iterator<FileInfo> dirIterator) {
            // One flyweight is reused as the binary-search key for every entry. Only its name
            // changes per entry, so no real node is built.
            final ComparisonFlyWeight fw = new ComparisonFlyWeight(parent);
            final boolean childrenIsEmpty = (children.length == 0);
            final ProfiledSelections profiledSelections = ProfiledSelections.getInstance();
            GlobalSelections.getInstance();
            boolean defBackupSet = false;
            try {
                // If the active backup set cannot be read, the warning is logged and the scan
                // continues as if this were not the default set.
                defBackupSet = BackupSetManagerFactory.getInstance().getActiveBackupSetID().equals(BackupSetIdUtils.getDefaultInstance());
            } catch (Exception e) {
                log4j.warn("Could not get active backup set", e);
            }
            final boolean isDefaultBackupSet = defBackupSet;

            // Entries rejected by includeCondition never reach the transform, so hidden files and
            // links get no flags computed.
            final IterableI<SelectableFile> it = Itq.from(dirIterator).where(includeCondition).select(new Transform<FileInfo, SelectableFile>() {
                public SelectableFile transform(FileInfo currentFile) {
                    final boolean isDirectory = currentFile.isDirectory();
                    final NodeFlag type = (isDirectory) ? NodeFlag.FOLDER : NodeFlag.FILE;
                    final SelectableFile selectable = new SelectableFile(currentFile.getFile(), isDirectory);

                    fw.name = currentFile.getFileName();
                    // Holds the flags of the matching rule from the rule book, or null when no
                    // rule matches this entry.
                    Set<NodeFlag> filterFlags = ruleBook.apply(currentFile);

                    final SelectionFlagSet selection;
                    if (childrenIsEmpty)                                        //If no children then selection flags will always be empty
                        selection = new SelectionFlagSet();
                    else {
                        // The binary search is only valid because the children were sorted with
                        // this same comparator. A non-negative index means a child node already
                        // exists for this name.
                        final int index = Arrays.binarySearch(children, fw, NAME_COMPARATOR);
                        if (index >= 0) {
                            final SelectionNode fsnode = children[index];
                            // The child's existing flag sets are copied into a new
                            // SelectionFlagSet for the entry.
                            selection = new SelectionFlagSet(fsnode.getSelectionFlagSets());
                            // The rule flags are stored on the child node with PERSISTENT removed.
                            // This edits filterFlags itself, so the set recorded just below also
                            // lacks PERSISTENT.
                            if (filterFlags != null) {
                                filterFlags.remove(NodeFlag.PERSISTENT);
                                fsnode.setSelectionSet(filterFlags);
                            }
                        } else
                            selection = new SelectionFlagSet();
                    }
                    if (filterFlags != null)                    //If matches file rule add file rule flags
                        selection.set(type, filterFlags);


                    // For a folder, the ancestor selection is merged first and the visible-rule
                    // union is set after it. If the folder still has no flag sets, lies on a
                    // profiled include path and this is the default backup set, it is shown as
                    // partially included.
                    if (isDirectory) {
                        if (parentFolderSel != null)                //If needed apply inherited selection from parent to this node
                            selection.merge(type, parentFolderSel);
                        //We are now a potential filter. add all rules that is hereby applied
                        if (allRuleFlags != null)
                            selection.set(type, allRuleFlags);

                        //Unselected folders on a profiled include path of the default backup set are shown as partially included
                        if (selection.getFlagSets().length == 0 && isDefaultBackupSet && profiledSelections.isInIncludedPath(currentFile.getPath()))
                            selection.set(type, Selection.FOLDER_PARTIAL_INCLUDED_BY_USER.getFlags());

                    } else {
                        // A file receives only the inherited file selection. The visible-rule
                        // union applies to folders only.
                        if (parentFileSel != null)
                            selection.merge(type, parentFileSel);
                    }

                    selectable.setSelectionFlagSet(selection);
                    // Files are never expandable. For folders, opening the folder happens only
                    // when checkExpandable is true.
                    selectable.setExpandable(
                            isDirectory && (!checkExpandable || expandable(currentFile))
                    );
                    return selectable;
                }
            });
            // The transformed sequence is passed to the collector, and completion is signalled
            // afterwards.
            FileCollector.this.add(it);
            complete();
        }

        public String toString() {
            return "NodeScanListener: " + ((scanTargetSelectionNode != null) ? scanTargetSelectionNode.toString() : "?");
        }
    }
    private static final Comparator<SelectionNode> MATCH_CASE_NAME_COMPARATOR = new Comparator<SelectionNode>() {
        public int compare(SelectionNode o1, SelectionNode o2) {
            String n1 = o1.getName();
            String n2 = o2.getName();
            // Null names compare as empty strings, so nodes without a name sort first instead of
            // causing a NullPointerException.
            return ((n1 != null) ? n1 : "").compareTo((n2 != null) ? n2 : "");
        }
    };
    private static final Comparator<SelectionNode> IGNORE_CASE_NAME_COMPARATOR = new Comparator<SelectionNode>() {
        public int compare(SelectionNode o1, SelectionNode o2) {
            String n1 = o1.getName();
            String n2 = o2.getName();
            // Lowercasing uses Locale.ENGLISH so that the order does not depend on the default
            // locale, and sorting and searching always agree.
            return ((n1 != null) ? n1.toLowerCase(Locale.ENGLISH) : "").compareTo((n2 != null) ? n2.toLowerCase(Locale.ENGLISH) : "");
        }
    };
    /**
     * Chosen once from the operating system's case sensitivity. Sorting and binary searching must
     * use this same comparator, or matching child nodes would be missed.
     */
    private static final Comparator<SelectionNode> NAME_COMPARATOR = (OperatingSystem.isCaseSensitive()) ? MATCH_CASE_NAME_COMPARATOR : IGNORE_CASE_NAME_COMPARATOR;

    /**
     * A FileSystemNode whose getName returns a public mutable field. This lets one instance serve
     * as the search key for every listed entry.
     */
    private static final class ComparisonFlyWeight extends FileSystemNode
    {
        public String name;

        public ComparisonFlyWeight(FileSystemNode parent) {
            super(parent, "");
        }

        public String getName() {
            return name;
        }
    }
}
