package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;

public class DistributionResourceSynchronizer implements ThreadProcessor {
	
	private static boolean isFinish = true;

	public void process(Map<String, Object> variableMap) {
		try {
			// Equilibration runs before the reload of cleaned resources; a failure in the first
			// skips the second.
			if (isFinish) {
				isFinish = false;
				DispersedResource.equilibrateResource();
				DispersedResource.loadResourceByCleaned();
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			isFinish = true;
		}
	}
}
