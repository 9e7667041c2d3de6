package com.jalvelio.agentframework.schedule;

import com.jalvelio.util.type.HourMinute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The backup schedule of a backup set: a daily time and/or times on days of the week. In a backup set file it is
 * kept as
 * <pre>
 * &lt;schedule&gt;
 *   &lt;daily enabled="true" time="21:00"/&gt;
 *   &lt;advanced enabled="true"&gt;&lt;day dayOfWeek="2"&gt;15:00,16:30&lt;/day&gt;&lt;/advanced&gt;
 * &lt;/schedule&gt;
 * </pre>
 * with times as {@link HourMinute#toString()} writes them and days numbered as in {@link Calendar}.
 */
public class Schedule implements Serializable {
	private static final long serialVersionUID = 1L;

	private DailyScheduleInfo dailySchedule = new DailyScheduleInfo(false, HourMinute.SUPPER_TIME);
	private AdvancedScheduleInfo advancedSchedule = new AdvancedScheduleInfo(false);

	/**
	 * @return the schedule of a backup set that has none stored: the one kept in the user settings by versions
	 * without backup sets.
	 */
	public static Schedule getUpgradeInstance() {
		Schedule schedule = new Schedule();
		schedule.dailySchedule = new DailySchedule().parseUserSettings();
		schedule.advancedSchedule = new AdvancedSchedule().parseUserSettings();
		return schedule;
	}

	/** Reads a schedule from its &lt;schedule&gt; element. */
	public static Schedule getInstance(Element element) {
		Schedule schedule = new Schedule();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element child = (Element) node;
			boolean enabled = Boolean.parseBoolean(child.getAttribute("enabled"));
			if ("daily".equals(child.getTagName())) {
				String time = child.getAttribute("time");
				schedule.dailySchedule = new DailyScheduleInfo(enabled,
						time.isEmpty() ? HourMinute.SUPPER_TIME : HourMinute.valueOf(time));
			} else if ("advanced".equals(child.getTagName())) {
				schedule.advancedSchedule.setEnabled(enabled);
				for (Node day = child.getFirstChild(); day != null; day = day.getNextSibling()) {
					if (day instanceof Element) {
						int dayOfWeek = Integer.parseInt(((Element) day).getAttribute("dayOfWeek"));
						for (String time : day.getTextContent().split(",")) {
							if (!time.trim().isEmpty())
								schedule.advancedSchedule.add(dayOfWeek, HourMinute.valueOf(time.trim()));
						}
					}
				}
			}
		}
		return schedule;
	}

	/** Reads a schedule from the XML {@link #stream()} gives. */
	public static Schedule parse(InputStream input) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return getInstance(factory.newDocumentBuilder().parse(input).getDocumentElement());
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Invalid schedule", ex);
		}
	}

	/** @return the &lt;schedule&gt; element of this schedule as a UTF-8 XML stream. */
	public InputStream stream() {
		StringBuilder xml = new StringBuilder("<schedule><daily enabled=\"").append(dailySchedule.isEnabled())
				.append("\" time=\"").append(Objects.toString(dailySchedule.getTime(), ""))
				.append("\"/><advanced enabled=\"").append(advancedSchedule.isEnabled()).append("\">");
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			HourMinute[] times = advancedSchedule.getSchedule(day);
			if (times.length > 0) {
				xml.append("<day dayOfWeek=\"").append(day).append("\">");
				for (int i = 0; i < times.length; i++)
					xml.append(i > 0 ? "," : "").append(times[i]);
				xml.append("</day>");
			}
		}
		xml.append("</advanced></schedule>");
		return new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	public DailyScheduleInfo getDailySchedule() {
		return dailySchedule;
	}

	public void setDailySchedule(DailyScheduleInfo dailySchedule) {
		this.dailySchedule = dailySchedule;
	}

	public AdvancedScheduleInfo getAdvancedSchedule() {
		return advancedSchedule;
	}

	public void setAdvancedSchedule(AdvancedScheduleInfo advancedSchedule) {
		this.advancedSchedule = advancedSchedule;
	}

	/**
	 * Enables or disables a part of the schedule.
	 *
	 * @param part "daily" or "advanced"
	 */
	public void setEnabled(String part, boolean enabled) {
		if ("daily".equalsIgnoreCase(part))
			dailySchedule.setEnabled(enabled);
		else if ("advanced".equalsIgnoreCase(part))
			advancedSchedule.setEnabled(enabled);
		else
			throw new IllegalArgumentException("Unknown schedule part: " + part);
	}

	/** @return the first scheduled time after the given one, or null if nothing is scheduled. */
	public Date getNextInstance(Date from) {
		return find(from, true);
	}

	/** @return the last scheduled time at or before the given one, or null if nothing is scheduled. */
	public Date lastScheduleTime(Date now) {
		return find(now, false);
	}

	/** Looks a week back and a week ahead of the reference time, which covers every weekly time. */
	private Date find(Date reference, boolean next) {
		Calendar day = Calendar.getInstance();
		day.setTime(reference);
		day.add(Calendar.DATE, -8);
		Date best = null;
		for (int i = 0; i <= 16; i++) {
			day.add(Calendar.DATE, 1);
			for (HourMinute time : timesOn(day.get(Calendar.DAY_OF_WEEK))) {
				Calendar candidate = (Calendar) day.clone();
				candidate.set(Calendar.HOUR_OF_DAY, time.getHour());
				candidate.set(Calendar.MINUTE, time.getMinute());
				candidate.set(Calendar.SECOND, 0);
				candidate.set(Calendar.MILLISECOND, 0);
				Date date = candidate.getTime();
				if (next ? date.after(reference) && (best == null || date.before(best))
						: !date.after(reference) && (best == null || date.after(best)))
					best = date;
			}
		}
		return best;
	}

	private List<HourMinute> timesOn(int dayOfWeek) {
		List<HourMinute> times = new ArrayList<HourMinute>();
		if (dailySchedule.isEnabled() && dailySchedule.getTime() != null)
			times.add(dailySchedule.getTime());
		if (advancedSchedule.isEnabled())
			times.addAll(Arrays.asList(advancedSchedule.getSchedule(dayOfWeek)));
		return times;
	}
}
