package com.norvono.dirigible.bridge;

/**
 * Plug-in named by PERMISSION_VALIDATION_CLASS: whether the account may run an operation.
 */
public interface PermissionValidator {

	/**
	 * Returns true when the account may run the operation on recordCode of the resource.
	 */
	public boolean validate(String buddleId, String catalogId, String account, String resource, String recordCode, String operation) throws Exception;
}
