/*
 * Edits a time of day with a date spinner formatted HH:mm, converting between the spinner's Date
 * and HourMinute through a Calendar in the default time zone.
 */
package com.jalvelio.util.gui;

import com.jalvelio.util.type.HourMinute;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** A spinner of a time of day (hours and minutes). */
public class HourMinuteEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JSpinner spinner = new JSpinner(new SpinnerDateModel());

	public HourMinuteEditor() {
		super(new BorderLayout());
		setOpaque(false);
		spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm"));
		add(spinner, BorderLayout.CENTER);
	}

	public HourMinute getValue() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime((Date) spinner.getValue());
		// Only the hour of day (0 to 23) and the minute are read; the date the spinner also holds
		// is dropped.
		return new HourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	/** Shows the time, a {@link HourMinute} or its text ("12h00"); null is ignored. */
	public void setValue(Object value) {
		if (value == null) {
			return;
		}
		// Any other object is parsed from its toString text by HourMinute.valueOf.
		HourMinute time = value instanceof HourMinute ? (HourMinute) value : HourMinute.valueOf(value.toString());
		// The calendar starts at the current date and time, so seconds and milliseconds are zeroed
		// to keep only hours and minutes.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
		calendar.set(Calendar.MINUTE, time.getMinute());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		spinner.setValue(calendar.getTime());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The panel's enabled state is passed on to the spinner, the part the user actually works
		// with.
		super.setEnabled(enabled);
		spinner.setEnabled(enabled);
	}
}
