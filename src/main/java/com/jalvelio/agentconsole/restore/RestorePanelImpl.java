/*
 * Builds and drives the restore tab: a tree of backup points (last backup, previous backups,
 * snapshots) on the left and a sortable file table on the right. resetTree rebuilds the top-level
 * nodes and gives each one a placeholder "loading" child. Listeners registered in the constructor
 * react to expansion, selection and popup actions, and addItemsToNode turns a stream of directory
 * items into a folder hierarchy under a backup node. updateFileTable fills the table for a node in
 * one of three ways: from a plugin detail pane, from data already retrieved, or by a SwingWorker
 * that reads a local index file or runs a remote builder. performRestore checks the selection,
 * asks for options, turns the checked nodes into a RestoreSet and runs a PullRestoreCommand in a
 * modal progress dialog. The check and exclude flags on each node's RestoreNodeInfo are the state
 * that the table, the selection model and the restore all read.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentconsole.rest.RestQuery;
import com.jalvelio.agentconsole.search.RestorePanelDelegatingRestoreHandler;
import com.jalvelio.agentconsole.search.SearchDialog;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.gui.RestoreTableInfo;
import com.jalvelio.agentframework.gui.tasks.GenericProgressDialog;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.restore.RestoreNodeItem;
import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.SearchData;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.NodeDetailPaneRenderer;
import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;
import com.jalvelio.agentframework.plugin.todeprecate.RestoreTreePlugin;
import com.jalvelio.agentframework.restore.BackupsNodeInfo;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.LoadingNodeInfo;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.agentframework.restore.RestoreTreeGuiSupport;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.web.dto.LastBackupInfo;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.restore.PullRestoreCommand;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.agentservice.snapshotbackup.SnapshotRestore;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionModelEditor;
import com.jalvelio.selection.UserSelectionEditor;
import com.jalvelio.selection.basic.BasicSelectionModelEditor;
import com.jalvelio.util.JSortTable;
import com.jalvelio.util.MouseSelectionAdapter;
import com.jalvelio.util.ProgressBox;
import com.jalvelio.util.exceptions.CatchBlockUtil;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.gui.PopupListener;
import com.jalvelio.util.gui.SortButtonRenderer;
import com.jalvelio.util.gui.filetable.TableSorter;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * The gui panel on the Restore tab.
 *
 */
public class RestorePanelImpl extends JPanel implements RestorePanel{

    /* logger for this class */
    private final static Logger log = Logger.getLogger(RestorePanelImpl.class);
    private static final long serialVersionUID = -1658581420656356093L;
    /**
     * Archived backup dates per backup set, with room for 20 sets before resizing. The same map is
     * handed to the expansion listener, and setActiveBackupSet redraws the previous-backups node
     * from an entry here instead of reloading it.
     */
    private final Map<BackupSetId, Date[][]> loadedDates = new HashMap<BackupSetId, Date[][]>(20);
    private final BackupSetManagerI backupSetManager;
    private final JTree tree;
    private final DefaultTreeModel treeModel;
    private final TableSorter tableModel;
    private final SortButtonRenderer tableHeaderRenderer;
    private final JFrame owner;
    private final AbstractAction setupWizardAction;
    private final JSplitPane split;
    private final JScrollPane filepane;
    private final DefaultMutableTreeNode root;
    private final MessageBundle mainMessages;
    /**
     * Label format for previous-backup and snapshot nodes: day, short month name, four-digit year,
     * then 24-hour time with seconds. The instance is shared with the expansion listener and every
     * snapshot node info.
     */
    private final SimpleDateFormat nodeDateFormatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
    private final TreeSelectionListener treeSelectionListener;
    /**
     * Top-level nodes assigned by resetTree. snapshotsNode is only assigned when at least one
     * valid snapshot dump exists, so it stays null on a system without snapshots.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DefaultMutableTreeNode archiveNode, lastBackupNode, snapshotsNode;
    /**
     * Last backup set passed to setActiveBackupSet; it lets a repeated call with an equal id
     * return early.
     */
    private BackupSetId activeBackupSet;
    private Properties userInfoProperties;
    /**
     * Time in milliseconds of the last backup reported by the server. It stays -1 until resetTree
     * finds a last backup for the active set, and updateView only auto-expands rows when it is not
     * -1.
     */
    private long archiveDate = -1;
    /**
     * Nodes that the popup listener treats as having no popup. The list is passed by reference, so
     * nodes that resetTree adds later are still seen by that listener.
     */
    private final ArrayList<DefaultMutableTreeNode> nonPopupNodes = new ArrayList<DefaultMutableTreeNode>();
    private RestoreTableModel restoreTableModel;
    /**
     * The constructor flag is true only on systems that are neither Windows nor Mac. The factory
     * parses node paths and file names into selection paths, both in getSelectionModel and in the
     * build task.
     */
    private final TreePathFactory treePathFactory = new TreePathFactory(!OperatingSystem.isWindows() && !OperatingSystem.isMac());
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final ApplicationFiles applicationFiles;
    /**
     * A single shared placeholder info, used as the only child of unexpanded nodes so that they
     * show an expand handle until real content replaces it.
     */
    private final RestoreNodeInfo loadingNodeInfo;

