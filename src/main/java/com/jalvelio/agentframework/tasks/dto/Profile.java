/*
 * Holds a list of setting key and value pairs and renders them as one comma-separated line.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Settings profiled by the storage platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile")
public class Profile implements Serializable {
	@XmlElement(name = "setting")
	private List<KeyValuePair> settings;

	public List<KeyValuePair> getSettings() {
		if (settings == null)
			settings = new ArrayList<KeyValuePair>();
		return settings;
	}

	@Override
	public String toString() {
		// Two settings a=1 and b=2 give "a=1, b=2". The separator is skipped while the builder is
		// still empty, and a null key or value prints as null.
		StringBuilder text = new StringBuilder();
		for (KeyValuePair setting : getSettings()) {
			text.append(text.length() == 0 ? "" : ", ").append(setting.getKey()).append('=').append(setting.getValue());
		}
		return text.toString();
	}
}
