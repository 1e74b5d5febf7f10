package com.norvono.dirigible.bridge;

import java.util.List;
import java.util.Map;

/**
 * Plug-in named by SECRET_VALIDATION_CLASS: whether the account may see a record.
 */
public interface SecretValidator {

	/**
	 * Returns true when the account may see the record; owners are the record's owners.
	 */
	public boolean validate(String resource, Map<String, Object> parameters, String account, List<String> owners, Object[] record) throws Exception;
}
