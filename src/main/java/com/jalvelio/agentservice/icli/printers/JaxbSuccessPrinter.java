/*
 * Prints a task success result as indented XML, marshalled with a JAXB context that is built from
 * TaskResult on each call.
 */
package com.jalvelio.agentservice.icli.printers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.icli.helpers.IcliSuccessResultPrinter;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class JaxbSuccessPrinter implements IcliSuccessResultPrinter<TaskSuccessResult> {
	private static final Logger log = Logger.getLogger(JaxbSuccessPrinter.class);

	@Override
	public void print(IcliOutput o, TaskSuccessResult success, String taskTrackingID) throws IOException {
		StringWriter writer = new StringWriter();

		try {
			JAXBContext context = JAXBContext.newInstance(TaskResult.class);

			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Fragment mode leaves out the XML declaration, so only the element itself is written.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

			// wrap the result
			JAXBElement<TaskSuccessResult> element = new JAXBElement<TaskSuccessResult>(
					QName.valueOf("ServiceTaskSuccess"), TaskSuccessResult.class, success);

			// Marshalling the wrapper gives the output a root element named ServiceTaskSuccess,
			// declared as TaskSuccessResult.
			marshaller.marshal(element, writer);
		} catch (JAXBException ex) {
			// After a marshalling error the warning is logged, and whatever the writer holds,
			// possibly nothing, is still printed below.
			log.warn("Failed to save task result.", ex);
		}

		o.writeLine(writer.toString());
	}
}
