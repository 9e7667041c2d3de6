/*
 * Lists a task's data stream names as the XML root element TaskDataList, one <stream> element per
 * name.
 */
package com.jalvelio.agentframework.web.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Names of the data streams of a task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "TaskDataList")
public class TaskDataList implements Serializable {
	@XmlElement(name = "stream")
	private List<String> streams;

	/**
	 * Created on first call and never null; with no setter, callers add to this list, and XML
	 * without stream elements yields an empty list here.
	 */
	public List<String> getStreams() {
		if (streams == null)
			streams = new ArrayList<String>();
		return streams;
	}
}
