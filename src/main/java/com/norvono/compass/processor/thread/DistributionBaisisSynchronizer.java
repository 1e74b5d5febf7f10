package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DistributionBaisisSynchronizer implements ThreadProcessor {
	
	/** Taken by one run at a time; a call that finds it taken skips. */
	private static final AtomicBoolean isFinish = new AtomicBoolean(true);

	public void process(Map<String, Object> variableMap) {
		boolean isTaken = isFinish.compareAndSet(true, false);
		try {
			// A run is skipped while another holds the flag; the holder gives it back in finally.
			if (isTaken) {
				// Vocabulary, resource definitions and connection resources load in this order; an
				// exception stops the remaining steps.
				DispersedBasis.loadVocabulary();
				DispersedBasis.loadResourceDefinitions();
				DispersedBasis.loadConnectionResources();
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			if (isTaken) isFinish.set(true);
		}
	}
}
