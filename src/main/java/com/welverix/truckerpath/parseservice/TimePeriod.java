/*
 * Parses both ends into minutes after midnight once, in the constructor, and compares the hour and
 * minute of a date against them.
 */
package com.welverix.truckerpath.parseservice;

import java.util.Calendar;
import java.util.Date;

/**
 * A time-of-day window from "H:MM" up to, not including, "H:MM". The end may be "24:00". Times
 * are read in the default time zone, as the weekday split before it is.
 */
public class TimePeriod {
	private String from;
	private int fromMinutes;
	private int toMinutes;

	public TimePeriod(String from, String to) {
		this.from = from;
		this.fromMinutes = minutesOfDay(from);
		this.toMinutes = minutesOfDay(to);
	}

	public boolean isInPeriod(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		// E.g. "8:30" to "24:00" is 510 to 1440, so 23:59, minute 1439, is still inside.
		return minutes >= fromMinutes && minutes < toMinutes;
	}

	public String fromDateString() {
		return from;
	}

	private static int minutesOfDay(String time) {
		String[] parts = time.split(":");
		// Malformed text throws from the constructor.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
