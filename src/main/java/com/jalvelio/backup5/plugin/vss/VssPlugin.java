/*
 * Exposes VSS writers and their components to the backup framework as a selection tree, and runs
 * both the snapshot-based backup and the writer-coordinated restore. Backup events from a
 * BackupProcessor arrive through handleBackupEvent: the start event builds or reuses a
 * VssBackupComponents document and adds each included component, a later event takes the snapshot
 * and keeps a volume-to-snapshot-device map, indexResources maps component files under a virtual
 * "zzz:\" tree, and getFile turns those virtual paths into snapshot paths or saved XML documents.
 * The run state (comps, addedComps, writerId2MetaDataMap, volume2SnapshotDeviceMap,
 * failedComponents, backupDocSaved) lives in instance fields that the start event resets and the
 * exit event clears, so the calls depend on that event order. Restore builds a restore tree
 * through handleRestoreNode; after a restore-end event with no error, restore() replays the saved
 * backup document and writer metadata to select, move and report components.
 */
package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.gui.PluginNode;
import com.jalvelio.agentframework.icli.IcliSupport;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.mandatoryfiles.MandatoryFileProvider;
import com.jalvelio.agentframework.os.win32.FileInformationMinimal;
import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.agentframework.payloadcreation.PayloadFilePrepErrorHandler;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.todeprecate.AbstractTreePlugin;
import com.jalvelio.agentframework.plugin.todeprecate.NodeSvrDispatcher;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.plugin.todeprecate.PluginIndexer;
import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreCommandI;
import com.jalvelio.agentframework.restore.RestoreOptionsPage;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.filters.ExtensionFileFilter;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.backup5.plugin.vss.backupnodesvr.RootController;
import com.jalvelio.backup5.plugin.vss.bst.ComponentNode;
import com.jalvelio.backup5.plugin.vss.bst.VssGroupNode;
import com.jalvelio.backup5.plugin.vss.bst.VssNodeI;
import com.jalvelio.backup5.plugin.vss.bst.VssRootNode;
import com.jalvelio.backup5.plugin.vss.bst.WriterNode;
import com.jalvelio.backup5.plugin.vss.exchange.backup.ExchangeBackupHelper;
import com.jalvelio.backup5.plugin.vss.exchange.common.ExchangeVersion;
import com.jalvelio.backup5.plugin.vss.exchange.restore.ExchangeRestoreHelper;
import com.jalvelio.backup5.plugin.vss.exchange.restore.VssExRestoreOptionsPage;
import com.jalvelio.backup5.plugin.vss.icli.VssIcliSupport;
import com.jalvelio.backup5.plugin.vss.nongeneric.BackupHelper;
import com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper;
import com.jalvelio.backup5.plugin.vss.registry.RegistryRestoreHelper;
import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileIterationCallback;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.Win32FileNatives;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.vss.BackupComponents;
import com.jalvelio.vss.Component;
import com.jalvelio.vss.FileDescriptor;
import com.jalvelio.vss.VSSFactory;
import com.jalvelio.vss.VssBackupComponents;
import com.jalvelio.vss.VssBase;
import com.jalvelio.vss.VssContext;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.VssRestoreInfo;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterComponents;
import com.jalvelio.vss.WriterMetaData;
import com.jalvelio.vss.WriterStatus;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.jar.Manifest;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VSS Plugin
 */
