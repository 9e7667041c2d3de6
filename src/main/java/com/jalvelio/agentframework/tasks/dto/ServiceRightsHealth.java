/*
 * Groups two service checks of a health check, the service identity with its account and whether
 * it can write to its folders, each nested as its own element.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Rights of the service account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceRightsHealth")
public class ServiceRightsHealth implements Serializable {
	/**
	 * Either part stays null until set, and JAXB then omits that element.
	 */
	private ServicePermissionsHealth permissions;
	private ServiceWriteAccessHealth writeAccess;

	public ServicePermissionsHealth getPermissions() {
		return permissions;
	}

	public void setPermissions(ServicePermissionsHealth permissions) {
		this.permissions = permissions;
	}

	public ServiceWriteAccessHealth getWriteAccess() {
		return writeAccess;
	}

	public void setWriteAccess(ServiceWriteAccessHealth writeAccess) {
		this.writeAccess = writeAccess;
	}
}
