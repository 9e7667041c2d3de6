/*
 * Indexes everything under one file-system node with no filtering: each directory becomes a
 * selection location, and each file becomes a resource tagged with the constructor's inclusion
 * authority and SPECIFIC_INCLUDE. The tree is walked in pre-order, and a stack of path and
 * location-id pairs links each file to its directory's row. Returns the counts of folders, files
 * and bytes found.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProgressCallbackI;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.DirTree;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.tree.PreOrderIterator;
import com.jalvelio.util.tree.TreeI;

import java.io.File;
import java.util.Stack;

import org.apache.log4j.Logger;

public class AllInclusiveDirScanIndexer implements SubSelectionIndexer {

	private final static Logger appLogger = Logger.getLogger("INDEXING");

	public final InclusionAuthority inclusionAuthority;
	private final ResourceExtraDataProvider resourceExtraDataProvider;

	public AllInclusiveDirScanIndexer(InclusionAuthority inclusionAuthority, ResourceExtraDataProvider resourceExtraDataProvider) {

		// Both arguments are required, so a null fails at construction rather than partway through
		// a scan.
		if(inclusionAuthority == null) throw new ArgumentNullException("inclusionAuthority");
		if(resourceExtraDataProvider == null) throw new ArgumentNullException("resourceExtraDataProvider");

		this.inclusionAuthority = inclusionAuthority;
		this.resourceExtraDataProvider = resourceExtraDataProvider;
	}

	public SelectionStats indexFromNode(Sqlite2SelectionIndexingStore model, SelectionNode node, SelectionIndexerProgressCallbackI callback) throws InterruptedException, IndexException {

		// The node must be a FileSystemNode; any other node type fails this cast.
		FileSystemNode fsNode = (FileSystemNode)node;

		String rootPath = fsNode.getFile().getAbsolutePath();

		appLogger.info(String.format("Scanning %s with AllInclusiveDirScanIndexer", rootPath));

		DirTree t = new DirTree(rootPath);
		PreOrderIterator<FileInfo> it = PreOrderIterator.of((TreeI<FileInfo>)t).build();
		SelectionStats stats = new SelectionStats();
		// Holds the chain of directory rows from the root down to the current position. Example:
		// after /a and /a/b are pushed, a file whose parent is /a pops /a/b and takes /a's id.
		Stack<Pair<String, Integer>> parents = new Stack<Pair<String, Integer>>();
		for(FileInfo f : Shortcuts.$$(it)) {

			File file = new File(f.getPath());

			//Pop parents until we are looking at the immediate parent of this child.
			String parentPath = f.getParentPath();
			while(!parents.empty() && !parents.peek().getLeft().equals(parentPath)) parents.pop();

			if(f.isDirectory()) {

				stats.addFolder();
				String path = f.getPath();
				byte[] extra = resourceExtraDataProvider.getExtraDataForDirectory(path);
				int dirId = model.addSelectionLocation(path, f.getFile().lastModified(), null, extra);
				parents.push(new Pair<String, Integer>(path, dirId));

			} else {

				stats.addFile(f.getFileSize());
				int dirId;
				// When no stacked directory matches the parent, a location row for that parent is
				// added here and its id used, without pushing it onto the stack.
				if(!parents.empty() && parents.peek().getLeft().equals(parentPath)) dirId = parents.peek().getRight();
				else {
					//Parent location is not known yet, so add it here
					byte[] extra = resourceExtraDataProvider.getExtraDataForDirectory(parentPath);
					dirId = model.addSelectionLocation(parentPath, f.getFile().lastModified(), null, extra);
				}

				byte[] extra = resourceExtraDataProvider.getExtraDataForDirectory(parentPath);
				model.addSelectionResource(dirId, f.getFileName(), file.lastModified(), f.getFileSize(), inclusionAuthority, InclusionMethod.SPECIFIC_INCLUDE, null, extra);
			}
		}

		appLogger.info(String.format("Done scanning %s with AllInclusiveDirScanIndexer and found %d folders and %d files in %d bytes", rootPath, stats.getFolderCount(), stats.getFileCount(), stats.getTotalBackupSize()));

		return stats;
	}
}
