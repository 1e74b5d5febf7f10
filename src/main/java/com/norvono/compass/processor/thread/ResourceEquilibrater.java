package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;

public class ResourceEquilibrater implements ThreadProcessor {
	
	private static boolean isFinish = true;
	
	public void process(Map<String, Object> variableMap) {
		try {
			if(isFinish) {
				isFinish = false;
				// Missing or non-numeric numeric parameters throw NumberFormatException, which is
				// logged, and nothing is equilibrated.
				DispersedBasis.equilibrateResource((String)variableMap.get("CONNECTION_ID"),
						(String)variableMap.get("RESOURCE_NAME"), (String)variableMap.get("CONNECTION_CODE_FROM"), (String)variableMap.get("CONNECTION_CODE_TO"),
						Integer.parseInt((String)variableMap.get("EQUILIBRATE_NUMBER")), Integer.parseInt((String)variableMap.get("EQUILIBRATE_OFFSET")),
						Integer.parseInt((String)variableMap.get("RESOURCE_SEQUENCE")), Integer.parseInt((String)variableMap.get("THREAD_PROCESS_SEQUENCE")),
						Integer.parseInt((String)variableMap.get("THREAD_PROCESS_NUMBER")));
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			isFinish = true;
		}
	}
}
