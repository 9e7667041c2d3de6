/*
 * Prints a health-check result by handing it to the framework's text output printer. An adapter
 * writes each key and value, whether long or string, as an ICLI name-value line. The message
 * bundle given here goes to that printer, and IcliTasks supplies the current locale's main bundle.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.healthcheck.HealthCheckSuccessTextOutputPrinter;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;

import java.io.IOException;

public class HealthCheckSuccessPrinter implements IcliSuccessResultPrinter<HealthCheckSuccess> {
	private final MessageBundle messageBundle;

	public HealthCheckSuccessPrinter(MessageBundle messageBundle) {
		this.messageBundle = messageBundle;
	}

	@Override
	public void print(IcliOutput o, HealthCheckSuccess success, String taskTrackingID) throws IOException {
		HealthCheckSuccessTextOutputPrinter printer = new HealthCheckSuccessTextOutputPrinter(messageBundle, new HealthCheckSuccessTextOutputPrinter.TextOutput() {
			@Override
			public void write(String key, long value) throws IOException {
				o.writeNvpLine(key, value);
			}

			@Override
			public void write(String key, String value) throws IOException {
				o.writeNvpLine(key, value);
			}
		});
		printer.print(success);
	}
}
