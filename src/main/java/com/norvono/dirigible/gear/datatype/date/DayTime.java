/*
 * Splits millisecond durations into parts from days down to milliseconds, and turns a Calendar
 * into digit strings for its date and its time of day. Each unit constant is built from the one
 * before it, so oneDay is 86,400,000 ms and still fits an int.
 */
package com.norvono.dirigible.gear.datatype.date;

import com.norvono.dirigible.gear.datatype.converter.Sequence;

import java.util.Arrays;
import java.util.Calendar;

public class DayTime {
	
	public static final int oneSecond = 1000;
	public static final int oneMinute = oneSecond * 60;
	public static final int oneHour = oneMinute * 60;
	public static final int oneDay = oneHour * 24;
	
	
	// Splits a duration in milliseconds into days, hours, minutes, seconds and milliseconds.
	public static long[] getExpression(long time) {
		// Worked example: 90,061,001 ms gives {1, 1, 1, 1, 1}. Long division truncates toward
		// zero, so a negative time gives parts of zero or less: -1,500 gives {0, 0, 0, -1, -500}.
		long[] times = new long[5];
		long days = time / oneDay;
		times[0] = days;
		
		long remainder = time - days * oneDay;
		long hours = remainder / oneHour;
		times[1] = hours;
		
		remainder = remainder - hours * oneHour;
		long minutes = remainder / oneMinute;
		times[2] = minutes;
		
		remainder = remainder - minutes * oneMinute;
		long seconds = remainder / oneSecond;
		times[3] = seconds;
		
		remainder = remainder - seconds * oneSecond;
		long milliseconds = remainder;
		times[4] = milliseconds;
		
		return times;
	}
	
	public static String getDaySequence(Calendar now) {
		int[] calendarFields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
		// Sorting by the Calendar constants keeps the order year, month, day, because YEAR, MONTH
		// and DAY_OF_MONTH are 1, 2 and 5.
		Arrays.sort(calendarFields);
		String sequence = new String();
		for (int i = 0; i < calendarFields.length; i++) {
			if (calendarFields[i] == Calendar.YEAR) {
				sequence += Sequence.ParseCode(String.valueOf(now.get(calendarFields[i])), 4, false);
			}
			else if (calendarFields[i] == Calendar.MONTH) {
				// Calendar months start at 0, so January is passed on as 1.
				sequence += Sequence.ParseCode(String.valueOf(now.get(calendarFields[i]) + 1), 2, false);
			}
			else {
				sequence += Sequence.ParseCode(String.valueOf(now.get(calendarFields[i])), 2, false);
			}
		}
		return sequence;
 	}
	
	public static String getTimeSequence(Calendar now) {
		int[] calendarFields = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
		// HOUR_OF_DAY, MINUTE and SECOND are 11, 12 and 13, so after the sort the 24-hour hour
		// still comes first, then minute, then second.
		Arrays.sort(calendarFields);
		String sequence = Sequence.ParseCode(String.valueOf(now.get(calendarFields[0])), 2, false)
				+ Sequence.ParseCode(String.valueOf(now.get(calendarFields[1])), 2, false)
				+ Sequence.ParseCode(String.valueOf(now.get(calendarFields[2])), 2, false);
		return sequence;
	}
	
}
