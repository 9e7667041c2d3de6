package com.jalvelio.agentframework.selection.old;

import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoI;
import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.filters.FilterSetI;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.n3.nanoxml.IXMLElement;

/**
 * A folder of the old selection tree (legacy selection file and the command line's node words): whether it is
 * checked or excluded (inherited by sub folders), the files selected or excluded in it, the filters applied, and the
 * sub folders found on disk. A virtual node (the user's documents) mirrors a real one, its peer.
 */
public class DirInfoLocal implements DirInfoTreeNodeI, DirInfoAbs {

	private final String path;

	private final DirInfoLocal parent;

	private final FilterManagerI filterManager;

	private final List<DirInfoTreeNodeI> children = new ArrayList<DirInfoTreeNodeI>();

	private final Set<String> selectedFiles = new TreeSet<String>();

	private final Set<String> excludedFiles = new TreeSet<String>();

	private FilterSetI filters;

	private DirInfoTreeNodeI peer;

	private boolean scanned;

	private boolean checked;

	private boolean excluded;

	private boolean drive;

	private boolean uncDrive;

	private boolean virtual;

	private boolean myDocs;

	public DirInfoLocal(String path, DirInfoLocal parent, FilterManagerI filterManager) {
		this.path = path;
		this.parent = parent;
		this.filterManager = filterManager;
	}

	/**
	 * Converts a folder of an old stored selection, with its sub folders.
	 */
	public DirInfoLocal(DirInfo old, DirInfoLocal parent, FilterManagerI filterManager) {
		this(old.path, parent, filterManager);
		this.checked = old.checked;
		this.excluded = old.excluded;
		if (old.selectedFiles != null) {
			selectedFiles.addAll(old.selectedFiles);
		}
		if (old.excludedFiles != null) {
			excludedFiles.addAll(old.excludedFiles);
		}
		if (old.filters != null) {
			for (String name : old.filters) {
				addFilter(filterManager.getFilter(name));
			}
		}
		if (old.children != null) {
			for (DirInfo child : old.children) {
				addChild(new DirInfoLocal(child, this, filterManager));
			}
		}
	}

	public DirInfoTreeNodeI newNode(String nodePath) {
		return new DirInfoLocal(nodePath, this, filterManager);
	}

