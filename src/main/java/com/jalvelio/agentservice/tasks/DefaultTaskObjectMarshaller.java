/*
 * Turns task status, result and log-page objects into indented XML strings with JAXB. The three
 * public overloads all funnel into one private method.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.TaskObjectMarshaller;
import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * This class is Xml marshaller for solution task results.
 *
 */
public class DefaultTaskObjectMarshaller implements TaskObjectMarshaller {
    private static final Logger log = Logger.getLogger(DefaultTaskObjectMarshaller.class);

    @Override
    public String marshal(TaskStatus result) {
        // The cast to Object selects the private overload instead of calling this method again.
        return marshal((Object) result);
    }

    @Override
    public String marshal(TaskResult result) {
        return marshal((Object) result);
    }

    @Override
    public String marshal(TaskLogPage result) {
        return marshal((Object) result);
    }

    /**
     * A new JAXBContext is built for the runtime class on every call. On a JAXBException the error
     * is only logged, and whatever was written so far, possibly nothing, is returned.
     */
    private String marshal(Object result) {
        if (result == null)
            throw new IllegalArgumentException("result object cannot be null");
        StringWriter writer = new StringWriter();
        try {
            JAXBContext context = JAXBContext.newInstance(result.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(result, writer);
        } catch (JAXBException ex) {
            log.warn("Failed to save task result.", ex);
        }
        return writer.toString();
    }

}
