/*
 * Static date helpers that parse timestamps carrying a numeric zone offset, format times and
 * locale-aware dates, and compare two dates or calendars by day or by month. Both SimpleDateFormat
 * objects are shared statics, and parsing goes through a synchronized method. The comparison
 * methods build fresh Calendar objects on each call and keep no state of their own.
 */
package com.valrorio.appviewer.utils;

import android.os.Build;

import com.valrorio.meridian.log.MeridianLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateParser {

	private static final MeridianLogger log = MeridianLogger.forTag("Dates");

	/**
	 * The Z letter reads a numeric offset such as -0500 or +0000. A string with no offset does not
	 * match, so parseIsoDate returns null for it.
	 */
	private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Uses a 12-hour clock with an AM/PM marker and no space, so 3:07 in the afternoon comes out
	 * as 03:07PM in English locales.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mmaa");

	public static String formatTime(Date date) {

		return timeFormat.format(date);
	}

	public static String formatDate(Date date, String pattern) {
		String bestPattern;
		// From API 18 the pattern is treated as a skeleton and reordered for the default locale,
		// so the same fields may print day-first or month-first. Older versions use the pattern
		// exactly as given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bestPattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
		} else {
			bestPattern = pattern;
		}

		return android.text.format.DateFormat.format(bestPattern, date).toString();
	}

	/**
	 * Returns null after logging when the string does not match, so callers must check for null.
	 * Synchronized because requests parse on several threads and isoFormat is shared.
	 */
	public static synchronized Date parseIsoDate(String dateString) {

		Date date = null;

		try {
			date = isoFormat.parse(dateString);
		} catch (ParseException e) {
			log.e("Error parsing date", e);
		}

		return date;
	}

	/**
	 * Fields are read in each calendar's own time zone. The era is included so that equal year
	 * numbers in different eras do not match.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		// Both calendars take the default time zone, so two instants match when they fall on the
		// same local date. The result can change with the device's zone.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	/**
	 * Month, year and era must all match, so the same month in different years is not the same
	 * month.
	 */
	public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
	}

	public static boolean isSameMonth(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameMonth(cal1, cal2);
	}
}
