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
		File day = new File(home, String.format("log/app/info/%04d/%02d/%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DATE)));
		day.mkdirs();
		File newer = new File(day, "9-0-0.txt");
		File older = new File(day, "10-0-0.txt");
		newer.createNewFile();
		older.createNewFile();
		older.setLastModified(newer.lastModified() - 3600000L);
		File[] logs = DailyLogger.getLogs(home, now, "app", "info", now);
		assertEquals(newer.getName(), logs[logs.length - 1].getName());
	}
}
