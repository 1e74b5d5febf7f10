/*
 * Hands the variable map to the DBScheduler instance's search and logs any exception to the
 * application's daily log instead of throwing it.
 */
package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.module.DBScheduler;

import java.io.File;
import java.util.Map;

public class DatabaseSearcher implements ThreadProcessor {

	public void process(Map<String, Object> variableMap) {
		try {
			DBScheduler.getInstance().search(variableMap);
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}
}