public class VssPlugin extends AbstractTreePlugin<PluginNode>
		implements BackupEventListener, MandatoryFileProvider {
	final static private Logger log = Logger.getLogger(VssPlugin.class);
	public static final String ENABLE_BACKUPS_BOOL = "systemstate.plugin.enable.backups";
	public static final String TARGET_DIR_STR = "systemstate.plugin.target.dir";

	/**
	 * Ties a writer status to one component that prepareBackup added to the backup document.
	 * setVssSucceededState later uses the status's writer and instance ids, together with the
	 * component's type, logical path and name, to report success for exactly that entry, and
	 * handleSkippedFile matches skipped paths against the component's logical path and name.
	 */
	private static class WriterComponentPair {
		WriterStatus status;
		WMComponent component;

		public WriterComponentPair(WriterStatus status, WMComponent component) {
			super();
			this.status = status;
			this.component = component;
		}
	}

	/**
	 * Starts true, and only init sets it to false, when VSSFactory.isAvailable() reports VSS
	 * support; indexResources does nothing while it is true. Being static, it is shared by every
	 * instance.
	 */
	private static boolean disabled = true;
	private static boolean DEBUG = false;
	private static String NAME;
	public static String LOG_PREFIX;
	/**
	 * Set by the constructor to a "VSSPlugin" folder under the app.installdir property. getFile
	 * writes backup.xml and the per-writer meta XML files here, and prepareBackup deletes every
	 * .xml file below it at the start of each backup.
	 */
	private static File backupDir;
	/**
	 * Assigned only inside handleBackupEvent: from the processor at backup start and from the
	 * restore command on each restore event. Every logging path in this class after construction
	 * goes through it.
	 */
	private com.jalvelio.agentframework.logging.Logger logger;
	/**
	 * Written on the Swing event thread by the confirmation dialogs in doCustomRestore and read
	 * afterwards on the restoring thread, which is why it is volatile.
	 */
	private volatile boolean shouldRestore;
	/**
	 * The root most recently passed to handleRestoreNode; getRestoreVssRootNode starts its search
	 * for the writers node from here.
	 */
	private DefaultMutableTreeNode m_restoreRoot;
	private String m_rootNodeName;
	/**
	 * Ids of system-state writers that indexResources leaves out. buildBstNodes fills it from the
	 * system-state writers, then the group builders remove the ids of writers they place into the
	 * Exchange or SQL groups, so those are indexed even when flagged as system state.
	 */
	private Set<String> skipWriters;
	/**
	 * Backup components document for the current run, either taken from the VssContext or created
	 * in prepareBackup. createdVssComps is true only when this plugin created it, and only then
	 * does it take the snapshot and send BackupComplete itself.
	 */
	private VssBackupComponents comps;
	private boolean createdVssComps;

	private static String getPluginId() {
		return "29";
	}

	/**
	 * Names of components that handleSkippedFile matched while payload files were skipped.
	 * setVssSucceededState reports each added component as failed when its name is in this set;
	 * matching is by component name alone. Cleared at each backup start.
	 */
	private Set<String> failedComponents = new HashSet<String>();
	/**
	 * Makes backup.xml generation, and the success marking that precedes it, happen only on the
	 * first request for that document in a run; reset to false at backup start.
	 */
	private boolean backupDocSaved = false;
	/**
	 * Maps lower-case drive roots such as "c:\" to snapshot device paths. Filled by doSnapshot
	 * when this plugin owns the components, otherwise copied from the VssContext; getFile and
	 * indexDescriptorFiles look up the first three characters of a path in it.
	 */
	private Map<String, String> volume2SnapshotDeviceMap;
	/**
	 * Writer id string to that writer's metadata, filled in prepareBackup for writers with
	 * anything included; a value is null when findMetaDataByStatus found no match. getFile saves
	 * the entry as the writer's meta XML.
	 */
	private HashMap<String, WriterMetaData> writerId2MetaDataMap;
	/**
	 * Components successfully added to the backup document in prepareBackup, in the order added;
	 * cleared and set to null at backup exit.
	 */
	private List<WriterComponentPair> addedComps;
	/**
	 * The most recently constructed plugin, assigned in the constructor and returned by
	 * getInstance.
	 */
	private static VssPlugin instance;
	/**
	 * Set at backup start from the root node's hasSomeIncluded(); it gates preparation, snapshot,
	 * indexing and BackupComplete, and is reset at exit.
	 */
	private boolean someIncludedForBackup = false;
	private BackupSetI backupSetDuringBackup;
	/**
	 * Milliseconds since the epoch taken at the backup start event. Used as the timestamp of every
	 * indexed location and as the modification time of files from mandatory writers, so those
	 * files always look changed; set back to null at exit.
	 */
	private Long backupStartTime = null;
	/**
	 * Writer id string to backup helper; rebuilt by setupBackupHelpers at every backup start and
	 * cleared at exit. A writer with no entry gets a null helper in indexing.
	 */
	private Map<String, BackupHelper> backupHelpers = new HashMap<String, BackupHelper>();
	private BackupOptions backupOptions = new BackupOptions();
	private final org.apache.log4j.Logger appLogger = org.apache.log4j.Logger.getLogger("VSS-PLUGIN");
	/**
	 * Captured once in the constructor, so debug lines from logIndexOperation depend on the
	 * "VSS-PLUGIN" logger level at construction time, not on later level changes.
	 */
	private boolean isDebugEnabled;
	/**
	 * Date-only format used for the timestamps in logIndexOperation's debug line.
	 */
	private final DateFormat dateformat;

	/**
	 * Besides the instance state, this assigns the static NAME, LOG_PREFIX, backupDir and instance
	 * fields, so each new instance overwrites them for all code in this class. The node server
	 * dispatcher is bound to the package and class loader of RootController.
	 */
	public VssPlugin(Manifest mf) {
		super(mf, getPluginId());
		this.dateformat = DateFormat.getDateInstance();
		NAME = "VSS " + Shortcuts.$S("Plugin");
		m_rootNodeName = "VSS Writers";
		backupDir = new File(AppGlobals.getProperty("app.installdir"), "VSSPlugin");
		setNodeSvrDispatcher(
				new NodeSvrDispatcher(RootController.class.getPackage().getName(), RootController.class.getClassLoader()));
		LOG_PREFIX = "[" + NAME + "] ";
		skipWriters = new LinkedHashSet<String>();
		VssPlugin.instance = this;
		this.isDebugEnabled = this.appLogger.isDebugEnabled();
	}

	public static VssPlugin getInstance() {
		return instance;
	}

	/**
	 * Reloads user settings into the same BackupOptions object on every call, so callers see
	 * current settings; if loading throws, the error is logged and the object keeps its previous
	 * values.
	 */
	public BackupOptions getBackupOptions() {
		try {
			this.backupOptions.populateFromUserSettings(Manager.getInstance().getCoreFactory().getUserSettings());
		} catch (Exception e) {
			this.logger.logError(LOG_PREFIX + "Failed to load VSS user settings", e);
		}
		return this.backupOptions;
	}

	/*
	 * An iterable that iterates over system state writer nodes
	 */
	private Iterable<WriterNode> getSystemStateWriters(final VssRootNode vssRoot) {
		// Filters the root's writer list down to writers whose isSystemState() is true;
		// buildBstNodes uses it to seed skipWriters.
		return Itq.from(vssRoot.getWriterList()).where(new Transform<WriterNode, Boolean>() {
			@Override
			public Boolean transform(WriterNode input) {
				return input.isSystemState();
			}
		});
	}

	/*
	 * Find Exchange & IIS meta data writer nodes adding them to a new logical
	 * VssGroupNode subnode named "Exchange group". Place the group node under the
	 * given root node
	 */
	private void addExchangeWriters(final VssRootNode vssRoot, Set<String> knownWriters) {
		// add exchange writer
		knownWriters.add(KnownWriters.EXCHANGE_GUID);
		// Both writer ids are added to knownWriters before checking presence, which keeps them out
		// of the "Other" group. If the EXCHANGE_GUID writer is absent, the method returns before
		// adding IISMETA_WRITER, so that writer, if present, ends up in "Other"; if only the
		// EXCHANGE_GUID writer is present it stays known but ungrouped.
		WriterNode exchangeWriter = vssRoot.findWriterById(KnownWriters.EXCHANGE_GUID);
		if (exchangeWriter == null) {
			return;
		}

		// add iis meta writer
		knownWriters.add(KnownWriters.IISMETA_WRITER);
		WriterNode metaWriter = vssRoot.findWriterById(KnownWriters.IISMETA_WRITER);
		if (metaWriter == null) {
			return;
		}

		// The group is built only when both writers exist; each writer is attached as a virtual
		// tree and the group becomes a child of the root.
		VssGroupNode exchangeGroup = new VssGroupNode(vssRoot, "Exchange group");
		exchangeGroup.addVirtualTree(exchangeWriter);
		exchangeGroup.addVirtualTree(metaWriter);
		vssRoot.addChildren(new SelectionNode[] { exchangeGroup });

		// writers are not system state, ensure they are included in backup
		// in case of system state backups
		skipWriters.remove(KnownWriters.EXCHANGE_GUID);
		skipWriters.remove(KnownWriters.IISMETA_WRITER);
	}

	/*
	 * Finds SQL Writers by known guids and adds them to a new logical VssGroupNode
	 * named "MS SQL Server". The new group node is placed under the given root
	 * VssRootNode
	 */
	private void addSqlGroupWriters(final VssRootNode vssRoot, Set<String> knownWriters) {
		// Both SQL ids are marked known whether or not the writers exist, so neither ever lands in
		// "Other".
		knownWriters.add(KnownWriters.SQL_SERVER_GUID);
		knownWriters.add(KnownWriters.SQL_SERVER_2000_GUID);

		// Suppliers.memoize runs the inner get() at most once: the first writer that qualifies
		// creates the group and attaches it to the root, and later calls return that same node.
		// When no SQL writer qualifies, no empty group appears.
		Supplier<VssGroupNode> sqlNodeSupplier = Suppliers.memoize(new Supplier<VssGroupNode>() {
			public VssGroupNode get() {
				// don't add it to the root node until we find sql servers
				VssGroupNode sqlNode = new VssGroupNode(vssRoot, "MS SQL Server");
				vssRoot.addChildren(new SelectionNode[] { sqlNode });
				return sqlNode;
			}
		});

		addSqlServerWriter(vssRoot, sqlNodeSupplier);

		addSqlServer2000Writer(vssRoot, sqlNodeSupplier);
	}

	/**
	 * Places the SQL_SERVER_GUID writer into the shared group, creating the group on first use,
	 * and removes its id from skipWriters so it is indexed; an absent writer leaves the supplier
	 * untouched.
	 */
	private void addSqlServerWriter(final VssRootNode vssRoot, Supplier<VssGroupNode> sqlNodeSupplier) {
		WriterNode writer = vssRoot.findWriterById(KnownWriters.SQL_SERVER_GUID);
		if (writer == null) {
			return;
		}

		sqlNodeSupplier.get().addVirtualTree(writer);

		skipWriters.remove(KnownWriters.SQL_SERVER_GUID);
	}

	/**
	 * Adds SQL Server 2000 writer to SQL node group, but only if there are children
	 */
	private void addSqlServer2000Writer(VssRootNode vssRoot, Supplier<VssGroupNode> sqlNodeSupplier) {
		WriterNode writer = vssRoot.findWriterById(KnownWriters.SQL_SERVER_2000_GUID);
		if (writer == null) {
			return;
		}

		// A null children list is treated as empty. The SQL_SERVER_2000_GUID writer joins the
		// group only when it has at least one child, yet its id leaves skipWriters whenever the
		// writer exists.
		List<SelectionNode> writerChildren = Objects.firstNonNull(writer.getChildrenList(),
				Collections.<SelectionNode> emptyList());

		if (!Iterables.isEmpty(writerChildren)) {
			sqlNodeSupplier.get().addVirtualTree(writer);
		}

		skipWriters.remove(KnownWriters.SQL_SERVER_2000_GUID);
	}

	/**
	 * Adds writer nodes to the "Other" group name node if the writer id is not in
	 * the set of known writers. The group node is a new logical node created under
	 * the given root node
	 */
	private void addOtherGroupWriters(final VssRootNode vssRoot, Set<String> knownWriters) {

		// Same lazy-group pattern as the SQL group: "Other" is created and attached only when the
		// first unknown writer is found.
		Supplier<VssGroupNode> otherNodeSupplier = Suppliers.memoize(new Supplier<VssGroupNode>() {
			public VssGroupNode get() {
				// don't add it to the root node until we find writers that don't fall
				// into a known category
				VssGroupNode otherNode = new VssGroupNode(vssRoot, "Other");
				vssRoot.addChildren(new SelectionNode[] { otherNode });
				return otherNode;
			}
		});

		// A null writer list is treated as empty. Every writer whose id is not in knownWriters
		// goes into "Other"; because buildBstNodes adds the still-skipped system-state ids first,
		// those never appear here.
		List<WriterNode> writers = Objects.firstNonNull(vssRoot.getWriterList(),
				Collections.<WriterNode> emptyList());
		for (WriterNode writer : writers) {
			String writerId = writer.getId();
			if (!knownWriters.contains(writerId)) {
				otherNodeSupplier.get().addVirtualTree(writer);
			}
		}
	}

	// build additional nodes (logical ones)
	// in order to backup categorized stuff
	public void buildBstNodes(VssRootNode vssRoot) {
		// Rebuilds the logical group nodes from scratch. The order matters: old groups are
		// dropped, skipWriters is reseeded from system-state writers, the group builders remove
		// grouped ids from it, and only then are the remaining skipped ids merged into
		// knownWriters so that addOtherGroupWriters excludes them.
		vssRoot.resetLogicalNodes();

		skipWriters.clear();
		for (WriterNode wn : getSystemStateWriters(vssRoot)) {
			skipWriters.add(wn.getId());
		}

		Set<String> knownWriters = new HashSet<String>();

		addExchangeWriters(vssRoot, knownWriters);
		addSqlGroupWriters(vssRoot, knownWriters);

		// system state writers get added to known writers so they are kept
		// out of the "Other" group
		knownWriters.addAll(skipWriters);

		addOtherGroupWriters(vssRoot, knownWriters);

		// Need to recalculate selection flags now
		// since we've been adding children with selection states
		SelectionUtils.recalculateSelectionTree(vssRoot);

		// Check tree structure validity after modifying it
		BackupTreeUtils.validateTreeStructure(vssRoot);
	}

	public static boolean isDisabled() {
		return disabled;
	}

	/**
	 * Linear search of the given enumeration for the first node whose toString() equals path
	 * exactly; returns null when none matches. It advances the caller's enumeration, and only
	 * direct members of it are checked, not their descendants.
	 */
	static DefaultMutableTreeNode findRstNodeFromPath(String path, Enumeration<?> en) {
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
			if (node.toString().equals(path)) {
				return node;
			}
		}
		return null;
	}

	private static DefaultMutableTreeNode findRstNodeFromPath(String path, DefaultMutableTreeNode node) {
		String node_path = node.toString();

		if (path.startsWith(node_path)) {
			if (node_path.equals(path)) {
				return node;
			}
			Enumeration<?> en = node.children();
			while (en.hasMoreElements()) {
				DefaultMutableTreeNode found = findRstNodeFromPath(path, (DefaultMutableTreeNode) en.nextElement());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A node's flags are kept for propagation only when they contain both USER and PERSISTENT,
	 * contain neither FILTERED nor PARTIAL, and do not contain both INCLUDED and EXCLUDED;
	 * otherwise sel is cleared and the node pushes nothing to its children.
	 */
	private static void updateLogicalContainerSelections(VssNodeI node) {

		SelectionFlagSet selection = node.getSelectionFlagSets();
		Set<NodeFlag> sel = selection != null ? selection.getNodeFlags() : null;
		if (sel != null) {
			if (!sel.contains(NodeFlag.USER) || !sel.contains(NodeFlag.PERSISTENT)) {
				selection = null; // does not make sense!
			}
			if (sel.contains(NodeFlag.FILTERED) || sel.contains(NodeFlag.PARTIAL)) {
				selection = null; // does not make sense!
			}
			if (sel.contains(NodeFlag.INCLUDED) && sel.contains(NodeFlag.EXCLUDED)) {
				selection = null; // does not make sense!
			}
			if (selection == null) {
				sel = null;
			}
		}

		if (selection != null) {
			// if selection is set on a group node, make sure
			// it has a peer other than itself
			if (node instanceof VssGroupNode) {
				VssNodeI peer = ((VssGroupNode) node).getPeer();
				if (peer == null || peer == node) {
					selection = null; // does not make sense!
				}
			}
		}

		// A leaf or a node with a null children list ends this branch of the recursion.
		List<SelectionNode> children = node.getChildrenList();
		if (children == null || children.size() == 0) {
			return;
		}

		for (SelectionNode child : children) {
			if (!(child instanceof VssNodeI)) {
				continue;
			}

			// With valid parent flags, a child with no flags or with flags lacking USER or
			// PERSISTENT takes the parent's set; a child's own persistent user selection is kept.
			// Example: a group holding {USER, PERSISTENT, INCLUDED} gives that set to an
			// unselected child, and the recursion then passes it further down.
			if (sel != null) {
				// update child selection flags

				SelectionFlagSet chselection = child.getSelectionFlagSets();
				Set<NodeFlag> chsel = chselection != null ? chselection.getNodeFlags() : null;

				if (chsel != null) {
					if (!chsel.contains(NodeFlag.USER) || !chsel.contains(NodeFlag.PERSISTENT)) {
						child.setSelectionSet(sel); // override non-persistent selection flags
					}
				} else {
					child.setSelectionSet(sel); // no flags yet, take the parent's
				}
			}

			// continue down the tree
			updateLogicalContainerSelections((VssNodeI) child);
		}
	}

	/**
	 * Builds a fresh VSS root, applies the stored XML selection to it, and only afterwards
	 * attaches it under the application root.
	 */
	public void applyXmlSelection(SelectionNode appRootNode, Element pluginElement, XmlNodeSelector selector) {
		VssRootNode pluginRoot = (VssRootNode) createRootNode(appRootNode);

		pluginRoot.applyXmlSelection(pluginElement, selector);

		appRootNode.addChildren(new SelectionNode[] { pluginRoot });
	}

	/**
	 * The root node receives a Function instead of a fixed BackupOptions, so each time it needs
	 * options it goes through getBackupOptions and gets freshly loaded user settings.
	 */
	public SelectionNode createRootNode(SelectionNode parent) {
		return new VssRootNode(parent, this, NAME, new Function<BackupOptions>() {
			public BackupOptions invoke() {
				return getBackupOptions();
			}
		});
	}
	

	/**
	 * A null or empty path resolves to the parent itself; otherwise the lookup starts at path
	 * index 0 on the VSS node, passing the build and add flags through.
	 */
	public SelectionNode findChildNode(SelectionNode parent, String[] path, boolean build, boolean add) {
		if (path == null || path.length == 0) {
			return parent;
		}
		if (!(parent instanceof VssNodeI)) {
			throw new IllegalArgumentException(
					"Parent is expected to be an instance of " + VssNodeI.class.getName());
		}
		return ((VssNodeI) parent).findChildNode(path, 0, build, add);
	}

	/**
	 * Parse the path and, if needed, update the failedComponents collection used
	 * for backup failed case
	 */
	private void handleSkippedFile(String fullIndexPath) {
		// The prefix embeds the same id as getPluginId. Example:
		// "PLUGIN:\29\zzz:\W\L\C\C:\d\f.edb" loses the prefix and the writer segment, leaving
		// "L\C\C:\d\f.edb"; a component with logical path "L" strips "L\", cuts at the next
		// backslash and gets "C", which is added when it equals that component's name. Paths with
		// no colon after the prefix are writer or component entries and are ignored.
		String prefix = "PLUGIN:\\29\\zzz:\\";
		int searchFrom = prefix.length();
		if (fullIndexPath == null || !fullIndexPath.startsWith(prefix)) {
			throw new IllegalArgumentException("Expected a VSS plug-in path. Got: " + fullIndexPath);
		}
		if (fullIndexPath.equals(prefix) || fullIndexPath.indexOf(':', searchFrom) <= -1) {
			return;
		}

		String indexPathNoPrefix = fullIndexPath.substring(searchFrom);
		String indexPathNoWriter = indexPathNoPrefix.substring(indexPathNoPrefix.indexOf('\\') + 1);

		boolean found = false;
		for (WriterComponentPair cp : Itq.from(addedComps.iterator())) {
			String componentLogicalPath = cp.component.GetLogicalPath();
			// A null logical path gives an empty prefix, which every path starts with, so for such
			// components the first segment after the writer is compared with the component name.
			String componentPrefix = componentLogicalPath == null ? "" : componentLogicalPath + "\\";
			if (indexPathNoWriter.startsWith(componentPrefix)) {
				String componentName = indexPathNoWriter.substring(componentPrefix.length());
				int i = componentName.indexOf('\\');
				if (i > -1) {
					componentName = componentName.substring(0, i);
				}
				if (componentName.equals(cp.component.GetComponentName())) {
					failedComponents.add(componentName);
					found = true;
				}
			}
		}
	}

	/**
	 * Reports every component in addedComps to the backup document, failed when its name is in
	 * failedComponents and succeeded otherwise. A VssException for one component is logged and the
	 * loop goes on with the next. getFile calls this just before saving backup.xml, so the saved
	 * document carries these states.
	 */
	private void setVssSucceededState() {
		for (WriterComponentPair elem : addedComps) {
			boolean success = !failedComponents.contains(elem.component.GetComponentName());
			String name = elem.component.GetComponentName();
			String caption = elem.component.GetCaption() == null ? "" : "[" + elem.component.GetCaption() + "]";
			if (success) {
				String msg = String.format("%s%s %s %s", LOG_PREFIX, "Marking backup as succeeded for component", name,
						caption);
				logger.logFine(msg);
				log.info(msg);
			} else {
				String msg = String.format("%s%s %s %s", LOG_PREFIX, "Marking backup as failed for component", name,
						caption);
				logger.logError(msg);
				log.error(msg);
			}
			try {
				comps.SetBackupSucceeded(elem.status.getWriterId(), elem.status.getInstanceId(), elem.component.GetType(),
						elem.component.GetLogicalPath(), elem.component.GetComponentName(), success);
			} catch (VssException e) {
				String msg = "Failed to set backup succeeded for component " + elem.component.GetComponentName();
				logger.logError(msg, e);
				log.error(msg, e);
			}
		}
	}

	/**
	 * Translates a virtual "zzz:" path from the index into a real file to read. Paths outside
	 * "zzz:" return null, and any exception is logged and also yields null.
	 */
	public PluginFile getFile(String path, String originalPath) {
		if (DEBUG) {
			log.debug(LOG_PREFIX + "handling path: " + path);
		}
		try {
			if (!path.startsWith("zzz:")) {
				return null;
			}

			if (path.equals("zzz:\\")) {
				return new PluginFile("C:\\", originalPath);
			}

			// A colon past the "zzz:" prefix marks a file on a volume. Normally the drive letter
			// is the character before that colon, e.g. "zzz:\W\C\D:\x\y" gives "D:\x\y". For
			// "_NTDS" paths the first colon belongs to a component segment, so the drive is found
			// at the next colon, and a path without one maps to C:\.
			if (path.indexOf(':', 4) > -1) {
				// this is a volume path
				if (path.toUpperCase().contains("_NTDS")) {
					path = path.substring(path.indexOf(':', 4) + 1);
					if (path.indexOf(':') <= -1) {
						return new PluginFile("C:\\", originalPath);
					}
					path = path.substring(path.indexOf(':') - 1);
				} else {
					path = path.substring(path.indexOf(':', 4) - 1);
				}

				if (volume2SnapshotDeviceMap == null) {
					return new PluginFile("C:\\", originalPath);
				}

				// A three-character result such as "D:\" is a whole volume and is returned as is,
				// without a snapshot lookup.
				if (path.length() == 3) { // root volume
					return new PluginFile(path, originalPath);
				}

				// The lower-cased drive root selects the snapshot device, which replaces the drive
				// letter and colon; the display name keeps the original drive path. A volume
				// missing from the map is logged and mapped to C:\.
				String snapshotDevice = volume2SnapshotDeviceMap.get(path.substring(0, 3).toLowerCase());
				if (snapshotDevice == null) {
					logger.logError("Failed to get snapshot device for " + path);
					return new PluginFile("C:\\", originalPath);
				}
				// replace the drive letter with the snapshot device
				PluginFile pFile = new PluginFile(snapshotDevice + '\\' + path.substring(2), originalPath);
				pFile.setDisplayName(path);
				return pFile;
			}

			// backup.xml is requested after all component files, so its first request is the point
			// where success states are final; later requests in the same run reuse the saved file.
			if (path.equals("zzz:\\z\\backup.xml")) {
				File f = new File(backupDir, "backup.xml");
				if (!backupDocSaved) { // check - is this the first doc being backed up
					// set vss succeeded state, doc is generated only after all files are indexed
					setVssSucceededState();

					logger.logFine(LOG_PREFIX + "Saving VSS backup meta data");
					saveMeta(f, comps.ToXml());
					backupDocSaved = true;
				}
				return new PluginFile(f.getAbsolutePath(), originalPath);
			}

			// Anything that is neither a volume path nor backup.xml must be a
			// "<writer>_<id>_meta.xml" document. The id is taken between the first underscore and
			// "_meta.xml", e.g. "zzz:\Sys\Sys_abc_meta.xml" yields "abc", and the file is written
			// to backupDir\Sys\Sys_abc_meta.xml after creating its folder.
			if (path.indexOf('_') < 0 || !path.endsWith("_meta.xml")) {
				return new PluginFile("C:\\", originalPath);
			}
			// this is a writer meta data doc
			String guid = path.substring(path.indexOf('_') + 1, path.indexOf("_meta.xml"));
			WriterMetaData metaData = writerId2MetaDataMap.get(guid);
			if (metaData != null) {
				File f = new File(
						new File(backupDir, path.substring("zzz:\\".length())).getAbsolutePath());
				f.getParentFile().mkdirs();
				logger.logFine(LOG_PREFIX + "Saving VSS meta data for " + metaData.GetName());
				saveMeta(f, metaData.ToXml());
				return new PluginFile(f.getAbsolutePath(), originalPath);
			}
			log.debug("No meta data found for " + guid);
		} catch (Exception vss) {
			logger.logError(LOG_PREFIX + "Failed to get file " + path, vss);
		}
		return null;
	}

	/**
	 * Keeps the path from the drive letter before the last colon, e.g. "zzz:\W\C\D:\x\y" becomes
	 * "D:\x\y"; it expects a colon somewhere after the first character.
	 */
	public PluginFile getRestoreFile(String path, String originalPath) {
		String spath = path.substring(path.lastIndexOf(':') - 1);
		return new PluginFile(spath, originalPath);
	}

	/**
	 * Persistent user selections on container nodes are pushed down to their children first, so
	 * the written XML reflects them on the real writer and component nodes.
	 */
	public void getXmlSelection(SelectionNode pluginRootNode, Document document, Element pluginElement,
			XmlNodeSelector selector) {
		if (!(pluginRootNode instanceof VssNodeI)) {
			throw new IllegalArgumentException(
					"PluginRootNode is expected to be an instance of " + VssNodeI.class.getName());
		}
		VssNodeI vssRootNode = (VssNodeI) pluginRootNode;

		// push persistent user selections of container nodes down
		// to their children before writing the selection xml
		updateLogicalContainerSelections(vssRootNode);

		vssRootNode.getXmlSelection(document, pluginElement, selector);
	}

	/**
	 * Builds the restore tree one backed-up path at a time. Paths outside "zzz:" get a detached
	 * "Files" node; "zzz:\" creates the root node named m_rootNodeName; "zzz:\z\" returns the
	 * existing writers node's object; deeper paths become file, writer or component nodes attached
	 * in the tree.
	 */
	public PluginRestoreNode handleRestoreNode(String path, DefaultMutableTreeNode rootNode, String dbPath) {
		m_restoreRoot = rootNode;
		DefaultMutableTreeNode writersNode;
		DefaultMutableTreeNode def, addNode = rootNode;
		RestoreRootNode rootInfo = null;
		VssRestoreNode nodeInf;

		if (path.startsWith("zzz:")) {
			writersNode = findRstNodeFromPath(m_rootNodeName, rootNode.children());
			if (writersNode != null) {
				addNode = writersNode;
				rootInfo = (RestoreRootNode) writersNode.getUserObject();
			}

			// A colon past the prefix normally marks a file path; isNTDSNode detects a ":_"
			// component segment, which is itself a colon, so such a path counts as a file path
			// only when a second colon follows, as in "zzz:\W\C:_X\C:\d".
			boolean isDblColonNode = path.indexOf(':', 4) > -1 && path.indexOf(':', path.indexOf(':', 4) + 1) > -1;
			boolean isNTDSNode = path.indexOf(":_", 4) > -1;

			if (path.equals("zzz:\\")) {
				nodeInf = new RestoreRootNode(m_rootNodeName);
			} else if (path.equals("zzz:\\z\\")) {
				// writers node
				return (PluginRestoreNode) writersNode.getUserObject();
			} else if (path.indexOf(':', 4) > -1 && (!isNTDSNode || isDblColonNode)) {
				StringTokenizer tokens = new StringTokenizer(path, "\\");
				tokens.nextToken(); // zzz:
				String writerName = tokens.nextToken();
				DefaultMutableTreeNode writer;
				int pluginIdx = 4;
				// this is a path
				if (isNTDSNode) {
					// For NTDS paths the drive colon is the second one, so the search for it
					// starts there.
					pluginIdx = path.indexOf(':', path.indexOf(':', pluginIdx) + 1);
				}
				int idx = path.indexOf(':', pluginIdx);
				// Example: "zzz:\W\P\C\D:\x" gives compPath "zzz:\W\P\C\", whose File name is "C"
				// and parent name "P". If "P" is a component under writer "W", "C" is looked up
				// under it; otherwise "C" is taken as a top-level component of "W".
				String compPath = path.substring(0, idx - 1); // "x:_comp_path_"

				File f = new File(compPath);
				writer = findRstNodeFromPath(writerName, writersNode.children());
				String parentCompName = f.getParentFile().getName();
				DefaultMutableTreeNode compNode = findRstNodeFromPath(parentCompName, writer.children());
				if (compNode == null) {
					compNode = findRstNodeFromPath(f.getName(), writer.children()); // this could be a top level comp
				} else {
					compNode = findRstNodeFromPath(f.getName(), compNode.children());
				}

				// When no component node matches, nothing is attached and the writers node's own
				// object is returned instead.
				if (compNode == null) {
					return (PluginRestoreNode) writersNode.getUserObject();
				}

				nodeInf = new VssRestoreNode("Files");

				addNode = compNode;
			} else {
				// its either a writer node or a component node
				StringTokenizer tokens = new StringTokenizer(path, "\\");
				tokens.nextToken(); // zzz:
				String writerName = tokens.nextToken();
				// An unknown writer name creates a writer node registered with the root info and
				// attached under the writers node. For a known writer the path names a component,
				// attached under its parent component when the parent segment matches one,
				// otherwise directly under the writer.
				DefaultMutableTreeNode writer = findRstNodeFromPath(writerName, writersNode.children());
				if (writer == null) {
					nodeInf = new RestoreWriterNode(rootInfo, writerName);
					rootInfo.addChild((RestoreWriterNode) nodeInf);
				} else {
					RestoreWriterNode writerInfo = (RestoreWriterNode) writer.getUserObject();
					File f = new File(path);
					String parentCompName = f.getParentFile().getName();
					DefaultMutableTreeNode parentComp = findRstNodeFromPath(parentCompName, writer.children());
					nodeInf = new RestoreComponentNode(writerInfo, f.getName());
					writerInfo.addComponent((RestoreComponentNode) nodeInf);
					if (parentComp == null) {
						addNode = writer; // this is a top comp
					} else {
						addNode = parentComp;
					}
				}
			}
			// Each new restore node keeps a back-reference to the Swing tree node that wraps it;
			// restore() later walks the tree through these references.
			def = new DefaultMutableTreeNode(nodeInf);
			nodeInf.setTreeNode(def);
			addNode.add(def);
		} else {
			nodeInf = new VssRestoreNode("Files");
		}
		return nodeInf;
	}

	/**
	 * The listener is registered even when VSS is unavailable. The skip handlers and command-line
	 * support are installed only when running as a service, and both skip callbacks route the
	 * index path to handleSkippedFile.
	 */
	public void init(RunContextI ctxt) throws PluginException {
		if (VSSFactory.isAvailable()) {
			disabled = false;
		}
		Manager.getInstance().getCoreFactory().getBackupEventDispatcher().add(this);
		// process PayloadFilePrepErrorHandler (only during actual payload
		// creation (service - not GUI)
		if (ctxt.isService()) {
			addInterfaceSupport(PayloadFilePrepErrorHandler.class, new PayloadFilePrepErrorHandler() {
				public void skipOfChangedAsset(String fullIndexPath, MetaData meta, ExtraData extra) {
					handleSkippedFile(fullIndexPath);
				}

				public void skipOfAddedAsset(String fullIndexPath, MetaData meta, ExtraData extra) {
					handleSkippedFile(fullIndexPath);
				}
			});
			addInterfaceSupport(IcliSupport.class, new VssIcliSupport());
		}
	}

	// TBD implement fine file level selection logic
	public boolean keepResourceInBackup(SelectionNode pluginRootNode, String pathToResource) {
		return false;
	}

	// index files collected from the VSS snapshot into the index interface
	protected void indexResources(PluginIndexer idx) throws IndexException {
		if (disabled) {
			return;
		}
		if (!someIncludedForBackup) {
			return;
		}
		VssRootNode vssRoot = null;
		if (backupSetDuringBackup != null) {
			try {
				vssRoot = (VssRootNode) backupSetDuringBackup.getPluginBackupSet(this).getPluginRootNode();
				if (vssRoot == null) {
					throw new NullPointerException("Empty Root Node");
				}
			} catch (Exception e) {
				log.warn("Error obtaining plug-in root node", e);
				logger.logWarning(LOG_PREFIX + "Error obtaining plug-in root node: " + e.getMessage());
				return;
			}
		}

		if (someIncludedForBackup) {
			idx.addLocation("zzz:\\", backupStartTime, null, null);
			long dir_id;
			dir_id = idx.addLocation("zzz:\\z\\", backupStartTime, null, null);
			File backupDoc = new File("zzz:\\z\\backup.xml");

			// index writers first
			List<WriterNode> writers = vssRoot.getWriterList();
			if (writers != null) {
				for (WriterNode writerInfo : writers) {
					String writerId = writerInfo.getId();
					// Writers still in skipWriters and writers with nothing included are not
					// indexed; their meta documents are not added either.
					if (skipWriters.contains(writerId)) {
						continue;
					}

					if (!writerInfo.hasSomeIncluded()) {
						continue;
					}
					String s = String.format("%sIndexing %s Resources", LOG_PREFIX,
							writerInfo.getWriterStatus().getName());
					logger.logInfo(s);
					logger.prlog(s);
					// The writer folder is derived from the virtual backup.xml path: its parent
					// "zzz:\z" has parent "zzz:\", so a writer named "Sys" gets folder "zzz:\Sys"
					// and document "Sys_<id>_meta.xml", the same name getFile parses.
					String writerDocName = writerInfo.toString() + "_" + writerInfo.getId() + "_meta.xml";
					File writerFolder = new File(backupDoc.getParentFile().getParent(), writerInfo.toString());
					File writerDoc = new File(writerFolder, writerDocName);
					long writer_dir_id = idx.addLocation(writerFolder.getPath(), writerFolder.lastModified(), null,
							null);
					idx.addResource(writer_dir_id, writerDoc.getName(), backupStartTime, 1);

					if (writerInfo.isIncluded()) {
						log.debug(LOG_PREFIX + "Writer selected: " + writerInfo.getName());
					}

					List<SelectionNode> compInfos = writerInfo.getChildrenList();
					if (compInfos == null) {
						continue;
					}
					// Only the writer's direct children that are included are handled here;
					// indexComponentResources then descends into subcomponents itself.
					Iterable<ComponentNode> componentNodes = Itq.from(writerInfo.getChildrenList()).cast(ComponentNode.class);
					for (ComponentNode compInfo : componentNodes) {
						if (!compInfo.isIncluded()) {
							continue;
						}
						WriterStatus status = writerInfo.getWriterStatus();
						if (comps == null) { // this should not occur - defensive
							continue;
						}
						if (DEBUG) {
							log.debug(LOG_PREFIX + "Component selected: " + compInfo.getName());
						}
						try {
							// may be null for writers without a backup helper
							BackupHelper backupHelper = backupHelpers
									.get(VssBase.GUID2String(status.getWriterId()));

							indexComponentResources(writerDoc.getParent(), status, compInfo, idx, backupHelper);

							// The extra scan runs once for every included component of the
							// SYS_WRITER writer. A VssException from any component aborts the
							// whole indexing as an IndexException.
							if (KnownWriters.SYS_WRITER.equals(VssBase.GUID2String(status.getWriterId()))) {
								indexSystemStateExtra(idx);
							}
						} catch (VssException vse) {
							logger.logError(LOG_PREFIX + "Failed to add component files", vse);
							throw new IndexException("Failed to add VSS component files", vse);
						}
					}
				}
			} // end if (runs through writers)

			// add the backup document
			idx.addResource(dir_id, "backup.xml", backupStartTime, 1);
		}

		if (DEBUG) {
			log.debug(LOG_PREFIX + "Indexing done");
		}
	}

	/**
	 * Subcomponents are indexed before the component itself, skipping those marked excluded; every
	 * child is expected to be a ComponentNode. Example: root "zzz:\W", logical path "L", name "C"
	 * gives location "zzz:\W\L\C"; with no logical path it is "zzz:\W\C".
	 */
	private void indexComponentResources(String compRoot, WriterStatus status, ComponentNode dirComp,
			PluginIndexer idx, BackupHelper backupHelper) throws VssException, IndexException {
		// subcomps
		List<SelectionNode> children = dirComp.getChildrenList();
		if (children != null && children.size() > 0) {
			for (SelectionNode node : children) {
				ComponentNode child = (ComponentNode) node;
				if (child.isExcluded()) {
					continue;
				}
				indexComponentResources(compRoot, status, child, idx, backupHelper);
			}
		}
		WMComponent comp = dirComp.getWMComponent();

		logger.logFine(LOG_PREFIX + "Adding files for component " + comp.GetComponentName());

		if (DEBUG) {
			log.debug(LOG_PREFIX + "comp: " + comp);
		}
		String lpath = comp.GetLogicalPath();
		if (lpath == null) {
			lpath = compRoot;
		} else {
			lpath = compRoot + '\\' + lpath;
		}
		String compPath = new File(lpath, comp.GetComponentName()).getPath();

		idx.addLocation(compPath, backupStartTime, null, null);

		boolean mandatory = false;

		String guidStr = VssBase.GUID2String(status.getWriterId());
		// Files of the EXCHANGE_GUID, SQL_SERVER_GUID and SQL_SERVER_2000_GUID writers are marked
		// mandatory, which makes indexDescriptorFiles stamp them with backupStartTime so they
		// always count as changed.
		if (guidStr.equals(KnownWriters.EXCHANGE_GUID) || guidStr.equals(KnownWriters.SQL_SERVER_GUID)
				|| guidStr.equals(KnownWriters.SQL_SERVER_2000_GUID)) {
			mandatory = true;
		}

		FileDescriptor desc;
		int fCnt;
		fCnt = comp.GetFileCount();
		// Plain files, database files and log files are handled the same way; each descriptor is
		// destroyed in a finally block, so its native resource is released even when indexing
		// throws.
		for (int i = 0; i < fCnt; i++) {
			desc = comp.GetFile(i);
			try {
				indexDescriptorFiles(mandatory, desc, idx, compPath, backupHelper);
			} finally {
				desc.Destroy();
			}
		}

		fCnt = comp.GetDatabaseCount();
		for (int i = 0; i < fCnt; i++) {
			desc = comp.GetDatabaseFile(i);
			try {
				indexDescriptorFiles(mandatory, desc, idx, compPath, backupHelper);
			} finally {
				desc.Destroy();
			}
		}

		fCnt = comp.getLogfileCount();
		for (int i = 0; i < fCnt; i++) {
			desc = comp.GetDatabaseLogFile(i);
			try {
				indexDescriptorFiles(mandatory, desc, idx, compPath, backupHelper);
			} finally {
				desc.Destroy();
			}
		}
	}

	/**
	 * Debug-only comparison of three views of one file: the snapshot copy as seen by java.io.File,
	 * the original on disk, and the snapshot file's native information. Failures in either step
	 * are only logged.
	 */
	private void logIndexOperation(File snapshotFile, File diskFile) {
		long nDate = 0;
		long nSize = 0;
		try {
			FileInformationMinimal f = new FileInformationMinimal();
			Util.getFileInformationMinimal(snapshotFile.getAbsolutePath(), f);
			nDate = f.ftLastWriteTime;
			nSize = f.fileSize;
		} catch (Exception e) {
			this.appLogger.error(String.format("Unable to get file info for VSS file %s", snapshotFile.getAbsolutePath()), e);
		}

		try {
			this.appLogger.debug(String.format(
					"Indexing VSS file: [Path: %s, SDate: %s, SSize: %d, ODate: %s, OSize: %d, NDate: %s, NSize: %d]",
					snapshotFile.getAbsolutePath(), dateformat.format(new Date(snapshotFile.lastModified())), snapshotFile.length(),
					dateformat.format(new Date(diskFile.lastModified())), diskFile.length(),
					dateformat.format(new Date(nDate)), nSize));
		} catch (Exception e) {
			this.appLogger.error("Unable to log index operation debug info.", e);
		}
	}

	/**
	 * Resolves a descriptor to files on the snapshot and indexes them under compPath. The
	 * alternate location is preferred over the original path, and a trailing backslash is trimmed
	 * so the spec can be appended with one separator.
	 */
	private void indexDescriptorFiles(boolean alwaysPatch, FileDescriptor desc, PluginIndexer idx, String compPath,
			BackupHelper backupHelper) throws VssException, IndexException {
		// file or folder
		String path;
		try {
			path = desc.getAlternateLocation();
			if (path != null) {
				log.debug(String.format("Alternate Path: %s. Was: %s", path, desc.getPath()));
			} else {
				path = desc.getPath();
			}
		} catch (Exception e) {
			log.warn("Error adding descriptor files.", e);
			logger.logWarning("Error adding descriptor files: " + e.getMessage());
			return;
		}

		if (path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}

		File descriptorSingleFile = new File(path + File.separatorChar + desc.getSpec());
		File snapFile;
		String snapPath;
		// Ordinary drive paths are mapped through the drive root's snapshot device, and a volume
		// without a device throws, which ends indexing in indexResources. A "\\?\" path is used as
		// is, and its four-character prefix is dropped from the path used for remapping.
		if (!path.startsWith("\\\\?\\")) {
			// assert the device path
			String snapshotDevice = volume2SnapshotDeviceMap
					.get(descriptorSingleFile.getAbsolutePath().substring(0, 3).toLowerCase());
			if (snapshotDevice == null) {
				throw new VssException("Snapshot device not found for path:" + path);
			}
			// compile the final fully qualified path to the snapshot file
			snapFile = new File(snapshotDevice + '\\' + descriptorSingleFile.getAbsolutePath().substring(2));
			snapPath = snapshotDevice + '\\' + path.substring(2);
		} else {
			path.substring(0, path.indexOf('\\', 5));
			snapFile = descriptorSingleFile;
			snapPath = path;
			path = path.substring(4);
		}

		// A missing single file means the spec is a pattern or the path is a folder, so the
		// snapshot folder is scanned instead. The index location becomes compPath plus the
		// original path, e.g. "zzz:\W\C" and "D:\data" give "zzz:\W\C\D:\data".
		if (!snapFile.exists()) {
			try {
				String remappedParentPath = compPath + "\\" + path;

				logger.logDebug(LOG_PREFIX + "remapped path:" + remappedParentPath);
				idx.addLocation(remappedParentPath, backupStartTime, null, null);
				File snapPathF = new File(snapPath);
				if (!snapPathF.exists()) {
					log.debug(snapPathF);
					return;
				}

				// Carries the snapshot folder and the matching index path (extra) side by side;
				// each child extends both with the same name, e.g. "...\data" and
				// "zzz:\W\C\D:\data" become "...\data\sub" and "zzz:\W\C\D:\data\sub".
				class ScanSpec extends FileSetScanner.Spec<String> {
					public ScanSpec(String path, String spec, boolean recurse, String extra) {
						super(path, spec, recurse, extra);
					}

					@Override
					public FileSetScanner.Spec<String> deriveChildSpec(String childName) {
						return new ScanSpec(this.path + "\\" + childName, filter, recurse, extra + "\\" + childName);
					}

				}

				final ScanSpec spec = new ScanSpec(snapPath, desc.getSpec(), desc.isRecursive(), remappedParentPath);

				// scan subfolders
				Operation<Pair<FileSetScanner.Spec<String>, File>> op = new Operation<Pair<FileSetScanner.Spec<String>, File>>() {

					// Folders become index locations, and files become a location plus a resource
					// with the snapshot file's name and size. An error on one file is logged and
					// the scan goes on with the next match.
					@Override
					public void perform(Pair<FileSetScanner.Spec<String>, File> input) {
						File f = input.getRight();
						try {
							final String pathToIndex = input.getLeft().extra;

							if (!f.exists()) {
								throw new FileNotFoundException("Not Found");
							}

							if (f.isDirectory()) {
								idx.addLocation(pathToIndex, backupStartTime, null, null);
							} else {
								long id = idx.addLocation(pathToIndex, backupStartTime, null, null);

								if (isDebugEnabled) {
									logIndexOperation(f, new File(desc.getPath(), f.getName()));
								}

								idx.addResource(id, f.getName(), alwaysPatch ? backupStartTime : f.lastModified(),
										f.length());

								if (backupHelper != null) {
									backupHelper.postIndexed(f.getAbsolutePath());
								}
							}
						} catch (Exception e) {
							logger.logError(
									String.format("%sError indexing file %s matched by file descriptor [%s]: %s", LOG_PREFIX,
											f, desc, e.getMessage()),
									e);
						}
					}
				};

				new FileSetScanner().forEachMatch(spec, op);

			} catch (FileNotFoundException e) {
				logger.logError(LOG_PREFIX + "Path not found on snapshot volume " + snapPath + ". Spec: " + desc.getSpec(),
						e);
			} catch (IOException io) {
				logger.logError(LOG_PREFIX + "Failed to iterate on snapshot volume " + snapPath + ": " + io.getMessage(),
						io);
			}
		} else {
			// single file
			File fRemapped = new File(compPath + "\\" + descriptorSingleFile.getParent(),
					descriptorSingleFile.getName());
			long dir_id = idx.addLocation(fRemapped.getParent(), fRemapped.lastModified(), null, null);

			long lastModifiedTime = snapFile.lastModified();
			if (alwaysPatch) {
				// always treat the file as changed
				lastModifiedTime = backupStartTime;
			}

			if (isDebugEnabled) {
				logIndexOperation(snapFile, descriptorSingleFile);
			}

			idx.addResource(dir_id, snapFile.getName(), lastModifiedTime, snapFile.length());
			if (backupHelper != null) {
				backupHelper.postIndexed(snapFile.getAbsolutePath());
			}
		}
	}

	// scan for tasks not picked up by normal API calls
	public void indexSystemStateExtra(final PluginIndexer idx) {
		try {
			String s = LOG_PREFIX + "Manually indexing Task Scheduler Task Files";
			logger.logInfo(s);
			logger.prlog(s);

			final String mask = "*.*";
			new FileSetScanner().forEachMatch(StringUtils.resolveEnvStrTemplate("%windir%\\system32\\tasks"), mask, true,
					new Operation<File>() {
						@Override
						public void perform(File input) {
							// no-op
						}
					});

			new FileSetScanner().forEachMatch(StringUtils.resolveEnvStrTemplate("%windir%\\tasks"), mask, false,
					new Operation<File>() {
						@Override
						public void perform(File input) {
							// no-op
						}
					});
		} catch (IOException e) {
			logger.logError(LOG_PREFIX + "Failed to scan for file set", e);
		}
	}

	public void pluginUpdateRestorePopup(DefaultMutableTreeNode node, JPopupMenu popup) {
		// Applies only to nodes at or below the VSS root in the restore tree; for their "Files"
		// nodes the select and deselect folder items are disabled.
		if (!isVSSNode(node)) {
			return;
		}
		for (int i = 0; i < popup.getComponentCount(); i++) {
			if (!(popup.getComponent(i) instanceof JMenuItem)) {
				continue;
			}
			JMenuItem item = (JMenuItem) popup.getComponent(i);
			// disable popup menu option "select folder"
			// allows items to be selected in the file panel
			// this is not allowed in VSS since its
			// not selective for permissions or collections of files
			if (item.getActionCommand().equals("Select folder") && node.toString().equals("Files")) {
				item.setEnabled(false);
			}
			// disable popup menu option "deselect folder"
			if (item.getActionCommand().equals("Deselect folder") && node.toString().equals("Files")) {
				item.setEnabled(false);
			}
		}
	}

	/**
	 * Only the EXCHANGE_GUID helper is registered. Helpers receive the current logger, so this
	 * must run after handleBackupEvent has assigned it for the run; a construction failure is
	 * logged and leaves no helper for that writer.
	 */
	private void setupBackupHelpers() {
		try {
			// prepare as many backup helpers as we can
			backupHelpers.put(KnownWriters.EXCHANGE_GUID, new ExchangeBackupHelper(getMetaInfo()));

			for (BackupHelper helper : backupHelpers.values()) {
				if (helper != null) {
					helper.setBackupLogger(logger);
				}
			}
		} catch (Exception e) {
			log.warn("Error setting up backup helpers.", e);
			logger.logWarning("Error setting up backup helpers: " + e.getMessage());
		}
	}

	/**
	 * Backup events carry a BackupProcessor and restore events a RestoreCommandI; each branch acts
	 * only on the event ids it handles and ignores the rest.
	 */
	public void handleBackupEvent(BackupEvent be) {
		if (be.getSource() instanceof BackupProcessor) {
			BackupProcessor processor = (BackupProcessor) be.getSource();

			switch (be.getId()) {
			case 0:
				if (DEBUG) {
					log.debug(LOG_PREFIX + "backup thread exit");
				}
				// The exit event clears the run state; the components document is destroyed and
				// metadata and component lists are dropped only when something had been included,
				// while the included flag and the helpers are reset every time.
				backupStartTime = null;

				if (someIncludedForBackup) {
					if (writerId2MetaDataMap != null) {
						writerId2MetaDataMap.clear();
					}
					writerId2MetaDataMap = null;

					if (addedComps != null) {
						addedComps.clear();
						addedComps = null;
					}

					if (comps != null) {
						comps.Destroy();
						comps = null;
					}
				}
				someIncludedForBackup = false;

				this.backupHelpers.clear();
				break;
			case 1:
				// The start event resets run state before anything else: a fresh BackupOptions,
				// the start time and the backup set, then the logger. Helpers are set up after the
				// logger, and options are loaded before prepareBackup because it reads the backup
				// type from them.
				failedComponents.clear();
				backupDocSaved = false;
				this.backupOptions = new BackupOptions();
				this.backupStartTime = new Date().getTime();
				this.backupSetDuringBackup = be.getBackupSet();
				this.createdVssComps = false;

				logger = processor.getLogger();
				logger.logInfo(LOG_PREFIX + "Version: " + getVersion() + "." + getMinorVersion());

				setupBackupHelpers();

				try {
					this.backupOptions.populateFromUserSettings(
							Manager.getInstance().getCoreFactory().getUserSettings());
				} catch (Exception e) {
					logger.logError(LOG_PREFIX + "Failed to load VSS settings", e);
				}

				if (DEBUG) {
					log.debug(LOG_PREFIX + "backup start");
				}

				try {
					BackupSetI backupSet = be.getBackupSet();
					VssRootNode root = (VssRootNode) backupSet.getPluginBackupSet(this).getPluginRootNode();
					someIncludedForBackup = root.hasSomeIncluded();
					if (someIncludedForBackup) {
						VssContext vssContext = processor.getVssContext();
						prepareBackup(root, vssContext);
					}
				} catch (Exception e) {
					logger.logError(LOG_PREFIX + "Failed to prepare backup", e);

					// A failed preparation marks the current thread as interrupted and stops
					// handling the event.
					Thread.currentThread().interrupt();
					return;
				}
				break;
			case 7:
				// BackupComplete is sent only when this plugin created the components document,
				// something was included and the processor reports error 0.
				if (someIncludedForBackup && comps != null && processor.getError() == 0) {

					if (this.createdVssComps) {
						logger.logFine(LOG_PREFIX + "Sending backup complete event");
						try {
							comps.BackupComplete();
						} catch (Exception e) {
							logger.logError(LOG_PREFIX + "Failed to send backup complete event", e);
						}
					}
				}
				break;
			case 21:
				// The owner of the components document takes the snapshot and publishes the
				// document and volume map on the VssContext; otherwise the map is read from the
				// context. A snapshot failure interrupts the backup.
				if (someIncludedForBackup) {
					if (this.createdVssComps) {
						try {
							logger.logInfo(LOG_PREFIX + "Performing VSS Snapshot");
							logger.prlog(LOG_PREFIX + "Performing VSS Snapshot");
							volume2SnapshotDeviceMap = doSnapshot(comps);
							VssContext vssContext = processor.getVssContext();
							vssContext.setSnapshotOk(true);
							vssContext.setBackupComponents(comps);
							vssContext.setVolumeToSnapshotDeviceMap(volume2SnapshotDeviceMap);
						} catch (Exception e) {
							log.error("Failed to create VSS snapshot.", e);

							processor.interruptBackup("Failed to create VSS snapshot. Interrupting backup");
							return;
						}
					} else {
						VssContext vssContext = processor.getVssContext();
						volume2SnapshotDeviceMap = vssContext.getVolumeToSnapshotDeviceMap();
					}
				}
				break;
			default:
				break;
			}

		} else if (be.getSource() instanceof RestoreCommandI) {
			RestoreCommandI rcmd = (RestoreCommandI) be.getSource();
			// Every restore event replaces the logger with the command's. The restore runs only on
			// the restore-end event and only when the command reports error code 0, using
			// extractpath as the restore root.
			logger = rcmd.getLogger();
			switch (be.getId()) {
			case 16:
				rcmd.getOptions();
				break;
			case 19:
				if (DEBUG) {
					log.debug(LOG_PREFIX + "restore end event");
				}
				if (rcmd.getError().getErrorCode() == 0) {
					String path = rcmd.getOptions().extractpath;
					restore(path, rcmd.getOptions());
				}
				break;
			default:
				break;
			}
		}
	}

	public void stop() {
		Manager.getInstance().getCoreFactory().getBackupEventDispatcher().remove(this);
	}

	/**
	 * Adds every local root that is not a network drive and that VSS supports to the snapshot set,
	 * keyed by its lower-cased root such as "c:\". A volume that fails is logged and left out, so
	 * later lookups for it find no snapshot device.
	 */
	private Map<String, byte[]> buildGuidMap(VssBackupComponents vssComps) {
		Map<String, byte[]> guidMap = new TreeMap<String, byte[]>();
		File[] roots = File.listRoots();

		// build the set and add volumes to the snapshot
		for (File vol : roots) {
			try {
				int dType = Win32FileNatives.nativeDriveType(vol.getAbsolutePath());
				// skip network drives (drive type 4)
				if (dType != 4) {
					if (vssComps.IsVolumeSupported(vol.getAbsolutePath())) {
						guidMap.put(vol.getAbsolutePath().toLowerCase(),
								vssComps.AddToSnapshotSet(vol.getAbsolutePath()));
					}
				}
			} catch (VssException vssEx) {
				String msg = LOG_PREFIX + "Failed to add volume to snapshot set:" + vol.getAbsolutePath();
				logger.logError(msg, vssEx);
			}
		}
		return guidMap;
	}

	/**
	 * Handles the components whose restore method is custom. "COM+ REGDB" and "Registry" each ask
	 * for confirmation on the Swing thread; invokeAndWait blocks the restoring thread until the
	 * answer is in shouldRestore, and if the dialog cannot be shown nothing is restored. Any other
	 * component only gets a warning.
	 */
	private void doCustomRestore(final File root, WMComponent comp, VssRestoreInfo rInfo)
			throws VssException, IOException {
		// COM+ Restore
		if (comp.GetComponentName().equals("COM+ REGDB")) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Window win;
						win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
						shouldRestore = JOptionPane.showConfirmDialog(win,
								"Are you sure you want to restore the COM+ Registry?", "Please confirm",
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
					}
				});
			} catch (Exception ie) {
				log.error("Could not pop window!", ie);
				return;
			}
			if (shouldRestore) {
				int fcnt = comp.GetFileCount();
				boolean filesMissing = false;
				File comRegFile = null;

				for (int i = 0; i < fcnt; i++) {
					FileDescriptor desc = comp.GetFile(i);
					// Backed-up files are found under the restore root with the descriptor path's
					// colon replaced by an underscore, e.g. "C:\Windows\Reg" under root "R"
					// becomes "R\C_\Windows\Reg". The last file matched across all descriptors is
					// used as the COM+ database.
					String dpath = desc.getPath().replace(':', '_');
					dpath = root.getAbsolutePath() + File.separatorChar + dpath;
					DirIterator it;
					try {
						it = DirIteratorFactory.createIterator(dpath, desc.getSpec(), false);
					} catch (FileNotFoundException fnf) {
						log.warn("Failed to create file iterator.", fnf);
						logger.logWarning(LOG_PREFIX + "Failed to create file iterator, file not found:" + dpath
								+ ", filter:" + desc.getSpec());

						filesMissing = true;
						break;
					}

					try {
						while (it.hasMoreFiles()) {
							FileInfo info = it.nextFile();
							comRegFile = info.getFile();
						}
					} finally {
						it.close();
					}
				}

				if (!filesMissing && comRegFile != null) {
					try {
						// The service is stopped before the database restore, and a successful
						// restore ends with the reboot notice; any failure is logged and shown in
						// the progress log.
						Util.StopService("COMSysApp");
						Util.RegDBRestore(comRegFile.getAbsolutePath());
						rebootPopup();
					} catch (Exception e) {
						String msg = LOG_PREFIX + "Failed restore COM+ registry" + e.getMessage();
						logger.logError(msg, e);
						logger.prlogErr(msg);
					}
				}
			}
		} else if (comp.GetComponentName().equals("Registry")) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Window win;
						win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
						shouldRestore = JOptionPane.showConfirmDialog(win,
								"Are you sure you want to restore the registry?", "Please confirm",
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
					}
				});
			} catch (Exception ie) {
				log.warn("Could not pop window!", ie);
				return;
			}

			boolean filesMissing = false;
			File regDir = null;
			if (shouldRestore) {
				RegistryRestoreHelper helper = new RegistryRestoreHelper(logger);
				int fcnt = comp.GetFileCount();
				// Each descriptor's file must exist; regDir ends up as the folder of the last
				// descriptor checked. Files with a ".bak" extension under the restore root are
				// deleted before the registry helper runs.
				for (int i = 0; i < fcnt; i++) {
					FileDescriptor desc = comp.GetFile(i);
					String dpath = desc.getPath().replace(':', '_');
					dpath = root.getAbsolutePath() + File.separatorChar + dpath;
					File f = new File(dpath + File.separatorChar + desc.getSpec());
					regDir = f.getParentFile();
					if (!f.exists()) {
						filesMissing = true;
						logger.logWarning(LOG_PREFIX + "File required for registry restore is missing:" + f);
						break;
					}
				}
				FileUtils.eachFile(root, new FileIterationCallback() {
					public boolean handleFile(File f) {
						f.delete();
						return true;
					}
				}, false, new ExtensionFileFilter(".bak", ""));
				if (!filesMissing && helper.restoreRegistry(regDir.getAbsolutePath(), root.getAbsolutePath())) {
					rebootPopup();
				} else {
					logger.prlogErr("Registry restore failed");
				}
			}
		} else {
			logger.logWarning(LOG_PREFIX + "Custom restore required for component " + comp.GetComponentName());
		}
	}

	/**
	 * Creates the snapshot set and returns a map of volume to snapshot device
	 */
	private Map<String, String> doSnapshot(VssBackupComponents vssComps) throws Exception {
		if (DEBUG) {
			log.debug(LOG_PREFIX + " creating snapshot");
		}
		Map<String, String> vssVolMap = new TreeMap<String, String>();
		try {
			logger.logFine(LOG_PREFIX + "Creating snapshot");
			vssComps.StartSnapshotSet();

			Map<String, byte[]> guidMap = buildGuidMap(vssComps);
			vssComps.PrepareForBackup();

			vssComps.GatherWriterStatus();
			for (int i = 0; i < vssComps.GetWriterStatusCnt(); i++) {
				WriterStatus status = vssComps.GetWriterStatus(i);
				if (status.getFailure() != 0) {
					logger.logError(LOG_PREFIX + "Writer " + status.getName() + " reports an error \""
							+ status.getFailureMessage(status.getFailure()) + "\"");
					logger.logError(LOG_PREFIX + "Backup for components for this writer will fail");
				}
			}
			vssComps.DoSnapshotSet();

			for (String vol : guidMap.keySet()) {
				vssVolMap.put(vol, vssComps.GetSnapshotDevice(guidMap.get(vol)));
			}

			logger.logFine(LOG_PREFIX + "Snapshot created");
			return vssVolMap;
		} catch (Exception ex) {
			logger.logError(LOG_PREFIX + " failed to create snapshot:" + ex.getMessage(), ex);
			throw new Exception("failed to create snapshot", ex);
		}
	}

	/**
	 * Compares writer ids byte by byte. Non-matching metadata objects are destroyed as the loop
	 * passes them; the match is returned and is then the caller's to keep. Returns null when no
	 * writer matches.
	 */
	private WriterMetaData findMetaDataByStatus(WriterStatus status) throws VssException {
		int cnt = comps.GetWriterMetadataCount();
		for (int i = 0; i < cnt; i++) {
			WriterMetaData metaData = comps.getWriterMetaData(i);
			if (Arrays.equals(metaData.GetWriterId(), status.getWriterId())) {
				return metaData;
			}
			metaData.Destroy();
		}
		if (DEBUG) {
			log.debug("Meta data not found for status! :" + status + ":" + cnt);
		}
		return null;
	}

	/**
	 * Returns the writers node only when the user checked the VSS root or selected something below
	 * it, so an unselected VSS tree makes restore() do nothing.
	 */
	private DefaultMutableTreeNode getRestoreWritersNode(DefaultMutableTreeNode root) {
		DefaultMutableTreeNode writersNode = findRstNodeFromPath(m_rootNodeName, root.children());
		if ((writersNode != null) && (writersNode.getUserObject() instanceof RestoreRootNode)) {
			RestoreRootNode rootInfo = (RestoreRootNode) writersNode.getUserObject();
			if (rootInfo.isChecked() || rootInfo.childHasSelection()) {
				return writersNode;
			}
		}

		return null;
	}

	/**
	 * Reads the whole document as UTF-8, the same encoding saveMeta writes.
	 */
	private String getXmlFromFile(File bFile) throws IOException {
		return Files.toString(bFile, Charset.forName("UTF-8"));
	}

	/**
	 * Walks up through the ancestors, comparing each node's text with the VSS root name.
	 */
	private boolean isVSSNode(DefaultMutableTreeNode node) {
		while (node != null) {
			if (node.toString().equals(m_rootNodeName)) {
				return true;
			}
			if (node.getParent() instanceof DefaultMutableTreeNode) {
				node = (DefaultMutableTreeNode) node.getParent();
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * Prepares the backup document for one run. All .xml files below backupDir are deleted first
	 * so documents from earlier runs cannot be backed up again. A document from the VssContext is
	 * reused; otherwise one is created, published on the context, initialized for backup and given
	 * the configured backup type.
	 */
	private void prepareBackup(VssRootNode root, VssContext vssContext) throws Exception {
		addedComps = new ArrayList<WriterComponentPair>();
		writerId2MetaDataMap = new HashMap<String, WriterMetaData>();
		backupDir.mkdirs();

		FileUtils.eachFile(backupDir, new FileIterationCallback() {
			public boolean handleFile(File file) {
				if (file.getName().toLowerCase().endsWith(".xml")) {
					file.delete();
				}
				return true;
			}
		}, true, null);

		comps = vssContext.getBackupComponents();
		if (comps == null) {
			logger.logFine(LOG_PREFIX + "Creating vss components");
			appLogger.debug("Creating VSS components from VSS plug-in");
			this.comps = VSSFactory.createVssBackupComponents();
			vssContext.setBackupComponents(comps);
			
			
			appLogger.debug("InitializeForBackup");
			comps.InitializeForBackup();

			SupportedVssBackupTypes backupType = this.backupOptions.getBackupType();
			appLogger.info("Setting backup type: " + backupType);
			comps.SetState(true, true, backupType.getVssApiValue());
			
			this.createdVssComps = true;
		} else {
			this.createdVssComps = false;
			logger.logFine(LOG_PREFIX + "Reusing vss components");
		}
		// The root is rescanned against the live document so its writer and component nodes
		// reflect the current writers before components are added.
		root.setComps(comps);
		root.reset();
		root.scanChildren(null, Invoke.getNOP());
		List<WriterNode> writers = root.getWriterList();
		if (writers == null || writers.size() == 0) {
			return;
		}

		for (WriterNode writerInfo : writers) {
			if (!writerInfo.hasSomeIncluded()) {
				continue; // no need to scan
			}

			// Metadata is kept for every writer with anything included, even when none was found,
			// in which case the stored value is null.
			writerId2MetaDataMap.put(VssBase.GUID2String(writerInfo.getWriterStatus().getWriterId()),
					findMetaDataByStatus(writerInfo.getWriterStatus()));

			if (writerInfo.isIncluded()) {
				if (DEBUG) {
					log.debug(LOG_PREFIX + "Writer selected: " + writerInfo.getName());
				}
			}

			Iterable<SelectionNode> children = Itq.from(writerInfo.getChildrenList());
			Iterable<ComponentNode> componentNodes = Itq.from(children).cast(ComponentNode.class);
			// Only included direct components are added to the document. A component whose
			// AddComponent fails is logged and left out of addedComps, so no success state is
			// reported for it later.
			for (ComponentNode compInfo : componentNodes) {
				if (!compInfo.isIncluded()) {
					continue;
				}
				WriterStatus status = writerInfo.getWriterStatus();
				if (comps == null) { // this should not occur - defensive
					continue;
				}
				if (DEBUG) {
					log.debug(LOG_PREFIX + "Component selected: " + compInfo.getName());
				}
				WMComponent wmComp = compInfo.getWMComponent();
				try {
					logger.logFine(LOG_PREFIX + "Adding component " + status.getName() + "/" + wmComp.GetComponentName()
							+ " to VSS backup document");
					comps.AddComponent(status.getWriterId(), status.getInstanceId(), wmComp.GetType(),
							wmComp.GetLogicalPath(), wmComp.GetComponentName());

					addedComps.add(new WriterComponentPair(status, wmComp));
				} catch (VssException vse) {
					logger.logError("Failed to add VSS component " + wmComp.GetComponentName(), vse);
				}
			}
		}
	}

	private void printWriterStatus(VssBackupComponents comps) throws VssException {
		if (!DEBUG) {
			return;
		}
		int cnt = comps.GetWriterStatusCnt();
		for (int i = 0; i < cnt; i++) {
			log.debug("status " + i + " comp:" + comps.GetWriterStatus(i));
		}
	}

	/**
	 * Blocks until the Swing thread has shown the reboot notice; failure to show it is only
	 * logged.
	 */
	private void rebootPopup() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Window win;
					win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
					JOptionPane.showMessageDialog(win, "You need to reboot for restore to complete", "Please confirm",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		} catch (Exception ie) {
			log.warn("Could not pop window!", ie);
		}
	}

	/**
	 * Looks for a selected writers node, first among the children of m_restoreRoot, then under the
	 * first child of the tree's top node, and finally under each child of the top node's second
	 * child. Returns null when none is found or selected.
	 */
	private RestoreRootNode getRestoreVssRootNode() {
		if (m_restoreRoot == null) {
			return null;
		}
		DefaultMutableTreeNode writersNode = getRestoreWritersNode(m_restoreRoot);
		if (writersNode == null) {
			DefaultMutableTreeNode treenode;
			DefaultMutableTreeNode root = m_restoreRoot;
			while (root.getParent() != null) {
				root = (DefaultMutableTreeNode) root.getParent();
			}
			treenode = (DefaultMutableTreeNode) root.getChildAt(0);
			writersNode = getRestoreWritersNode(treenode);
			if (writersNode == null) {
				if (root.getChildCount() > 1) {
					Enumeration<?> en = root.getChildAt(1).children();
					while (en.hasMoreElements()) {
						treenode = (DefaultMutableTreeNode) en.nextElement();
						writersNode = getRestoreWritersNode(treenode);
						if (writersNode != null) {
							break;
						}
					}
				}
			}
		}
		if (writersNode != null) {
			return (RestoreRootNode) writersNode.getUserObject();
		}

		return null;
	}

	/**
	 * Only the EXCHANGE_GUID writer gets a restore helper, configured with the VSS plugin options
	 * from the restore options.
	 */
	private HashMap<String, RestoreHelper> setupHelperMap(ExtractOptions restoreOptions) {
		HashMap<String, RestoreHelper> helperMap = new HashMap<String, RestoreHelper>();

		ExchangeRestoreHelper exchangeHelper = new ExchangeRestoreHelper(new PluginLogger(getMetaInfo(), logger));
		exchangeHelper.setOptions(restoreOptions.getPluginOptions(PluginCatalogue.VSS));
		helperMap.put(KnownWriters.EXCHANGE_GUID, exchangeHelper);

		return helperMap;
	}

	/*
	 * this is the main restore function. It restores components from the set of
	 * writers selected for restore.
	 */
	private void restore(String path, ExtractOptions restoreOptions) {
		RestoreRootNode rootInfo = getRestoreVssRootNode();
		if (rootInfo == null) {
			return;
		}
		logger.prlog("Performing VSS Restore");
		logger.logInfo(LOG_PREFIX + "Performing VSS restore using " + path + " as root");

		HashMap<String, RestoreHelper> helperMap = setupHelperMap(restoreOptions);

		appLogger.debug("Creating backup components");
		// A components object for this restore only; the finally block destroys it whatever
		// happens.
		VssBackupComponents localComps = VSSFactory.createVssBackupComponents();
		try {
			// The backup document is expected at "<path>\z_\z\backup.xml", and writer meta
			// documents at "<path>\z_\<writer>\<writer>_<id>_meta.xml", the same names used when
			// backing up.
			File bFile = new File(path + "\\z_\\z", "backup.xml");

			appLogger.debug("Reading backup document from " + bFile);
			String backupDoc = getXmlFromFile(bFile);

			localComps.InitializeForRestore(backupDoc);
			logger.prlog("Getting VSS writers status");

			localComps.GatherWriterMetadata();
			localComps.GatherWriterStatus();

			int cnt = localComps.GetWriterStatusCnt();
			WriterStatus status;
			HashMap<String, WriterStatus> writerMap = new HashMap<String, WriterStatus>();
			HashMap<String, WriterMetaData> participatingWriters = new HashMap<String, WriterMetaData>();

			for (int i = 0; i < cnt; i++) {
				status = localComps.GetWriterStatus(i);
				if (DEBUG) {
					log.debug("status " + i + " comp:" + status);
				}
				// Live writers are keyed by name, the same text the restore tree's writer nodes
				// show.
				writerMap.put(status.getName(), status);
			}

			Iterator<RestoreWriterNode> it = rootInfo.getWriters();
			while (it.hasNext()) {
				RestoreWriterNode node = it.next();
				// A writer takes part when it is checked or has a selected component. A writer
				// that is not running now is reported and skipped, and any failure while loading
				// one writer's metadata is logged before moving on to the next writer.
				if (node.componentSelected() || node.isChecked()) {
					status = writerMap.get(node.toString());
					if (status == null) {
						String msg = "A VSS writer included in the restore is not available currently ("
								+ node.toString() + ")";
						logger.logError(LOG_PREFIX + msg);
						logger.prlogErr(msg);
						continue;
					}
					try {
						String writerDocName = node.toString() + "_" + VssBase.GUID2String(status.getWriterId())
								+ "_meta.xml";
						File writerFolder = new File(path + "\\z_\\" + node.toString());
						File writerDoc = new File(writerFolder, writerDocName);
						String xml = getXmlFromFile(writerDoc);
						WriterMetaData meta = WriterMetaData.CreateFromXml(xml);
						if (DEBUG) {
							log.debug("Loaded meta: " + meta);
						}
						logger.prlog("Restoring " + meta.GetName());
						cnt = meta.GetComponentCount();
						for (int i = 0; i < cnt; i++) {
							WMComponent comp = meta.GetComponent(i);
							if (DEBUG) {
								log.debug("comp=" + comp);
							}
							RestoreComponentNode compNode;
							// Components without a logical path are looked up as top-level
							// components. With a logical path, its last segment names the parent
							// component; if no such child exists under the writer, the component
							// is treated as top-level and, when checked, its helper's preRestore
							// runs first.
							String lpath = comp.GetLogicalPath();
							if (lpath == null) {
								compNode = node.getComponentByNameAndPath(comp.GetComponentName(),
										comp.GetLogicalPath());
							} else {
								DefaultMutableTreeNode writerTreeNode = (DefaultMutableTreeNode) node.getTreeNode();
								// child component, get parent name first
								File lpathFile = new File(lpath);
								String parentCompName = lpathFile.getName();
								DefaultMutableTreeNode parentComp = findRstNodeFromPath(parentCompName,
										writerTreeNode.children());
								if (parentComp == null) { // this is a top component
									compNode = node.getComponentByNameAndPath(comp.GetComponentName(),
											comp.GetLogicalPath());
									if (compNode != null && compNode.isChecked()) {
										// call restore helpers prerestore (for top level selected components)

										RestoreHelper helper = helperMap
												.get(VssBase.GUID2String(status.getWriterId()));
										if (helper != null) {
											int r = helper.preRestore(meta, comp);
											// 0: cancel the restore, 1: retry the restore
											if (r == 0) {
												return;
											} else if (r == 1) {
												localComps.Destroy();
												// A retry restarts the whole restore from the backup
												// document with a new components object.
												restore(path, restoreOptions);
												return; // returns here
											}
										}
									}
								} else {
									DefaultMutableTreeNode subComp = findRstNodeFromPath(comp.GetComponentName(),
											parentComp.children());
									compNode = (RestoreComponentNode) subComp.getUserObject();
								}
							}
							// A checked component keeps its metadata component for the restore
							// loop below and puts its writer's metadata into participatingWriters.
							// A selection failure that does not contain "Object not found" is only
							// logged.
							if (compNode != null && compNode.isChecked()) {
								compNode.setVssComponent(comp);
								participatingWriters.put(WriterMetaData.GUID2String(meta.GetWriterId()), meta);
								try {
									localComps.SetSelectedForRestore(meta.GetWriterId(), comp.GetType(),
											comp.GetLogicalPath(), comp.GetComponentName(), true);
									logger.logFine(LOG_PREFIX + "Component " + comp.GetComponentName()
											+ " selected for restore");
								} catch (VssException vse) {
									log.warn("Failed to select component for restore.", vse);

									/*
									 * "Object not found" is only fatal for components that are selectable for
									 * restore; other selectable components are only warned about
									 */
									if (vse.getMessage().contains("Object not found")) {
										if (comp.isSelectable() && comp.isSelectableForRestore()) {
											throw vse;
										} else if (comp.isSelectable()) {
											logger.logWarning(
													"Failed to include component " + comp.GetComponentName() + " in restore");
										} // else swallow exception which is always thrown for components not available
											// for restore
									}
								}
							}
						}
					} catch (Exception e) {
						String msg = "Failed to load metadata for " + node.toString();
						logger.logError(LOG_PREFIX + msg, e);
						logger.prlogErr(msg);
					}
				}
			}
			// After PreRestore, participating writers that report a failure are logged; the
			// restore still goes ahead.
			localComps.PreRestore();
			localComps.GatherWriterStatus();
			cnt = localComps.GetWriterStatusCnt();
			for (int i = 0; i < cnt; i++) {
				status = localComps.GetWriterStatus(i);
				if (participatingWriters.get(BackupComponents.GUID2String(status.getWriterId())) != null) {
					if (status.getFailure() != 0) {
						String msg = LOG_PREFIX + "A writer participating in the restore is reporting an error: "
								+ status.getName();
						logger.logError(msg + "," + WriterStatus.getStateMessage(status.getState()) + ","
								+ status.getFailureMessage(status.getFailure()));
						logger.logError(LOG_PREFIX + "The restore for this writer will fail");
					}
				}
			}
			logger.prlog("Restoring VSS components");
			cnt = localComps.GetWriterComponentsCnt();
			for (int i = 0; i < cnt; i++) {
				WriterComponents writerComps = localComps.GetWriterComponents(i);
				try {
					int compCnt = writerComps.GetComponentCnt();
					for (int j = 0; j < compCnt; j++) {
						Component comp = writerComps.GetComponent(j);
						try {
							if (comp.GetPreRestoreFailureMsg() != null) {
								logger.logError(LOG_PREFIX + "Failure message" + comp.GetPreRestoreFailureMsg());
							}
							if (DEBUG) {
								log.debug(comp);
							}

							// Components the document marks as selected are restored using the
							// participating writer's metadata and the restore tree node with the
							// same name and logical path.
							if (comp.IsSelectedForRestore()) {
								WriterMetaData meta = participatingWriters
										.get(VssBase.GUID2String(writerComps.GetWriterId()));
								VssRestoreInfo rInfo = meta.GetRestoreInfo();
								RestoreWriterNode restoreWriterNode = rootInfo.findWriterByName(meta.GetName());
								RestoreComponentNode restoreCompNode = restoreWriterNode
										.getComponentByNameAndPath(comp.GetName(), comp.GetLogicalPath());
								DefaultMutableTreeNode compTreeNode = (DefaultMutableTreeNode) restoreCompNode
										.getTreeNode();
								// Depth-first enumeration visits descendants before the node
								// itself, so subcomponent files are restored first; the component
								// itself is skipped in the loop and handled by restoreComponent
								// last.
								Enumeration<?> en = compTreeNode.depthFirstEnumeration();
								DefaultMutableTreeNode node;
								// Three parents up from "<path>\z_\z\backup.xml" is "<path>", the
								// root under which backed-up files are looked up.
								File rootDir = bFile.getParentFile().getParentFile().getParentFile();
								RestoreHelper helper = helperMap
										.get(VssBase.GUID2String(writerComps.GetWriterId()));

								// restore the files of the sub components first
								while (en.hasMoreElements()) {
									node = (DefaultMutableTreeNode) en.nextElement();
									if (node.getUserObject() == restoreCompNode
											|| !(node.getUserObject() instanceof RestoreComponentNode)) {
										continue; // covered at the end
									}
									RestoreComponentNode subCompNode = (RestoreComponentNode) node.getUserObject();
									WMComponent subWMComp = subCompNode.getVssComponent();
									restoreCompFiles(helper, rootDir, writerComps, subWMComp, rInfo);
									// Each metadata component is detached from its tree node and
									// destroyed once its files are restored.
									subCompNode.setVssComponent(null);
									subWMComp.Destroy();
								}
								WMComponent wmComp = restoreCompNode.getVssComponent();
								restoreComponent(helper, rootDir, localComps, writerComps, comp, wmComp, rInfo);
								wmComp.Destroy();
								restoreCompNode.setVssComponent(null);
							}
						} finally {
							comp.Destroy();
						}
					}
				} finally {
					writerComps.Destroy();
				}
			}

			// tell all selected writers that we have restored
			localComps.PostRestore();

			// check for success/errors here
			localComps.GatherWriterStatus();
			cnt = localComps.GetWriterStatusCnt();

			for (int i = 0; i < cnt; i++) {
				status = localComps.GetWriterStatus(i);
				WriterMetaData writerMetaData = participatingWriters
						.get(BackupComponents.GUID2String(status.getWriterId()));
				if (writerMetaData != null) {
					if (status.getFailure() != 0) {
						logger.prlogErr(status.getName() + " failed during post restore - inspect event logs");
						logger.logError(LOG_PREFIX + "A writer participating in the restore reported an error: "
								+ status.getName() + "," + WriterStatus.getStateMessage(status.getState()) + ","
								+ status.getFailureMessage(status.getFailure()));
						logger.logError(LOG_PREFIX + "The restore for this writer failed");
					} else {
						// call restore helpers post restore
						RestoreHelper helper = helperMap.get(VssBase.GUID2String(status.getWriterId()));
						if (helper != null) {
							try {
								helper.postRestore(writerMetaData);
							} catch (Exception e) {
								logger.logError(String.format("%sError performing post restore operation for %s: %s ",
										LOG_PREFIX, writerMetaData.GetName(), e.getMessage()), e);
							}
						}
					}
				}
			}

			// clean up restore
			for (WriterMetaData elem : participatingWriters.values()) {
				elem.Destroy();
			}

			participatingWriters.clear();

			String msg = "VSS Restore done";
			logger.prlog(msg);
			logger.logInfo(LOG_PREFIX + msg);
		} catch (Throwable ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
			String msg = LOG_PREFIX + "VSS Restore failed:" + ex.getMessage();
			logger.prlogErr(msg);
			logger.logError(msg, ex);
		} finally {
			localComps.Destroy();
		}
	}

	/**
	 * Overwrites the file with the XML encoded as UTF-8; try-with-resources closes the stream even
	 * when the write fails.
	 */
	private void saveMeta(File outfile, String xml) throws IOException {
		try (FileOutputStream fout = new FileOutputStream(outfile)) {
			fout.write(xml.getBytes("UTF-8"));
		}
	}

	/**
	 * Runs the helper's pre-hook, then restores plain, database and log file descriptors in turn,
	 * destroying each descriptor afterwards. A single warning is logged when any file was
	 * scheduled to be moved at reboot.
	 */
	private void restoreCompFiles(RestoreHelper helper, File root, WriterComponents writerComps, WMComponent comp,
			VssRestoreInfo rInfo) throws VssException, IOException {
		String msg;
		msg = "Restoring files for component " + comp.GetComponentName();
		if (comp.GetCaption() != null) {
			msg += " (" + comp.GetCaption() + ")";
		}
		logger.logFine(msg);

		if (helper != null) {
			helper.preRestoreComponentFiles(comp);
		}

		int fcnt;
		boolean reboot = false;

		fcnt = comp.GetFileCount();
		for (int i = 0; i < fcnt; i++) {
			FileDescriptor desc = comp.GetFile(i);
			try {
				if (restoreDesc(root, desc, rInfo)) {
					reboot = true;
				}
			} finally {
				desc.Destroy();
			}
		}

		fcnt = comp.GetDatabaseCount();
		for (int i = 0; i < fcnt; i++) {
			FileDescriptor desc = comp.GetDatabaseFile(i);
			try {
				if (restoreDesc(root, desc, rInfo)) {
					reboot = true;
				}
			} finally {
				desc.Destroy();
			}
		}

		fcnt = comp.getLogfileCount();
		for (int i = 0; i < fcnt; i++) {
			FileDescriptor desc = comp.GetDatabaseLogFile(i);
			try {
				if (restoreDesc(root, desc, rInfo)) {
					reboot = true;
				}
			} finally {
				desc.Destroy();
			}
		}

		if (reboot) {
			msg = "Reboot required to complete restore";
			logger.logWarning(LOG_PREFIX + msg);
			logger.prlogWarn(msg);
		}
	}

	/**
	 * Custom restore methods go to doCustomRestore and set no file restore status. Otherwise only
	 * the original-location target is handled: files are restored and the status is set on the
	 * document; any other target is logged as unsupported and nothing is restored.
	 */
	private void restoreComponent(RestoreHelper helper, File rootFile, VssBackupComponents comps,
			WriterComponents writerComps, Component comp, WMComponent wmComp, VssRestoreInfo rInfo)
			throws VssException, IOException {
		switch (rInfo.getRestoreMethod()) {
		case 7: // custom restore method
			doCustomRestore(rootFile, wmComp, rInfo);
			return;
		default:
			switch (comp.GetRestoreTarget()) {
			case 1: // restore to the original location
				if (DEBUG) {
					log.debug("rinfo:" + rInfo);

					log.debug("sub comp cnt:" + comp.GetRestoreSubcomponentCnt());
					log.debug("GetNewTargetCnt:" + comp.GetNewTargetCnt());
					log.debug("GetPartialFileCnt:" + comp.GetPartialFileCnt());
					log.debug("GetDirectedTargetCnt:" + comp.GetDirectedTargetCnt());
					log.debug("GetDifferencedFilesCnt:" + comp.GetDifferencedFilesCnt());
					log.debug("GetAlternateLocationMappingCnt:" + comp.GetAlternateLocationMappingCnt());
				}
				restoreCompFiles(helper, rootFile, writerComps, wmComp, rInfo);
				comps.SetFileRestoreStatus(writerComps.GetWriterId(), comp.GetType(), comp.GetLogicalPath(),
						comp.GetName(), 2);
				break;
			default:
				logger.logError(LOG_PREFIX + "Restore target not supported:" + comp.GetRestoreTarget());
			}
			return;
		}
	}

	// note this may not work for all registry file restores- should be generalized
	// in case other
	// vss providers may implement restoring registry files on reboot, etc. for
	// non-system state
	// registry files
	private boolean restoreDesc(File root, final FileDescriptor desc, final VssRestoreInfo rInfo)
			throws VssException, IOException {
		final boolean[] rebootOutParam = new boolean[] { false };
		String dpath = desc.getPath().replace(':', '_');
		dpath = root.getAbsolutePath() + File.separatorChar + dpath;
		final File f = new File(dpath + File.separatorChar + desc.getSpec());
		if (f.exists()) {
			final File toFile = new File(desc.getPath() + File.separatorChar + desc.getSpec());
			switch (rInfo.getRestoreMethod()) {
			case 5: // restore at reboot
				logger.logFine("Moving " + f.getAbsolutePath() + " to " + toFile + " at reboot");
				// 5: replace existing, delay until reboot
				Win32FileNatives.MoveFileEx(f.getAbsolutePath(), toFile.getAbsolutePath(), 5);
				rebootOutParam[0] = true;
				break;
			// The target is deleted and its folder created before the rename; a failed rename
			// falls back to a move scheduled at reboot.
			default:
				logger.logFine("Moving " + f + " to " + toFile);
				toFile.delete();
				if (toFile.getParentFile() != null) {
					toFile.getParentFile().mkdirs();
				}
				try {
					if (!f.renameTo(toFile)) {
						throw new IOException("failed to move file to destination");
					}
				} catch (IOException e) {
					log.debug("Error moving file", e);
					logger.logFine("Error moving file. Moving " + f.getAbsolutePath() + " to " + toFile + " at reboot");
					Win32FileNatives.MoveFileEx(f.getAbsolutePath(), toFile.getAbsolutePath(), 5);
					rebootOutParam[0] = true;
				}
				break;
			}
		} else {
			// When the spec matches no single file it is applied as a pattern over the source
			// folder. Each match keeps its position below that folder, e.g. "R\C_\d\sub\x" goes to
			// "C:\d\sub\x", and a match outside it goes directly into the descriptor path.
			// Failures are logged per file and for the whole scan.
			final String srcRoot = new File(dpath).getAbsolutePath();
			try {
				new FileSetScanner().forEachMatch(dpath, desc.getSpec(), desc.isRecursive(), new Operation<File>() {

					@Override
					public void perform(File src) {
						try {

							String srcPath = src.getAbsolutePath();
							File toFile = new File(desc.getPath() + (srcPath.startsWith(srcRoot + File.separatorChar)
									? srcPath.substring(srcRoot.length()) : File.separatorChar + src.getName()));

							if (!src.exists()) {
								logger.logWarning("Source file as described by descriptor does not exist. Skipping: "
										+ src.getAbsolutePath());
								return;
							}

							// check subfolders exist
							if (src.isDirectory()) {
								toFile.mkdirs();
							} else {
								try {
									toFile.getParentFile().mkdirs();
								} catch (Exception e) {
									log.warn("Failed to create folders.", e);
								}
								switch (rInfo.getRestoreMethod()) {
								case 5: // restore at reboot
									logger.logFine(
											"Moving " + src.getAbsolutePath() + " to " + toFile + " at reboot");
									Win32FileNatives.MoveFileEx(src.getAbsolutePath(), toFile.getAbsolutePath(), 5);
									rebootOutParam[0] = true;
									break;
								default:
									logger.logFine("Moving " + src.getAbsolutePath() + " to " + toFile);
									toFile.delete();
									if (toFile.getParentFile() != null) {
										toFile.getParentFile().mkdirs();
									}
									try {
										if (!src.renameTo(toFile)) {
											throw new IOException("failed to move file to destination");
										}
									} catch (IOException e) {
										logger.logFine("Error moving file. Moving " + src.getAbsolutePath() + " to "
												+ toFile + " at reboot");
										Win32FileNatives.MoveFileEx(src.getAbsolutePath(), toFile.getAbsolutePath(), 5);
										rebootOutParam[0] = true;
									}
									break;
								}
							}
						} catch (Exception e) {
							log.warn("Failed to handle file for descriptor.", e);
							logger.logWarning(String.format("%sFailed to handle file %s found for descriptor %s",
									LOG_PREFIX, src.getAbsolutePath(), desc.toString()));
						}
					}
				});
			} catch (Exception e) {
				log.warn("Failed to perform descriptor restore.", e);
				logger.logWarning(LOG_PREFIX + "Failed to perform descriptor restore " + desc.toString());
			}
		}
		return rebootOutParam[0];
	}

	/**
	 * Ignores the given node and rescans the VSS root of the active backup set with all children;
	 * any failure is only logged.
	 */
	public void dropNodeCache(SelectionNode node) {
		try {
			VssRootNode root = (VssRootNode) Manager.getInstance().getBackupSetManager().getActiveBackupSet()
					.getPluginBackupSet(this).getPluginRootNode();
			root.reset();
			root.scanChildren(NodeChildFilter.ALL, Invoke.getNOP());
		} catch (Exception e) {
			log.warn("Failed to drop cache node.", e);
		}
	}

	public Iterator<File> getBackupDumpFolders() {
		return null;
	}
	
	/**
	 * The Exchange restore options page is offered only when
	 * ExchangeVersion.checkLocalExchangeVersion finds a local version; errors are logged and give
	 * no page.
	 */
	public RestoreOptionsPage getRestoreOptionsPage() {
		try {
			StringBuilder details = new StringBuilder();
			ExchangeVersion ver = ExchangeVersion.checkLocalExchangeVersion(details);
			if (ver == ExchangeVersion.NONE_FOUND) {
				return null;
			}
			
			return new VssExRestoreOptionsPage();
		} catch (Exception e) {
			this.appLogger.error("Error loading Exchange Restore Options Page: " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<String> getMandatoryExtentionsNoDots() {
		// Extensions are given without their leading dots, as the method name states.
		return Arrays.asList("edb", "mdf", "ldf", "stm");
	}

	@Override
	public List<String> getMandatoryFullPaths() {
		return null;
	}
}
