/*
 * Holds one public string constant, the resource name "hinge.norvono", for other code to
 * reference.
 */
package com.norvono.dirigible.element.serve;

public class Hinge {

	public static final String RESOURCE_NAME = "hinge.norvono";
}
