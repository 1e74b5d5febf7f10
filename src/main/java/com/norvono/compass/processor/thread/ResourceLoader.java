/*
 * Loads one resource of one connection through DispersedResource using mode, index field, sort
 * position and thread sequence values from the variable map; it has no run flag, so overlapping
 * calls each load.
 */
package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;

public class ResourceLoader implements ThreadProcessor {

	public void process(Map<String, Object> variableMap) {
		try {
			// IS_CLEANED goes through String.valueOf, so Boolean true or "true" give true and a
			// missing key gives "null", hence false.
			DispersedResource.loadResource((String)variableMap.get("LOAD_MODE"), (String)variableMap.get("INDEX_FIELD"), (String)variableMap.get("SORT_POSITION"),
					(String)variableMap.get("CONNECTION_ID"), (String)variableMap.get("RESOURCE_NAME"), 
					Integer.parseInt((String)variableMap.get("THREAD_PROCESS_SEQUENCE")), Integer.parseInt((String)variableMap.get("THREAD_PROCESS_NUMBER")), 
					Boolean.parseBoolean(String.valueOf(variableMap.get("IS_CLEANED"))));
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}
}
