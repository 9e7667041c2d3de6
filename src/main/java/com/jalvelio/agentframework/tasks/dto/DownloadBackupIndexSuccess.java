package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Names of the task data streams and of the index database of a downloaded backup index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DownloadBackupIndexSuccess")
public class DownloadBackupIndexSuccess extends TaskSuccessResult {
	private String indexStreamName;
	private String databaseName;

	public String getIndexStreamName() {
		return indexStreamName;
	}

	public void setIndexStreamName(String indexStreamName) {
		this.indexStreamName = indexStreamName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
}
