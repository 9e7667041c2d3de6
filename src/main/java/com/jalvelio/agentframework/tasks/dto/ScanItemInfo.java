/*
 * Describes one item found by a size calculation, and marshals either as a root item element or
 * inside LargestScanItems.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An item found by a size calculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "item")
public class ScanItemInfo implements Serializable {
	/**
	 * A fixed serialization version keeps serialized items deserializing after compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String path;
	private String name;
	/**
	 * size and profiled are primitives and always appear in the XML, while path, name and date are
	 * omitted while null.
	 */
	private long size;
	private Date date;
	private boolean profiled;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isProfiled() {
		return profiled;
	}

	public void setProfiled(boolean profiled) {
		this.profiled = profiled;
	}
}
