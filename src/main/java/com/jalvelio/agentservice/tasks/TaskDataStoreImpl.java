/*
 * Keeps a registry of named data streams for each task tracking id, with file-backed streams
 * stored at storagePath/<trackingId>/<name>. A produce handle creates such files or registers
 * ready-made items, and a consume handle looks them up, opens them or writes them out.
 * deleteStreams and deleteStream remove entries, and maintainFor sweeps out stale task folders.
 * Every read or change of the shared two-level map happens while synchronized on that map. Handles
 * taken out of the map are deleted only after the lock is released, so slow file I/O never blocks
 * other tasks.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.TaskDataItem;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.TaskDataStoreConsumeHandle;
import com.jalvelio.agentframework.tasks.TaskDataStoreProduceHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.FileUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TaskDataStoreImpl implements TaskDataStore {
	private static final Logger log = Logger.getLogger(TaskDataStoreImpl.class);
	
	/**
	 * Root folder; each task gets a subfolder named exactly by its tracking id.
	 */
	private final Path storagePath;
	/**
	 * Outer key is the task tracking id and inner key is the stream name; always accessed under
	 * synchronized (entries).
	 */
	private final Map<String, Map<String, TaskDataItemHandle>> entries = new HashMap<String, Map<String, TaskDataItemHandle>>();
	
	/**
	 * Creates a task data store in the specified path.
	 * 
	 * @param storagePath The storage path.
	 */
	public TaskDataStoreImpl(Path storagePath) {
		if (storagePath == null)
			throw new ArgumentNullException("storagePath");
		
		this.storagePath = storagePath;
	}

	@Override
	public boolean deleteStreams(String taskTrackingId) throws IOException {
		if (taskTrackingId == null)
			throw new ArgumentNullException("taskTrackingId");
		if (taskTrackingId.isEmpty())
			throw new IllegalArgumentException("taskTrackingId cannot be empty");
		
		// Only the first IOException is rethrown, after all cleanup has been tried; later failures
		// are just logged, so one bad entry does not stop the rest or the folder removal.
		IOException exception = null;
		
		Map<String, TaskDataItemHandle> tasksEntries;
		synchronized (entries) {
			// Detaching the whole inner map at once makes lookups for this task fail immediately,
			// even while its files are still being deleted.
			tasksEntries = entries.remove(taskTrackingId);
		}
		if (tasksEntries != null) {
			for (Map.Entry<String, TaskDataItemHandle> entry : tasksEntries.entrySet()) {
				try {
					entry.getValue().delete();
				} catch (IOException ex) {
					if (exception == null)
						exception = ex;
					else
						log.error("Error deleting task (" + taskTrackingId + ") data entry (" + entry.getKey() + ")", ex);
				}
			}
		}
		
		Path taskPath = storagePath.resolve(taskTrackingId);
		// With no folder the result is false even if registered entries were just deleted, e.g. a
		// task whose streams all came from addStream; true means the folder existed and every
		// deletion succeeded.
		if (!Files.isDirectory(taskPath)) {
			if (exception != null)
				throw exception;
			else
				return false;
		}
		
		try {
			FileUtils.forceDirectoryDelete(taskPath.toFile());
		} catch (IOException ex) {
			if (exception == null)
				exception = ex;
			else
				log.error("Error deleting task (" + taskTrackingId + ") data folder", ex);
		}
		
		if (exception != null)
			throw exception;
		else
			return true;
	}

	@Override
	public boolean deleteStream(String taskTrackingId, String streamName) throws IOException {
		if (taskTrackingId == null)
			throw new ArgumentNullException("taskTrackingId");
		if (taskTrackingId.isEmpty())
			throw new IllegalArgumentException("taskTrackingId cannot be empty");
		
		TaskDataItemHandle item;
		synchronized (entries) {
			Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
			// The handle leaves the map before delete runs, so if delete throws, the entry is
			// already gone and the exception still reaches the caller.
			item = taskEntries != null ? taskEntries.remove(streamName) : null;
		}
		if (item == null) {
			return false;
		} else {
			item.delete();
			return true;
		}
	}
	
	@Override
	public TaskDataStoreProduceHandle getProduceHandle(final String taskTrackingId) {
		if (taskTrackingId == null)
			throw new ArgumentNullException("taskTrackingId");
		if (taskTrackingId.isEmpty())
			throw new IllegalArgumentException("taskTrackingId cannot be empty");
		
		// The handle captures the tracking id, so every stream it makes lands in the same task
		// folder and map.
		return new TaskDataStoreProduceHandle() {

			@Override
			public OutputStream create(String name) throws IOException {
				if (name == null || name.isEmpty())
					throw new IllegalArgumentException("name must be specified");
				
				// The task folder is created lazily, on the first stream created through this
				// handle.
				Path taskPath = storagePath.resolve(taskTrackingId);
				if (!Files.isDirectory(taskPath))
					Files.createDirectories(taskPath);
					
				Path streamPath = taskPath.resolve(name);
				
				TaskDataItemHandle previousItem;
				synchronized (entries) {
					Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
					if (taskEntries == null) {
						taskEntries = new HashMap<String, TaskDataItemHandle>();
						entries.put(taskTrackingId, taskEntries);
					}
					
					// Swapping the old handle for the new one under the lock is atomic. The new
					// entry is visible to enumStreams and consumers while the caller is still
					// writing the file.
					previousItem = taskEntries.remove(name);
					taskEntries.put(name, new TaskDataItemHandle(new PathTaskDataItem(streamPath)));
				}
				if (previousItem != null)
					previousItem.delete();
				
				if (Files.exists(streamPath))
					Files.delete(streamPath);
				// The caller owns the returned stream and must close it.
				return new FileOutputStream(streamPath.toFile());
			}

			@Override
			public void addStream(String name, TaskDataItem item) throws IOException {
				if (name == null || name.isEmpty())
					throw new IllegalArgumentException("name must be specified");
				if (item == null)
					throw new ArgumentNullException("item");
				
				TaskDataItemHandle previousItem;
				synchronized (entries) {
					Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
					if (taskEntries == null) {
						taskEntries = new HashMap<String, TaskDataItemHandle>();
						entries.put(taskTrackingId, taskEntries);
					}
					
					previousItem = taskEntries.remove(name);
					// Registers the given item without touching disk, so no task folder is created
					// for it.
					taskEntries.put(name, new TaskDataItemHandle(item));
				}
				if (previousItem != null)
					previousItem.delete();
			}
		};
	}

	@Override
	public TaskDataStoreConsumeHandle getConsumeHandle(final String taskTrackingId) {
		if (taskTrackingId == null)
			throw new ArgumentNullException("taskTrackingId");
		if (taskTrackingId.isEmpty())
			throw new IllegalArgumentException("taskTrackingId cannot be empty");
		
		// Each method finds the handle under the lock and then acts outside it. An unknown task or
		// stream, including a null name, gives FileNotFoundException, because both create and
		// addStream reject null names.
		return new TaskDataStoreConsumeHandle() {
			
			@Override
			public TaskDataItem getData(String streamName) throws IOException {
				TaskDataItemHandle item;
				
				synchronized (entries) {
					Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
					if (taskEntries != null)
						item = taskEntries.get(streamName);
					else
						item = null;
				}
				if (item == null)
					throw new FileNotFoundException("Stream (" + streamName + ") for task (" + taskTrackingId + ") does not exist.");
				else
					return item.getDataItem();
			}

			@Override
			public InputStream open(String streamName) throws IOException {
				TaskDataItemHandle item;
				
				synchronized (entries) {
					Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
					if (taskEntries != null)
						item = taskEntries.get(streamName);
					else
						item = null;
				}
				if (item == null)
					throw new FileNotFoundException("Stream (" + streamName + ") for task (" + taskTrackingId + ") does not exist.");
				else
					return item.openInputStream();
			}

			@Override
			public void write(String streamName, OutputStream outputStream) throws IOException {
				TaskDataItemHandle item;
				
				synchronized (entries) {
					Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
					if (taskEntries != null)
						item = taskEntries.get(streamName);
					else
						item = null;
				}
				if (item == null)
					throw new FileNotFoundException("Stream (" + streamName + ") for task (" + taskTrackingId + ") does not exist.");
				else
					item.write(outputStream);
			}
		};
	}

	@Override
	public Iterable<String> enumStreams(String taskTrackingId) {
		if (taskTrackingId == null)
			throw new ArgumentNullException("taskTrackingId");
		if (taskTrackingId.isEmpty())
			throw new IllegalArgumentException("taskTrackingId cannot be empty");
		
		// Names are copied while the lock is held, so callers can iterate without the lock and see
		// no later changes; an unknown task gives an empty list.
		List<String> list = new ArrayList<String>();
		synchronized (entries) {
			Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
			if (taskEntries != null) {
				for (String streamName : taskEntries.keySet())
					list.add(streamName);
			}
		}
		return list;
	}

	@Override
	public void maintainFor(final List<String> tasks) {
		if (!Files.isDirectory(storagePath))
			return;
		
		final long now = System.currentTimeMillis();
		try {
			// With maxDepth 2, preVisitDirectory fires for the root and for each task folder
			// directly under it; deeper entries are not treated as candidates.
			Files.walkFileTree(storagePath, Collections.<FileVisitOption>emptySet(), 2, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path input, BasicFileAttributes attributes) throws IOException {
					String directory = input.getFileName().toString();
					// For example, an unlisted folder last modified 90 s ago is deleted, while one
					// modified 30 s ago is kept; in-memory entries are not touched here.
					if (!storagePath.equals(input) && !tasks.contains(directory) && (now - Files.getLastModifiedTime(input).toMillis()) > 60000) {
						// Directory belongs to no listed task and was last modified over one minute ago
						try {
							FileUtils.forceDirectoryDelete(input.toFile());
						} catch (IOException e) {
							log.error("Failed to remove cache directory: " + directory, e);
						}
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// Maintenance errors are only logged and never reach the caller.
			log.error("Error during task data store maintenance", e);
		}
	}

	@Override
	public boolean hasActiveStream(String taskTrackingId, long expiryTime) {
		if (taskTrackingId == null)
			throw new ArgumentNullException("taskTrackingId");
		if (taskTrackingId.isEmpty())
			throw new IllegalArgumentException("taskTrackingId cannot be empty");
		
		// Returns true at the first handle whose hasExpired(expiryTime) is false; an unknown task
		// or an empty map gives false.
		synchronized (entries) {
			Map<String, TaskDataItemHandle> taskEntries = entries.get(taskTrackingId);
			if (taskEntries != null) {
				for (TaskDataItemHandle handle : taskEntries.values()) {
					if (!handle.hasExpired(expiryTime))
						return true;
				}
			}
			return false;
		}
	}
}
