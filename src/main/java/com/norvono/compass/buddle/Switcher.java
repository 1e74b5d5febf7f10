/*
 * Starts the worker pool and the periodic inspection for the application. initialize launches
 * POOL_SIZE threads running Processor, falling back to 200 when the setting can't be read. It then
 * loads decompositions, definitions, synergy, vocabulary and resources in a fixed order, and
 * finally schedules Inspector on a Timer. Any exception after the pool starts is logged and ends
 * initialization, leaving the started threads running.
 */
package com.norvono.compass.buddle;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.Timer;

public class Switcher {
	
	private static Timer timer;
	private static Inspector inspector;
	/**
	 * Milliseconds before the first inspection; later runs follow INSPECT_DELAY.
	 */
	private static long delay = 10000;

	public static void initialize(){
		try{
			int poolSize;
			try {
				poolSize = Parameter.getIntItem("systematism", "conf", "parameter.properties", "POOL_SIZE");
			}catch (Exception e){
				poolSize = 200;
			}
			for (int i = 0; i < poolSize; i++) {
				Thread thread = new Thread(new Processor());
		    	thread.start();
		    	// The counter is shared with the workers, so it changes under the class's lock.
		    	synchronized (Processor.class) { Processor.threadNumber++; }
		    }
			DispersedBasis.loadResourceDecomposings();
			DispersedBasis.loadResourceDefinitions();
	    	DispersedSynergy.registSynergy();
	    	DispersedSynergy.cleanSynergy();
	    	DispersedSynergy.loadSynergy();
	    	DispersedSynergy.synchronizeSynergy();
			DispersedBasis.loadVocabulary();
			DispersedResource.ruleResourceSequence();
			DispersedResource.loadResource();
	    	// A daemon timer does not keep the JVM alive; a missing or non-positive INSPECT_DELAY
	    	// throws here, so no inspection is scheduled.
	    	timer = new Timer(true);
	    	inspector = new Inspector();
	    	timer.schedule(inspector, delay, 
	    			Parameter.getIntItem("systematism", "conf", "parameter.properties", "INSPECT_DELAY"));
		}catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			return;
		}
	}
	
}
