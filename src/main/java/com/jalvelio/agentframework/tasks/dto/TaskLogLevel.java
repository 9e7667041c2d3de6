package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Level of a task log message. A log page of a level holds the messages of that level and above.
 */
@XmlType(name = "TaskLogLevel")
@XmlEnum
public enum TaskLogLevel {
	@XmlEnumValue("Info") INFO("Info"),
	@XmlEnumValue("Warn") WARN("Warn"),
	@XmlEnumValue("Error") ERROR("Error");

	private final String value;

	TaskLogLevel(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** @throws IllegalArgumentException no level has that value (compared ignoring case). */
	public static TaskLogLevel fromValue(String value) {
		for (TaskLogLevel level : values()) {
			if (level.value.equalsIgnoreCase(value))
				return level;
		}
		throw new IllegalArgumentException("Unknown task log level: " + value);
	}
}
