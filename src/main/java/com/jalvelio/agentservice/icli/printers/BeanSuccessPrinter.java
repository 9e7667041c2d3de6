/*
 * Prints any task success result as name-value lines, one per getter that BeanMethodIterator
 * yields for the result's class with the GETTERS filter and THIS_CLASS_ONLY scope.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.icli.helpers.IcliFormats;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;
import com.jalvelio.util.invoke.reflect.BeanMethodIterator;
import com.jalvelio.util.text.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Prints out a task result based on the getters of a bean with best effort,
 * will not work in all cases
 */
public class BeanSuccessPrinter implements IcliSuccessResultPrinter<TaskSuccessResult> {
	@Override
	public void print(IcliOutput o, TaskSuccessResult success, String taskTrackingID) throws IOException {
		BeanMethodIterator it = new BeanMethodIterator(success.getClass(), BeanMethodIterator.Filter.GETTERS,
				BeanMethodIterator.Scope.THIS_CLASS_ONLY);
		for (Method m : it) {
			try {
				String n = m.getName();
				Object val = m.invoke(success);

				// Dates use the shared ICLI date-time format and booleans print as Yes or No;
				// other values are passed to writeNvpLine unchanged.
				if (val instanceof Date) {
					val = IcliFormats.DATETIME_FORMAT.format((Date) val);
				} else if (val instanceof Boolean) {
					val = (Boolean) val ? "Yes" : "No";
				}
				// Strips an "is" prefix, or otherwise the first three characters, so isActive
				// gives Active and getItemCount gives ItemCount before camel2Words and capitalize
				// build the label.
				String propertyName = n.startsWith("is") ? n.substring(2) : n.substring(3);
				o.writeNvpLine(StringUtils.capitalize(StringUtils.camel2Words(propertyName)), val);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// A failing getter produces an error line, and the remaining getters are still
				// printed.
				o.writeErrorLine(e.getMessage());
			}
		}
	}
}
