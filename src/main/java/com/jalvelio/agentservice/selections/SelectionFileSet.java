/*
 * Keeps a tree of DirInfoLocal nodes under one parentless root and moves the user's backup
 * selection between that tree and an XML document. getSelectionSet builds an unselected tree,
 * which may include a virtual documents node, and then applySelection reads the XML into it. Root
 * folder attributes go to the root node, volume elements are walked through applySubSelection and
 * findNodeForPath, which creates nodes as needed, and plugin elements are passed on as context
 * events. Volumes whose path does not exist are kept as raw elements in missingVolumes and are
 * written back unchanged by toXML, so their selection survives a save. A file in the old format is
 * converted to the XML file and then deleted.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.gui.PluginNode;
import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoI;
import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.ContextEvent;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.filters.FilterSetI;
import com.jalvelio.agentframework.selection.old.DirInfo;
import com.jalvelio.agentframework.selection.old.DirInfoAbs;
import com.jalvelio.agentframework.selection.old.DirInfoLocal;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.OperatingSystem;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLWriter;

import org.apache.log4j.Logger;

public class SelectionFileSet implements SelectionFileSetI {

	private static Logger log = Logger.getLogger(SelectionFileSet.class);

	/**
	 * Always parentless: both constructors throw if the given root has a parent.
	 */
	private DirInfoLocal root;

	/**
	 * Volume elements whose path did not exist when they were applied; applyVolumeSelection adds
	 * to it and toXML writes its entries back out unchanged.
	 */
	private List<IXMLElement> missingVolumes = new ArrayList<IXMLElement>();
	/**
	 * Sorted cache built on first use by getMissingVolumeNames; once built it is reused as is.
	 */
	private String[] missingVolumeNames = null;

	/**
	 * Resolves saved filter names and is handed to every DirInfoLocal this class creates.
	 */
	private FilterManagerI filterManager;

	public SelectionFileSet(DirInfoLocal root, FilterManagerI filterManager) {
		this.filterManager = filterManager;
		if (root.getParent() != null)
			throw new RuntimeException("Root Node cannot have parent");
		this.root = root;
	}

	// Only to be used when upgrading old file.
	public SelectionFileSet(DirInfo oldRoot, FilterManagerI filterManager) {
		this.filterManager = filterManager;
		if (oldRoot.parent != null)
			throw new RuntimeException("Root Node cannot have parent");
		// Converts the old DirInfo tree into a DirInfoLocal tree with a null parent.
		this.root = new DirInfoLocal(oldRoot, null, filterManager);
	}

	@Override
	public DirInfoLocal getRoot() {
		return root;
	}

	public FilterManagerI getFilterManager() {
		return filterManager;
	}

	public final boolean onMissingVolume(File file) {
		return onMissingVolume(file.getAbsolutePath());
	}

	@Override
	public final boolean onMissingVolume(String absolutePath) {
		// An empty list answers false without building the name cache.
		if (missingVolumes.size() == 0)
			return false;
		// Builds the sorted cache that binarySearch requires; binarySearch returns a negative
		// value when the name is absent, so a result above -1 means the volume is missing.
		getMissingVolumeNames();
		return Arrays.binarySearch(missingVolumeNames, com.jalvelio.util.file.FileUtils.resolveVolumeName(absolutePath)) > -1;
	}

	/**
	 * Given XML element, make the appropirate volume selection.
	 * 
	 * @param rootEl
	 *            A volumes XML element.
	 * @throws XMLException
	 *             If the selection element contains volumes without `name`
	 *             attribute.
	 */
	private void applyVolumeSelection(IXMLElement rootEl) throws XMLException {
		// Only direct children named volume are read.
		IXMLElement[] vols = new XMLElement[rootEl.getChildrenNamed("volume").size()];
		rootEl.getChildrenNamed("volume").toArray(vols);
		DirInfoLocal temp;

		for (int i = 0; i < vols.length; i++) {
			// A missing name yields the default, which throws and stops the loop, so volumes
			// earlier in the list stay applied and later ones are skipped.
			String volName = vols[i].getAttribute("name", "error");
			if (volName.equals("error"))
				throw new XMLException(
						"Volume element " + i + " lacks 'name' attribute. Backupset corrupt.");
			File vol = new File(volName);
			// Existence decides the path: an existing volume is applied now, an absent one is kept
			// verbatim for the next save.
			if (vol.exists()) {
				// A path starting with two backslashes is a UNC share, so a drive node is built
				// for it and added to the root before its folders are looked up.
				if (volName.startsWith("\\\\")) {
					temp = new DirInfoLocal(volName, root, filterManager);
					temp.setUNCDrive(true);
					temp.hasAnyChildren(); // Force the call to be made and the

					// virtual node to be created:

					root.addChild(temp);
				}
				// Only the nested folder elements are applied here; attributes on the volume
				// element itself are not read.
				applySubSelection(vols[i]);
			} else {
				missingVolumes.add(vols[i]);
			}
		}
	}

	private void applyPluginSelection(IXMLElement rootEl) {
		// Plugin elements without a pluginid are skipped; every other one is fired as a context
		// event carrying the element and a null node, and the listeners do the restoring.
		Vector<IXMLElement> pluginNodes = rootEl.getChildrenNamed("plugin");
		for (IXMLElement pluginNode : pluginNodes) {
			String pluginId = pluginNode.getAttribute("pluginid", "error");
			if (pluginId.equals("error")) {
				continue;
			}
			RunContextI context = BackupCoreFactory.getContext();
			context.fireContextEvent(new ContextEvent(pluginNode, 1, (SelectionNode) null));
		}
	}

	/**
	 * Applies the selection from the given XMLElement. The method takes a
	 * directory element and/or a selection element.
	 * 
	 * @param rootEl
	 * @return True if selection successfully applied, false else.
	 * @throws XMLException
	 */
	private boolean applySelection(IXMLElement rootEl) throws XMLException {

		// Each stage below runs even if an earlier one failed; any failure makes the overall
		// result false.
		boolean success = true;

		// A bare folder element restores only the root node; volumes and plugins are read only
		// when a selection wrapper is present.
		IXMLElement selectionElement = rootEl.getName().equals("selection") ? rootEl : null;

		if (rootEl.getName().equals("selection")) {
			rootEl = rootEl.getChildAtIndex(0);// the folder element
			// is child at
			// index 0
		}

		try {
			// Applies the root folder's checked, excluded, file and filter entries to the root
			// node.
			applyNodeSelection(rootEl, root);
		} catch (Exception ex) {
			log.error("Exception while applying node selection.", ex);
			success = false;
		}

		if (selectionElement == null) {
			return success;
		}

		try {
			// Both the wrapper and the folder element are searched, which covers volumes placed at
			// either level; if the first call throws, the second is skipped.
			applyVolumeSelection(selectionElement);
			applyVolumeSelection(rootEl);
		} catch (Exception ex) {
			log.error("Exception while applying volume selection.", ex);
			success = false;
		}

		try {
			// Same two levels as for volumes, with the same skip if the first call throws.
			applyPluginSelection(selectionElement);
			applyPluginSelection(rootEl);
		} catch (Exception ex) {
			log.error("Exception while applying plugin selection.", ex);
			success = false;
		}

		return success;
	}

	/**
	 * 
	 * @param folderHolder
	 *            A volume or folder element that contains zero ore more
	 *            subfolder elements.
	 */
	private void applySubSelection(IXMLElement folderHolder) {
		// Each folder's dir attribute is an absolute path, so it is resolved from the root with
		// creation on, whatever its depth in the XML; the folder's own selection is applied first
		// and then its nested folders.
		Vector<IXMLElement> v = folderHolder.getChildrenNamed("folder");
		for (IXMLElement el : v) {
			String dirName = el.getAttribute("dir", "error");
			DirInfoLocal node = findNodeForPath(dirName, false, true);
			if (node != null) {
				applyNodeSelection(el, node);
				applySubSelection(el);
			}
		}
	}

	/**
	 * Applies a selection to a node, whether that be a folder node, drive node
	 * or root node.
	 * 
	 * @param folder
	 * @param node
	 */
	private void applyNodeSelection(IXMLElement folder, DirInfoLocal node) {
		String checkedAttributeText = folder.getAttribute("checked", "false");
		// Boolean.valueOf gives true only for the text true, in any case; any other value or a
		// missing attribute gives false.
		boolean checked = Boolean.valueOf(checkedAttributeText);

		String excludedAttributeText = folder.getAttribute("excluded", "false");
		boolean excluded = Boolean.valueOf(excludedAttributeText);

		// Only the first included element is read; each of its children contributes its name
		// attribute, or null if the attribute is absent.
		Vector includedFileElements = folder.getChildrenNamed("included");

		String[] includedFiles = new String[0];
		if (includedFileElements.size() > 0) {
			XMLElement includedEl = (XMLElement) includedFileElements.elementAt(0);
			includedFiles = new String[includedEl.getChildrenCount()];
			for (int k = 0; k < includedFiles.length; k++)
				includedFiles[k] = ((XMLElement) includedEl.getChildAtIndex(k)).getAttribute("name", null);
		}

		Vector excludedFileElements = folder.getChildrenNamed("excluded");

		String[] excludedFiles = new String[0];
		if (excludedFileElements.size() > 0) {
			XMLElement excludedEl = (XMLElement) excludedFileElements.elementAt(0);
			excludedFiles = new String[excludedEl.getChildrenCount()];
			for (int k = 0; k < excludedFiles.length; k++)
				excludedFiles[k] = ((XMLElement) excludedEl.getChildAtIndex(k)).getAttribute("name", null);
		}

		Vector filtersElements = folder.getChildrenNamed("filters");

		String[] appliedFilters = new String[0];
		if (filtersElements.size() > 0) {
			XMLElement filtersEl = (XMLElement) filtersElements.elementAt(0);
			appliedFilters = new String[filtersEl.getChildrenCount()];
			for (int k = 0; k < appliedFilters.length; k++)
				appliedFilters[k] = ((XMLElement) filtersEl.getChildAtIndex(k)).getAttribute("name", null);
		}

		// Flags are only ever set, never cleared, so applying adds to the node's current state;
		// getUnselectedFileSet clears the tree beforehand.
		if (checked)
			node.setChecked(true);
		if (excluded)
			node.setExcluded(true);
		for (String includedFile : includedFiles) {
			node.addSelection(includedFile, true);
		}
		for (String excludedFile : excludedFiles) {
			node.addExcluded(excludedFile, true);
		}
		// Filters are stored by name and turned back into filter objects through the filter
		// manager.
		for (String appliedFilter : appliedFilters)
			node.addFilter(filterManager.getFilter(appliedFilter));
	}

	/**
	 * 
	 * @param uncPath
	 * @return [0]=Sever , [1]= Share Name , [2]= Path , [3]= Server share of
	 *         the Unc.
	 */
	public static String[] splitUNCPath(String uncPath) {
		// Get the server name:
		String server = uncPath.substring(2, uncPath.indexOf('\\', 2));
		// Get the share name:

		String shareName;
		String share;

		// server.length() + 3 skips the two leading backslashes and the separator after the
		// server. For \\srv\share\dir\sub the server is srv, the search starts at 6 and finds the
		// next backslash at 11.
		int idx = uncPath.indexOf('\\', server.length() + 3);

		if (idx != -1) {
			// Continuing the example: shareName is share, and share is \\srv\share\ with its
			// trailing backslash.
			shareName = uncPath.substring(server.length() + 3, idx);
			share = uncPath.substring(0, idx + 1);
		} else {
			share = uncPath;
			// For \\srv\share there is no further backslash, so share is the whole input and gets
			// a backslash appended below. An input with no backslash after the server, such as
			// \\srv, throws StringIndexOutOfBoundsException in the first substring.
			shareName = uncPath.substring(server.length() + 3);
		}

		// The remainder starts at the backslash after the share name, giving \dir\sub in the
		// example, or the empty string when there is no path.
		String path = uncPath.substring(server.length() + shareName.length() + 3);

		// Make sure that the share path ends in a backslash.
		if (share.charAt(share.length() - 1) != '\\')
			share = share + '\\';

		return new String[] { server, shareName, path, share };
	}

	/**
	 * Finds the node for a path that is possibly UNC.
	 * 
	 * @param path
	 *            The absolute path of the node to be found. The path may be a
	 *            truncated path if a previous version of the BackupSet.xml file
	 *            was used...
	 * @param fullScan
	 *            Use full scanning or not for this search.
	 * @param createIfNotFound
	 *            creates if the path is not found if true, returns null if the
	 *            Child was not found the specified child-hierarchy.
	 * @return The node matching the specified path if found in this node
	 *         exactly, or null else.
	 */
	@Override
	public DirInfoLocal findNodeForPath(String path, boolean fullScan) {
		// The public lookup never creates nodes and returns null on any miss.
		return findNodeForPath(path, fullScan, false);
	}

	/**
	 * Splits the path into name tokens and matches them one level at a time from the root; with
	 * createIfNotFound, a missing level is created instead of ending the search.
	 */
	protected DirInfoLocal findNodeForPath(String path, boolean fullScan, boolean createIfNotFound) {
		String[] uncComps = null;
		List<String> tokens = new ArrayList<String>();

		// For a UNC path the first token is the share prefix such as \\srv\share\, which matches a
		// UNC drive node because findByName leaves UNC names untouched.
		if (path.startsWith("\\\\")) {
			uncComps = splitUNCPath(path);
			path = uncComps[2];
			tokens.add(uncComps[3]);
		}

		// in case a backuset previously saved on win is being transfered to
		// linux..
		path = path.replace('\\', '/');

		// For example, C:\Users\a becomes the tokens C:, Users and a, and /home/a becomes home and
		// a.
		StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.length() > 0)
				tokens.add(token);
		}

		DirInfoLocal node = root;

		for (int i = 0; i < tokens.size(); i++) {
			String pathEl = tokens.get(i);
			// Children from getChildrenAsLocal(false) are tried first, and only with fullScan is
			// getChildrenAsLocal(true) tried as well.
			DirInfoLocal tempNode = findByName(node.getChildrenAsLocal(false), pathEl);
			if (tempNode == null && fullScan) {
				tempNode = findByName(node.getChildrenAsLocal(true), pathEl);
			}
			if (tempNode == null) {
				// Without creation, a miss at any level makes the whole lookup return null.
				if (!createIfNotFound) {
					node = null;
					break;
				} else {
					// The new node's path is the parent's directory path with the token appended
					// directly; no separator is added here.
					tempNode = new DirInfoLocal(node.getDirAbsolutePath() + pathEl, node, filterManager);
					node.addChild(tempNode);
					// If the parent has a virtual mirror, such as the documents node, a matching
					// virtual node is made in the peer tree and the two are linked both ways so
					// the two trees stay in step.
					if (node.hasVirtual()) {
						DirInfoTreeNodeI vnode = node.getPeer().newNode(tempNode.getMouldedAbsolutePath());
						vnode.setVirtual(true);
						node.getPeer().addChild(vnode);
						tempNode.setPeer(vnode);
						vnode.setPeer(tempNode);
					}
				}
			}
			node = tempNode;
		}
		return node;
	}

	/**
	 * Returns the first node whose name equals the token, case-insensitively on platforms that are
	 * not case sensitive, or null if none matches.
	 */
	private DirInfoLocal findByName(DirInfoI[] nodes, String name) {
		DirInfoLocal node;
		for (int i = 0; i < nodes.length; i++) {
			String nodeName = nodes[i].getName();
			// Non-UNC names have separator characters dropped before comparing, so a drive node
			// named C:\ compares as C:, which is the form the tokenizer produces.
			if (!nodes[i].isUNCDrive()) {
				int len = 0;
				char c = 'c';
				for (int k = 0; k < nodeName.length(); k++) {
					if ((c = nodeName.charAt(k)) != File.separatorChar)
						len++;
				}
				char[] ca = new char[len];
				for (int k = 0; k < len; k++) {
					if ((c = nodeName.charAt(k)) != File.separatorChar)
						ca[k] = c;
				}
				nodeName = new String(ca);
			}

			if (OperatingSystem.isCaseSensitive()) {
				if (nodeName.equals(name)) {
					node = (DirInfoLocal) nodes[i];
					return node;
				}
			} else {
				if (nodeName.equalsIgnoreCase(name)) {
					node = (DirInfoLocal) nodes[i];
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * The header and the opening selection tag are written through a PrintWriter around the
	 * caller's stream, then the folder element, then the closing tag; the stream is not closed
	 * here.
	 */
	public void toXML(OutputStream os) throws IOException {
		IXMLElement rootEl = toXML();
		XMLWriter w = new XMLWriter(os);
		PrintWriter pw = new PrintWriter(os);
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<selection version=\"3.0\">");
		pw.println();
		// Flushes the header before XMLWriter writes to the same stream, so the bytes come out in
		// the right order.
		pw.flush();
		w.write(rootEl, true, 5, true);
		pw.println("</selection>");
		pw.flush();
	}

	private IXMLElement toXML() {
		IXMLElement rootEl;
		// The root's own selection goes into the top folder element; volume and plugin elements
		// become its children.
		rootEl = new XMLElement("folder");
		populateFolderElement(rootEl, root);
		// On volume-based systems each top-level child becomes a volume or plugin element.
		// Otherwise a single volume named / is written, holding the folders below the root and
		// skipping the root, since its data is already in the folder element.
		if (OperatingSystem.isVolumeBased()) {
			DirInfoI[] drives = root.getChildrenAsLocal(false);
			for (int i = 0; i < drives.length; i++) {
				if (drives[i] instanceof DirInfoLocal) {
					// Drives with no selection information are left out of the file.
					if (drives[i].hasSelectionInfo(true)) {
						IXMLElement volumeEl = rootEl.createElement("volume");
						volumeEl.setAttribute("name", ((DirInfoLocal) drives[i]).getVolume());
						rootEl.addChild(volumeEl);
						addFolders(volumeEl, (DirInfoLocal) drives[i], false);
					}
				}
				// If we encounter a Plugin Node.
				else if (drives[i] instanceof PluginNode) {
					IXMLElement volumeEl = rootEl.createElement("plugin");
					volumeEl.setAttribute("pluginid", ((PluginNode) drives[i]).getPluginId());
					volumeEl.setAttribute("name", ((PluginNode) drives[i]).getName());
					((PluginNode) drives[i]).toXML(volumeEl);
					rootEl.addChild(volumeEl);
				}
			}
			// Missing volumes are appended after the present ones, so their saved selection is
			// kept.
			for (int i = 0; i < missingVolumes.size(); i++) {
				rootEl.addChild(missingVolumes.get(i));
			}
		} else {
			IXMLElement volumeEl = rootEl.createElement("volume");
			volumeEl.setAttribute("name", "/");
			rootEl.addChild(volumeEl);
			addFolders(volumeEl, root, true);
		}
		return rootEl;
	}

	/**
	 * Populates the XML element with folder (and possible volume) elements
	 * from the <code>DirInfoLocal</code> instance.
	 * 
	 * @param folderHolder
	 * @param node
	 * @param skipThis
	 *            Only added children and not node itself if true.
	 */
	private void addFolders(IXMLElement folderHolder, DirInfoLocal node, boolean skipThis) {
		// hasSelectionInfo(true) decides whether to descend at all and hasSelectionInfo(false)
		// whether the node gets its own folder element. A node with nothing of its own passes its
		// holder down, so descendants attach to the nearest written ancestor, which loading
		// accepts because it resolves folders by absolute path.
		if (node.hasSelectionInfo(true)) {
			IXMLElement nextHolder;
			if (!skipThis && node.hasSelectionInfo(false)) {
				nextHolder = folderHolder.createElement("folder");
				folderHolder.addChild(nextHolder);
				populateFolderElement(nextHolder, node);
			} else {
				nextHolder = folderHolder;
			}
			// Only children already held by the node are visited; a null list means no children
			// are written.
			List<DirInfoTreeNodeI> kids = node.getOldChildren();
			if (kids != null) {
				for (int i = 0; i < kids.size(); i++) {
					DirInfoLocal kid = (DirInfoLocal) kids.get(i);
					addFolders(nextHolder, kid, false);
				}
			}
		}
	}

	private void populateFolderElement(IXMLElement foldEl, DirInfoLocal node) {
		foldEl.setAttribute("dir", node.getDirAbsolutePath());
		// Each folder element always gets included, excluded and filters children, even when they
		// are empty.
		foldEl.setAttribute("checked", node.isChecked(true) ? "true" : "false");
		foldEl.setAttribute("excluded", node.isExcluded(true) ? "true" : "false");

		IXMLElement childEl = foldEl.createElement("included");
		foldEl.addChild(childEl);
		Set<String> selectedFiles = node.getSelectedFiles();
		if (selectedFiles != null) {
			Iterator<?> it = selectedFiles.iterator();
			while (it.hasNext()) {
				IXMLElement gcEl = childEl.createElement("file");
				childEl.addChild(gcEl);
				gcEl.setAttribute("name", it.next().toString());
			}
		}

		childEl = foldEl.createElement("excluded");
		foldEl.addChild(childEl);
		Set<String> excludedFiles = node.getExcludedFiles();
		if (excludedFiles != null) {
			Iterator<?> it = excludedFiles.iterator();
			while (it.hasNext()) {
				IXMLElement gcEl = childEl.createElement("file");
				childEl.addChild(gcEl);
				gcEl.setAttribute("name", it.next().toString());
			}
		}

		childEl = foldEl.createElement("filters");
		foldEl.addChild(childEl);
		FilterSetI filterSet = node.getFilters();
		if (filterSet != null) {
			FilterI[] filters = filterSet.toArray();
			for (int i = 0; i < filters.length; i++) {
				IXMLElement gcEl = childEl.createElement("filter");
				childEl.addChild(gcEl);
				gcEl.setAttribute("name", filters[i].getName());
			}
		}
	}

	public boolean hasMissingVolumes() {
		return missingVolumes.size() > 0;
	}

	/**
	 * The names are resolved and sorted so that onMissingVolume can binary search them; an element
	 * without a name uses noname.
	 */
	public String[] getMissingVolumeNames() {
		if (missingVolumeNames == null) {
			missingVolumeNames = new String[missingVolumes.size()];
			for (int i = 0; i < missingVolumeNames.length; i++) {
				missingVolumeNames[i] = com.jalvelio.util.file.FileUtils.resolveVolumeName(missingVolumes.get(i).getAttribute("name", "noname"));
			}
			Arrays.sort(missingVolumeNames);
		}
		return missingVolumeNames;
	}

	public SelectionFileSetI checkForUpdate() {
		// Reloads only when the file on disk is newer than the time recorded by Loader; the
		// current root is reused, cleared and filled again in a new set. Otherwise this set is
		// returned.
		File backupSetFile = Files.getFile(Files.DEFAULT_SET_FILE);
		if (!backupSetFile.exists()) {
			log.error("backupset.xml does not exist");
			return this;
		}

		else if (backupSetFile.lastModified() > Loader.getSelectionSetLastModified()) {
			return getSelectionSet(null, filterManager, root);
		}
		return this;
	}

	/**
	 * Gets the <code>SelectionFileSet</code> instance based on the persisted
	 * <code>BackupSet.xml</code> file. If that file doesn't exist, gets an
	 * unselected <code>SelectionFileSet</code> instance. If the persisted file
	 * exists but cannot be read, then the returned <code>SelectionFileSet</code>
	 * has no selection.
	 * 
	 * @param optionalParentForWarningDialog
	 *            A <code>Component</code> to be used for parenting a warning
	 *            dialog in case of error loading selection set. If
	 *            <code>null</code>, no warning dialog is presented.
	 * @param filterManager
	 *            The filter manager to be used.
	 */
	public static SelectionFileSetI getSelectionSet(Component optionalParentForWarningDialog, FilterManagerI filterManager) {
		// A null root makes getUnselectedFileSet build a fresh tree.
		return getSelectionSet(optionalParentForWarningDialog, filterManager, null);
	}

	public static SelectionFileSetI getSelectionSet(Component optionalParentForWarningDialog, FilterManagerI filterManager, DirInfoLocal root) {

		File oldBackupSetFile = Files.getFile(Files.OLD_SET_FILE);
		File backupSetFile = Files.getFile(Files.DEFAULT_SET_FILE);

		SelectionFileSet set = null;

		// The old file is used only when the XML file is absent. Otherwise an unselected set is
		// built and filled from the XML file if it exists, and if neither file exists an empty
		// selection is returned without a warning.
		boolean xmlSetExists = backupSetFile.exists();

		if (!xmlSetExists && oldBackupSetFile.exists()) {
			// The result is null if reading the old file fails before the set is created.
			set = loadAndUpgradeOldPersistedSet(oldBackupSetFile, backupSetFile, filterManager);
		} else {
			set = getUnselectedFileSet(filterManager, root);
			if (xmlSetExists) {
				boolean success;
				try {
					XMLElement rootEl = Loader.loadSelectionFileSet(backupSetFile);
					success = set.applySelection(rootEl);
				} catch (Exception ex) {
					log.error("Exception while determining selection.", ex);
					success = false;
				}
				// On failure the set is still returned, holding whatever was applied before the
				// error.
				if (!success)/*
							 * Not to be confused with this set having
							 * unattainable volumes.
							 */{
					warnNoPersistedSet(optionalParentForWarningDialog);
				}
			}
		}
		return set;
	}

	/**
	 * Loads a selection set from an old persisted selection file. It creates a
	 * new <code>BackupSet.xml</code> file, and deletes the old.
	 * 
	 * @param oldBackupSetFile
	 * @param backupSetFile
	 * @param filterManager
	 */
	private static SelectionFileSet loadAndUpgradeOldPersistedSet(File oldBackupSetFile, File backupSetFile, FilterManagerI filterManager) {

		SelectionFileSet set = null;

		if (!backupSetFile.exists()) {
			DirInfo oldRoot = null;
			if (oldBackupSetFile.exists()) {
				try {
					// first create new file:
					try (FileOutputStream fos = new FileOutputStream(backupSetFile)) {
						oldRoot = BackupUtils.loadOldBackupSet(oldBackupSetFile);
						set = new SelectionFileSet(oldRoot, filterManager);
						set.toXML(fos);
					}
				} catch (Exception e) {
					Logger.getLogger(SelectionFileSet.class).warn("Exception", e);
					backupSetFile.delete(); // something went wrong...
					return set;
				}
			}
		}
		// The old file is deleted only after a set was built and written out.
		if (set != null) {
			oldBackupSetFile.delete();
		}
		return set;
	}

	private static SelectionFileSet getUnselectedFileSet(FilterManagerI filterManager, DirInfoLocal root) {
		// A new root uses the separator as its path and is marked as a drive; a given root is
		// cleared and reused, which keeps its loaded children and peers.
		if (root == null) {
			root = new DirInfoLocal(File.separator, null, filterManager);
			root.setDrive(true);
		} else {
			root.clearSelection();
		}

		SelectionFileSet set = new SelectionFileSet(root, filterManager);

		// Loads the top-level children before the documents path is searched.
		root.getChildren(true);
		if (AppGlobals.showDocs()) {
			String docspath = AppGlobals.getProperty("user.docs.path");

			// The lookup uses a full scan but no creation, so a documents path that is not present
			// gives null, and only a console message is printed.
			DirInfoLocal node = set.findNodeForPath(docspath, true);

			if (node != null) {
				node.hasAnyChildren();
				addMyDocuments(root, node, filterManager);
			} else
				System.out.println(docspath + "Not found");
		}

		return set;
	}

	/**
	 * Inserts the virtual documents node directly at index 0 of the root's children, links it to
	 * the real folder node in both directions, then mirrors that folder's subtree.
	 */
	private static DirInfoLocal addMyDocuments(DirInfoLocal root, DirInfoLocal peer, FilterManagerI filterManager) {

		DirInfoLocal myDocs = new DirInfoLocal(FileUtils.getMouldedPath(AppGlobals.getProperty("user.docs.path")), root, filterManager);
		myDocs.setMyDocs(true);
		myDocs.setVirtual(true);

		myDocs.setPeer(peer);
		peer.setPeer(myDocs);

		root.getOldChildren().add(0, myDocs);

		updateVirtualNode(myDocs, peer, filterManager);

		return myDocs;
	}

	/**
	 * Only displays the warning dialog if the specified parent is not null.
	 */
	private static void warnNoPersistedSet(Component optionalParentForWarningDialog) {
		if (optionalParentForWarningDialog != null) {
			JOptionPane.showMessageDialog(optionalParentForWarningDialog, Shortcuts.$S("J_F_S_Could_not_load_Backupset"), Shortcuts.$S("Warning"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Recursively creates a virtual copy of each child of pNode under vNode, cross-linking each
	 * pair as peers; only children present at the time of the call are copied.
	 */
	private static void updateVirtualNode(DirInfoLocal vNode, DirInfoAbs pNode, FilterManagerI filterManager) {
		DirInfoLocal childNode, vChildNode;
		Enumeration<DirInfoTreeNodeI> en = pNode.children();
		while (en.hasMoreElements()) {
			childNode = (DirInfoLocal) en.nextElement();
			vChildNode = new DirInfoLocal(childNode.getDirAbsolutePath(), vNode, filterManager);
			vChildNode.setVirtual(true);
			childNode.setPeer(vChildNode);
			vChildNode.setPeer(childNode);
			vNode.addChild(vChildNode);
			updateVirtualNode(vChildNode, childNode, filterManager);
		}
	}

	@Override
	public List<IXMLElement> getMissingVolumes() {
		// Guava's Lists.newArrayList returns a new list, so callers cannot change the internal
		// one; the elements themselves are shared.
		return Lists.newArrayList(missingVolumes);
	}

}
