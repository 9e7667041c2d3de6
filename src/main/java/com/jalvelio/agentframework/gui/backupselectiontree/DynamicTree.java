package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.util.invoke.constructs.Operation;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * A tree whose nodes load their children in the background when first expanded: until then a node shows a
 * {@link LoaderDummyNode}. The children come from the added node loader factories. The root's user object is
 * "ROOT".
 */
public class DynamicTree<T> extends JTree implements ItemListI<T> {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(DynamicTree.class);

	/** The loads running in all trees, stopped by {@link #abort()}. */
	private static final Set<Thread> LOADS = ConcurrentHashMap.newKeySet();

	private final Class<T> itemType;
	private final List<RpcBackupTreeNodeLoaderFactory> factories = new ArrayList<RpcBackupTreeNodeLoaderFactory>();
	private Operation<DefaultMutableTreeNode> onLoadFinished;

	public DynamicTree(Class<T> itemType) {
		// The root holds the plain string "ROOT", so getSelectedItems skips it unless T is String.
		super(new DefaultTreeModel(new DefaultMutableTreeNode("ROOT")));
		this.itemType = itemType;
		addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
				Object last = event.getPath().getLastPathComponent();
				// Only a node still showing just its loader child starts a load. An already loaded
				// node expands with the children it has.
				if (last instanceof DefaultMutableTreeNode && waitsForLoad((DefaultMutableTreeNode) last)) {
					load((DefaultMutableTreeNode) last);
				}
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
	}

	/** Stops the loads of all trees (as the program exits). */
	public static void abort() {
		// Interrupting does not stop a running loadChildren call. It only keeps its result from
		// being shown.
		for (Thread load : LOADS) {
			load.interrupt();
		}
	}

	@Override
	public DefaultTreeModel getModel() {
		return (DefaultTreeModel) super.getModel();
	}

	public void addNodeLoaderFactory(RpcBackupTreeNodeLoaderFactory factory) {
		factories.add(factory);
	}

	/** Performed on the event thread with each node whose children have been loaded. */
	public void setOnLoadFinished(Operation<DefaultMutableTreeNode> operation) {
		this.onLoadFinished = operation;
	}

	/** Loads the root's children. */
	public void initialize() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		root.removeAllChildren();
		// With the loader child in place, waitsForLoad is true for the root until its children
		// arrive.
		root.add(new LoaderDummyNode());
		getModel().nodeStructureChanged(root);
		load(root);
	}

	/** Forgets all loaded nodes and loads the tree again. */
	public void rebuild() {
		getModel().setRoot(new DefaultMutableTreeNode("ROOT"));
		initialize();
	}

	/**
	 * Shows the node of the path again: loads its children anew when dropCache is true or they were never loaded,
	 * else redraws it and the nodes loaded below it.
	 */
	public void refresh(TreePath path, boolean dropCache) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		// With dropCache the old children stay visible until showChildren replaces them.
		if (dropCache || waitsForLoad(node)) {
			load(node);
		} else {
			// The enumeration starts with the node itself, so it is redrawn too.
			Enumeration<?> below = node.breadthFirstEnumeration();
			while (below.hasMoreElements()) {
				getModel().nodeChanged((TreeNode) below.nextElement());
			}
		}
	}

	/** Adds the nodes (with a loader child each when they may have children) to the parent, without events. */
	public void addChildren(DefaultMutableTreeNode parent, DefaultMutableTreeNode[] children) {
		for (DefaultMutableTreeNode child : children) {
			parent.add(child);
			if (expandable(child) && child.getChildCount() == 0) {
				child.add(new LoaderDummyNode());
			}
		}
	}

	@Override
	public T[] getSelectedItems() {
		List<T> result = new ArrayList<T>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				Object node = path.getLastPathComponent();
				Object item = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
				// Loader nodes and user objects of other types are left out.
				if (itemType.isInstance(item)) {
					result.add(itemType.cast(item));
				}
			}
		}
		// Array.newInstance creates an array of the real item type, so it is not an Object[]. It
		// is empty when nothing is selected.
		@SuppressWarnings("unchecked")
		T[] array = (T[]) Array.newInstance(itemType, result.size());
		return result.toArray(array);
	}

	private static boolean waitsForLoad(DefaultMutableTreeNode node) {
		// Exactly one child, and that child is a loader.
		return node.getChildCount() == 1 && node.getChildAt(0) instanceof LoaderDummyNode;
	}

	private static boolean expandable(DefaultMutableTreeNode node) {
		Object item = node.getUserObject();
		// A node whose user object is not a BackupTreeNode counts as expandable.
		return !(item instanceof BackupTreeNode) || !((BackupTreeNode) item).getAttributes().contains(NodeFlag.NOT_EXPANDABLE);
	}

	private RpcBackupTreeNodeLoaderFactory factoryFor(DefaultMutableTreeNode node) {
		// The first factory added that can load the node wins, so the order of adding matters.
		for (RpcBackupTreeNodeLoaderFactory factory : factories) {
			if (factory.canLoad(node)) {
				return factory;
			}
		}
		return null;
	}

	private void load(final DefaultMutableTreeNode node) {
		final RpcBackupTreeNodeLoaderFactory factory = factoryFor(node);
		// With no factory the node keeps its loader child and stays waiting.
		if (factory == null) {
			return;
		}
		final BackupTreeNode item = node.getUserObject() instanceof BackupTreeNode ? (BackupTreeNode) node.getUserObject() : null;
		if (item != null) {
			// This is paired with loadingCompleted in the finally block, so it also ends on
			// failure or interruption.
			item.loadingStarted();
		}
		Thread thread = new Thread("DynamicTree load " + node) {
			@Override
			public void run() {
				try {
					final BackupTreeNode[] children = factory.loadChildren(node);
					// An interrupted load drops its children and leaves the loader child.
					if (!isInterrupted()) {
						// The model is changed only on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								showChildren(factory, node, children);
							}
						});
					}
				} catch (Exception e) {
					// On failure the loader child stays, so the next expansion tries again.
					log.error("Could not load the children of " + node, e);
				} finally {
					if (item != null) {
						item.loadingCompleted();
					}
					LOADS.remove(this);
				}
			}
		};
		// A daemon load does not keep the program from exiting.
		thread.setDaemon(true);
		// The thread is added before it starts, so its remove in finally cannot run before the
		// add.
		LOADS.add(thread);
		thread.start();
	}

	private void showChildren(RpcBackupTreeNodeLoaderFactory factory, DefaultMutableTreeNode node, BackupTreeNode[] children) {
		// The children are sorted by their natural order. A BackupTreeNode that is not Comparable
		// makes this throw.
		Arrays.sort(children);
		node.removeAllChildren();
		DefaultMutableTreeNode[] treeNodes = new DefaultMutableTreeNode[children.length];
		for (int i = 0; i < children.length; i++) {
			treeNodes[i] = children[i].getTreeNode();
			// Reused tree nodes drop their old subtree, so addChildren gives them a loader child
			// and they load again on expand.
			treeNodes[i].removeAllChildren();
		}
		addChildren(node, treeNodes);
		// The structure event fires before the listener is told, so the listener sees the updated
		// tree.
		getModel().nodeStructureChanged(node);
		factory.getListener().addChildren(true, node, treeNodes);
		if (onLoadFinished != null) {
			onLoadFinished.perform(node);
		}
	}
}