	@Override
	public String getName() {
		if (parent == null || drive || uncDrive) {
			return path;
		}
		return new File(path).getName();
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * A folder is no plug-in node.
	 */
	@Override
	public String getPluginId() {
		return null;
	}

	@Override
	public String getDirAbsolutePath() {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public String getMouldedAbsolutePath() {
		return FileUtils.getMouldedPath(path);
	}

	public String getVolume() {
		return FileUtils.getVolume(path);
	}

	@Override
	public DirInfoLocal getParent() {
		return parent;
	}

	@Override
	public DirInfoTreeNodeI getParentNode() {
		return parent;
	}

	// children

	public void addChild(DirInfoTreeNodeI child) {
		children.add(child);
	}

	/**
	 * @return the live list of the child nodes known
	 */
	public List<DirInfoTreeNodeI> getOldChildren() {
		return children;
	}

	@Override
	public Enumeration<DirInfoTreeNodeI> children() {
		return Collections.enumeration(new ArrayList<DirInfoTreeNodeI>(children));
	}

	/**
	 * @param scan whether the folders on disk are looked up (once) first
	 */
	@Override
	public DirInfoI[] getChildren(boolean scan) {
		if (scan && !scanned) {
			scanned = true;
			File[] dirs = (parent == null && OperatingSystem.isVolumeBased()) ? File.listRoots() : new File(path).listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir.isDirectory() && findChild(dir) == null) {
						DirInfoLocal child = new DirInfoLocal(dir.getAbsolutePath(), this, filterManager);
						child.setDrive(parent == null && OperatingSystem.isVolumeBased());
						children.add(child);
					}
				}
			}
		}
		return children.toArray(new DirInfoI[children.size()]);
	}

	public DirInfoI[] getChildrenAsLocal(boolean scan) {
		return getChildren(scan);
	}

	private DirInfoTreeNodeI findChild(File dir) {
		for (DirInfoTreeNodeI child : children) {
			if (child instanceof DirInfoLocal && new File(((DirInfoLocal) child).path).equals(dir)) {
				return child;
			}
		}
		return null;
	}

	public boolean hasAnyChildren() {
		return getChildren(true).length > 0;
	}

	/**
	 * @return the names of the files in the folder matching the wildcards (all when null)
	 */
	@Override
	public Collection<String> getFilenames(String filter) {
		WildcardPattern pattern = new WildcardPattern(filter != null && filter.trim().length() > 0 ? filter.trim() : "*",
				OperatingSystem.isCaseSensitive());
		Collection<String> result = new TreeSet<String>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && pattern.isMatch(file.getName())) {
					result.add(file.getName());
				}
			}
		}
		return result;
	}

	// selection

	@Override
	public boolean isChecked() {
		return checked || (!excluded && parent != null && parent.isChecked());
	}

	/**
	 * @param ownOnly whether only the node's own choice counts, not the one inherited from its parents
	 */
	public boolean isChecked(boolean ownOnly) {
		return ownOnly ? checked : isChecked();
	}

	@Override
	public boolean isExcluded() {
		return excluded || (!checked && parent != null && parent.isExcluded());
	}

	public boolean isExcluded(boolean ownOnly) {
		return ownOnly ? excluded : isExcluded();
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			this.excluded = false;
		}
		if (peer instanceof DirInfoLocal && ((DirInfoLocal) peer).checked != checked) {
			peer.setChecked(checked);
		}
	}

	@Override
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
		if (excluded) {
			this.checked = false;
		}
		if (peer instanceof DirInfoLocal && ((DirInfoLocal) peer).excluded != excluded) {
			peer.setExcluded(excluded);
		}
	}

	/**
	 * Clears the selection of the node and the nodes below it.
	 */
	@Override
	public void clearSelection() {
		checked = false;
		excluded = false;
		selectedFiles.clear();
		excludedFiles.clear();
		filters = null;
		for (DirInfoTreeNodeI child : children) {
			child.clearSelection();
		}
	}

	/**
	 * @param select true to select the file of the folder, false to take back its selection
	 */
	public void addSelection(String file, boolean select) {
		if (select) {
			selectedFiles.add(file);
			excludedFiles.remove(file);
		} else {
			selectedFiles.remove(file);
		}
	}

	public void addExcluded(String file, boolean exclude) {
		if (exclude) {
			excludedFiles.add(file);
			selectedFiles.remove(file);
		} else {
			excludedFiles.remove(file);
		}
	}

	public Set<String> getSelectedFiles() {
		return selectedFiles;
	}

	public Set<String> getExcludedFiles() {
		return excludedFiles;
	}

	public void addFilter(FilterI filter) {
		if (filter != null) {
			getFilters().add(filter);
		}
	}

	public FilterSetI getFilters() {
		if (filters == null) {
			filters = filterManager.newSet();
		}
		return filters;
	}

	@Override
	public boolean hasFilter() {
		return filters != null && filters.toArray().length > 0;
	}

	/**
	 * @param recursive whether the nodes below count too
	 * @return true if the node (or a node below it) holds a selection
	 */
	public boolean hasSelectionInfo(boolean recursive) {
		if (checked || excluded || !selectedFiles.isEmpty() || !excludedFiles.isEmpty() || hasFilter()) {
			return true;
		}
		if (recursive) {
			for (DirInfoTreeNodeI child : children) {
				if (child instanceof DirInfoLocal && ((DirInfoLocal) child).hasSelectionInfo(true)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true if some files or folders below the node are selected
	 */
	@Override
	public boolean hasSome() {
		if (!selectedFiles.isEmpty()) {
			return true;
		}
		for (DirInfoTreeNodeI child : children) {
			if (child.isChecked() || child.hasSome()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the node's own selection to the element.
	 */
	@Override
	public void toXML(IXMLElement element) {
		element.setAttribute("dir", getDirAbsolutePath());
		element.setAttribute("checked", String.valueOf(checked));
		element.setAttribute("excluded", String.valueOf(excluded));
	}

	// kinds of nodes

	@Override
	public boolean isDrive() {
		return drive;
	}

	public void setDrive(boolean drive) {
		this.drive = drive;
	}

	@Override
	public boolean isUNCDrive() {
		return uncDrive;
	}

	public void setUNCDrive(boolean uncDrive) {
		this.uncDrive = uncDrive;
	}

	@Override
	public boolean isVirtual() {
		return virtual;
	}

	@Override
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isMyDocs() {
		return myDocs;
	}

	public void setMyDocs(boolean myDocs) {
		this.myDocs = myDocs;
	}

	/**
	 * @return the node this one mirrors or is mirrored by
	 */
	public DirInfoLocal getPeer() {
		return peer instanceof DirInfoLocal ? (DirInfoLocal) peer : null;
	}

	@Override
	public void setPeer(DirInfoTreeNodeI peer) {
		this.peer = peer;
	}

	/**
	 * @return true for a real node mirrored by a virtual one
	 */
	public boolean hasVirtual() {
		return peer != null && !virtual;
	}
}
