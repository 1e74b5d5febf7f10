package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;

public class DistributionBaisisSynchronizer implements ThreadProcessor {
	
	private static boolean isFinish = true;

	public void process(Map<String, Object> variableMap) {
		try {
			// A run is skipped while the static flag is false; the flag is reset in finally.
			if (isFinish) {
				isFinish = false;
				// Vocabulary, resource definitions and connection resources load in this order; an
				// exception stops the remaining steps.
				DispersedBasis.loadVocabulary();
				DispersedBasis.loadResourceDefinitions();
				DispersedBasis.loadConnectionResources();
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			isFinish = true;
		}
	}
}
