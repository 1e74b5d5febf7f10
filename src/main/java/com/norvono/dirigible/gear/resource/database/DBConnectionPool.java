package com.norvono.dirigible.gear.resource.database;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.resource.ResourcePool;
import com.norvono.dirigible.gear.resource.database.connection.ConnectionSource;

import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * connection sources manager for every Database source configured into the system. 
 * 
 */
public class DBConnectionPool extends ResourcePool
{

	/**
	 * define the regulation for comparing connection numbers of every source
	 * 
	 * 
	 */
	public static class ConnectionSourceComparator implements Comparator<Object>
	{
		/**
		 * get an elements relationship for sorting
		 * 
		 * @param elementOne
		 * @param elementTwo
		 * @return
		 */
		@Override
		public int compare(Object elementOne, Object elementTwo)
		{
			// Sorted descending by connection count, so the source with the most connections comes
			// first.
			if (((ConnectionSource) elementOne).getConnNum() < ((ConnectionSource) elementTwo).getConnNum())
				return 1;
			if (((ConnectionSource) elementOne).getConnNum() > ((ConnectionSource) elementTwo).getConnNum())
				return -1;
			return 0;
		}
	}

	/**
	 * build connection source by special parameters
	 * 
	 * @param connectionCode
	 * @param identifier
	 * @param driver
	 * @param template
	 * @param account
	 * @param password
	 * @param maxConnection
	 * @param timeout
	 * @param host
	 * @param port
	 * @param instance
	 * @return
	 * @throws Exception
	 */
	public static synchronized ConnectionSource build(String connectionCode, String identifier, Driver driver, String template, String account, String password, int maxConnection, long timeout, String host, String port,
			String instance) throws Exception
	{
		ConnectionSource connectionSource = null;
		Map<String, ConnectionSource> connectionSourceList = new HashMap<String, ConnectionSource>();
		if (connectionSources.containsKey(connectionCode))
			connectionSourceList = (HashMap<String, ConnectionSource>) connectionSources.get(connectionCode);
		List<String> closedSourceList = new ArrayList<String>();
		if (closedSources.containsKey(connectionCode))
			closedSourceList = (ArrayList<String>) closedSources.get(connectionCode);

		String description = template;
		// Placeholders are matched only past index 0, so a template that starts with HOST, PORT or
		// INSTANCE keeps that token unreplaced; only the first occurrence of each is replaced.
		if (description.indexOf("HOST") > 0)
			description = description.replaceFirst("HOST", host);
		if (description.indexOf("PORT") > 0)
			description = description.replaceFirst("PORT", port);
		if (description.indexOf("INSTANCE") > 0)
			description = description.replaceFirst("INSTANCE", instance);
		// A new source is built when the description is unknown, or when it is marked closed and
		// more than timeout ms have passed since the last check across all codes.
		if (!connectionSourceList.containsKey(description) || ((closedSourceList.contains(description)) && (System.currentTimeMillis() - lastCheckTime > timeout)))
		{
			// Returns null when account or password is null, or driver, description, maxConnection
			// or timeout is not valid; nothing is then registered but the maps are still stored.
			connectionSource = new DBConnectionSource().getConnectionSource(driver, description, account, password, maxConnection, timeout);
			if (connectionSource != null)
			{
				if (isConnected(host, port))
				{
					connectionSourceList.put(description, connectionSource);
					if (closedSourceList.contains(description))
						closedSourceList.remove(description);
				} else
				{
					if (connectionSourceList.containsKey(description))
						connectionSourceList.remove(description);
					closedSourceList.add(description);
				}
			}
			// The maps are written back here so that first-time entries created above are kept.
			connectionSources.put(connectionCode, connectionSourceList);
			closedSources.put(connectionCode, closedSourceList);
			lastCheckTime = System.currentTimeMillis();
		}
		// Null when the description was already registered and not due for a retry, even though a
		// usable source exists.
		return connectionSource;
	}

