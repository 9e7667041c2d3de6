package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;
import com.jalvelio.agentframework.selection.SelectionTreeI;

import java.io.File;

import org.apache.log4j.Logger;

/** Loads the files of a folder from the service's backup tree, in chunks, for the file table. */
public class RpcFileTableLoader extends AbstractRpcTableLoader<File, File[]> {

	private static final Logger log = Logger.getLogger(RpcFileTableLoader.class);

	private static final int MIN_CHUNK = 1000;
	private static final int MAX_CHUNK = 2000;

	public RpcFileTableLoader() {
		super(new TreeNodeLoaderProxy(new TreeNodeLoaderProxy.Factory() {
			@Override
			public SelectionTreeI createSelectionTree() {
				try {
					return Manager.getInstance().getCoreFactory().getBackupTreeService();
				} catch (Exception e) {
					throw new IllegalStateException("No backup tree service", e);
				}
			}
		}), null, true);
	}

	/** Loads the folder's files; the listener gets each chunk, then an empty one to sort by; the callback the end. */
	@Override
	public Terminator startChildrenLoad(final File folder, final DataLoadListener<File, File[]> listener,
			final TaskFinishedCallBack callBack) {
		return startTask(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					String session = getNewSession();
					while (!Thread.currentThread().isInterrupted()) {
						File[] files = proxy.getFilesChunk(session, folder, false, false, MIN_CHUNK, MAX_CHUNK).getFiles();
						if (files != null && files.length > 0) {
							listener.addData(false, folder, files);
						}
						if (files == null || files.length < MIN_CHUNK) {
							break;
						}
					}
					listener.addData(true, folder, new File[0]);
				} catch (Exception e) {
					log.error("Could not load the files of " + folder, e);
					result = e;
				}
				if (callBack != null) {
					callBack.complete(result);
				}
			}
		});
	}
}
