/*
 * Carries the figures of a connection speed test as a serializable JAXB bean. JAXB binds the
 * fields directly rather than through the getters and setters.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Figures of a connection speed test.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionSpeedHealth")
public class ConnectionSpeedHealth implements Serializable {
	/**
	 * The first three fields use wrapper types, so a null block size, byte count or time is left
	 * out of the XML. bytesPerSecond is a primitive, so it always appears and defaults to 0.
	 */
	private Integer blockSize;
	private Long bytesSent;
	private Long totalTime;
	private long bytesPerSecond;

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	public Long getBytesSent() {
		return bytesSent;
	}

	public void setBytesSent(Long bytesSent) {
		this.bytesSent = bytesSent;
	}

	public Long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
	}

	public long getBytesPerSecond() {
		return bytesPerSecond;
	}

	public void setBytesPerSecond(long bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}
}
