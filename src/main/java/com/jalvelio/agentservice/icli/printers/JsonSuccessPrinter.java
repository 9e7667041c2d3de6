/*
 * Prints a task success result as one JSON line, which org.json builds from the public getters of
 * the result object.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class JsonSuccessPrinter implements IcliSuccessResultPrinter<TaskSuccessResult> {
	private static final Logger log = Logger.getLogger(JsonSuccessPrinter.class);


	@Override
	public void print(IcliOutput o, TaskSuccessResult success, String taskTrackingID) throws IOException {
		JSONObject jsonObject = new JSONObject(success);
		o.writeLine(jsonObject);
	}
}
