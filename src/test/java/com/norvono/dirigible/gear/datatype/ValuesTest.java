/*
 * Checks the datatype helpers against fixed inputs and exact outputs: byte and ASCII conversions
 * as round trips, date values split and encoded, string numbers ordered by two sorters, and array
 * and map rows ordered by three comparators. Each comparator is configured through setters and
 * then reused, so a later sort keeps the earlier settings unless it sets them again.
 */
package com.norvono.dirigible.gear.datatype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.datatype.converter.AsciiBase;
import com.norvono.dirigible.gear.datatype.converter.BaseByteArray;
import com.norvono.dirigible.gear.datatype.converter.Byte2Other;
import com.norvono.dirigible.gear.datatype.converter.Other2Byte;
import com.norvono.dirigible.gear.datatype.converter.Sequence;
import com.norvono.dirigible.gear.datatype.converter.StringFilter;
import com.norvono.dirigible.gear.datatype.date.DayTime;
import com.norvono.dirigible.gear.datatype.date.VB6Date;
import com.norvono.dirigible.gear.datatype.sorter.QuickSorter;
import com.norvono.dirigible.gear.datatype.sorter.ShellSorter;
import com.norvono.dirigible.instrument.comparator.DatetimeComparator;
import com.norvono.dirigible.instrument.comparator.NumericalComparator;
import com.norvono.dirigible.instrument.comparator.UniversalComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The value converters, dates, sorters and comparators of the framework.
 */
public class ValuesTest {

	@Test
	public void convertersRoundTrip() throws Exception {
		AsciiBase ascii = new AsciiBase();
		// Hex comes back in upper case, as "3A" for ':' shows.
		assertEquals("A", ascii.getAsciiSymbolByHex("41"));
		assertEquals("41", ascii.getHexByAsciiSymbol('A'));
		assertEquals(65, ascii.getAlgorismByAsciiSymbol('A'));
		assertEquals("A", ascii.getAsciiSymbolByAlgorism(65));
		assertEquals(":", ascii.getAsciiSymbolByHex("3A"));
		assertEquals("3A", ascii.getHexByAsciiSymbol(':'));

		// Each value is written to bytes and read back by the matching reader; a negative long and
		// 1 shifted by 40 must survive too.
		assertEquals(0x01020304, Byte2Other.ByteToInt(Other2Byte.IntToByte(0x01020304)));
		assertEquals(0x01020304, Byte2Other.ReverseByteToInt(Other2Byte.ReverseIntToByte(0x01020304)));
		assertEquals((short) 0x0102, Byte2Other.ByteToShort(Other2Byte.ShortToByte(0x0102)));
		assertEquals(-5L, Byte2Other.ByteToLong(Other2Byte.LongToByte(-5L)));
		assertEquals(1L << 40, Byte2Other.ReverseByteToLong(Other2Byte.ReverseLongToByte(1L << 40)));
		// The reversed writer puts the lowest byte first.
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Other2Byte.ReverseIntToByte(0x01020304));

		assertEquals("a-b-c", StringFilter.replace("a.b.c", ".", "-"));
		// In "xxabyab", "ab" starts first at 2 and last at 5; in "aaa" the overlapping "aa" last
		// starts at 1.
		assertEquals(2, BaseByteArray.indexOf("xxabyab".getBytes(), "ab".getBytes()));
		assertEquals(5, BaseByteArray.lastIndexOf("xxabyab".getBytes(), "ab".getBytes()));
		assertEquals(0, BaseByteArray.indexOf("ab".getBytes(), "ab".getBytes()));
		assertEquals(1, BaseByteArray.lastIndexOf("aaa".getBytes(), "aa".getBytes()));
		// The end index is exclusive: bytes 3 and 4 of "xxabyab" are "by".
		assertEquals("by", new String(BaseByteArray.subbytes("xxabyab".getBytes(), 3, 5)));

