/*
 * Builds yesterday's log folder under a temporary home and checks that getLogs, asked for the span
 * from yesterday to now, returns the most recently modified file last.
 */
package com.norvono.dirigible.gear.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

public class DailyLoggerTest {

	@Test
	public void newestLogComesLast() throws Exception {
		File home = Files.createTempDirectory("logs").toFile();
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		File day = new File(home, String.format("log/app/info/%04d/%02d/%02d", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
				yesterday.get(Calendar.DATE)));
		day.mkdirs();
		File newer = new File(day, "9-0-0.txt");
		File older = new File(day, "10-0-0.txt");
		newer.createNewFile();
		older.createNewFile();
		// 10-0-0 is made an hour older, so a numeric order of the names would put it last, while
		// the assertion expects 9-0-0 last.
		older.setLastModified(newer.lastModified() - 3600000L);
		File[] logs = DailyLogger.getLogs(home, now, "app", "info", yesterday);
		assertEquals(newer.getName(), logs[logs.length - 1].getName());
	}
}
