/*
 * Holds the values of one access-control entry, filled through setters and read back through
 * getters; nothing here reads them from the underlying Dispatch.
 */
package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * This class is used to return values from an AccessControlList.
 */
public class AccessControlEntry extends Dispatch {

	private int accessMask;

	/**
	 * Bit set, tested against the AceFlagEnum masks.
	 */
	private int aceFlags;

	/**
	 * Code matched against the AceTypeEnum values.
	 */
	private int aceType;

	private int flags;

	private String inheritedObjectType;

	private String objectType;

	/**
	 * AccessControlList.contains calls equalsIgnoreCase on this value when given a String, so it
	 * must be set before such a lookup.
	 */
	private String trustee;

	public int getAccessMask() {
		return accessMask;
	}

	public void setAccessMask(int accessMask) {
		this.accessMask = accessMask;
	}

	public int getAceFlags() {
		return aceFlags;
	}

	public void setAceFlags(int aceFlags) {
		this.aceFlags = aceFlags;
	}

	public int getAceType() {
		return aceType;
	}

	public void setAceType(int aceType) {
		this.aceType = aceType;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getInheritedObjectType() {
		return inheritedObjectType;
	}

	public void setInheritedObjectType(String inheritedObjectType) {
		this.inheritedObjectType = inheritedObjectType;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getTrustee() {
		return trustee;
	}

	public void setTrustee(String trustee) {
		this.trustee = trustee;
	}

}
