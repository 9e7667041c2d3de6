/*
 * Shows a Schedule as a daily-backup checkbox with a time editor, then an advanced checkbox with
 * one text field per weekday, Monday to Sunday, each listing that day's times separated by commas.
 * setValue fills the controls, and getValue builds a new Schedule from them. The fields follow the
 * order of DAYS, so index i of one matches index i of the other. enableControls recomputes every
 * control's enabled state from the three constructor flags, the always-enabled and always-disabled
 * overrides and the two checkboxes, and it runs after any of these changes.
 */
package com.jalvelio.util.gui;

import com.jalvelio.agentframework.schedule.AdvancedScheduleInfo;
import com.jalvelio.agentframework.schedule.DailyScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.util.type.HourMinute;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a backup schedule: a daily time, and times on days of the week (comma separated, as "15h00, 16h30").
 */
public class JScheduleEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The week in display order; each entry is a Calendar day constant used both to look up the
	 * weekday name and as the key of the advanced schedule.
	 */
	private static final int[] DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	private final boolean enableCancel;
	private final boolean enableBasic;
	private final boolean enableAdvanced;
	private final JCheckBox daily = new JCheckBox(GuiUtils.textOf("SCHED_automatic_backups"));
	private final HourMinuteEditor dailyTime = new HourMinuteEditor();
	private final JCheckBox advanced = new JCheckBox(GuiUtils.textOf("B_S_P_Advanced_ScheduleNo_Enable"));
	private final List<JTextField> dayTimes = new ArrayList<JTextField>();
	private boolean alwaysEnabled;
	private boolean alwaysDisabled;

	/**
	 * @param enableCancel whether the schedule may be turned off
	 * @param enableBasic whether the daily time may be changed
	 * @param enableAdvanced whether the times on days of the week may be changed
	 */
	public JScheduleEditor(boolean enableCancel, boolean enableBasic, boolean enableAdvanced) {
		super(new MigLayout("ins 0", "[][grow, fill]"));
		setOpaque(false);
		this.enableCancel = enableCancel;
		this.enableBasic = enableBasic;
		this.enableAdvanced = enableAdvanced;
		daily.setOpaque(false);
		advanced.setOpaque(false);
		add(daily);
		add(dailyTime, "growx 0, wrap");
		add(advanced, "span, wrap");
		// getWeekdays is indexed by the Calendar day constants, so names[day] gives the localized
		// name of each day.
		String[] names = DateFormatSymbols.getInstance().getWeekdays();
		for (int day : DAYS) {
			JTextField times = new JTextField(20);
			dayTimes.add(times);
			add(new JLabel(names[day]), "gapleft 20");
			add(times, "wrap");
		}
		// Ticking either checkbox changes which controls may be used, so both rerun
		// enableControls.
		ActionListener enabler = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enableControls();
			}
		};
		daily.addActionListener(enabler);
		advanced.addActionListener(enabler);
		// Starts from an empty Schedule so that every control has a value and an enabled state
		// before a real schedule is set.
		setValue(new Schedule());
	}

	/** Enables every control, whatever the editor was given. */
	public void setAlwaysEnabled(boolean alwaysEnabled) {
		this.alwaysEnabled = alwaysEnabled;
		enableControls();
	}

	/** Disables every control. */
	public void setAlwaysDisabled(boolean alwaysDisabled) {
		this.alwaysDisabled = alwaysDisabled;
		enableControls();
	}

	/** Enables the controls of the parts that may be changed. */
	public void enableControls() {
		boolean basic = !alwaysDisabled && (alwaysEnabled || enableBasic);
		boolean adv = !alwaysDisabled && (alwaysEnabled || enableAdvanced);
		// alwaysDisabled wins over alwaysEnabled for basic and adv. When turning off is not
		// allowed, a ticked checkbox is disabled so it cannot be unticked, while an unticked one
		// stays usable; e.g. with enableCancel false and daily ticked, the checkbox is disabled
		// but its time editor stays enabled.
		boolean cancel = alwaysEnabled || enableCancel;
		daily.setEnabled(basic && (cancel || !daily.isSelected()));
		dailyTime.setEnabled(basic && daily.isSelected());
		advanced.setEnabled(adv && (cancel || !advanced.isSelected()));
		for (JComponent times : dayTimes) {
			times.setEnabled(adv && advanced.isSelected());
		}
	}

	public Schedule getValue() {
		Schedule result = new Schedule();
		result.getDailySchedule().setEnabled(daily.isSelected());
		// The time is kept even when the daily backup is off.
		result.getDailySchedule().setTime(dailyTime.getValue());
		AdvancedScheduleInfo adv = result.getAdvancedSchedule();
		adv.setEnabled(advanced.isSelected());
		for (int i = 0; i < DAYS.length; i++) {
			// Each field is split on commas and blank pieces are skipped, so "15h00, , 16h30"
			// gives two times; the times are read even while the advanced checkbox is off.
			for (String time : dayTimes.get(i).getText().split(",")) {
				if (!time.trim().isEmpty()) {
					adv.add(DAYS[i], HourMinute.valueOf(time));
				}
			}
		}
		return result;
	}

	/** Shows the schedule; none (a backup set not saved yet) shows a new one. */
	public void setValue(Schedule schedule) {
		// null is treated as a new, default Schedule.
		if (schedule == null) {
			schedule = new Schedule();
		}
		DailyScheduleInfo day = schedule.getDailySchedule();
		daily.setSelected(day.isEnabled());
		dailyTime.setValue(day.getTime());
		AdvancedScheduleInfo adv = schedule.getAdvancedSchedule();
		advanced.setSelected(adv.isEnabled());
		for (int i = 0; i < DAYS.length; i++) {
			StringBuilder text = new StringBuilder();
			for (HourMinute time : adv.getSchedule(DAYS[i])) {
				// Times are joined with ", " in the order getSchedule returns them, the same form
				// getValue splits again.
				text.append(text.length() > 0 ? ", " : "").append(time);
			}
			dayTimes.get(i).setText(text.toString());
		}
		// Setting the checkboxes directly fires no action event, so the enabled states are
		// refreshed here.
		enableControls();
	}
}
