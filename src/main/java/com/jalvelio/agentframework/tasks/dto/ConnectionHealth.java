/*
 * Holds the connection part of a health check as a JAXB bean whose single field is bound directly,
 * not through the accessors.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Connection check; no speed when the speed test failed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionHealth")
public class ConnectionHealth implements Serializable {
	/**
	 * Left null, this field is omitted from the marshalled XML.
	 */
	private ConnectionSpeedHealth speed;

	public ConnectionSpeedHealth getSpeed() {
		return speed;
	}

	public void setSpeed(ConnectionSpeedHealth speed) {
		this.speed = speed;
	}
}
