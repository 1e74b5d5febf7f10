/*
 * Loads and synchronizes synergy on each call, one run at a time, and on the hour boundaries
 * between runs also registers or cleans it.
 */
package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class DistributionSynergySynchronizer implements ThreadProcessor {
	
	/** Taken by one run at a time; a call that finds it taken skips. */
	private static final AtomicBoolean isFinish = new AtomicBoolean(true);
	
	/**
	 * Hour of day (0-23) taken at the start of the last run that held the flag; it starts at 0, so
	 * a first run during hour 1 also cleans.
	 */
	private static int lastCheckClock;
	
	public void process(Map<String, Object> variableMap) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		boolean isTaken = isFinish.compareAndSet(true, false);
		try {
			if (isTaken) {
				// Fires on crossing midnight: previous run in hour 23, this one in hour 0; a call
				// skipped by the flag does not update the hour.
				if (lastCheckClock == 23 && calendar.get(Calendar.HOUR_OF_DAY) == 0) {
					DispersedSynergy.registSynergy();
				}
				if (lastCheckClock == 0 && calendar.get(Calendar.HOUR_OF_DAY) == 1) {
					DispersedSynergy.cleanSynergy();
				}
				DispersedSynergy.loadSynergy();
				DispersedSynergy.synchronizeSynergy();
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			if (isTaken) {
				isFinish.set(true);
				lastCheckClock = calendar.get(Calendar.HOUR_OF_DAY);
			}
		}
	}
}
