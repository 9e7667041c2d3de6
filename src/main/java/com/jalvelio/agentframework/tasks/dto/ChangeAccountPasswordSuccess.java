/*
 * Carries the old and new account password as the data of a successful password-change task,
 * marshalled by JAXB.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a successful account password change.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeAccountPasswordSuccess")
public class ChangeAccountPasswordSuccess extends TaskSuccessResult {
	/**
	 * With field access, JAXB binds these fields directly, so renaming one renames its XML
	 * element.
	 */
	private String oldPassword;
	private String newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