	/**
	 * get connection
	 * 
	 * @param connectionCode
	 * @param identifier
	 * @param driver
	 * @param template
	 * @param account
	 * @param password
	 * @param maxConnection
	 * @param timeout
	 * @param host
	 * @param port
	 * @param instance
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(String connectionCode, String identifier, Driver driver, String template, String account, String password, int maxConnection, long timeout, String host, String port,
			String instance) throws Exception
	{
		Object[] connectionSourceValues;
		// The shared maps are read and built under the class's lock; a connection is taken
		// outside it.
		synchronized (DBConnectionPool.class)
		{
			Map<String, ConnectionSource> connectionSourceList = new HashMap<String, ConnectionSource>();
			if (connectionSources.containsKey(connectionCode))
				connectionSourceList = (HashMap) connectionSources.get(connectionCode);

			// Sources are built only when the code has none; later calls reuse whatever is registered.
			if (connectionSourceList.size() <= 0)
				build(connectionCode, identifier, driver, template, account, password, maxConnection, timeout, host, port, instance);
			if (connectionSources.containsKey(connectionCode))
				connectionSourceList = (HashMap<String, ConnectionSource>) connectionSources.get(connectionCode);
			connectionSourceValues = connectionSourceList.values().toArray();
		}
		if (connectionSourceValues.length > 0)
		{
			List<ConnectionSource> list = new ArrayList<ConnectionSource>();
			for (int i = 0; i < connectionSourceValues.length; i++)
				list.add((ConnectionSource) connectionSourceValues[i]);
			// After sorting, the first element is the source with the most connections.
			Collections.sort(list, new ConnectionSourceComparator());
			ConnectionSource connectionSource = list.get(0);
			try
			{
				Connection connection = connectionSource.getConnection();
				// Touching schema metadata tests that the connection is alive before handing it
				// out; any failure tears down every source for this code and rebuilds once.
				connection.getMetaData().getSchemas();
				connection.setAutoCommit(false);
				return connection;
			} catch (Exception e)
			{
				shutdown(connectionCode);
				connectionSource = build(connectionCode, identifier, driver, template, account, password, maxConnection, timeout, host, port, instance);
				if (connectionSource != null)
				{
					// Handed out as on the normal path, with auto-commit off.
					Connection connection = connectionSource.getConnection();
					connection.setAutoCommit(false);
					return connection;
				} else
				{
					DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, new StringBuilder("DBConnectionPool[getConnection]: connectionCode->").append(connectionCode).append(", identifier->")
							.append(identifier).append(", driver->").append(driver.toString()).append(", template->").append(template).append(", account->").append(account).append(", password->")
							.append("******").append(", maxConnection->").append(maxConnection).append(",  timeout->").append(timeout).append(", host->").append(host).append(", port->")
							.append(port).append(", instance->").append(instance).toString());
					throw new BaseException(new StringBuilder(String.valueOf(identifier)).append(", ").append(connectionCode).toString(), "com.norvono.ConnectionCanNotBuild");
				}
			}
		} else
			throw new BaseException(new StringBuilder(String.valueOf(identifier)).append(", ").append(connectionCode).toString(), "com.norvono.ConnectionCanNotBuild");
	}

	/**
	 * shutdown connections of a pool
	 * 
	 * @param connectionCode
	 * @throws Exception
	 */
	public static synchronized void shutdown(String connectionCode) throws Exception
	{
		Map<String, ConnectionSource> connectionSourceList = new HashMap<String, ConnectionSource>();
		if (connectionSources.containsKey(connectionCode))
			connectionSourceList = (HashMap<String, ConnectionSource>) connectionSources.remove(connectionCode);
		closedSources.remove(connectionCode);
		Object[] connectionSourceValues = connectionSourceList.values().toArray();
		for (int i = 0; i < connectionSourceValues.length; i++)
		{
			ConnectionSource connectionSource = (ConnectionSource) connectionSourceValues[i];
			if (connectionSource != null)
				connectionSource.shutdown();
		}
	}
}
