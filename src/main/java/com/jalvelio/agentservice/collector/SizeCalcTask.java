/*
 * Counts the files, links and folders a backup set's selection model includes and sums the file
 * sizes. The walk is depth-first over each inclusion root, on the volume that holds it. doTask
 * builds the model and walks the roots, visit asks the model about each entry and recurses into
 * folders, and count adds to the totals while keeping a bounded heap of the largest files. The
 * counters are fields shared by these methods and read by getTaskResultOnSuccess. When limit is
 * positive, addLargestItems publishes the largest files as three data streams after the walk.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskDataItem;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.LargestScanItems;
import com.jalvelio.agentframework.tasks.dto.ScanItemInfo;
import com.jalvelio.agentframework.tasks.dto.SizeCalcSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.integration.JaxbStreamConverter;
import com.jalvelio.agentservice.integration.JsonStreamConverter;
import com.jalvelio.agentservice.integration.ObjectStreamConverter;
import com.jalvelio.agentservice.integration.SerializableStreamConverter;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathChildrenIterable;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

/**
 * Calculates the size of a backup set's selection: walks the included paths of the storage system as the selection
 * model decides, counting files, links and folders, and keeps the largest files (the data "largestitems" in JSON,
 * XML and serialized form).
 */
@TaskId(34)
@TaskPriority(999)
public class SizeCalcTask extends AbstractServiceTask {

	private static final Logger log = Logger.getLogger(SizeCalcTask.class);
	private static final Joiner PATH_JOINER = Joiner.on(File.separatorChar);
	/**
	 * Ascending by size, so the priority queue's head is the smallest kept file, the one dropped
	 * when the queue grows past the limit.
	 */
	private static final Comparator<ScanItem> BY_SIZE = new Comparator<ScanItem>() {
		@Override
		public int compare(ScanItem a, ScanItem b) {
			return Long.compare(a.getSize(), b.getSize());
		}
	};

	private final StorageSystem storageSystem;
	private final SelectionModelEditorFactory editorFactory;
	private final SelectionModelEditorFileSet fileSet;
	private final int limit;
	private final SizeCalcTaskMessageFormatter formatter;
	/**
	 * A min-heap holding at most limit files once count has trimmed it; 11 is only its initial
	 * capacity.
	 */
	private final PriorityQueue<ScanItem> largest = new PriorityQueue<ScanItem>(11, BY_SIZE);
	/**
	 * Paths of counted files whose selection authority is Profile, filled only when limit is
	 * positive; write marks matching largest files as profiled.
	 */
	private final List<TreePath> profiledItems = new ArrayList<TreePath>();
	/**
	 * Built at the start of doTask; visit and count read it, so they work only during a run.
	 */
	private SelectionModel model;
	private int itemCount;
	private int linkCount;
	private long nodeCount;
	private long totalSize;

	public SizeCalcTask(StorageSystem storageSystem, SelectionModelEditorFactory editorFactory,
			SelectionModelEditorFileSet fileSet, int limit, SizeCalcTaskMessageFormatter formatter) {
		super(999);
		this.storageSystem = storageSystem;
		this.editorFactory = editorFactory;
		this.fileSet = fileSet;
		// The number of largest files to keep; zero or less turns off both the list and its data
		// streams.
		this.limit = limit;
		this.formatter = formatter;
	}

	@Override
	public void doTask() {
		// The model is built afresh from the file set on each run.
		model = editorFactory.createEditor(fileSet).build();
		try {
			for (InclusionEntry root : model.listInclusionRoots()) {
				// A root that no volume holds is logged and skipped; a root whose entry locate
				// does not find is skipped without a log.
				Optional<TreeEntrySystem> entries = findEntrySystem(root.getPath());
				if (!entries.isPresent()) {
					log.warn("No volume holds " + root.getPath());
					continue;
				}
				Optional<ScanEntry> entry = entries.get().locate(root.getPath());
				if (entry.isPresent()) {
					visit(entries.get(), entry.get());
				}
			}
			// The streams are added only after every root was walked, since an exception jumps
			// past this.
			if (limit > 0) {
				addLargestItems();
			}
		} catch (InterruptedException e) {
			// An interrupt gives error code 1 with no message and restores the flag; totals
			// gathered so far stay in the fields.
			Thread.currentThread().interrupt();
			errorCode = 1;
		} catch (IOException e) {
			log.error("Size calculation failed", e);
			setTaskMessage(e.getMessage());
			errorCode = 1;
		}
	}

	/**
	 * Picks the deepest mount point that equals or holds the path: with mounts "/" and "/data",
	 * the path "/data/x" goes to "/data" because "/" is its ancestor, in either listing order.
	 */
	private Optional<TreeEntrySystem> findEntrySystem(TreePath path) {
		Volume best = null;
		TreePath bestMount = null;
		for (Volume volume : storageSystem.listVolumes()) {
			for (TreePath mount : volume.getMountPoints()) {
				boolean holds = mount.equals(path) || mount.isAncestorOf(path);
				if (holds && (bestMount == null || bestMount.isAncestorOf(mount))) {
					best = volume;
					bestMount = mount;
				}
			}
		}
		return best == null ? Optional.<TreeEntrySystem>absent()
				: Optional.of(storageSystem.getVolumeEntrySystem(best, bestMount));
	}

