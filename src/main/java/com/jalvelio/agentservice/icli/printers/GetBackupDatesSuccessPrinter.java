/*
 * Lists a result's online and offline backup dates, filtered by source. An empty filter prints
 * online then offline dates, "online" or "offline" prints only that group, and any other value
 * prints neither group.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.dto.GetBackupDatesSuccess;
import com.jalvelio.agentservice.icli.helpers.IcliFormats;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class GetBackupDatesSuccessPrinter implements IcliSuccessResultPrinter<GetBackupDatesSuccess> {
	private final String filter;

	public GetBackupDatesSuccessPrinter(String filter) {
		this.filter = filter;
	}

	@Override
	public void print(IcliOutput o, GetBackupDatesSuccess success, String taskTrackingID) throws IOException {
		DateFormat dtf = IcliFormats.DATETIME_FORMAT;
		int index = 0;
		if (filter.isEmpty() || filter.equals("online")) {
			for (Date date : success.getOnlineDates()) {
				// Each line is the epoch milliseconds, the formatted date and the source, so a
				// date at 1000 ms prints as 1000, the formatted date, then online.
				o.writeLine(String.format("%d : %s, %s", date.getTime(), dtf.format(date), "online"));
				++index;
			}
		}

		if (filter.isEmpty() || filter.equals("offline")) {
			for (Date date : success.getOfflineDates()) {
				o.writeLine(String.format("%d : %s, %s", date.getTime(), dtf.format(date), "offline"));
				++index;
			}
		}

		// index counts printed lines across both groups, so "no dates" appears when the filter
		// matched nothing or both lists were empty. A blank line always ends the output.
		if (index == 0) {
			o.writeLine("no dates");
		}

		o.writeLine();
	}
}
