package com.norvono.dirigible.bridge;

import java.util.Map;

/**
 * Plug-in named by SECRECY_VALIDATION_CLASS: the secrecy level given to a record.
 */
public interface SecrecyValidator {

	/**
	 * Returns the record's secrecy level; organizationCodeFieldIndex locates the record's
	 * organization code.
	 */
	public int validate(String buddleId, String catalogId, String account, String resource, Map<String, Object> parameters, Object[] record, int organizationCodeFieldIndex) throws Exception;
}
