package com.norvono.dirigible.gear.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * basic service class for pools of all kinds of resources.
 * 
 */
public abstract class ResourcePool
{
	/**
	 * Keyed by connection code; each value maps a resolved description to its source, and
	 * closedSources maps the same code to a list of closed descriptions.
	 */
	protected static Map connectionSources = new HashMap();

	protected static Map closedSources = new HashMap();

	protected static long lastCheckTime = System.currentTimeMillis();

	/**
	 * used for judging whether connected to network; always reports connected
	 * 
	 * @param host
	 * @param port
	 * @return
	 */
	public static boolean isConnected(String host, String port)
	{
		// Because this always returns true, callers never take their not-connected branch.
		return true;
	}
}
