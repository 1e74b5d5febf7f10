package com.norvono.dirigible.element;

/**
 * The tags of an XML resource definition, in the order XMLSource reads them: name, remark,
 * type (NATANT or SETTLED), fields, types, unique positions, sort positions, descriptions and
 * Base64-encoded positions.
 */
public class Resource {

	/**
	 * Indexes follow the order XMLSource reads these tags, so the order must stay as it is.
	 */
	public static final String[] CHILD_TAG = { "name", "remark", "type", "child", "childType", "unique", "sort", "description", "encoding" };
}
