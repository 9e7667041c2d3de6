/*
 * Mutable holder of the daily backup's enabled flag and time, created only inside this package.
 */
package com.jalvelio.agentframework.schedule;

import com.jalvelio.util.type.HourMinute;

import java.io.Serializable;

/**
 * A backup every day at a given time.
 */
public class DailyScheduleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean enabled;
	/**
	 * May be null, in which case Schedule writes an empty time attribute and adds no daily time.
	 */
	private HourMinute time;

	DailyScheduleInfo(boolean enabled, HourMinute time) {
		this.enabled = enabled;
		this.time = time;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public HourMinute getTime() {
		return time;
	}

	public void setTime(HourMinute time) {
		this.time = time;
	}
}
