/*
 * Holds one flag per folder kind, saying whether the service account could write to its cache,
 * temp, database and logs folders.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether the service can write to its folders.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceWriteAccessHealth")
public class ServiceWriteAccessHealth implements Serializable {
	/**
	 * Primitive booleans default to false and always marshal, so an unset flag reads the same as a
	 * failed write.
	 */
	private boolean cache;
	private boolean temp;
	private boolean database;
	private boolean logs;

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public boolean isTemp() {
		return temp;
	}

	public void setTemp(boolean temp) {
		this.temp = temp;
	}

	public boolean isDatabase() {
		return database;
	}

	public void setDatabase(boolean database) {
		this.database = database;
	}

	public boolean isLogs() {
		return logs;
	}

	public void setLogs(boolean logs) {
		this.logs = logs;
	}
}