	private void visit(TreeEntrySystem entries, ScanEntry entry) throws IOException, InterruptedException {
		// Thread.interrupted checks and clears the flag at each entry, so a cancel stops the walk
		// within one entry; doTask sets the flag again.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (entry instanceof ScanItem) {
			ScanItem item = (ScanItem) entry;
			SelectionItem selectionItem = new SelectionItem(item.getPath(), item.getModified());
			// A file is counted only when the model answers Yes; any other result skips it.
			if (model.isIncluded(selectionItem) == InclusionResult.Yes) {
				count(item, model.getSelectionState(selectionItem));
			}
		} else if (entry instanceof ScanNode) {
			SelectionNode node = new SelectionNode(entry.getPath());
			Optional<NodeSelection> state = model.getSelectionState(node);
			// A folder and its subtree are skipped only when the model excludes it and its state
			// has no child inclusion, so an excluded folder with an included descendant is still
			// walked and counted.
			if (model.isIncluded(node) == InclusionResult.No && !(state.isPresent() && state.get().hasChildInclusion())) {
				return;
			}
			nodeCount++;
			// The progress message is set before the children, with the totals so far and the
			// folder's full path.
			setTaskMessage(formatter.format(itemCount, nodeCount, totalSize, entry.getPath().getFullPath(PATH_JOINER)));
			// try-with-resources closes the children iterable even when a nested visit throws.
			try (TreePathChildrenIterable children = entries.traverse(entry.getPath())) {
				for (ScanEntry child : children) {
					visit(entries, child);
				}
			}
		} else if (entry instanceof ScanLink) {
			if (model.isIncluded(new SelectionItem(entry.getPath(), ((ScanLink) entry).getModified())) == InclusionResult.Yes) {
				// Included links are counted but add nothing to the size or the largest files.
				linkCount++;
			}
		} else if (entry instanceof ScanError) {
			// Unreadable entries are only logged; they neither count nor fail the task.
			log.warn("Could not read " + entry.getPath() + ": " + ((ScanError) entry).getErrorType());
		}
	}

	private void count(ScanItem item, Optional<ItemSelection> state) {
		itemCount++;
		totalSize += item.getSize();
		// Count and size are always summed; the profiling and heap work below runs only with a
		// positive limit.
		if (limit <= 0) {
			return;
		}
		if (state.isPresent() && state.get().getAuthority() == Authority.Profile) {
			profiledItems.add(item.getPath());
		}
		// Adds first, then drops the smallest: with limit 2 and sizes 5, 9, 3, adding 3 makes
		// three entries and poll removes 3, keeping 5 and 9.
		largest.add(item);
		if (largest.size() > limit) {
			largest.poll();
		}
	}

	private void addLargestItems() throws IOException {
		// The queue iterates in heap order, not by size, so a copy is sorted largest first.
		List<ScanItem> items = new ArrayList<ScanItem>(largest);
		Collections.sort(items, Collections.reverseOrder(BY_SIZE));
		// The three streams share one sorted list and differ only in their converter.
		getTaskDataStoreProduceHandle().addStream("largestitems.json",
				new SizeCalcTaskDataItem(items, new JsonStreamConverter<ScanItemInfo>(LargestScanItems.class)));
		getTaskDataStoreProduceHandle().addStream("largestitems.xml",
				new SizeCalcTaskDataItem(items, new JaxbStreamConverter<ScanItemInfo>(LargestScanItems.class)));
		getTaskDataStoreProduceHandle().addStream("largestitems.ser",
				new SizeCalcTaskDataItem(items, new SerializableStreamConverter<ScanItemInfo>()));
	}

	@Override
	protected TaskSuccessResult getTaskResultOnSuccess() {
		SizeCalcSuccess result = new SizeCalcSuccess();
		result.setItemCount(itemCount);
		result.setLinkCount(linkCount);
		result.setNodeCount(nodeCount);
		result.setTotalSize(totalSize);
		// The reported values are the fields as the walk left them.
		return result;
	}

	/**
	 * The largest files found, written in one format.
	 */
	public class SizeCalcTaskDataItem implements TaskDataItem {
		private final List<ScanItem> items;
		private final ObjectStreamConverter<ScanItemInfo> converter;

		SizeCalcTaskDataItem(List<ScanItem> items, ObjectStreamConverter<ScanItemInfo> converter) {
			this.items = items;
			this.converter = converter;
		}

		public Iterable<ScanItem> getScanItems() {
			return items;
		}

		@Override
		public void write(OutputStream out) throws IOException {
			// Each file becomes a ScanItemInfo: full path joined with the platform separator,
			// name, size, a date from the modification milliseconds, and whether its path was
			// profiled.
			List<ScanItemInfo> infos = new ArrayList<ScanItemInfo>(items.size());
			for (ScanItem item : items) {
				ScanItemInfo info = new ScanItemInfo();
				info.setPath(item.getPath().getFullPath(PATH_JOINER));
				info.setName(item.getPath().getName());
				info.setSize(item.getSize());
				info.setDate(new Date(item.getModified()));
				info.setProfiled(profiledItems.contains(item.getPath()));
				infos.add(info);
			}
			// IOExceptions pass through unchanged; any other converter exception is wrapped in an
			// IOException.
			try {
				converter.writeInternal(infos.iterator(), out);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Could not write the largest items", e);
			}
		}

		@Override
		public InputStream openInputStream() throws IOException {
			// Renders the whole output into memory on every call, from the list as it is at that
			// moment.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out);
			return new ByteArrayInputStream(out.toByteArray());
		}

		@Override
		public void delete() {
			items.clear();
		}
	}
}
