/*
 * Prints the index stream name from a backup-index download result as one name-value line labelled
 * "Index stream".
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.dto.DownloadBackupIndexSuccess;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;

import java.io.IOException;

public class GetIndexSuccessPrinter implements IcliSuccessResultPrinter<DownloadBackupIndexSuccess> {
	@Override
	public void print(IcliOutput o, DownloadBackupIndexSuccess success, String taskTrackingID) throws IOException {
		o.writeNvpLine("Index stream", success.getIndexStreamName());
	}
}
