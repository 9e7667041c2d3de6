/*
 * Reports one disk's total and free space for a health check as a field-bound JAXB bean.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Space on a disk used by the agent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiskUsageHealth")
public class DiskUsageHealth implements Serializable {
	private String name;
	/**
	 * Both sizes are primitives, so an unset value marshals as 0 rather than being omitted. The
	 * setters store whatever they are given.
	 */
	private long totalSpace;
	private long freeSpace;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}
}
