/*
 * Carries the old and new encryption key as the data of a successful key-change task, which JAXB
 * marshals under the type name ChangeEncryptionKeySuccess.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a successful encryption key change.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeEncryptionKeySuccess")
public class ChangeEncryptionKeySuccess extends TaskSuccessResult {
	/**
	 * Field access makes these fields, not the getters, the JAXB-bound members, so their names are
	 * the element names.
	 */
	private String oldEncryptionKey;
	private String newEncryptionKey;

	public String getOldEncryptionKey() {
		return oldEncryptionKey;
	}

	public void setOldEncryptionKey(String oldEncryptionKey) {
		this.oldEncryptionKey = oldEncryptionKey;
	}

	public String getNewEncryptionKey() {
		return newEncryptionKey;
	}

	public void setNewEncryptionKey(String newEncryptionKey) {
		this.newEncryptionKey = newEncryptionKey;
	}
}
