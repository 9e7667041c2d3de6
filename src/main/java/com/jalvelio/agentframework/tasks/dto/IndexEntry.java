/*
 * Describes one directory of a backup index by numeric id and path, and can be marshalled as its
 * own root entry element.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A directory of a backup index: its id and path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "entry")
public class IndexEntry implements Serializable {
	/**
	 * A fixed version keeps serialized instances readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String path;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
