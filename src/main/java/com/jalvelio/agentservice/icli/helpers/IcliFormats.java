package com.jalvelio.agentservice.icli.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** The date formats of the ICLI output. */
public final class IcliFormats {

	/** Dates as the log files are named, e.g. 20240131. */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

	public static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private IcliFormats() {
	}
}
