package com.norvono.dirigible.gear.datatype.date;

import com.norvono.dirigible.gear.datatype.converter.Byte2Other;
import com.norvono.dirigible.gear.datatype.converter.Other2Byte;

public class VB6Date {
	public static final int javaEpochDays = 25569;
	public static final int oneDay = DayTime.oneDay;
	
	// A VB6 date is a double counting days, javaEpochDays of them at the Java epoch.
	public static byte[] getVB6DateFromLong(long date) {
		// Fractional days carry the time of day; e.g. 43,200,000 ms (noon on the epoch day) gives
		// 25569.5.
		double vbDate = javaEpochDays + date / (double) oneDay;
		// The double's bits go through the reversed-order long conversion, so byte order here must
		// match getVB6DateFromByte.
		return Other2Byte.ReverseLongToByte(Double.doubleToLongBits(vbDate));
	}
	
	public static long getVB6DateFromByte(byte[] date) {
		double longEndianDate = Double.longBitsToDouble(Byte2Other.ReverseByteToLong(date));
		// The cast truncates toward zero, so sub-millisecond fractions are dropped.
		return (long)((longEndianDate - javaEpochDays) * oneDay);
	}
}