    /**
     * Creates a new instance of RestorePanel
     * @param parent the owning frame.
     * @param backupSetManager the backup set manager.
     * @param setupWizardAction action that starts the setup wizard.
     * @param applicationFiles the application files.
     * @param decoupledStreamProvider decoupled stream provider.
     */
    public RestorePanelImpl(JFrame parent, BackupSetManagerI backupSetManager, AbstractAction setupWizardAction, ApplicationFiles applicationFiles, DecoupledStreamProvider decoupledStreamProvider) {
        this.backupSetManager = backupSetManager;
        owner = parent;
        this.setupWizardAction = setupWizardAction;
        this.applicationFiles = applicationFiles;
        this.decoupledStreamProvider = decoupledStreamProvider;

        mainMessages = AppLocale.getCurrent().getMainRes();

        loadingNodeInfo = new LoadingNodeInfo(mainMessages);

        setLayout(new BorderLayout());
        root = new DefaultMutableTreeNode(new BackupsNodeInfo(mainMessages));
        // The tree and the table share one model chain: RestoreTableModel reads from the tree, and
        // TableSorter wraps it so that columns can be sorted. Rows are added and cleared through
        // the sorter.
        treeModel = new DefaultTreeModel(root);
        tree = GuiFactory.createDirTree(treeModel);
        restoreTableModel = new RestoreTableModel(tree);
        tableModel = new TableSorter(restoreTableModel);
        tree.setCellRenderer(new RestoreTreeNodeRenderer());
        JSortTable filetable = new JSortTable(tableModel);
        setBackground(java.awt.Color.white);
        enableSelection();

        boolean[] selpopup = new boolean[] {true, true, true};
        MouseSelectionAdapter msadapter = new MouseSelectionAdapter(filetable, selpopup, tableModel, tree, 2);
        filetable.addMouseListener(msadapter);
        // The header renderer of column 0 is cast to SortButtonRenderer. When a background load
        // finishes, updateFileTable asks this renderer for the selected column and its state so it
        // can reapply the current sort.
        tableHeaderRenderer = (SortButtonRenderer) filetable.getColumnModel().getColumn(0).getHeaderRenderer();

        JScrollPane dirpane = new JScrollPane(tree);
        filepane = new JScrollPane(filetable);
        java.awt.Dimension minimumSize = new java.awt.Dimension(100, 50);
        dirpane.setMinimumSize(minimumSize);
        filepane.setMinimumSize(minimumSize);
        filepane.getViewport().setBackground(Color.white);
        // Asks both viewports to scroll by copying window pixels (blitting) rather than repainting
        // everything.
        filepane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
        dirpane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);

