/*
 * Loads connection resources for every connection id registered under the IDENTIFIER in the
 * variable map, using the resource definitions of that identifier's default connection and three
 * numbers read from its decomposing array. A static flag lets only one run work at a time;
 * overlapping calls return at once without loading.
 */
package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionResourceLoader implements ThreadProcessor {
	
	/**
	 * Static flag shared by all instances: a call skips while another run holds it, and only the
	 * run that took it gives it back.
	 */
	private static final AtomicBoolean isFinish = new AtomicBoolean(true);
	
	public void process(Map<String, Object> variableMap) {
		boolean isTaken = isFinish.compareAndSet(true, false);
		try {
			if (isTaken) {
				List<String> connectionIdList = DispersedBasis.resourceConnectionIds.get(variableMap.get("IDENTIFIER"));
				Map<String, Object[]> resourceList = DBSource.getInstance().getResourceDefinitions(DispersedBasis.getConnectionDefaultIdentifier((String)variableMap.get("IDENTIFIER")));
				// With no definitions nothing is loaded and the flag is still given back.
				if (resourceList != null) {
					for (String connectionId : connectionIdList) {
						Object[] resourceDecomposing = DispersedBasis.resourceDecomposings.get(variableMap.get("IDENTIFIER"));
						int deep = 0, index = 0, length = 0;
						// Slots 28, 27 and 26 give deep, index and length, each 0 when its slot is
						// null; String.valueOf accepts both Integer 5 and "5", while a non-number
						// throws and the catch below stops the remaining connections.
						if (resourceDecomposing[28] != null) {
							deep = Integer.parseInt(String.valueOf(resourceDecomposing[28]));
						}
						if (resourceDecomposing[27] != null) {
							index = Integer.parseInt(String.valueOf(resourceDecomposing[27])); 
						}
						if (resourceDecomposing[26] != null) {
							length = Integer.parseInt(String.valueOf(resourceDecomposing[26])); 
						}
						DispersedBasis.loadConnectionResources(connectionId,length,index,deep,resourceList);
					}
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			// Given back by the run that took it, on every path of that run.
			if (isTaken) isFinish.set(true);
		}
	}

}
