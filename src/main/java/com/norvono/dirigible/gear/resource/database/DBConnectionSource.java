package com.norvono.dirigible.gear.resource.database;

import com.norvono.dirigible.gear.resource.database.connection.ConnectionSource;

import java.sql.Driver;
import java.util.Properties;

/**
 * factory of connection sources
 * 
 */
public class DBConnectionSource
{

	/**
	 * get connection source
	 * 
	 * @param driver
	 * @param description
	 * @param account
	 * @param password
	 * @param maxConn
	 * @param timeOut
	 * @return
	 */
	public ConnectionSource getConnectionSource(Driver driver, String description, String account, String password, int maxConn, long timeOut)
	{
		Properties prop;
		// Without both account and password no source is created and null is returned.
		if ((account != null) && (password != null))
		{
			prop = new Properties();
			prop.put("user", account);
			prop.put("password", password);
			return getConnectionSource(driver, description, prop, maxConn, timeOut);
		}
		return null;
	}

	/**
	 * construct entity
	 * 
	 * @param driver
	 * @param describe
	 * @param prop
	 * @param maxConn
	 * @param timeOut
	 * @return
	 */
	private ConnectionSource getConnectionSource(Driver driver, String describe, Properties prop, int maxConn, long timeOut)
	{
		// maxConn and timeOut must be positive; timeOut also drives the reaper's sleep period.
		if ((driver != null) && (describe != null) && (prop != null) && (maxConn > 0) && (timeOut > 0L))
			return new ConnectionSource(driver, describe, prop, maxConn, timeOut);
		return null;
	}
}
