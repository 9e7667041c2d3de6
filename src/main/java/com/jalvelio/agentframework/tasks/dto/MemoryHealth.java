/*
 * Records memory figures for a health check, split into values from the last backup and extremes
 * over all backups.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Memory use recorded during the last and all backups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MemoryHealth")
public class MemoryHealth implements Serializable {
	/**
	 * The last* fields describe the most recent backup. All six fields are primitives, so unset
	 * values marshal as 0.
	 */
	private long lastTotal;
	private long lastFree;
	private long lastMax;
	/**
	 * minFree is a low-water mark, and maxTotal and maxMax are high-water marks across backups.
	 * The bean only stores these values and computes nothing.
	 */
	private long minFree;
	private long maxTotal;
	private long maxMax;

	public long getLastTotal() {
		return lastTotal;
	}

	public void setLastTotal(long lastTotal) {
		this.lastTotal = lastTotal;
	}

	public long getLastFree() {
		return lastFree;
	}

	public void setLastFree(long lastFree) {
		this.lastFree = lastFree;
	}

	public long getLastMax() {
		return lastMax;
	}

	public void setLastMax(long lastMax) {
		this.lastMax = lastMax;
	}

	public long getMinFree() {
		return minFree;
	}

	public void setMinFree(long minFree) {
		this.minFree = minFree;
	}

	public long getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(long maxTotal) {
		this.maxTotal = maxTotal;
	}

	public long getMaxMax() {
		return maxMax;
	}

	public void setMaxMax(long maxMax) {
		this.maxMax = maxMax;
	}
}
