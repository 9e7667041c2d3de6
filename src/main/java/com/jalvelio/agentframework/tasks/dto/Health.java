/*
 * Root XML element holding a list of health check results, with one check element per entry.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The stored health check results.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Health")
public class Health {
	private List<HealthCheckSuccess> check;

	/**
	 * The list is created lazily, so it is never null and callers add to it directly.
	 */
	public List<HealthCheckSuccess> getCheck() {
		if (check == null)
			check = new ArrayList<HealthCheckSuccess>();
		return check;
	}
}
