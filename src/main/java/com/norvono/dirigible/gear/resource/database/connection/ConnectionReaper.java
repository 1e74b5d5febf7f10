package com.norvono.dirigible.gear.resource.database.connection;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;

import java.io.File;

/**
 * demon thread checks whether all the connections of a pool are futile.
 * 
 */
class ConnectionReaper extends Thread
{

	/**
	 * connection pool reaping
	 */
	private ConnectionPool connectionPool;

	/**
	 * the period of checking whether timeout
	 */
	private long delay;

	/**
	 * construct entity by configuring connection pool and check period
	 * 
	 * @param connectionPool
	 * @param timeOut
	 */
	ConnectionReaper(ConnectionPool connectionPool, long timeOut)
	{
		this.connectionPool = connectionPool;
		delay = timeOut;
	}

	/**
	 * thread running
	 */
	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				// Sleeps for the pool's timeout between checks, so timeout is both the check
				// interval and the staleness window.
				sleep(delay);
			} catch (Exception e)
			{
				// An interrupted sleep is logged and the loop goes on to reap at once; the thread
				// never exits.
				DailyLogger.logException(new File(Environment.getApplicationHome()), "Database", e);
			}
			try
			{
				connectionPool.reapConnections();
			} catch (Exception e)
			{
				DailyLogger.logException(new File(Environment.getApplicationHome()), "Database", e);
			}
		}
	}
}
