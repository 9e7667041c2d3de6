/*
 * Shows a backup selection editor: a lazily loaded tree of backup items on the left and, on the
 * right, a card area whose default card is a sortable file table. The private constructor wires
 * everything once, creating listeners, actions and selection tasks first, then popup menus, then
 * the table and tree that use them, and finally registers a GUI refresh task and a shutdown task
 * with the Manager. Include, exclude and deselect requests from the tree or table run through
 * selection tasks; afterwards the panel pulls fresh selection flag sets from the backup tree
 * service and repaints. Slow work goes to a Worker queue or to new threads, while detail pages may
 * only be added and shown on the event dispatch thread. The activeComponent field, set by
 * mouse-enter and focus listeners, decides which select listener answers requests and how a plain
 * File is given a parent node.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.actions.AddNetworkVolumeAction;
import com.jalvelio.agentconsole.backup.actions.DisplayMode;
import com.jalvelio.agentconsole.backup.actions.EditFilterAction;
import com.jalvelio.agentconsole.backup.actions.ItemSelectionAction;
import com.jalvelio.agentconsole.backup.actions.RefreshAction;
import com.jalvelio.agentconsole.backup.actions.RemoveNetworkVolumeAction;
import com.jalvelio.agentconsole.backup.menuitems.SelectCheckBoxMenuItem;
import com.jalvelio.agentconsole.backup.menuitems.SelectMenuItem;
import com.jalvelio.agentconsole.backup.selectiontasks.DeselectFileSelectionTask;
import com.jalvelio.agentconsole.backup.selectiontasks.DeselectFolderSelectionTask;
import com.jalvelio.agentconsole.backup.selectiontasks.ExcludeFileSelectionTask;
import com.jalvelio.agentconsole.backup.selectiontasks.ExcludeFolderSelectionTask;
import com.jalvelio.agentconsole.backup.selectiontasks.IncludeFileSelectionTask;
import com.jalvelio.agentconsole.backup.selectiontasks.IncludeFolderSelectionTask;
import com.jalvelio.agentconsole.backup.selectiontasks.SelectionTask;
import com.jalvelio.agentconsole.backup.tasks.BackupSelectionShutdownTask;
import com.jalvelio.agentconsole.backup.tasks.ReadBackupSetsTask;
import com.jalvelio.agentconsole.backup.tasks.RefreshSelectionTask;
import com.jalvelio.agentconsole.backup.tasks.RemoveNetworkVolumeTask;
import com.jalvelio.agentconsole.backup.tasks.RescanFolderListTask;
import com.jalvelio.agentconsole.backup.tasks.ResetPluginsTask;
import com.jalvelio.agentconsole.backup.tasks.ShowPluginDetailTask;
import com.jalvelio.agentconsole.filters.CreateFilterAction;
import com.jalvelio.agentconsole.unc.UncAddCommand;
import com.jalvelio.agentconsole.unc.UncAddDialog;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.gui.backupselectiontree.BackupTableSelectionAdapter;
import com.jalvelio.agentframework.gui.backupselectiontree.DataLoadListener;
import com.jalvelio.agentframework.gui.backupselectiontree.Dummy;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTreeCellRenderer;
import com.jalvelio.agentframework.gui.backupselectiontree.RpcBackupTreeNodeLoaderFactory;
import com.jalvelio.agentframework.gui.backupselectiontree.RpcFileTableLoader;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectableItemTable;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionTreeCellRenderer;
import com.jalvelio.agentframework.gui.backupselectiontree.TreeNodeLoadListener;
import com.jalvelio.agentframework.gui.backupselectiontree.VirtualNodeMap;
import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectableFile;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionListener;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.beantable.BeanTable;
import com.jalvelio.agentframework.selection.beantable.BeanTableColumn;
import com.jalvelio.agentframework.selection.beantable.BeanTableDef;
import com.jalvelio.agentframework.selection.beantable.BeanTableScrollPane;
import com.jalvelio.agentframework.selection.beantable.BeanTableSorter;
import com.jalvelio.agentframework.selection.beantable.CsvItem;
import com.jalvelio.agentframework.selection.beantable.FileBeanTableModel;
import com.jalvelio.agentframework.selection.old.BackupTreeNodeDetailI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.DetailViewMetaInterpreter;
import com.jalvelio.util.MessageDialogUtils;
import com.jalvelio.util.Worker;
import com.jalvelio.util.entitymeta.EntityMetadata;
import com.jalvelio.util.entitymeta.EntityMetadataInterpreter;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.JMenuBuilder;
import com.jalvelio.util.gui.PopupListener;
import com.jalvelio.util.gui.StatusListenerI;
import com.jalvelio.util.gui.xuml.Refreshable;
import com.jalvelio.util.gui.xuml.TextComponentFactoryI;
import com.jalvelio.util.gui.xuml.TextComponentI;
import com.jalvelio.util.gui.xuml.TextRequestListenerI;
import com.jalvelio.util.gui.xuml.XumlMetadataInterpreter;
import com.jalvelio.util.gui.xuml.XumlQuery;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class BackupSelectionPanelImpl extends JPanel implements BackupSelectionPanel {
	private static final Logger log = Logger.getLogger(BackupSelectionPanelImpl.class);

	/**
	 * Returns whatever index was last stored by the setter below; it stays -1 until some caller
	 * sets it, and no other code in this class reads it.
	 */
	@Override
	public int getRefreshParentChildIndex() {
		return refreshParentChildIndex;
	}

	@Override
	public void setRefreshParentChildIndex(int refreshParentChildIndex) {
		this.refreshParentChildIndex = refreshParentChildIndex;
	}

	/*
	 * Swing components
	 */
	private final JMenuBar mnu = new JMenuBar();
	/**
	 * Single model behind the detail table; refresh reads its active parent and loader to reload
	 * selection states, and resetTableColumns re-applies it to the table.
	 */
	private final FileBeanTableModel<File, File> tableModel = new FileBeanTableModel<File, File>();
	private final DynamicTreeCellRenderer treeCellRenderer = new DynamicTreeCellRenderer();
	/**
	 * One background queue for the whole panel, fed by queueBackgroundTask and aborted in
	 * finalize.
	 */
	private final Worker worker = new Worker("BackupSelectionPanel");
	/**
	 * Cards are keyed by page name; the same names are the keys of createdPages, so the two must
	 * be kept in step.
	 */
	private final CardLayout detailPages = new CardLayout();
	private final JPanel detailPagePanel = new JPanel(detailPages);
	private final JFrame parent;
	private final DynamicTree<BackupTreeNode> tree;
	private final BeanTable<File, File> table;
	/**
	 * Built over the tree's own model, so the affected branch roots and peer nodes it reports are
	 * nodes of that same model.
	 */
	private final VirtualNodeMap virtualNodes;
	private final JScrollPane treeScroll;
	private final JSplitPane split;
	private final StatusListenerI statusListener;
	private final JMenuItem addNetworkVolumeItem;
	private final JMenuItem removeNetworkVolumeItem;
	/**
	 * Maps each page name to the page object as given (a JComponent or a TextComponentI) in
	 * insertion order; the key check in addDetailPage means a name is registered only once.
	 */
	private final Map<String, Object> createdPages = new LinkedHashMap<String, Object>(20);
	private final Set<SelectionListener> treeSelectionListeners = new LinkedHashSet<SelectionListener>(10);
	private final DetailViewMetaInterpreter detailViewMetaInterpreter = new DetailViewMetaInterpreter();
	/**
	 * Handed to ReadBackupSetsTask, which runs on its own thread, so the list may still be filling
	 * after the constructor returns.
	 */
	private final List<BackupSetId> backupSets = new ArrayList<BackupSetId>(20);
	/**
	 * Last of tree or table that got focus or had the mouse enter it; null until then, in which
	 * case getActiveComponent falls back to checking focus.
	 */
	private Component activeComponent;
	/**
	 * Name of the card currently shown; it is null only until the constructor's first
	 * displayDetailPage call.
	 */
	private String activePage;
	private final BackupSelectionRuleListener backupSelectionRuleListener;
	/**
	 * -1 is the starting value before any caller stores an index.
	 */
	private int refreshParentChildIndex = -1;

	/*
	 * Listeners
	 */
	private final SelectRequestListenerI<Selectable> treeSelectListener;
	/**
	 * Used for the detail side: the table's selection adapter, detail pages that accept select
	 * listeners and selectable item tables all receive this one instance.
	 */
	private final SelectRequestListenerI<Selectable> detailSelectListener;
	/**
	 * Attached to every TextComponentI page in addDetailPage.
	 */
	private final TextRequestListenerI textRequestListener;

	/*
	 * Actions
	 */
	private final AbstractAction createFilterAction;
	/**
	 * Both filter actions report to the same rule listener, which therefore has to be created
	 * before them.
	 */
	private final AbstractAction editFilterAction;
	private final AbstractAction addNetworkVolumeAction;
	private final AbstractAction removeNetworkVolumeAction;
	private final AbstractAction refreshAction;

	/*
	 * Selection tasks
	 */
	private final SelectionTask includeFolder;
	/**
	 * Folder tasks take this panel in two roles plus the tree; the file tasks further down wrap
	 * them.
	 */
	private final SelectionTask excludeFolder;
	private final SelectionTask deselectFolder;
	private final SelectionTask includeFile;
	private final SelectionTask excludeFile;
	private final SelectionTask deselectFile;

	/**
	 * Does all the wiring; the other constructors only supply the tree, the table pane and a
	 * scroll pane around the tree. Order matters: listeners, actions, tasks and the network volume
	 * menu items must exist before the popups are built, because buildPopupMenu hands them to menu
	 * items and listeners, and the popups must exist before initTable and initTree attach them to
	 * the table and tree.
	 */
	private BackupSelectionPanelImpl(
		JFrame parent, StatusListenerI statusListener,
		DynamicTree<BackupTreeNode> tree, BeanTableScrollPane<File, File> tablePane, JScrollPane treeScroll
	) {

		/*A.1 Initialize processing objects */
		/*A.1.1 Standard processing objects */
		this.parent = parent;
		this.tree = tree;
		this.table = tablePane.getTable();
		// The virtual node map reads the tree model, so the tree must already be assigned.
		this.virtualNodes = new VirtualNodeMap(tree.getModel());
		this.treeScroll = treeScroll;
		// Tree on the left, detail cards on the right.
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.treeScroll, detailPagePanel);
		this.statusListener = statusListener;

		/*A.1.2 Initialize listeners*/
		treeSelectListener = new SimpleBackupTreeSelectRequestListener(this, tree);
		// Unlike the tree listener, the detail listener also needs the table, since it answers
		// requests coming from the table and from detail pages.
		detailSelectListener = new DetailBackupTreeSelectRequestListener(this, tree, table);
		textRequestListener = new BackupTextRequestListener(tree);

		/*A.1.3 Create listeners*/
		backupSelectionRuleListener = new BackupSelectionRuleListener(this);

		/*A.1.3 Initialize actions*/
		createFilterAction = new CreateFilterAction(parent, backupSelectionRuleListener);
		editFilterAction = new EditFilterAction(parent, backupSelectionRuleListener);
		addNetworkVolumeAction = new AddNetworkVolumeAction(this);
		removeNetworkVolumeAction = new RemoveNetworkVolumeAction(this, tree);
		refreshAction = new RefreshAction(this, tree);

		/*A.1.5 Creating selection tasks*/
		includeFolder = new IncludeFolderSelectionTask(this, this, tree);
		excludeFolder = new ExcludeFolderSelectionTask(this, this, tree);
		deselectFolder = new DeselectFolderSelectionTask(this, this, tree);
		// Each file task wraps the folder task of the same kind, so the folder tasks above must be
		// built first.
		includeFile = new IncludeFileSelectionTask(includeFolder);
		excludeFile = new ExcludeFileSelectionTask(excludeFolder);
		deselectFile = new DeselectFileSelectionTask(deselectFolder);

		/*A.1.6 Create menu items */
		addNetworkVolumeItem = new JMenuItem(addNetworkVolumeAction);
		removeNetworkVolumeItem = new JMenuItem(removeNetworkVolumeAction);

		/*A.2 Initialize meta-data interpreters*/
		detailViewMetaInterpreter.registerInterpreter(BeanTableDef.METADATA_TYPE_NAME, new EntityMetadataInterpreter<TextComponentFactoryI>() {
			// Turns metadata of the bean-table type into a BeanTableDef built from its domain
			// content; that object then serves as the component factory for a detail page.
			public TextComponentFactoryI interpretMetadata(EntityMetadata metaData) {
				return new BeanTableDef(metaData.getDomainContent());
			}
		});
		// One XUML interpreter instance serves both registered type names; the raw cast lets it
		// pass where an EntityMetadataInterpreter of another generic type is expected.
		XumlMetadataInterpreter xumlMetadataInterpreter = new XumlMetadataInterpreter();
		detailViewMetaInterpreter.registerInterpreter(XumlMetadataInterpreter.METADATA_TYPE_NAME, (EntityMetadataInterpreter) xumlMetadataInterpreter);
		detailViewMetaInterpreter.registerInterpreter(XumlMetadataInterpreter.METADATA_TYPE_NAME_ALTERNATE, (EntityMetadataInterpreter) xumlMetadataInterpreter);

		/*A.3 Initialize GUI*/
		/*A.3.1 Create/initialize GUI components*/
		addDetailPage("*no-detail-page*", new JPanel());
		// The empty placeholder card added just before is what displayDetailPage falls back to for
		// a null or unknown name; the folder card holds the file table pane and is shown first.
		addDetailPage(FOLDER_DETAIL, tablePane);
		displayDetailPage(BackupSelectionPanel.FOLDER_DETAIL);
		detailPagePanel.setBackground(Color.BLUE);
		this.treeScroll.getViewport().setBackground(Color.WHITE);
		// A weight of .3 gives the tree 30% of any extra width on resize, while the divider starts
		// 240 pixels from the left.
		split.setResizeWeight(.3);
		split.setDividerLocation(240);

		/*A.4 Create popup menu*/
		JMenuBuilder<JPopupMenu> treePopupBuilder = createTreePopup();
		this.mnu.add((Component) treePopupBuilder.getComponent());

		// The table popup carries the file actions but not the advanced options, the reverse of
		// the tree popup.
		JMenuBuilder<JPopupMenu> tablePopupBuilder = createTablePopup();

		/*A.5 Initialize table and tree*/
		initTable(tablePopupBuilder);
		initTree(treePopupBuilder);
		setBackground(Color.RED);
		setLayout(new BorderLayout());
		add(split, BorderLayout.CENTER);

		// Errors are not shown to the user for this first load, which runs on its own thread.
		readBackupSets(backupSets, false);
		// Loads the named filters now so the filter menu can list them the first time it is built.
		backupSelectionRuleListener.readNamedFilters();

		initShortCutKeys();

		/*A.6 Add gui task to manager for refresh process*/
		Manager.getInstance().addGuiRefreshTask(new Runnable() {
			// Each time the Manager runs its GUI refresh tasks, the whole tree is refreshed from
			// the root and the table is fully reloaded.
			public void run() {
				refresh(DetailTableRefreshAction.CompleteRefresh);
			}
		});

		// Hands the panel to a shutdown task registered with the Manager.
		Manager.getInstance().addShutDownTask(new BackupSelectionShutdownTask(this));

		// F5 triggers the same refresh action as the menu item accelerator, from any focused
		// component inside this panel.
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh_selection");
		this.getActionMap().put("refresh_selection", refreshAction);

	}

	/**
	 * Sets the wait cursor when val is true and the default cursor otherwise; refresh turns it off
	 * with false once a table reload finishes.
	 */
	@Override
	public void setBusyBlocked(boolean val) {
		Cursor cursor = Cursor.getPredefinedCursor(
			val ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR
		);
		tree.setCursor(cursor);
		table.setCursor(cursor);
		detailPagePanel.setCursor(cursor);
		// Walks from this panel up through every ancestor, so the cursor also covers the rest of
		// the window and not only the panel itself.
		for (Component c = this; c != null; c = c.getParent()) {
			c.setCursor(cursor);
		}
	}

	/**
	 * Only the add-network-volume item gets a mnemonic here.
	 */
	private void initShortCutKeys() {
		addNetworkVolumeItem.setMnemonic(KeyEvent.VK_N);

	}

	/**
	 * Puts the tree into a new scroll pane, which the main constructor uses as the left side of
	 * the split.
	 */
	private BackupSelectionPanelImpl(JFrame parent, StatusListenerI statusListener, DynamicTree<BackupTreeNode> tree, BeanTableScrollPane<File, File> table) {
		this(parent, statusListener, tree, table, new JScrollPane(tree));
	}

	/**
	 * Starts from an empty DynamicTree of BackupTreeNode and a table pane for File rows.
	 */
	public BackupSelectionPanelImpl(JFrame parent, StatusListenerI statusListener) {
		this(parent, statusListener, new DynamicTree<BackupTreeNode>(BackupTreeNode.class), new BeanTableScrollPane<File, File>(File.class));
	}

	public void rebuild() {
		tree.rebuild();
	}

	/**
	 * Columns are added in a fixed order (icon, name, size, modified, then type only when the user
	 * setting asks for it), so sort column 1 means sorting by name. Preferred widths are copied by
	 * index from the model, so the widths array lines up with the columns added here.
	 */
	private void initTable(JMenuBuilder<JPopupMenu> popup) {
		tableModel.addColumn(FileBeanTableModel.createFileIconColumn());
		tableModel.addColumn(FileBeanTableModel.createFileNameColumn());
		tableModel.addColumn(FileBeanTableModel.createFileSizeColumn());
		tableModel.addColumn(FileBeanTableModel.createFileModifiedColumn());
		if(Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN))
			tableModel.addColumn(FileBeanTableModel.createFileTypeColumn());
		// The sorter is created only for what its constructor does with the table and model; no
		// reference is kept.
		new BeanTableSorter(table, tableModel);
		// This loader is later fetched through getLoader by refresh to reload the selected
		// folder's children.
		tableModel.setLoader(new RpcFileTableLoader());
		tableModel.setSortColumn(1);
		table.setModel(tableModel);
		table.setAutoCreateColumnsFromModel(true);
		int[] widths = tableModel.getPreferredColumnSizes();
		for (int i = 0; i < tableModel.getColumnCount(); i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		// The table's selection adapter gets the table popup, the tree and the detail select
		// listener.
		table.addMouseListener(new BackupTableSelectionAdapter(table, popup, tree, detailSelectListener));
		// Mouse entry, not only focus, marks the table active, which getBackupNode and
		// getActiveSelectListener depend on.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				activeComponent = table;
			}
		});
		table.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				activeComponent = event.getComponent();
				log.debug("Active component = " + (activeComponent != null ? activeComponent.getClass().getName() : "NULL"));
			}
		});
	}

	private void initTree(JMenuBuilder<JPopupMenu> popup) {
		// Both File and BackupTreeNode user objects are drawn by a selection renderer bound to
		// this tree.
		treeCellRenderer.registerRenderer(File.class, new SelectionTreeCellRenderer(tree));
		treeCellRenderer.registerRenderer(BackupTreeNode.class, new SelectionTreeCellRenderer(tree));
		tree.setCellRenderer(treeCellRenderer);

		/*C.Define tree node loader*/
		TreeNodeLoadListener<BackupTreeNode> backupTreeNodeTreeNodeLoadListener = new BackupTreeNodeTreeNodeLoadListener();
		// The load listeners are chained: the DefaultMutableTreeNode listener wraps the
		// BackupTreeNode listener and is handed to the RPC loader factory that fills the tree.
		DefaultMutableTreeNodeTreeNodeLoadListener defaultMutableTreeNodeTreeNodeLoadListener
			= new DefaultMutableTreeNodeTreeNodeLoadListener(this, backupTreeNodeTreeNodeLoadListener, tree);
		tree.addNodeLoaderFactory(new RpcBackupTreeNodeLoaderFactory(defaultMutableTreeNodeTreeNodeLoadListener));

		// The root stays hidden, and the path of the first visible row is expanded.
		tree.setRootVisible(false);
		tree.expandPath(tree.getPathForRow(0));
		// The selection listener is given the table and its model so that tree selection changes
		// can reach the detail side.
		tree.addTreeSelectionListener(new BackupTreeSelectionListener(this, table, tableModel));
		tree.setToolTipText(Shortcuts.$S("J_F_S_Right_Click_For_Selection_Options", new Object[0]));
		// Right clicks on the tree open the popup built by createTreePopup through this listener.
		PopupListener listener = new PopupListener(popup.getComponent());

		tree.addMouseListener(listener);
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				activeComponent = tree;
			}
		});
		tree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				activeComponent = event.getComponent();
				if (log.isDebugEnabled())
					log.debug("Active component = " + (activeComponent != null ? activeComponent.getClass().getName() : "NULL"));
			}
		});
		// Menu listeners registered on the popup builder are forwarded to the popup listener as
		// well.
		for (MenuListener l : popup.getMenuListeners())
			listener.addMenuListener(l);
		// The loaded callback is set only after initialize has been called.
		tree.initialize();
		Operation<DefaultMutableTreeNode> onTreeLoaded = new TreeLoadedOperation(this, tree);

		tree.setOnLoadFinished(onTreeLoaded);
	}

	/**
	 * Compares by identity; any source other than this panel's tree or table is rejected with an
	 * exception.
	 */
	private ItemListI<BackupTreeNode> getItemList(Object source) {
		if (source == tree)
			return tree;
		if (source == table)
			return table;
		throw new IllegalArgumentException("Only backup tree or backup table is allowed as source argument");
	}

	private void createTreeSelectionMenu(JMenu parent) {
		// Always uses the tree as the item list, so this menu acts only on tree selections.
		ItemListI<BackupTreeNode> treeList = getItemList(tree);
		JMenuBuilder<JMenu> result = JMenuBuilder.create(parent);
		// The items below are not added to the menu here; they go, with the builder, to
		// TreeSelectionMenuListener.
		result.setMnemonic(KeyEvent.VK_N);
		/*D1.3 Create actions and menu items*/
		ItemSelectionAction includeFolderAction = new ItemSelectionAction(this, tree, table, treeList, includeFolder,
			DisplayMode.FOLDERS_ONLY
		);
		ItemSelectionAction excludeFolderAction = new ItemSelectionAction(this, tree, table, treeList, excludeFolder,
			DisplayMode.FOLDERS_ONLY
		);
		ItemSelectionAction deselectFolderAction = new ItemSelectionAction(this, tree, table, treeList, deselectFolder,
			DisplayMode.FOLDERS_ONLY
		);
		SelectCheckBoxMenuItem includeFolderItem = new SelectCheckBoxMenuItem(includeFolderAction);
		includeFolderItem.setMnemonic(KeyEvent.VK_I);
		SelectCheckBoxMenuItem excludeFolderItem = new SelectCheckBoxMenuItem(excludeFolderAction);
		excludeFolderItem.setMnemonic(KeyEvent.VK_E);
		SelectMenuItem deselectFolderItem = new SelectMenuItem(deselectFolderAction);
		deselectFolderItem.setMnemonic(KeyEvent.VK_D);
		JMenuItem refreshItem = new JMenuItem(refreshAction);
		// F5 here matches the key bound in the constructor's input map.
		refreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

		TreeSelectionMenuListener treeSelectionMenuListener = new TreeSelectionMenuListener(
			this, tree, result, treeList, includeFolderItem, excludeFolderItem, deselectFolderItem, refreshItem
		);
		result.addMenuListener(treeSelectionMenuListener);
	}

	private void readBackupSets(List<BackupSetId> backupSets, boolean showError) {
		// Starts a new thread on every call rather than using the worker queue.
		new Thread(new ReadBackupSetsTask(this, backupSets, showError)).start();
	}


	@Override
	public void buildFilterMenu(JPopupMenu popup, boolean enabled, List<BackupTreeNode> nodes) {
		// A null list becomes an empty array, which the varargs overload treats as nothing to do.
		buildFilterMenu(popup, enabled, nodes != null ? nodes.toArray(new BackupTreeNode[nodes.size()]) : new BackupTreeNode[0]);
	}

	@Override
	public void buildFilterMenu(JPopupMenu popup, boolean enabled, BackupTreeNode... nodes) {
		// No nodes forces both permissions off. Any node whose final selection holds EXCLUDED
		// turns off include and exclude; INCLUDED turns off include only. For example, nodes A
		// (INCLUDED) and B (no flags) with enabled true give allowInclude false and allowExclude
		// true.
		if (nodes == null || nodes.length == 0)
			enabled = false;
		boolean allowInclude = enabled;
		boolean allowExclude = enabled;
		//check node status
		int count = 0;
		for(BackupTreeNode node : nodes) {
			if (node == null)
				continue;
			count++;
			SelectionFlagSet sel = node.getSelectionFlagSets();
			if (sel != null) {
				Set<NodeFlag> finalSelection = sel.getFinalSelection(false);
				if (finalSelection != null) {
					if(finalSelection.contains(NodeFlag.EXCLUDED)) {
						allowInclude = false;
						allowExclude = false;
					} else if (finalSelection.contains(NodeFlag.INCLUDED)) {
						allowInclude = false;
					}
				}
			}
		}
		// Returns without adding anything when every entry was null.
		if(count == 0) //nothing to do
			return;
		// Rules already applied are read only for the first node and keyed by rule name, so a
		// later rule with the same name replaces the earlier one; if the service call fails the
		// menu is built with no applied rules.
		Map<String, SelectionRule> applied = new HashMap<String, SelectionRule>(20);
		if(nodes != null && nodes.length > 0) {
			try {
				SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
				SelectionRuleSet temp = service.getRules(nodes[0]);
				if(temp != null && temp.getRules() != null) {
					for(SelectionRule rule : temp.getRules())
						applied.put(rule.getName(), rule);
				}
			} catch (Exception e) {
				log.error("Could not get node filters from service", e);
			}
		}
		List<SelectionRule> namedFilters = backupSelectionRuleListener.getNamedFilters();
		FilterMenu fil = new FilterMenu(this, createFilterAction, editFilterAction, backupSelectionRuleListener, namedFilters, allowInclude, allowExclude, applied, nodes);
		popup.add(fil);
		// Under the filter lockdown the menu is still added but disabled.
		if (LockDown.isLocked("filter")) {
			fil.setEnabled(false);
		}
	}

	@Override
	public List<JMenuItem> buildPluginMenu(BackupTreeNode node, boolean enabled) {

		// Always returns an empty list; neither argument is used.
		return new ArrayList<JMenuItem>(10);
	}

	private JMenuBuilder<JPopupMenu> createTreePopup() {
		List<JMenuItem> additional = new ArrayList<JMenuItem>(10);
		// Network volume items appear only for the server edition or with the UNC path plugin
		// installed, and only on Windows or NetWare; the filter items are always added.
		if ((Manager.isServerEdition() || Manager.getInstance().getCoreFactory().isPluginInstalled(PluginCatalogue.UNC_PATH))
			&& (OperatingSystem.isWindows() || OperatingSystem.isNetware())) {
			additional.add(addNetworkVolumeItem);
			additional.add(removeNetworkVolumeItem);
		}
		// add filters option
		JMenuItem create = new JMenuItem(createFilterAction);
		JMenuItem edit = new JMenuItem(editFilterAction);
		create.setMnemonic(KeyEvent.VK_N);
		edit.setMnemonic(KeyEvent.VK_T);
		additional.add(create);
		additional.add(edit);
		return buildPopupMenu(tree, false, true, additional);
	}


	private JMenuBuilder<JPopupMenu> createTablePopup() {
		List<JMenuItem> additional = new ArrayList<JMenuItem>(10);
		// The table popup gets file actions but no advanced options.
		return buildPopupMenu(table, true, false, additional);

	}

	/* Helper method to expose allowed menu actions
	 * @see com.jalvelio.agentconsole.backup.BackupSelectionPanel#getAllowedNodeActions(java.util.Collection)
	 */
	public  Set<NodeAction> getAllowedNodeActions(Collection<BackupTreeNode> nodes) {
		// Starts from include, exclude, deselect and filter and narrows by node type, then by
		// selection flags. SET, LOG and SCHEDULE nodes remove all four; NETWORK adds REMOVE_SHARE;
		// a lone COMPUTER node returns ADD_SHARE and DESELECT at once, while COMPUTER among other
		// nodes removes all four. Other types change nothing in the first loop. For example, one
		// NETWORK node whose two final selections are both INCLUDED yields EXCLUDE, DESELECT and
		// REMOVE_SHARE.
		if(nodes == null || nodes.size() == 0)
			return EnumSet.noneOf(NodeAction.class);
		Set<NodeAction> standard = EnumSet.of(NodeAction.INCLUDE, NodeAction.EXCLUDE, NodeAction.DESELECT, NodeAction.FILTER);
		// Works on a copy so that standard can be used later to strip all four actions at once.
		Set<NodeAction> result = EnumSet.copyOf(standard);
		for (BackupTreeNode node : nodes) {
			//early exclusions
			BackupTreeNodeType type = node.getNodeType();
			switch (type) {
				case SET:
				case LOG:
				case SCHEDULE:
					result.removeAll(standard);
					break;
				case NETWORK:
					result.add(NodeAction.REMOVE_SHARE);
					break;
				case COMPUTER:
					if (nodes.size() == 1)
						return EnumSet.<NodeAction>of(NodeAction.ADD_SHARE, NodeAction.DESELECT);
					result.removeAll(standard);
					break;
			}
		}
		for(BackupTreeNode node : nodes) {
			SelectionFlagSet sel = node.getSelectionFlagSets();
			if (sel == null)
				continue;
			Set<NodeFlag> finsel = sel.getFinalSelection(false);
			Set<NodeFlag> fincalc = sel.getFinalSelection(true);
			// When the final selection computed with true holds INCLUDED or EXCLUDED, include is
			// dropped; deselect is dropped as well if the selection computed with false holds
			// CALC_DOWNSTREAM, and exclude if the true set holds EXCLUDED.
			if(fincalc != null && (fincalc.contains(NodeFlag.INCLUDED) || fincalc.contains(NodeFlag.EXCLUDED))) {
				result.remove(NodeAction.INCLUDE);
				if(finsel.contains(NodeFlag.CALC_DOWNSTREAM))
					result.remove(NodeAction.DESELECT);
				if(fincalc.contains(NodeFlag.EXCLUDED))
					result.remove(NodeAction.EXCLUDE);
			}
			// A non-empty selection without PROFILED or ADMINISTRATOR removes only filter; with
			// either flag the node is profile-managed and all four standard actions go.
			// REMOVE_SHARE and ADD_SHARE are never removed here.
			if (finsel != null && finsel.size() > 0) {
				if (!finsel.contains(NodeFlag.PROFILED) && !finsel.contains(NodeFlag.ADMINISTRATOR)) {
					result.remove(NodeAction.FILTER);
					continue;
				} else {
					//Node is handled in a profile
					//These actions are not allowed
					result.remove(NodeAction.INCLUDE);
					result.remove(NodeAction.EXCLUDE);
					result.remove(NodeAction.DESELECT);
					result.remove(NodeAction.FILTER);
				}
			}
		}
		return result;
	}

	// Builds the menu for tables and trees
	private JMenuBuilder<JPopupMenu> buildPopupMenu(ItemListI<?> itemList, boolean addFileActions, boolean addAdvancedOptions,
		List<JMenuItem> standardItems
	) {
		// Each call builds fresh actions and items bound to the given item list, so the tree and
		// table popups act on their own selections; only the refresh action and the two network
		// volume items are shared. DisplayMode marks which items serve folders and which serve
		// files.
		JMenuBuilder<JPopupMenu> menuBuilder = JMenuBuilder.createPopup("J_F_S_Selection");

		ItemSelectionAction includeFolderAction = new ItemSelectionAction(this, tree, table, itemList, includeFolder,
			DisplayMode.FOLDERS_ONLY
		);
		ItemSelectionAction excludeFolderAction = new ItemSelectionAction(this, tree, table, itemList, excludeFolder,
			DisplayMode.FOLDERS_ONLY
		);
		ItemSelectionAction deselectFolderAction = new ItemSelectionAction(this, tree, table, itemList, deselectFolder,
			DisplayMode.FOLDERS_ONLY
		);

		SelectCheckBoxMenuItem includeFolderItem = new SelectCheckBoxMenuItem(includeFolderAction);
		SelectCheckBoxMenuItem excludeFolderItem = new SelectCheckBoxMenuItem(excludeFolderAction);
		SelectMenuItem deselectFolderItem = new SelectMenuItem(deselectFolderAction);
		JMenuItem refreshItem = new JMenuItem(refreshAction);

		JMenuItem includeFileItem = new JMenuItem(
			new ItemSelectionAction(this, tree, table, itemList, includeFile, DisplayMode.FILES_ONLY));
		JMenuItem excludeFileItem = new JMenuItem(
			new ItemSelectionAction(this, tree, table, itemList, excludeFile, DisplayMode.FILES_ONLY));
		JMenuItem deselectFileItem = new JMenuItem(
			new ItemSelectionAction(this, tree, table, itemList, deselectFile, DisplayMode.FILES_ONLY));

		// Folder and file variants use the same I, E and D mnemonics.
		includeFileItem.setMnemonic(KeyEvent.VK_I);
		excludeFileItem.setMnemonic(KeyEvent.VK_E);
		deselectFileItem.setMnemonic(KeyEvent.VK_D);
		includeFolderItem.setMnemonic(KeyEvent.VK_I);
		excludeFolderItem.setMnemonic(KeyEvent.VK_E);
		deselectFolderItem.setMnemonic(KeyEvent.VK_D);
		refreshItem.setMnemonic(KeyEvent.VK_R);

		/*C. Define popup listener*/
		BackupPopupMenuListener backupPopupMenuListener = new BackupPopupMenuListener(this, this, itemList,
			addAdvancedOptions, menuBuilder, includeFolderItem, excludeFolderItem, deselectFolderItem,
			includeFileItem, excludeFileItem, deselectFileItem, refreshItem, addNetworkVolumeItem, removeNetworkVolumeItem
		);
		menuBuilder.addMenuListener(backupPopupMenuListener);
		return menuBuilder;
	}

	/**
	 * Fills the given menu through createTreeSelectionMenu, so it acts on the tree selection.
	 */
	public void buildSelectionMenu(JMenu parent) {
		createTreeSelectionMenu(parent);
	}

	@Override
	protected void finalize() throws Throwable {
		// Aborts any queued background work when the panel is collected.
		worker.terminate(Worker.Terminate.ABORT);
		super.finalize();
	}

	public BackupTreeNode getComputerNode() {
		// Only the root's direct children are searched; the first COMPUTER node is returned,
		// lookups that throw are skipped, and an exception is thrown when none matches.
		Object root = tree.getModel().getRoot();
		if (!(root instanceof TreeNode))
			throw new IllegalStateException("Tree has no root or root is invalid");
		TreeNode rootNode = (TreeNode) root;
		Enumeration<? extends TreeNode> children = rootNode.children();
		while (children.hasMoreElements()) {
			TreeNode child = children.nextElement();
			if (!(child instanceof DefaultMutableTreeNode))
				continue;
			try {
				BackupTreeNode node = BackupTreeUtils.getBackupTreeNode(child);
				if (node == null || node.getNodeType() != BackupTreeNodeType.COMPUTER)
					continue;
				return node;
			} catch (Exception e) {
				/* ignore */
			}
		}
		throw new IllegalStateException("Could not find computer node");
	}

	public void addNetworkVolume() {
		// Opens the UNC add dialog centred on the parent frame, with a command bound to this panel
		// and the tree.
		JFrame frame = parent;
		UncAddDialog dialog = new UncAddDialog(frame, new UncAddCommand(this, tree));
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);

	}

	public BackupTreeNode getSelectedBackupTreeNode() {
		// Resolves the tree's current selection path to its backup node.
		return BackupTreeNodeUtils.getBackupTreeNode(tree.getSelectionPath());
	}

	private BackupTreeNode getSelectedBackupTreeNodeParent() {
		BackupTreeNode selected = getSelectedBackupTreeNode();
		// Null when nothing is selected.
		return (selected != null ? selected.getParent() : null);
	}


	public BackupTreeNode getBackupNode(Object node) {
		// Accepts a BackupTreeNode, a TreePath, a DefaultMutableTreeNode or a File. The hidden
		// root maps to null; another user object that is not a BackupTreeNode or File is rejected.
		if (node instanceof BackupTreeNode || node == null)
			return (BackupTreeNode) node;
		if (node instanceof TreePath)
			node = ((TreePath) node).getLastPathComponent();
		if (node instanceof DefaultMutableTreeNode) {
			if (((DefaultMutableTreeNode) node).getParent() == null)
				return null;// root
			node = ((DefaultMutableTreeNode) node).getUserObject();
		}
		if (node instanceof BackupTreeNode || node == null)
			return (BackupTreeNode) node;
		// A File gets a new node: volumes use the normalized volume name, folders and files the
		// absolute path. With the tree active the parent is the selected node's parent, otherwise
		// the selected node itself; for example, /data/a.txt coming from the table becomes a FILE
		// node under the selected tree node.
		if (node instanceof File) {
			File f = (File) node;
			BackupTreeNode bparent;
			if (getActiveComponent() == tree) {
				bparent = getSelectedBackupTreeNodeParent();
			} else {
				bparent = getSelectedBackupTreeNode();
			}
			String fpath = f.getAbsolutePath();
			BackupTreeNodeType type;
			String name;
			if (FileUtils.isVolume(fpath)) {
				type = BackupTreeNodeType.VOLUME;
				name = FileUtils.normalizeVolumeName(fpath);
			} else if (f.isDirectory()) {
				type = BackupTreeNodeType.FOLDER;
				name = fpath;
			} else {
				type = BackupTreeNodeType.FILE;
				name = fpath;
			}
			// A File that is also Selectable is passed along so the new node carries it.
			if(f instanceof Selectable)
				return new BackupTreeNode(bparent, type, name, (Selectable)f);
			return new BackupTreeNode(bparent, type, name);
		} else {
			throw new IllegalStateException("Could not get " + BackupTreeNode.class.getName() + " instance associated with node");
		}
	}


	public void removeNetworkVolume(TreePath path) {
		// Walks up from the path's last node to the nearest NETWORK ancestor; with none found
		// nothing happens, and errors are logged rather than thrown.
		if (path == null)
			return;
		Object tmp = path.getLastPathComponent();
		if (!(tmp instanceof TreeNode))
			return;
		try {
			BackupTreeNode node = BackupTreeUtils.getBackupTreeNode((TreeNode) tmp);
			while (node != null && node.getNodeType() != BackupTreeNodeType.NETWORK) {
				node = node.getParent();
			}
			if (node == null)
				return;
			DefaultMutableTreeNode treeNode = node.getTreeNode();
			String share = node.getName();
			// The removal itself runs on a new thread with the share name and the network node's
			// tree node.
			new Thread(new RemoveNetworkVolumeTask(this, tree, table, treeNode, share)).start();
		} catch (Exception e) {
			log.error("Error removing network volume.", e);
		}
	}

	public void queueBackgroundTask(Runnable task) {
		try {
			// If queueing fails the error is logged and the task is dropped, not run.
			worker.add(task);
		} catch (Exception e) {
			log.error("Error queuing background task.", e);
		}
	}

	public void updateAffectedNodes(BackupTreeNode node, boolean calcDownstream, boolean updateDownstream) {
		// The node must already be linked to a tree node. Every affected branch root reported by
		// the virtual node map is updated in turn, and a failure on one is logged without stopping
		// the rest.
		if (node == null)
			throw new IllegalArgumentException("node is required");
		TreeNode tnode = node.getTreeNode();
		if (tnode == null)
			throw new IllegalStateException("node is not linked to a tree node");
		Collection<TreeNode> affected = virtualNodes.getAffectedBranchRoots(tnode);
		if (affected == null || affected.size() == 0)
			return;
		for (TreeNode anode : affected) {
			try {
				log.debug("Updating node: " + Arrays.toString(virtualNodes.getPathToRoot(anode)));
				updateAffectedNode(anode, calcDownstream, updateDownstream);
			} catch (Exception e) {
				log.error("Error updating node.", e);
			}
		}
	}

	public final void deselectAll(BackupTreeNode node) {
		// Deselects every peer of the node, or only the node itself when it has no peers, pushing
		// each change upstream, then refreshes selection state from the root and repaints.
		if (node == null)
			return;
		TreeNode tnode = BackupTreeUtils.getTreeNode(node);
		Collection<TreeNode> peers = virtualNodes.getAllPeerNodes(tnode);
		if (peers != null && peers.size() > 0) {
			for (TreeNode ptnode : peers) {
				try {
					BackupTreeNode pnode = BackupTreeUtils.getBackupTreeNode(ptnode);
					SelectionUtils.deselect(pnode);
					SelectionUtils.updateSelectionUpstream(pnode);
				} catch (Exception e) {
					log.error("Error updating selection.", e);
				}
			}
		} else {
			SelectionUtils.deselect(node);
			SelectionUtils.updateSelectionUpstream(node);
		}
		refresh(DetailTableRefreshAction.UpdateSelectionState);
		tree.repaint();
	}

	public boolean hasSelectionChanged() {
		try {
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			// Any failure to reach the service reports true, so callers treat an unknown state as
			// changed.
			return service.hasSelectionChanged();
		} catch (Exception e) {
			return true;
		}
	}

	protected Component getActiveComponent() {
		// A remembered component wins even if focus has since moved; with none remembered and
		// neither tree nor table focused, an exception is thrown.
		if (activeComponent != null)
			return activeComponent;
		if (tree.hasFocus())
			return tree;
		if (table.hasFocus())
			return table;
		throw new IllegalArgumentException("Could not determine active component");
	}

	/**
	 * return select listener in function of active component (list or details)
	 */
	@Override
	public SelectRequestListenerI<Selectable> getActiveSelectListener() {
		// Only the tree gets the tree listener; the table and everything else get the detail
		// listener.
		if (getActiveComponent() == tree)
			return treeSelectListener;
		else
			return detailSelectListener;
	}

	public void saveSelection() throws IOException {
		// IOExceptions pass through unchanged; any other exception is wrapped in an IOException
		// that keeps its message, cause and stack trace.
		try {
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			service.saveSelection();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException error = new IOException(e.getMessage());
			error.initCause(e);
			error.setStackTrace(e.getStackTrace());
			throw error;
		}
	}

	public Object getActiveDetailPage() {
		// Looks up the page stored under the active page name.
		return createdPages.get(activePage);
	}

	public void addDetailPage(TextComponentFactoryI componentFactory) throws Exception {
		// Must run on the event dispatch thread. Pages are keyed by content type, so a known type
		// returns before a component is created. The created component is cast to Container, so it
		// must be one.
		if (componentFactory == null)
			throw new IllegalArgumentException("Name and componentFactory parameters must be specified");
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("Method must be called from swing thread");
		if (createdPages.containsKey(componentFactory.getContentType()))
			return;
		TextComponentI component = componentFactory.createComponent();
		boolean found = false;
		// Any child tagged refresh-parent makes the page's refresh listener also refresh the
		// parent.
		for (Component childComp : GuiComponentTree.createComponentItr((Container) component)) {
			if (XumlQuery.$X(childComp).hasTag("refresh-parent")) {
				found = true;
				break;
			}
		}
		final boolean refreshParent = found;
		Refreshable refreshListener = new BackupSelectionRefreshListener(this, tree, refreshParent);
		component.addRefreshListener(refreshListener);
		addDetailPage(componentFactory.getContentType(), component);
	}

	/*
	 * Actual implementation of adding a detail page
	 */
	private void addDetailPage(String name, Object page) {
		// Name and page must be non-null and the call must be on the event dispatch thread; a
		// repeated name returns without change, so the first page under a name stays.
		if (name == null || page == null)
			throw new IllegalArgumentException("Name and component parameters must be specified");
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("Method must be called from swing thread");
		if (createdPages.containsKey(name))
			return;
		if (page instanceof TextComponentI)
			((TextComponentI) page).addRequestListener(textRequestListener);
		if (page instanceof BackupTreeNodeDetailI)
			((BackupTreeNodeDetailI) page).addSelectRequestListener(detailSelectListener);
		// A selectable item table gets its own selection adapter, but only when its select column
		// index is zero or more.
		if (page instanceof SelectableItemTable) {
			SelectableItemTable itemtable = (SelectableItemTable) page;
			if (itemtable != null && itemtable.getSelectColumn() >= 0) {
				// If the table is selectable...
				MouseListener listener = new BackupTableSelectionAdapter(itemtable
					.getItemTable(), itemtable.getSelectColumn(), tree, detailSelectListener);
				itemtable.getItemTable().addMouseListener(listener);
			}
		}
		JComponent component = null;
		if (page instanceof JComponent) {
			component = (JComponent) page;
		} else if (page instanceof TextComponentI) {
			component = ((TextComponentI) page).getComponent();
		}
		// Registered in both the card panel and createdPages under the same name, so
		// displayDetailPage can find the page again.
		if (component != null) {
			detailPagePanel.add(component, name);
			createdPages.put(name, page);
		} else {
			throw new IllegalArgumentException("A page must be an instance of JComponent or " + "it must implement the " +
				TextComponentI.class.getName() + " interface"
			);
		}
	}

	public Object displayDetailPage(String name) {
		// A null name means the placeholder card.
		String pageName = (name != null ? name : "*no-detail-page*");
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("Method must be called from swing thread");
		Object active = getActiveDetailPage();
		Object result = createdPages.get(pageName);
		// When switching pages, both the outgoing and the incoming text page are cleared.
		if (active != result) {
			if (active instanceof TextComponentI)
				((TextComponentI) active).clear();
			if (result instanceof TextComponentI)
				((TextComponentI) result).clear();
		}
		// An unknown name shows the placeholder but still returns null, taken from the map lookup
		// above.
		if (createdPages.containsKey(pageName)) {
			this.detailPages.show(detailPagePanel, pageName);
			activePage = pageName;
		} else {
			this.detailPages.show(detailPagePanel, "*no-detail-page*");
			activePage = "*no-detail-page*";
		}
		return result;
	}

	public void showPluginDetail(BackupTreeNode node) {
		// Leaves the folder card first so the node is not handed to the file table page.
		if (activePage != null && activePage.equals(BackupSelectionPanel.FOLDER_DETAIL))
			displayDetailPage("*no-detail-page*");
		Object page = getActiveDetailPage();
		if (page instanceof BackupTreeNodeDetailI)
			((BackupTreeNodeDetailI) page).setParentNode(node);
		// Plugin detail is loaded on a new thread with the panel's metadata interpreter.
		new Thread(new ShowPluginDetailTask(this, node, detailViewMetaInterpreter)).start();
	}

	public BackupTreeNode createBackupNode(BackupTreeNode parent, CsvItem item) {
		// The item's ID becomes the node name; with no type flags in its attributes the node is
		// treated as a PLUGIN_ITEM.
		String id = item.getID();
		if (id == null)
			throw new IllegalArgumentException("CSV item ID is null");
		Set<NodeFlag> attribs = NodeFlag.getNodeTypeFlags(item.getAttributes());
		if (attribs == null || attribs.size() == 0)
			attribs = EnumSet.of(NodeFlag.PLUGIN_ITEM);
		BackupTreeNodeType type = NodeFlag.getNodeTypeFlag(attribs);
		NodeFlag[] attrs = attribs.toArray(new NodeFlag[attribs.size()]);
		return new BackupTreeNode(parent, type, id, attrs);
	}

	public BackupTreeNode createBackupNode(BackupTreeNode parent, File file) {
		// Flags are chosen in order: a regular file is FILE; otherwise a network share, then a
		// volume, then a directory; a path that is none of these also becomes FILE. Unlike
		// getBackupNode, the node name is file.getName(), not the full path.
		if (file == null)
			throw new IllegalArgumentException("File parameter is null");
		Set<NodeFlag> attribs = EnumSet.noneOf(NodeFlag.class);
		if (file.isFile()) {
			attribs.add(NodeFlag.FILE);
		} else {
			String path = file.getAbsolutePath();
			if (FileUtils.isNetworkShare(path)) {
				attribs.add(NodeFlag.NETWORK);
			} else if (FileUtils.isVolume(path)) {
				attribs.add(NodeFlag.VOLUME);
			} else if (file.isDirectory()) {
				attribs.add(NodeFlag.FOLDER);
			} else {
				attribs.add(NodeFlag.FILE);
			}
		}
		BackupTreeNodeType type = NodeFlag.getNodeTypeFlag(attribs);
		NodeFlag[] attrs = attribs.toArray(new NodeFlag[attribs.size()]);
		return new BackupTreeNode(parent, type, file.getName(), attrs);
	}

	private int updateTree(TreeNode branch) throws Exception {
		// Null and Dummy nodes count as zero. Each backup node in the branch gets fresh flags from
		// the service, and the return value counts them; a backup node with two backup-node
		// children returns 3.
		if (branch == null || branch instanceof Dummy)
			return 0;
		int result = 0;
		BackupTreeNode btnode = BackupTreeUtils.getBackupTreeNode(branch);
		if (btnode != null) {
			// update backup tree node from proxy
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			SelectionFlagSet sel = service.getSelection(btnode);
			btnode.setSelectionFlagSet(sel);
			result++;
		}
		Enumeration<? extends TreeNode> children = branch.children();
		if (children == null)
			return result;
		while (children.hasMoreElements()) {
			result += updateTree(children.nextElement());
		}
		return result;
	}

	private int updateAffectedNode(TreeNode branch, boolean calcDownstream, boolean updateDownstream) throws Exception {
		// Walks from the branch up to, but not including, the root, reloading each backup node's
		// flags from the service; the count covers only this upward walk. A folder under root,
		// computer and volume gives 3.
		if (branch == null)
			return 0;
		int result = 0;
		TreeNode node = branch;
		while (node != null && node.getParent() != null) {
			BackupTreeNode btnode = BackupTreeUtils.getBackupTreeNode(node);
			if (btnode != null) {
				// update backup tree node from proxy
				SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
				SelectionFlagSet sel = service.getSelection(btnode);
				btnode.setSelectionFlagSet(sel);
				result++;
			}
			node = node.getParent();
		}
		// With updateDownstream the children are reloaded from the service and calcDownstream is
		// ignored; otherwise calcDownstream recalculates them locally.
		if (updateDownstream) {
			Enumeration<? extends TreeNode> children = branch.children();
			if (children != null) {
				while (children.hasMoreElements()) {
					updateTree(children.nextElement());
				}
			}
		} else if (calcDownstream) {
			SelectionUtils.updateSelectionDownstream(branch);
		}
		tree.repaint();
		return result;
	}

	public void refresh(TreePath path, DetailTableRefreshAction refreshTableAction) {
		/*Refresh complete selection tree when path is null*/
		if (path == null)
			path = new TreePath(tree.getModel().getRoot());
		try {
			TreeNode node = BackupTreeUtils.getTreeNode(path);
			if (BackupTreeUtils.hasBackupTreeNode(node))
				SelectionUtils.updateSelection(BackupTreeUtils.getBackupTreeNode(node));
			refreshTreeSelection();
			Object leaf = path.getLastPathComponent();
			if (leaf instanceof DefaultMutableTreeNode)
				queueBackgroundTask(new RescanFolderListTask((DefaultMutableTreeNode) leaf, tree));
			/*Perform complete refresh for detail table*/
			if (refreshTableAction.equals(DetailTableRefreshAction.CompleteRefresh)) {
				table.refresh();
				/*Update selection status for detail table (based on selected node in tree)*/
			} else if (refreshTableAction.equals(DetailTableRefreshAction.UpdateSelectionState) && tableModel.getActiveParent() instanceof File) {
				DataLoadListener<File, File[]> loadListener = new DataLoadListener<File, File[]>() {
					// Files are matched to rows by name only, through a sorted list and binary
					// search. With rows a.txt and b.txt and loaded b.txt and c.txt, a.txt keeps
					// its old flags and b.txt takes the new ones. Rows and loaded files must be
					// SelectableFile for the casts.
					public void addData(boolean sort, File source, File[] data) {
						/*Define file comparator*/
						Comparator<File> fileComparator = new Comparator<File>() {
							public int compare(File o1, File o2) {
								return o1.getName().compareTo(o2.getName());
							}
						};
						/*Create list of files and sort it by name*/
						LinkedList<File> filesToUpdate = new LinkedList<File>();
						for (File f : data)
							filesToUpdate.add(f);
						Collections.sort(filesToUpdate, fileComparator);

						/*Update detail table: for each row find out if the file is matched.
						Inform model about selection status change*/
						for (int i = 0; i < tableModel.getRowCount(); i++) {
							SelectableFile tableItem = (SelectableFile) tableModel.get(i);
							int index = Collections.binarySearch(filesToUpdate, tableItem, fileComparator);
							if (index < 0)
								//file is not found; assume that selection status is not changed and leave it as is
								continue;
							SelectableFile newFile = (SelectableFile) filesToUpdate.get(index);
							tableItem.setSelectionFlagSet(newFile.getSelectionFlagSets());
							// Removing a match keeps the list sorted, so later binary searches
							// stay valid.
							filesToUpdate.remove(newFile);
						}
					}
				};
				// The selected row is captured before reloading and restored once loading has
				// finished.
				final int selectedRow = table.getSelectedRow();
				tableModel.getLoader().startChildrenLoad(
					tableModel.getActiveParent(), loadListener, new TaskFinishedCallBack() {
						public void setResult(Object resultObject) {
						}

						public void finished() {
							// Re-sorts and redisplays the rows, then clears the busy cursor.
							tableModel.sortDataAndDisplay();
							/*Excplicitly restore selected row*/
							table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
							/*Clear the busy state*/
							setBusyBlocked(false);
						}
					}
				);
			}
		} catch (Exception e) {
			MessageDialogUtils.error(this, Shortcuts.$S("B_S_P_Selection_refresh_failed", new Object[0]));
		}
	}

	public void refreshSelectedNode(boolean refreshTable, boolean refeshParent, boolean dropCache) {
		// Optionally steps up to the parent path; with no selection nothing happens. The node's
		// flags are reloaded before the tree path is refreshed with the given cache option and
		// expanded.
		TreePath path = tree.getSelectionPath();
		if (refeshParent && path != null)
			path = path.getParentPath();
		if (path == null)
			return;
		try {
			TreeNode tnode = BackupTreeUtils.getTreeNode(path);
			BackupTreeNode btnode = BackupTreeUtils.getBackupTreeNode(tnode);
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			SelectionFlagSet selection = service.getSelection(btnode);
			btnode.setSelectionFlagSet(selection);
			tree.refresh(path, dropCache);
			if (!tree.isExpanded(path))
				tree.expandPath(path);
			if (refreshTable) {
				// Plugin nodes show their plugin detail page instead of reloading the file table.
				if (BackupNodeUtils.isPluginNode(btnode)) {
					displayDetailPage("*no-detail-page*");
					showPluginDetail(btnode);
				} else {
					table.refresh();
				}
			}
		} catch (Exception e) {
			MessageDialogUtils.error(this, Shortcuts.$S("B_S_P_Selection_refresh_failed", new Object[0]));
		}
	}

	public void resetGlobalFilters() {
		// Failures are logged only; callers get no signal.
		try {
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			service.resetGlobalFilters();
		} catch (Exception e) {
			log.error("Could not reset global filters", e);
		}
	}

	public void resetTableColumns() {
		// Columns are removed from the last index down so the indices still to be removed stay
		// valid.
		table.updateUI();
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = columnModel.getColumnCount() - 1; i >= 0; i--) {
			try {
				columnModel.removeColumn(columnModel.getColumn(i));
			} catch (IndexOutOfBoundsException e) {
				log.error("Error resetting table column: " + i, e);
			}
		}
		BeanTableColumn typeCol = FileBeanTableModel.createFileTypeColumn();
		// A freshly created type column is added to or removed from the model according to the
		// user setting, then the model is set again.
		if (Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN))
			tableModel.addColumn(typeCol);
		else
			tableModel.removeColumn(typeCol);
		table.setModel(tableModel);
	}

	public void refresh(DetailTableRefreshAction refreshTableAction) {
		// A null path makes refresh start at the tree root.
		refresh(null, refreshTableAction);
	}

	public void resetPlugins(TreeNode treeNode) {
		// Recurses through the tree: plugin nodes are refreshed with their cache dropped and their
		// children are still visited, while network, volume, folder and file nodes stop the
		// descent. Other nodes just recurse.
		if (treeNode == null)
			return;
		if (treeNode instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode tnode = (DefaultMutableTreeNode) treeNode;
			Object data = ((DefaultMutableTreeNode) treeNode).getUserObject();
			if (data instanceof BackupTreeNode) {
				BackupTreeNode node = (BackupTreeNode) data;
				BackupTreeNodeType type = node.getNodeType();
				switch (type) {
					case PLUGIN:
					case PLUGIN_ITEM:
					case PLUGIN_NODE:
						TreePath path = BackupTreeUtils.getTreePath(tnode);
						tree.refresh(path, true);
						break;
					case NETWORK:
					case VOLUME:
					case FOLDER:
					case FILE:
						return;
				}
			}
		}
		// The child count is read after any refresh above, so it reflects the reloaded children.
		int count = treeNode.getChildCount();
		for (int i = 0; i < count; i++)
			resetPlugins(treeNode.getChildAt(i));
	}

	public void resetPlugins() {
		// Runs the reset later on the event dispatch thread.
		ResetPluginsTask task = new ResetPluginsTask(this, tree);
		SwingUtilities.invokeLater(task);
	}

	protected void refreshTreeSelection() {
		// The root must be a TreeNode. Backup nodes under it are split into visible and invisible
		// lists, which a new thread then refreshes using the virtual node map.
		Object root = tree.getModel().getRoot();
		if (!(root instanceof TreeNode))
			throw new IllegalStateException("Tree root is expected to be an instance of " + TreeNode.class.getName());
		List<BackupTreeNode> visible = new ArrayList<BackupTreeNode>();
		List<BackupTreeNode> invisible = new ArrayList<BackupTreeNode>();
		TreePath path = new TreePath(root);
		BackupTreeUtils.collectBackupTreeNodes(tree, path, visible, invisible);
		new Thread(new RefreshSelectionTask(this, this, tree, visible, invisible, virtualNodes)).start();
	}
}
