package com.norvono.dirigible.hold;

import java.util.Map;

/**
 * Background work, run by the Processor workers.
 */
public interface ThreadProcessor {

	/**
	 * No checked exception is declared, so any failure must be handled inside.
	 */
	public void process(Map<String, Object> parameters);
}
