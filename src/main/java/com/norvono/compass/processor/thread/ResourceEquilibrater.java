/*
 * Rebalances one named resource of one connection between two connection codes, with counts,
 * offset and thread sequence taken from the variable map, letting one run at a time work.
 */
package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResourceEquilibrater implements ThreadProcessor {
	
	/** Taken by one run at a time; a call that finds it taken skips. */
	private static final AtomicBoolean isFinish = new AtomicBoolean(true);
	
	public void process(Map<String, Object> variableMap) {
		boolean isTaken = isFinish.compareAndSet(true, false);
		try {
			if (isTaken) {
				// All five numbers must be String values in the map: a missing key makes parseInt
				// throw NumberFormatException and a non-String value a ClassCastException, both
				// logged below with nothing rebalanced.
				DispersedBasis.equilibrateResource((String)variableMap.get("CONNECTION_ID"),
						(String)variableMap.get("RESOURCE_NAME"), (String)variableMap.get("CONNECTION_CODE_FROM"), (String)variableMap.get("CONNECTION_CODE_TO"),
						Integer.parseInt((String)variableMap.get("EQUILIBRATE_NUMBER")), Integer.parseInt((String)variableMap.get("EQUILIBRATE_OFFSET")),
						Integer.parseInt((String)variableMap.get("RESOURCE_SEQUENCE")), Integer.parseInt((String)variableMap.get("THREAD_PROCESS_SEQUENCE")),
						Integer.parseInt((String)variableMap.get("THREAD_PROCESS_NUMBER")));
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			// Given back only by the run that took it, so a skipped call never frees another's
			// flag.
			if (isTaken) isFinish.set(true);
		}
	}
}