		// Zeros pad to width 3, on the left when the flag is false and on the right when it is
		// true; a longer code keeps its last 3 characters.
		assertEquals("007", Sequence.ParseCode("7", 3, false));
		assertEquals("700", Sequence.ParseCode("7", 3, true));
		assertEquals("345", Sequence.ParseCode("12345", 3, false));
	}

	@Test
	public void datesSplitAndEncode() throws Exception {
		// 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, so the day, hour, minute, second
		// and millisecond parts are each 1.
		assertArrayEquals(new long[] { 1, 1, 1, 1, 1 }, DayTime.getExpression(90061001L));
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.MARCH, 4, 5, 6, 7);
		// Calendar months start at 0, yet MARCH is written as 03.
		assertEquals("20260304", DayTime.getDaySequence(day));
		assertEquals("050607", DayTime.getTimeSequence(day));
		assertEquals(43200000L, VB6Date.getVB6DateFromByte(VB6Date.getVB6DateFromLong(43200000L)));
		// Read low byte first as a double, the half day of 43200000 ms shows as the fraction .5 on
		// the day count 25569.
		assertEquals(25569.5, Double.longBitsToDouble(Byte2Other.ReverseByteToLong(VB6Date.getVB6DateFromLong(43200000L))), 0);
	}

	@Test
	public void sortersOrderBothWays() throws Exception {
		// Strings are ordered by numeric value: "10" sorts after "5", where text order would put
		// it before "2".
		Object[] quick = { "5", "10", "4", "2", "3" };
		new QuickSorter().sort(quick, false);
		assertArrayEquals(new Object[] { "2", "3", "4", "5", "10" }, quick);
		Object[] four = { "31", "7", "100", "8" };
		new QuickSorter().sort(four, true);
		assertArrayEquals(new Object[] { "7", "8", "31", "100" }, four);
		// a right part of two past index 8 is no median-of-three range
		Object[] ten = { "39", "0", "22", "23", "15", "13", "40", "13", "33", "45" };
		new QuickSorter().sort(ten, false);
		assertArrayEquals(new Object[] { "0", "13", "13", "15", "22", "23", "33", "39", "40", "45" }, ten);
		Object[] shell = { "2", "40", "1", "3" };
		// ShellSorter with the flag true gives descending numeric order, "40" first.
		new ShellSorter().sort(shell, true);
		assertArrayEquals(new Object[] { "40", "3", "2", "1" }, shell);
	}

	@Test
	public void comparatorsOrderRows() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(new Object[] { "b", "10" }, new Object[] { "a", "9" }, new Object[] { "a", "2" }));
		UniversalComparator universal = UniversalComparator.getInstance();
		universal.setReverse(false);
		// Rows compare by field 0, then by field 1: "a9" and "a2" tie on "a", so 2 comes first.
		universal.setPosition(new int[] { 0, 1 });
		Collections.sort(rows, universal);
		assertEquals("a2 a9 b10", join(rows));
		// field by field: 5 before 10 under an equal first field
		List<Object[]> pairs = new ArrayList<Object[]>(Arrays.asList(new Object[] { "a", "10" }, new Object[] { "a", "5" }));
		Collections.sort(pairs, universal);
		assertEquals("a5 a10", join(pairs));

		NumericalComparator numerical = NumericalComparator.getInstance();
		numerical.setReverse(true);
		// Keys are cleared so position 1 decides; 10, 9 and 2 in reverse give b10 a9 a2.
		numerical.setKeys(null);
		numerical.setPositions(new int[] { 1 });
		Collections.sort(rows, numerical);
		assertEquals("b10 a9 a2", join(rows));

		List<Map<String, String>> counts = new ArrayList<Map<String, String>>();
		for (String count : new String[] { "12", "3" }) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("RECORD_NUMBER", count);
			counts.add(row);
		}
		numerical.setReverse(false);
		// Map rows need a key instead of positions; numerically "3" precedes "12", which text
		// order would reverse.
		numerical.setPositions(null);
		numerical.setKeys(new String[] { "RECORD_NUMBER" });
		Collections.sort(counts, numerical);
		assertEquals("3", counts.get(0).get("RECORD_NUMBER"));
		// two rows that both lack the key are equal, either way round
		assertEquals(0, numerical.compare(new HashMap<String, String>(), new HashMap<String, String>()));

		List<Object[]> times = new ArrayList<Object[]>(Arrays.asList(new Object[] { "2026-01-02 00:00:00" }, new Object[] { "2025-12-31 23:59:59" }));
		DatetimeComparator datetime = DatetimeComparator.getInstance();
		datetime.setReverse(false);
		datetime.setKeys(null);
		datetime.setPositions(new int[] { 0 });
		// Parsed as date-times, the earlier moment comes first although its month and day are
		// larger.
		Collections.sort(times, datetime);
		assertTrue(String.valueOf(times.get(0)[0]).startsWith("2025"));
		assertEquals(0, datetime.compare(new Object[] { null }, new Object[] { null }));
	}

	/**
	 * Joins the first two fields of each row with no separator and the rows with spaces, so rows
	 * {a,2} and {a,9} give "a2 a9".
	 */
	private static String join(List<Object[]> rows) {
		StringBuilder joined = new StringBuilder();
		for (Object[] row : rows) {
			joined.append(joined.length() > 0 ? " " : "").append(row[0]).append(row[1]);
		}
		return joined.toString();
	}
}
