/*
 * Prints a size calculation result: item, link and node counts, then total bytes. When
 * showItemList is set, it also lists the largest items, read from largestitems.json in the task
 * data store under the tracking ID.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.TaskDataStoreConsumeHandle;
import com.jalvelio.agentframework.tasks.dto.SizeCalcSuccess;
import com.jalvelio.agentservice.collector.SizeCalcTask;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

public class SizeCalcSuccessPrinter implements IcliSuccessResultPrinter<SizeCalcSuccess> {
	private final TaskDataStore dataStore;
	private final boolean showItemList;


	public SizeCalcSuccessPrinter(TaskDataStore dataStore, boolean showItemList) {
		this.dataStore = dataStore;
		this.showItemList = showItemList;
	}

	@Override
	public void print(IcliOutput o, SizeCalcSuccess success, String taskTrackingID) throws IOException {
		o.writeNvpLine("Items", success.getItemCount());
		o.writeNvpLine("Links", success.getLinkCount());
		o.writeNvpLine("Nodes", success.getNodeCount());
		o.writeNvpLine("Total size (bytes)", success.getTotalSize());

		if (showItemList) {
			TaskDataStoreConsumeHandle consumeHandle = dataStore.getConsumeHandle(taskTrackingID);

			o.writeLine();
			o.writeLine("Largest items:");
			SizeCalcTask.SizeCalcTaskDataItem data;

			try {
				// An IOException here means the stored data is no longer there, so an error line
				// replaces the list and printing stops.
				data = (SizeCalcTask.SizeCalcTaskDataItem)consumeHandle.getData("largestitems.json");
			} catch (IOException ex) {
				o.writeErrorLine("Not available anymore.");
				return;
			}

			for (ScanItem item : data.getScanItems()) {
				// Each line is the size in bytes, a space, then the full path joined with the
				// platform separator character, for example "/" on Unix-like systems.
				o.writeLine(item.getSize() + " " + item.getPath().getFullPath(Joiner.on(File.separatorChar)));
			}
		}
	}
}