        // The three items are told apart by their action command strings, because a single action
        // listener serves all of them.
        JPopupMenu popup = new JPopupMenu();
        JMenuItem selmenuItem;
        JMenuItem excludemenuItem, deselmenuItem;
        selmenuItem = new JMenuItem(mainMessages.getString("Select"));
        selmenuItem.setActionCommand("Select node");
        popup.add(selmenuItem);
        excludemenuItem = new JMenuItem(mainMessages.getString("Exclude"));
        excludemenuItem.setActionCommand("Exclude node");
        popup.add(excludemenuItem);
        deselmenuItem = new JMenuItem(mainMessages.getString("Deselect"));
        deselmenuItem.setActionCommand("Deselect node");
        popup.add(deselmenuItem);
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dirpane, filepane);
        // The initial divider sits 200 pixels from the left. updateFileTable later swaps the
        // right-hand component between the file table and plugin detail panes.
        split.setDividerLocation(200);
        add(split, BorderLayout.CENTER);

        // The popup listener is given the shared nonPopupNodes list and the three menu items so it
        // can decide, per node, whether and how to show the menu.
        PopupListener popupListener = new RestorePopupListener(this, tree, mainMessages, popup, nonPopupNodes,
                selmenuItem, excludemenuItem, deselmenuItem);
        tree.addMouseListener(popupListener);

        // The expansion listener gets the placeholder info, the date formatter and the loadedDates
        // cache, so it can replace placeholder children when a node is expanded.
        final TreeExpansionListener treeExpansionListener = new RestorePanelTreeExpansionListener(mainMessages, this, backupSetManager, tree, treeModel, owner, nodeDateFormatter,
                loadedDates, loadingNodeInfo);
        tree.addTreeExpansionListener(treeExpansionListener);

        // One listener handles Select, Exclude and Deselect. It also receives the popup and
        // expansion listeners it works with.
        ActionListener actionListener = new RestorePanelActionListener(this, tree, popupListener, treeExpansionListener);

        selmenuItem.addActionListener(actionListener);
        excludemenuItem.addActionListener(actionListener);
        deselmenuItem.addActionListener(actionListener);

        // Created last because it needs the finished split pane and the mouse adapter of the file
        // table.
        treeSelectionListener = new RestoreTreeSelectionListener(this, split, msadapter);
    }


    /**
     * Registers the selection listener on the tree. clearTree removes it while the tree is rebuilt
     * and updateView calls this again, so each call has to be paired with that removal or the
     * listener is registered twice.
     */
    void enableSelection() {
        tree.addTreeSelectionListener(treeSelectionListener);
    }


    @Override
    public void searchAction() {
        // The delegating handler sends restore requests from search results back to this panel,
        // for example to performRestoreFromList.
        SearchDialog sd = new SearchDialog(owner, new RestorePanelDelegatingRestoreHandler(this));
        sd.setVisible(true);
    }


    @Override
    public void performRestore() {
        // The checks run in a fixed order and each one ends the action with a message: account
        // setup, any selection at all, only one backup point selected, and no forbidden mix of
        // mailbox items with other items. Only after all of them does the options dialog appear.
        if (!BackupUtils.isAccountSetupOk()) {
            doSetupFirst();
            return;
        }
        if (!hasSelected()) {
            Shortcuts.$infoBox(mainMessages.getString("RESTORE_Please_select_files_to_restore"),
                    mainMessages.getString("RESTORE_No_files_selected"), owner);

            return;
        }

        // check if multiple backup dates were selected:
        if (hasMultipleBackupsSelected()) {
            JOptionPane.showMessageDialog(this, mainMessages.getString("Restore_Multiple_Backup_Dates_Error"), mainMessages.getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Analise stores its results in RestoreSelectionAnalysis, and the next two calls read
        // them, so it must run on the current root before they are asked.
        RestoreSelectionAnalysis.Analise(root);
        if (RestoreSelectionAnalysis.hasSirNodes() && !RestoreSelectionAnalysis.isValidSirRestore()) {
            String errMsg1 = "You cannot restore Exchange mailbox items and other items at the same time.\n" + "Please alter your selection and, if necessary, perform two separate restores.";
            Shortcuts.$infoBox(errMsg1, "Jalvelio Pro SE", owner);
            return;
        }

        // The third argument tells the dialog whether the special plugin node found by
        // hasVssSelected is checked anywhere under root. getOptions returning null ends the
        // restore with no message.
        RestoreDialog rd = new RestoreDialog(owner, true, hasVssSelected(root));
        rd.setVisible(true);
        ExtractOptions opt = rd.getOptions();
        if (opt == null) {
            return;
        }

        performRestoreFromRestoreTree(opt);
    }


    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DefaultMutableTreeNode> backupNodesIterator() {
        // Lazily chains the last backup node with the children of the previous-backups and
        // snapshots nodes. The last backup node is included even when resetTree left it detached
        // from the tree, so callers see it either way. Each children enumeration is read only when
        // the chained iterator reaches it.
        DefaultMutableTreeNode lastBackupNode = getLastBackupNode();
        Iterator<DefaultMutableTreeNode> nodes;
        if (lastBackupNode != null) {
            nodes = Iterators.singletonIterator(lastBackupNode);
        } else {
            nodes = Iterators.emptyIterator();
        }

        TreeNode archivesNode = getArchiveNode();
        if (archivesNode != null) {
            nodes = Iterators.concat(nodes, Iterators.forEnumeration((Enumeration) archivesNode.children()));
        }

        TreeNode snapshotsNode = getSnapshotsNode();
        if (snapshotsNode != null) {
            nodes = Iterators.concat(nodes, Iterators.forEnumeration((Enumeration) snapshotsNode.children()));
        }

        return nodes;
    }


    /**
     * found records that one backup node already has a selection, and a second selected node
     * returns true at once. Example: with nodes A (nothing selected), B (selected) and C
     * (selected), found becomes true at B and the call returns true at C without looking further.
     */
    private boolean hasMultipleBackupsSelected() {
        Iterator<DefaultMutableTreeNode> iterator = backupNodesIterator();
        boolean found = false;
        while (iterator.hasNext()) {
            DefaultMutableTreeNode node = iterator.next();
            boolean selected = hasSelected(node);
            if (found && selected) {
                return true;
            }
            if (!found) {
                found = selected;
            }
        }
        return false;
    }


    /**
     * Builds a list of files from the restore tree selection and starts the restore.
     * @param extractOptions extraction options.
     */
    void performRestoreFromRestoreTree(ExtractOptions extractOptions) {
        // Builds the restore list under an indeterminate ProgressBox that ignores the window close
        // button. The task's result is read after showBox returns, and an absent RestoreSet is
        // reported as "no files selected".
        RestorePanelBuildListTask task = new RestorePanelBuildListTask(this, backupSetManager, treePathFactory, decoupledStreamProvider);
        ProgressBox box = new ProgressBox(owner, task);
        box.setSize(400, 100);
        box.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        box.setTitle("Building restore list - please wait");
        box.setIndeterminate(true);
        box.showBox();

        Optional<RestoreSet> restoreSet = task.getRestoreSet();
        if (!restoreSet.isPresent()) {
            JOptionPane.showMessageDialog(owner, mainMessages.getString("RESTORE_Please_select_files_to_restore"),
                    mainMessages.getString("RESTORE_No_files_selected"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        performRestoreFromList(restoreSet.get(), owner, extractOptions);
    }


    @Override
    public void performRestoreFromList(RestoreSet restoreSet, Window owner, ExtractOptions extractOptions) {
        try {
            // The backup set is chosen in this order: the id carried by the restore set, then the
            // active set, then the default instance.
            BackupSetId defaultBackupSetId = BackupSetIdUtils.getDefaultInstance();
            BackupSetId idOfBackupSetToRestore = restoreSet.getBackupSetId();

            // Determine set to restore from.  If none provided on restore use activeSet
            if (idOfBackupSetToRestore == null) {
                BackupSetId activeBackupSetID = backupSetManager.getActiveBackupSetID();
                if (activeBackupSetID != null) {
                    idOfBackupSetToRestore = activeBackupSetID;
                } else {
                    idOfBackupSetToRestore = defaultBackupSetId;
                }
            }

            ProgressDialog progDialog;
            // Any owner that is neither a JFrame nor a JDialog fails this cast. The outer catch
            // then shows that failure as a restore error.
            if (owner instanceof JFrame) {
                progDialog = new ProgressDialog((JFrame) owner);
            } else {
                progDialog = new ProgressDialog((JDialog) owner);
            }
            progDialog.setModal(true);
            progDialog.setTitle(mainMessages.getString("RESTORE_Restoring_files"));
            UserLog userLog = null;
            UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
            // If the log cannot be created, the restore still runs without a user log, and no
            // close is attempted afterwards.
            try {
                MessageBundle logMessages = AppLocale.getCurrent().getLogRes();
                userLog = new UserLogImpl(mainMessages, logMessages, userSettings, idOfBackupSetToRestore, new Date(), ".rlog");
                progDialog.setUserLog(userLog);
            } catch (IOException ioe) {
                //ignore
            }

            DefaultRestoreFileCallbackImpl rcallback = new DefaultRestoreFileCallbackImpl(progDialog, progDialog.getLogger());

            PullRestoreCommand restoreCommand = new PullRestoreCommand(
                    idOfBackupSetToRestore, extractOptions, restoreSet, rcallback,
                    Manager.getInstance().getClientFactory().getPasswordRequestor(this));

            progDialog.setLbpCommand(restoreCommand);
            // The command is started before setVisible because showing a modal dialog blocks this
            // thread until the dialog closes. Reversing the two lines would start the restore only
            // after the dialog was dismissed.
            progDialog.startCommand();
            progDialog.setVisible(true);
            if (userLog != null) {
                userLog.close();
            }
            // After a restore that was not cancelled, every node's check, exclude and
            // excluded-file state is cleared breadth first. Selecting the root then refreshes the
            // view. The cast expects every node in the tree to hold a RestoreNodeInfo.
            if (!progDialog.isCanceled()) {
                DefaultMutableTreeNode node = root;
                Enumeration<?> en = node.breadthFirstEnumeration();
                while (en.hasMoreElements()) {
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
                    RestoreNodeInfo info = (RestoreNodeInfo) n.getUserObject();
                    info.setSelected(false);
                    info.setExcluded(false);
                    info.getExcludedFiles().clear();
                }
                tree.setSelectionPath(new TreePath(tree.getModel().getRoot()));
            }

        } catch (Exception e) {
            // Any failure, including a dialog-cast failure or a command-construction failure, ends
            // here as one error dialog that uses the message CatchBlockUtil extracts from the
            // exception.
            String s = "Error during restore: " + CatchBlockUtil.getMessageBehindReflectiveMess(e);
            JOptionPane.showMessageDialog(this, s, Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }


    @Override
    public void doSetupFirst() {
        JOptionPane.showMessageDialog(owner, mainMessages.getString("RESTORE_Please_setup_your_connection_first"),
                mainMessages.getString("RESTORE_Connection_not_setup"), JOptionPane.ERROR_MESSAGE);
        // Runs the setup wizard action directly with a null event, right after the user dismisses
        // the message.
        setupWizardAction.actionPerformed(null);
    }


    @Override
    public boolean hasSelected() {
        // lastBackupNode is null before the first resetTree. Once it is set, archiveNode is also
        // set, because resetTree assigns both. A detached last backup node, created when no
        // matching last backup exists, is skipped by the getParent check. Between nodes, an
        // interrupt makes the method answer false so a background caller can stop early.
        if (lastBackupNode == null) {
            return false;
        }
        if (lastBackupNode.getParent() != null
                && hasSelected(lastBackupNode)) {
            return true;
        }
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        Enumeration<?> en = archiveNode.children();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (hasSelected(node)) {
                return true;
            }
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
        }
        if (snapshotsNode != null) {
            en = snapshotsNode.children();
            while (en.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
                if (hasSelected(node)) {
                    return true;
                }
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Determines whether there is a node with VSS selection.
     * @param parent parent node.
     * @return boolean
     */
    private boolean hasVssSelected(DefaultMutableTreeNode parent) {
        // Depth-first search: the node itself is checked, then each child is checked and searched
        // recursively, so a child is examined once before its own subtree. After an interrupt each
        // level returns false, which callers cannot tell apart from "nothing found".
        if (isPluginChecked(parent)) {
            return true;
        }

        Enumeration<?> en = parent.children();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (isPluginChecked(node)) {
                return true;
            }
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            if (hasVssSelected(node)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Determines whether this is the VSS node and it is checked.
     * @param parent DefaultMutableTreeNode
     * @return boolean
     */
    private boolean isPluginChecked(DefaultMutableTreeNode parent) {
        // True only for a checked PluginRestoreNode whose path splits into one fixed plugin id and
        // one fixed sub-path. Any other node type, an unchecked node, or a null path gives false.
        if (parent.getUserObject() instanceof PluginRestoreNode) {
            PluginRestoreNode pluginNode = (PluginRestoreNode) parent.getUserObject();
            if (pluginNode.isChecked()) {
                String path = pluginNode.getPath();
                if (path != null && PluginUtil.splitPluginPath(path)[0].equals("29") && PluginUtil.splitPluginPath(path)[1].equals("zzz:\\z\\")) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public boolean hasSelected(DefaultMutableTreeNode node) {
        // Walks the node and its whole subtree breadth first. It returns true at the first node
        // that is checked or that has individually selected files. An interrupt returns false.
        Enumeration<?> en = node.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();

            RestoreNodeInfo info = (RestoreNodeInfo) n.getUserObject();
            if (info.isChecked()) {
                return true;
            }
            if (info.hasSelected()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void selectPath(TreePath treePath) {
        tree.setSelectionPath(treePath);
    }


    /**
     * Returns a SelectionModel that corresponds to the current selection of the filepanel.
     * @param root root node which user files are to be appended to.
     * @return SelectionModel
     * @throws InterruptedException if the current thread is interrupted.
     */
    @Override
    public SelectionModel getSelectionModel(DefaultMutableTreeNode root) throws InterruptedException {
        // The preorder walk visits parents before children. Because of that, excludedPath and
        // includedPath only need to remember the most recent excluded or included node to
        // recognise its descendants. Example: once /a is excluded, /a/b is skipped as a
        // descendant. When the walk leaves that subtree and reaches an excluded /c, /c replaces /a
        // as the remembered path.
        SelectionModelEditor editor = new BasicSelectionModelEditor();
        UserSelectionEditor selectionEditor = editor.getUserSelectionEditor();
        Enumeration<DefaultMutableTreeNode> enumeration = (Enumeration) root.preorderEnumeration();
        com.jalvelio.common.TreePath excludedPath = null;
        com.jalvelio.common.TreePath includedPath = null;
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = enumeration.nextElement();
            RestoreNodeInfo info = (RestoreNodeInfo) node.getUserObject();
            // Nodes without a path, such as the root and the top-level grouping nodes, add nothing
            // to the selection.
            if (info.getPath() == null) {
                continue;
            }
            com.jalvelio.common.TreePath path = treePathFactory.parse(info.getPath());
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            if (info.isExcluded()) {
                if (excludedPath == null) {
                    excludedPath = path;
                    selectionEditor.excludeNode(path);
                } else if (excludedPath.isAncestorOf(path)) {
                    //noop
                } else {
                    excludedPath = path;
                    selectionEditor.excludeNode(path);
                }
                continue;
            } else {
                // A node that is not excluded but sits inside an excluded subtree adds nothing: it
                // is neither included nor are its selected files.
                if (excludedPath != null && excludedPath.isAncestorOf(path)) {
                    //path excluded, continue
                    continue;
                }
            }

            // Only the topmost checked node of a subtree is passed to includeNode, because checked
            // descendants are already covered by it.
            if (info.isChecked()) {
                if (includedPath == null) {
                    includedPath = path;
                    selectionEditor.includeNode(path);
                } else if (includedPath.isAncestorOf(path)) {
                    //noop
                } else {
                    includedPath = path;
                    selectionEditor.includeNode(path);
                }
            }

            if (info.hasSelected()) {
                // Individually selected files are added only when the node is not covered by an
                // included node. includedPath == path is true when this very node was included a
                // few lines above.
                if (includedPath == null || !(includedPath == path || includedPath.isAncestorOf(path))) {
                    for (Fdata item : info.getIncludedFiles()) {
                        com.jalvelio.common.TreePath itemPath = treePathFactory.parse(item.getAbsoluteFileName());
                        selectionEditor.includeItem(itemPath);
                    }
                }
            }

            // if the node was restored and has excluded files then exclude the excluded files
            if (info.hasExcluded()) {
                // Excluded files are removed only when the node lies inside an included subtree.
                // Outside one they would carve files out of a selection that does not contain
                // them.
                if (includedPath != null && (includedPath == path || includedPath.isAncestorOf(path))) {
                    for (Fdata item : info.getExcludedFiles()) {
                        com.jalvelio.common.TreePath itemPath = treePathFactory.parse(item.getAbsoluteFileName());
                        selectionEditor.excludeItem(itemPath);
                    }
                }
            }
            // else node was not restored or has no excluded files so ignore it.
        }
        return editor.build();
    }


    private Optional<BackupNodeInfo> getBackupNodeInfo(DefaultMutableTreeNode node) {
        // Index 0 of the path is the root and index 1 is a top-level node. The last backup node is
        // itself the backup node, while for previous backups and snapshots it is the child at
        // index 2. Example: root, previous backups, a date node, a folder gives the date node.
        // Paths of length 2 or less, which includes the last backup node itself, give absent. A
        // top-level node that is none of the three known ones throws.
        TreeNode[] nodePath = node.getPath();
        if (nodePath.length <= 2) {
            return Optional.absent();
        }

        DefaultMutableTreeNode backupNode;
        if (nodePath[1] == lastBackupNode) {
            backupNode = (DefaultMutableTreeNode) nodePath[1];
        } else if (nodePath[1] == archiveNode) {
            backupNode = (DefaultMutableTreeNode) nodePath[2];
        } else if (nodePath[1] == snapshotsNode) {
            backupNode = (DefaultMutableTreeNode) nodePath[2];
        } else {
            throw new IllegalStateException("Could not find backup node");
        }

        return Optional.of((BackupNodeInfo) backupNode.getUserObject());
    }


    /**
     * Set while a table load is in progress. It is cleared when the table is filled directly, or
     * in the worker's done().
     */
    private final AtomicBoolean updateFileTableTaskStarted = new AtomicBoolean();


    /**
     * Updates the file list table for a given node.
     * @param node the node to be displayed.
     * @return <code>true</code> if the node can be selected (the node is loaded) or <code>false</code> if the worker thread needed to be started.
     */
    @Override
    public boolean updateFileTable(final DefaultMutableTreeNode node) {
        final RestoreNodeInfo info = (RestoreNodeInfo) node.getUserObject();

        // Resolved before any early return, so a node outside the known branches throws here even
        // if a plugin renderer would have handled it.
        final Optional<BackupNodeInfo> backupInfoResult = getBackupNodeInfo(node);
        NodeDetailPaneRenderer detailPaneRenderer = info.getNodeDetailPaneRenderer();
        tableModel.setColumnFormatter(info.getColumnFormatter());

        // The divider position is saved because swapping the right component can move it. It is
        // restored only on the file-table branch.
        int location = split.getDividerLocation();
        // A plugin detail renderer replaces the table entirely and returns at once, without
        // touching the load guard.
        if (detailPaneRenderer != null) {
            split.setRightComponent(detailPaneRenderer.getNodeDetailPaneComponent(node));
            return true;
        }

        // getAndSet claims the guard atomically. A call made while another load runs returns false
        // and leaves the table as it is.
        if (updateFileTableTaskStarted.getAndSet(true) ) {
            return false;
        }

        split.setRightComponent(filepane);
        split.setDividerLocation(location);

        tableModel.clear(); //remove anything from previously displayed node.
        if (info.isRetrieved()) {
            for (Iterator<Fdata> it = info.getFileIterator(); it.hasNext();) {
                tableModel.addRow(new RestoreTableInfo(it.next(), false));
            }
            updateFileTableTaskStarted.set(false);
            return true;
        } else {
            // The loading icon appears only if loading takes longer than 200 ms. This Swing timer
            // repeats until done() stops it, setting the loading flag and refreshing the node on
            // each tick.
            final Timer delayShowingLoadingIconTimer = new Timer(200, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    info.setLoading(true);
                    treeModel.nodeChanged(node);
                }
            });
            delayShowingLoadingIconTimer.start();

            new SwingWorker<Boolean, Object>() {

                @Override
                protected Boolean doInBackground() throws Exception {
                    // The local index branch runs when the node has both a database name and a
                    // path. It needs a backup node ancestor, because get() on an absent Optional
                    // throws.
                    if (info.getDbName() != null && info.getPath() != null) { // old dedup idx
                        BackupNodeInfo backupInfo = backupInfoResult.get();
                        IndexInfo index = backupInfo.getIndexInfo();
                        File idxFile = new File(index.getAbsolutePath());
                        boolean success = true;
                        // The streams are layered: a decoupled stream over the file, optional
                        // cipher decryption, DataPack decoding, a byte counter, then the index
                        // reader. Try-with-resources closes them in reverse order.
                        try (InputStream inputStream = decoupledStreamProvider.getStream(idxFile.length(), new FileInputStream(idxFile));
                             CounterInputStream counterInputStream = new CounterInputStream(new DataPackInputStream(index.isEncrypted() ? Ciphers.getCipherInputStream(inputStream) : inputStream));
                             IndexFileInputStream stream = new IndexFileInputStream(counterInputStream)

                        ) {
                            // The directory id is used as a byte offset into the decoded stream:
                            // entries are filtered out until the counter reaches it. Example: with
                            // a directory id of 4096, every entry read before 4096 bytes have been
                            // consumed is skipped.
                            Predicate<IndexRowEntryI> skipJustPastParentDirectory = new Predicate<IndexRowEntryI>() {
                                @Override
                                public boolean apply(@Nullable IndexRowEntryI input) {
                                    return counterInputStream.getBytesRead() >= info.getDirId().getId();
                                }
                            };
                            // The query filters by stream position, then keeps only files, then
                            // only entries of the active backup set.
                            Iterator<IndexRowEntryI> iterator = stream.queryBuilder().filter(skipJustPastParentDirectory).filterFiles().filterBackupSet(backupSetManager.getActiveBackupSetID()).build();
                            while (iterator.hasNext()) {
                                IndexRowEntryI entry = iterator.next();
                                // Reading stops at the first entry that does not start with the
                                // node's path, because the filtered entries are expected to be
                                // grouped by prefix. Example with path "/home/u/": "/home/u/a.txt"
                                // is shown, while "/home/u/docs/a.txt" has a '/' after the prefix
                                // and is skipped as a deeper entry.
                                if (entry.getName().startsWith(info.getPath())) {
                                    if (entry.getName().indexOf('/', info.getPath().length())>0 || entry.getName().indexOf('\\', info.getPath().length())>0) {
                                        // Not a direct subfolder... skip
                                        continue;
                                    }
                                    final SearchData data = new SearchData(entry.getName(), entry.getDate(), entry.getAssetSize());
                                    data.setIndexRowEntry(entry);
                                    // doInBackground runs on a worker thread, so each row is
                                    // handed to the event dispatch thread to be added to the
                                    // table.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            tableModel.addRow(new RestoreTableInfo(data, false));
                                        }
                                    });
                                } else {
                                    break;
                                }
                            }
                        } catch (InterruptedIOException ex) {
                            // Reading was interrupted, so the thread's interrupt flag is set again
                            // for code further up.
                            log.debug("Reading index interrupted", ex);
                            Thread.currentThread().interrupt();
                        } catch (IOException ioException) {
                            // A BadPaddingException at the root of the error is logged at debug
                            // level, as the code comment explains. Any other read error shows a
                            // message, marks the load as failed and leads to the index file being
                            // deleted below.
                            if (Throwables.getRootCause(ioException) instanceof BadPaddingException) {
                                // Bad padding exception expected since we might not have read the whole stream
                                log.debug("Bad padding exception expected since we might not have read the whole stream", ioException);
                            } else {
                                log.warn("Error reading index file", ioException);
                                JOptionPane.showMessageDialog(RestorePanelImpl.this,
                                        mainMessages.getString("R_P_Unable_To_Load_Last_Backup_File_List"),
                                        mainMessages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                                success=false;
                            }
                        }
                        if (!success) {
                            try {
                                index.delete(true);
                            } catch (IOException ex) {
                                log.error(String.format("Error deleting index: %s [%s]", index.getAbsolutePath(), index.getDescription()), ex);
                            }
                        }
                    } else { // rpc mode
                        String path;
                        path = info.getPath();
                        if (path != null) {
                            //not the root node
                            final RpcIdxBuilder idxBuilder = new RpcIdxBuilder(RestorePanelImpl.this, node, tableModel, backupSetManager);

                            GenericProgressDialog dialog = new GenericProgressDialog(owner, "Loading files", true,false) {
                                @Override
                                public void progressThreadCompleted() {
                                    super.progressThreadCompleted();
                                    if (idxBuilder.wasTaskSuccessful()) {
                                        info.setRetrieved(true);
                                        this.setVisible(false);
                                    }
                                }
                            };
                            idxBuilder.setLogger(dialog.getLogger());
                            dialog.setTask(idxBuilder);
                            dialog.setVisible(true);
                        }
                    }
                    // The returned value is not read by done().
                    return true;
                }

                @Override
                protected void done() {
                    // done() runs on the event dispatch thread. It releases the guard, stops the
                    // icon timer, clears the loading icon, then sorts again by the header's
                    // selected column, passing true when that column's state is 1.
                    updateFileTableTaskStarted.set(false);
                    delayShowingLoadingIconTimer.stop();
                    info.setLoading(false);
                    treeModel.nodeChanged(node);
                    int column = tableHeaderRenderer.getSelectedColumn();
                    // state 1: column sorted descending
                    if (tableHeaderRenderer.getState(column) == 1) {
                        tableModel.sortByColumn(column, true);
                    } else {
                        tableModel.sortByColumn(column, false);
                    }
                    tableModel.update();
                }
            }.execute();
            // Returns true even though rows keep arriving until the worker finishes.
            return true;
        }
    }


    private void clearTree() {
        // The selection listener is detached first so that removing nodes fires no selection
        // handling. The root's files and children are dropped only when it has children.
        tree.removeTreeSelectionListener(treeSelectionListener);
        tableModel.clear();
        if (!root.isLeaf()) {
            RestoreNodeInfo inf = (RestoreNodeInfo) root.getUserObject();
            inf.removeFiles();
            root.removeAllChildren();
        }
    }


    private LastBackupInfo getLastBackupInfo() {
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        // Builds a request for the "backups/last" resource from the query based on user settings,
        // and maps the response to LastBackupInfo.
        RestQuery query = new RestQuery(settings);
        URI uri = query.uri().path("backups/last").build().toUri();
        return query.execute(uri, LastBackupInfo.class);
    }


    @Override
    public void resetTree() {
        log.debug("Reseting restore panel");
        DefaultMutableTreeNode node;
        clearTree();
        try {
            log.debug("Generating last backup node");
            LastBackupInfo lastBackupInfo = getLastBackupInfo();
            // The last backup node is attached only when the server reports a backup and its set
            // id equals the active set's GUID as a string. In every other case, including any
            // exception such as a null active set id, a detached placeholder node is kept, and the
            // other methods detect it by its null parent.
            if (lastBackupInfo.isAvailable() && backupSetManager.getActiveBackupSetID().getGUID().toString().equals(
                    lastBackupInfo.getBackupSetId())) {
                archiveDate = lastBackupInfo.getDate().getTime();
                String lastBackupTime = BackupUtils.formatBackupTime(lastBackupInfo.getDate());
                LastBackupNodeInfo lastBackupNodeInfo = new LastBackupNodeInfo(applicationFiles, mainMessages.getString("RESTORE_Last_Backup") + lastBackupTime, lastBackupInfo.getDate(), DirectoryId.INVALID);
                node = new RestoreNode(lastBackupNodeInfo);
                // A placeholder child makes the node expandable so that its contents can be loaded
                // when it is opened.
                node.add(new DefaultMutableTreeNode(loadingNodeInfo));
                lastBackupNode = node;
                root.add(node);
            } else {
                lastBackupNode = new RestoreNode(new RestoreNodeInfo(mainMessages.getString("RESTORE_Last_Backup"), null, DirectoryId.INVALID));
            }
        } catch (Exception e) {
            log.error("Error creating last backup node", e);
            lastBackupNode = new RestoreNode(new RestoreNodeInfo(mainMessages.getString("RESTORE_Last_Backup"), null, DirectoryId.INVALID));
        }

        log.debug("Generating previous backup node");
        node = new DefaultMutableTreeNode(new RestoreNodeInfo(mainMessages.getString("RESTORE_Previous_Backups")));
        node.add(new DefaultMutableTreeNode(loadingNodeInfo));
        archiveNode = node;
        root.add(node);

        // Popups are disabled on the root, the previous-backups node and, further down, the
        // snapshots node and every snapshot node.
        nonPopupNodes.add(root); //disable popup on the backups root and the previous backups node
        nonPopupNodes.add(archiveNode);

        try {
            log.debug("Getting any snapshot nodes");
            Iterator<SnapshotDump> it = SnapshotRestore.getValidSnapshotDumps();
            if (it.hasNext()) {
                snapshotsNode = new DefaultMutableTreeNode(new RestoreNodeInfo(mainMessages.getString(
                        "RESTORE_Snapshots_Node_Text")));
                nonPopupNodes.add(snapshotsNode);
                for (SnapshotDump dump : Shortcuts.$$(it)) {
                    // The node is created before its info so that the info can hold a reference to
                    // its own node. The panel is passed in two argument positions.
                    DefaultMutableTreeNode ssNode = new RestoreNode(null);
                    ssNode.setUserObject(new SnapshotBackupNodeInfo(this, this, ssNode, dump, nodeDateFormatter, backupSetManager, decoupledStreamProvider));
                    snapshotsNode.add(ssNode);
                    nonPopupNodes.add(ssNode);
                    ssNode.add(new DefaultMutableTreeNode(loadingNodeInfo));
                }// end for
                // snapshotsNode is attached to the root only when it received children.
                if (snapshotsNode.getChildCount() > 0) {
                    root.add(snapshotsNode);
                }
            }// end if hasNext()
        } catch (Exception e) {
        	// A failure while listing snapshots is logged and shown. A snapshots node that was
        	// only partly filled is not attached to the root.
        	log.warn("Exception", e);
            JOptionPane.showMessageDialog(this,
                    Shortcuts.$S("SNAPSHOT_RESTORE_Error_iterating_snapshot_recovery_folder"),
                    Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }


    @Override
    public void updateView() {
        // Rebuilds the view from the root and expands it. When a last backup exists and is
        // attached, row 1 (that node) is expanded, and row 2, its first visible child, too if more
        // than three rows are showing.
        treeModel.nodeStructureChanged(root);
        tree.expandRow(0);
        if (archiveDate != -1) {
            if (lastBackupNode.getParent() != null) {
                tree.expandRow(1);
                if (tree.getRowCount() > 3) {
                    tree.expandRow(2);
                }
            }
        }
        // Attaches the selection listener again after clearTree removed it.
        enableSelection();
        tableModel.update();
    }


    @Override
    public void updateLastBackupNode() {
        DefaultMutableTreeNode tmpNode;
        tmpNode = lastBackupNode;
        // Does nothing before resetTree has run or when the node holds another kind of object.
        // Otherwise only the label changes and the tree is repainted.
        if (tmpNode == null) {
            return;
        }
        Object tmp = tmpNode.getUserObject();
        if (!(tmp instanceof RestoreNodeInfo)) {
            return;
        }
        RestoreNodeInfo inf = (RestoreNodeInfo) tmp;
        inf.setName(BackupUtils.formatLastBackupTime());
        tree.repaint();
    }


    @Override
    public void addItemsToNode(DefaultMutableTreeNode rootNode, Iterator<RestoreNodeItem> dirs, String dbName)
            throws InterruptedException,
            IndexException {
        // Replaces the node's children with a hierarchy built from the items. Plugin items are
        // handed to their plugin, the "/" item becomes a root folder, and every other path is
        // split into folder nodes that are reused through folderNodeMap. The loop also stops when
        // the thread is interrupted.
        rootNode.removeAllChildren();
        Splitter splitter = Splitter.on("/").omitEmptyStrings();
        HashMap<String, DefaultMutableTreeNode> folderNodeMap = new HashMap<String, DefaultMutableTreeNode>();
        String lastWarned = "";

        while (dirs.hasNext() && !Thread.currentThread().isInterrupted()) {
            RestoreNodeItem item = dirs.next();
            final String dirName = item.getPath();
            DirectoryId dirId = item.getId();

            if (dirName.startsWith("PLUGIN:")) {
                final String[] splits = PluginUtil.splitPluginPath(dirName);
                final RestoreTreeGuiSupport plugin = PluginUtil.queryPluginInterface(
                        splits[0], RestoreTreeGuiSupport.class);
                if (plugin == null) {
                    // lastWarned only remembers the most recent missing plugin id, so consecutive
                    // items from the same unavailable plugin produce a single message.
                    if (!lastWarned.equals(splits[0])) {
                        lastWarned = splits[0];
                        try {
                            final Command errMsgCmd = new ErrorMessageCommand(this, splits[0]);
                            // The message command always runs on the event dispatch thread, and
                            // this thread waits for it when called from elsewhere.
                            if (!SwingUtilities.isEventDispatchThread()) {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        errMsgCmd.execute();
                                    }
                                });
                            } else {
                                errMsgCmd.execute();
                            }
                        } catch (InvocationTargetException e) {
                            log.warn("InvocationTargetException", e);
                        }
                    }
                    continue; // next dir
                }
                DefaultMutableTreeNode parentNode = rootNode;
                PluginRestoreNode node = null;
                try {
                    node = plugin.handleRestoreNode(splits[1], parentNode, dbName);
                } catch (UnsupportedOperationException e) {
                    if (plugin instanceof RestoreTreePlugin) {
                        node = plugin.handleRestoreNode(splits[1], parentNode, dbName);
                    }
                }
                // The plugin's node is cast to RestoreNodeInfo and given the database name, full
                // path, directory id and the archived flag of rootNode.
                if (node != null) {
                    ((RestoreNodeInfo) node).setDbName(dbName);
                    ((RestoreNodeInfo) node).setPath(dirName);
                    ((RestoreNodeInfo) node).setDirId(dirId);
                    RestoreNodeInfo parentNodeInf = (RestoreNodeInfo) parentNode.getUserObject();
                    ((RestoreNodeInfo) node).setArchivedDate(parentNodeInf.isArchivedDate());
                }
            } else if (dirName.equals("/")) {
                // The "/" item is registered under the "/" key so that later absolute paths attach
                // beneath it. An absolute path that arrives before it finds no parent here and
                // fails when the parent's info is read.
                DefaultMutableTreeNode parentNode = rootNode;
                RestoreNodeInfo nodeInf = new RestoreNodeInfo(dirName, dbName);
                nodeInf.setDirId(dirId);
                nodeInf.setPath(dirName);
                RestoreNode restoreNode = new RestoreNode(nodeInf);
                RestoreNodeInfo parentNodeInf = (RestoreNodeInfo) parentNode.getUserObject();
                nodeInf.setArchivedDate(parentNodeInf.isArchivedDate());
                parentNode.add(restoreNode);
                folderNodeMap.put("/", restoreNode);
            } else {

                DefaultMutableTreeNode parentNode;
                if (dirName.startsWith("/")) {
                    parentNode = folderNodeMap.get("/");
                } else {
                    parentNode = rootNode;
                }

                // Backslashes become slashes and empty segments are dropped. pathId builds up each
                // segment plus the platform separator. Example on Linux: "/home/u" yields the
                // tokens home and u with keys "home/" and "home/u/". A node that already exists is
                // reused, and on the final token it takes this item's directory id and full path.
                Iterator<String> path = splitter.split(dirName.replace('\\', '/')).iterator();
                String pathId = "";
                while (path.hasNext()) {
                    String pathn = path.next();
                    boolean moreTokens = path.hasNext();
                    pathId += pathn + File.separatorChar;
                    DefaultMutableTreeNode childNode = folderNodeMap.get(pathId);
                    if (childNode != null) {
                        if (!moreTokens) {
                            RestoreNodeInfo nodeInf = (RestoreNodeInfo) childNode.getUserObject();
                            nodeInf.setDirId(dirId);
                            nodeInf.setPath(dirName);
                        }
                        parentNode = childNode;
                        continue;
                    }

                    RestoreNodeInfo nodeInf = new RestoreNodeInfo(pathn, dbName.intern());
                    RestoreNodeInfo pnNodeInf = (RestoreNodeInfo) parentNode.getUserObject();
                    // Only the final segment gets the item's full path and directory id.
                    // Intermediate folders get their partial pathId as path and keep no directory
                    // id.
                    if (!moreTokens) {
                        nodeInf.setPath(dirName);
                        nodeInf.setDirId(dirId);
                    } else {
                        nodeInf.setPath(pathId);
                    }
                    nodeInf.setArchivedDate(pnNodeInf.isArchivedDate());
                    final RestoreNode newChildNode = new RestoreNode(nodeInf);
                    folderNodeMap.put(pathId, newChildNode);
                    parentNode.add(newChildNode);
                    parentNode = newChildNode;
                }
            }
        }

        // Thread.interrupted() clears the flag, and the tree is left partly built and unsorted
        // when this throws.
        if (Thread.interrupted()) { //Clears the interrupted status of current thread.
            throw new InterruptedException("Add items interrupted.");
        }

        // rootNode must be a RestoreNode here, or this cast fails.
        sortTree((RestoreNode) rootNode);
    }


    /**
     * Sorts depth first. Children that are not RestoreNodes, such as placeholder nodes, are not
     * descended into.
     */
    private static void sortTree(RestoreNode root) {
        root.sortChildren();
        Enumeration<?> en = root.children();
        while (en.hasMoreElements()) {
            Object el = en.nextElement();
            if (el instanceof RestoreNode) {
                sortTree((RestoreNode) el);
            }
        }
    }


    /**
     * Each date from startIndex onward becomes a previous-backup node labelled with the node date
     * format. It carries the given archived flag and gets its own new loading placeholder child.
     */
    private void addArchivedDates(Date[] dates, int startIndex, boolean setArchivedFlag) {
        for (int i = startIndex; i < dates.length; i++) {
            Date bdate = dates[i];
            RestoreNodeInfo info = new PreviousBackupNodeInfo(applicationFiles, nodeDateFormatter.format(bdate),
                    bdate, setArchivedFlag);
            DefaultMutableTreeNode anode = new RestoreNode(info);
            anode.add(new DefaultMutableTreeNode(new LoadingNodeInfo(mainMessages)));
            archiveNode.add(anode);
        }
    }


    @Override
    public void displayArchivedDates(Date[][] allDates) {
        // Requires resetTree to have run. Group 0 skips its first date while the last backup node
        // is attached and has children, group 1 is marked archived, and later groups are not.
        // Example: groups {[d1,d2],[d3],[d4]} with the last backup attached give d2 (not
        // archived), d3 (archived) and d4 (not archived).
        if (archiveNode == null) {
            return;
        }
        archiveNode.removeAllChildren();
        if (allDates == null || allDates.length == 0) {
            return;
        }
        int start = (!lastBackupNode.isLeaf()) && (lastBackupNode.getParent() != null) ? 1 : 0;
        addArchivedDates(allDates[0], start, false);
        if (allDates.length > 1) {
            addArchivedDates(allDates[1], 0, true);
        }
        for (int i = 2; i < allDates.length; i++) {
            addArchivedDates(allDates[i], 0, false);
        }
        // Notifies the tree that the archive node's structure changed, which also collapses that
        // node.
        treeModel.nodeStructureChanged(archiveNode);
    }


    @Override
    public long getArchiveDate() {
        return archiveDate;
    }


    /**
     * @param backupSet Sets the active backup set.
     */
    @Override
    public void setActiveBackupSet(BackupSetId backupSet) {
        // Locks on the class object, so all instances share this lock. An equal id returns early.
        // With cached dates the node is redrawn and re-expanded if it was open. Without them the
        // node is marked not retrieved and reset to a placeholder. The explicit fireTreeCollapsed
        // notifies expansion listeners even when the path was already collapsed and collapsePath
        // would fire nothing.
        if (backupSet == null) {
            throw new IllegalArgumentException("backupSet argument is required");
        }
        synchronized (RestorePanelImpl.class) {
            if (activeBackupSet != null && activeBackupSet.equals(backupSet)) {
                return;
            }
            activeBackupSet = backupSet;
            if (archiveNode == null) {
                return;
            }
            TreePath path = new TreePath(archiveNode.getPath());
            Date[][] loaded = loadedDates.get(backupSet);
            if (loaded != null) {
                boolean expanded = tree.isExpanded(path);
                displayArchivedDates(loaded);
                if (expanded) {
                    tree.expandPath(path);
                }
                return;
            }
            RestoreNodeInfo info = (RestoreNodeInfo) archiveNode.getUserObject();
            info.setRetrieved(false);
            archiveNode.removeAllChildren();
            archiveNode.add(new DefaultMutableTreeNode(loadingNodeInfo));
            treeModel.nodeStructureChanged(archiveNode);
            tree.collapsePath(path);
            tree.fireTreeCollapsed(path);
        }
    }


    @Override
    public void refreshTableModel() {
        // Refreshes the underlying table model directly rather than going through the sorter.
        restoreTableModel.refresh();
    }


    @Override
    public Properties getUserInfoProperties() {
        // Stored and returned as given; null until the setter is called.
        return userInfoProperties;
    }


    @Override
    public void setUserInfoProperties(Properties properties) {
        this.userInfoProperties = properties;
    }


    @Override
    public TreeNode getArchiveNode() {
        // Null until resetTree has run.
        return archiveNode;
    }


    @Override
    public DefaultMutableTreeNode getLastBackupNode() {
        return lastBackupNode;
    }


    @Override
    public TreeNode getSnapshotsNode() {
        // Null until resetTree finds at least one valid snapshot dump.
        return snapshotsNode;
    }

}
