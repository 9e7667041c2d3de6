/*
 * Pairs a backup set's name with the size calculation result for its selection, reusing the
 * SizeCalcSuccess bean nested inside a health check.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Size of the selection of a backup set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSelectedHealth")
public class DataSelectedHealth implements Serializable {
	private String name;
	/**
	 * This stays null until set, and JAXB then writes no size element.
	 */
	private SizeCalcSuccess size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SizeCalcSuccess getSize() {
		return size;
	}

	public void setSize(SizeCalcSuccess size) {
		this.size = size;
	}
}
