/*
 * Prints search results as records of path, modification time, size and backup date. The records
 * are read from the serialized result.ser file that the task data store keeps under the tracking
 * ID.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.dto.SearchSuccess;
import com.jalvelio.agentservice.RootApplicationContextSingleton;
import com.jalvelio.agentservice.icli.helpers.IcliFormats;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;
import com.jalvelio.util.text.FormatUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.util.Date;

public class SearchSuccessPrinter implements IcliSuccessResultPrinter<SearchSuccess> {
	@Override
	public void print(IcliOutput o, SearchSuccess success, String taskTrackingID) throws IOException {
		// The data store is looked up in the root application context under the bean name
		// taskDataStore.
		TaskDataStore taskDataStore = (TaskDataStore)RootApplicationContextSingleton.getInstance().getApplicationContext().getBean("taskDataStore");

		// The results file is opened only when the result reports at least one match; otherwise
		// "No results found" is printed.
		if (success.getResultCount() > 0) {
			try (ObjectInputStream ois = new ObjectInputStream(taskDataStore.getConsumeHandle(taskTrackingID).open("result.ser"))) {
				RestoreSetEntry record;
				DateFormat formatter = IcliFormats.DATETIME_FORMAT;
				boolean first = true;

				// Reading stops at a null object, so the file must end with one. If the stream
				// ends first, EOFException is reported by the catch below, after any records
				// already printed.
				while ((record = (RestoreSetEntry)ois.readObject()) != null) {
					if (first) {
						first = false;
					} else {
						// Separators go between records and never before the first one.
						o.writeRecordSeparator();
					}

					o.writeNvpLine("File Path", record.getFullPath());
					o.writeNvpLine("File Time", formatter.format(new Date(record.getLastModifiedTime())));
					o.writeNvpLine("File Size", FormatUtils.formatDiskSize(record.getSize()));
					o.writeNvpLine("Backup Date", formatter.format(record.getBackupDate()));
				}
			} catch (IOException | ClassNotFoundException e) {
				o.writeErrorLine("Error reading results file: " + e.getMessage());
			}
		} else {
			o.writeLine("No results found");
		}
	}
}
