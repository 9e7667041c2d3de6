/*
 * Renders one kind of successful task result to ICLI output, given its tracking ID.
 */
package com.jalvelio.agentservice.icli.helpers;

import com.jalvelio.agentframework.icli.IcliOutput;

import java.io.IOException;

public interface IcliSuccessResultPrinter<T> {
	void print(IcliOutput o, T success, String taskTrackingID) throws IOException;
}
