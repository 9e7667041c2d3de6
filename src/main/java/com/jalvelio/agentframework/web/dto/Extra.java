/*
 * One name/value pair of a ConnectAccountRequest's extra list, bound to XML by field; either value
 * is null when its element is absent.
 */
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Additional account information.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Extra")
public class Extra {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
