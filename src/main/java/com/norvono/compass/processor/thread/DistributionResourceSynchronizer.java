/*
 * Rebalances distributed resources and then reloads them with the cleaned-resource load, one run
 * at a time; a call arriving while a run holds the static flag returns without work.
 */
package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DistributionResourceSynchronizer implements ThreadProcessor {
	
	/** Taken by one run at a time; a call that finds it taken skips. */
	private static final AtomicBoolean isFinish = new AtomicBoolean(true);

	public void process(Map<String, Object> variableMap) {
		boolean isTaken = isFinish.compareAndSet(true, false);
		try {
			if (isTaken) {
				DispersedResource.equilibrateResource();
				// Runs only after equilibrateResource returns; if that throws, this load is
				// skipped for the run.
				DispersedResource.loadResourceByCleaned();
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			if (isTaken) isFinish.set(true);
		}
	}
}
