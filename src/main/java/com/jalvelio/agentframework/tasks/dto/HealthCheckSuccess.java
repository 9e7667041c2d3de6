/*
 * Collects the outcome of one health check as a task success payload. Each of the five checks has
 * a boolean saying it was requested and a field holding its result, so a reader can tell a check
 * that was not asked for from one that produced nothing. Single results are plain references that
 * stay null until set. Disk and selection results are lazily created lists filled through their
 * getters. Start and end times bracket the run.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a health check.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HealthCheckSuccess")
public class HealthCheckSuccess extends TaskSuccessResult {
	/**
	 * Both dates stay null, and are omitted from the XML, until the caller sets them.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Each flag and its result are independent fields, so a reader should check the flag before
	 * treating a null result as missing data.
	 */
	private boolean memoryRequested;
	private MemoryHealth memory;
	private boolean lineSpeedRequested;
	private ConnectionHealth connection;
	private boolean serviceRightsRequested;
	private ServiceRightsHealth serviceRights;
	private boolean diskUsageRequested;
	private List<DiskUsageHealth> disk;
	private boolean dataSelectedRequested;
	private List<DataSelectedHealth> dataSelected;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean isMemoryRequested() {
		return memoryRequested;
	}

	public void setMemoryRequested(boolean memoryRequested) {
		this.memoryRequested = memoryRequested;
	}

	public MemoryHealth getMemory() {
		return memory;
	}

	public void setMemory(MemoryHealth memory) {
		this.memory = memory;
	}

	public boolean isLineSpeedRequested() {
		return lineSpeedRequested;
	}

	public void setLineSpeedRequested(boolean lineSpeedRequested) {
		this.lineSpeedRequested = lineSpeedRequested;
	}

	public ConnectionHealth getConnection() {
		return connection;
	}

	public void setConnection(ConnectionHealth connection) {
		this.connection = connection;
	}

	public boolean isServiceRightsRequested() {
		return serviceRightsRequested;
	}

	public void setServiceRightsRequested(boolean serviceRightsRequested) {
		this.serviceRightsRequested = serviceRightsRequested;
	}

	public ServiceRightsHealth getServiceRights() {
		return serviceRights;
	}

	public void setServiceRights(ServiceRightsHealth serviceRights) {
		this.serviceRights = serviceRights;
	}

	public boolean isDiskUsageRequested() {
		return diskUsageRequested;
	}

	public void setDiskUsageRequested(boolean diskUsageRequested) {
		this.diskUsageRequested = diskUsageRequested;
	}

	/**
	 * The list is created on first call. Since there is no setter, disk entries are added to the
	 * returned list.
	 */
	public List<DiskUsageHealth> getDisk() {
		if (disk == null)
			disk = new ArrayList<DiskUsageHealth>();
		return disk;
	}

	public boolean isDataSelectedRequested() {
		return dataSelectedRequested;
	}

	public void setDataSelectedRequested(boolean dataSelectedRequested) {
		this.dataSelectedRequested = dataSelectedRequested;
	}

	public List<DataSelectedHealth> getDataSelected() {
		if (dataSelected == null)
			dataSelected = new ArrayList<DataSelectedHealth>();
		return dataSelected;
	}
}
