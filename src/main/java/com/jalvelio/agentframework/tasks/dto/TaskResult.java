/*
 * Reports a finished task as a root element holding an error, a success payload, or neither. The
 * success field is polymorphic: the element name written to XML picks the concrete subclass, so
 * reading it back restores the right type. A null field is simply left out.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a finished task: its error, or the data it returns on success (none for some tasks).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "TaskResult")
public class TaskResult implements Serializable {
	/**
	 * Each listed subclass gets its own element name, such as healthCheck for HealthCheckSuccess.
	 * ReconnectAccountSuccess has its own entry, separate from its parent. A success type not
	 * listed here has no element name under this field.
	 */
	@XmlElements({ @XmlElement(name = "changeAccountPassword", type = ChangeAccountPasswordSuccess.class),
			@XmlElement(name = "changeEncryptionKey", type = ChangeEncryptionKeySuccess.class),
			@XmlElement(name = "createAccount", type = CreateAccountSuccess.class),
			@XmlElement(name = "reconnectAccount", type = ReconnectAccountSuccess.class),
			@XmlElement(name = "downloadBackupIndex", type = DownloadBackupIndexSuccess.class),
			@XmlElement(name = "getBackupDates", type = GetBackupDatesSuccess.class),
			@XmlElement(name = "healthCheck", type = HealthCheckSuccess.class),
			@XmlElement(name = "retrieveSettings", type = RetrieveSettingsSuccess.class),
			@XmlElement(name = "search", type = SearchSuccess.class),
			@XmlElement(name = "sizeCalc", type = SizeCalcSuccess.class) })
	private TaskSuccessResult success;
	private TaskErrorResult error;

	public TaskSuccessResult getSuccess() {
		return success;
	}

	public void setSuccess(TaskSuccessResult success) {
		this.success = success;
	}

	public TaskErrorResult getError() {
		return error;
	}

	public void setError(TaskErrorResult error) {
		this.error = error;
	}
}
