/*
 * Converts between day text in yyyy-MM-dd, millisecond timestamps and the current time, all in the
 * default time zone and locale.
 */
package com.ixtebex.Date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与毫秒时间戳的转换；日期文字格式为 yyyy-MM-dd
 */
public class DateChange {
	private static final String DAY = "yyyy-MM-dd";
	private static final String SECOND = "yyyy-MM-dd HH:mm:ss";

	/** 当前时间的时间戳（毫秒，精确到秒） */
	public long getDateToTimestamp() throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(SECOND, Locale.getDefault());
		// Formatting then parsing drops the milliseconds, so a current time ending in .750 s comes
		// back ending in .000.
		return sdf.parse(sdf.format(new Date())).getTime();
	}

	/** yyyy-MM-dd 当天零点的时间戳（毫秒），格式不对时返回0 */
	public long stringTolongshort(String stime) {
		try {
			return new SimpleDateFormat(DAY, Locale.getDefault()).parse(stime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// A bad format gives 0, which a caller cannot tell apart from the epoch itself.
			return 0;
		}
	}

	public String getTodayData() {
		return dayAfter(0);
	}

	public String getTomoData() {
		return dayAfter(1);
	}

	public String getTheDayData() {
		return dayAfter(2);
	}

	private String dayAfter(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over months and years, so the last day of a month plus one gives the
		// first of the next.
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(DAY, Locale.getDefault()).format(c.getTime());
	}
}
