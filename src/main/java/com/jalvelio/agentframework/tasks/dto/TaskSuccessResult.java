package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Data a task returns when it succeeds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskSuccessResult")
@XmlSeeAlso({ ChangeAccountPasswordSuccess.class, ChangeEncryptionKeySuccess.class, CreateAccountSuccess.class,
		ReconnectAccountSuccess.class, DownloadBackupIndexSuccess.class, GetBackupDatesSuccess.class,
		HealthCheckSuccess.class, RetrieveSettingsSuccess.class, SearchSuccess.class, SizeCalcSuccess.class })
public class TaskSuccessResult implements Serializable {
}
