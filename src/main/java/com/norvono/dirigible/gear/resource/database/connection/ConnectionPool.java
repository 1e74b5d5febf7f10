package com.norvono.dirigible.gear.resource.database.connection;

import com.norvono.dirigible.gear.datatype.date.DayTime;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * connection pool for one data source
 * 
 */
public class ConnectionPool implements PooledConnection
{

	/**
	 * connection source driver
	 */
	private Driver driver;

	/**
	 * connection source describe
	 */
	private String describe;

	/**
	 * database source account and password
	 */
	private Properties prop;

	/**
	 * pool size for connections
	 */
	private int poolSize;

	/**
	 * if the connection is futile,it need to be eliminate
	 */
	private long timeOut;

	/**
	 * demon thread for checking whether connection are futile
	 */
	private ConnectionReaper reaper;

	/**
	 * flag for determining whether generate connections
	 */
	private boolean isPermited;

	/**
	 * vector list which record all usable connections
	 */
	private Vector<BaseConnection> pool;

	/**
	 * construct entity by configuring
	 * 
	 * @param driver
	 * @param describe
	 * @param prop
	 * @param maxConnection
	 * @param timeOut
	 */
	public ConnectionPool(Driver driver, String describe, Properties prop, int maxConnection, long timeOut)
	{
		this.driver = driver;
		this.describe = describe;
		// A copy is kept so later changes to the caller's properties do not affect new
		// connections.
		this.prop = ((Properties) prop.clone());
		poolSize = maxConnection;
		this.timeOut = timeOut;
		isPermited = true;
		pool = new Vector<BaseConnection>();
		if (reaper == null)
		{
			// Each pool starts its own daemon reaper, so it does not keep the JVM alive.
			reaper = new ConnectionReaper(this, timeOut);
			reaper.setDaemon(true);
			reaper.start();
		}
	}

	/**
	 * get connection from the pool
	 */
	@Override
	public Connection getConnection() throws SQLException
	{
		if (!isPermited)
		{
			throw new SQLException("Building connection is not permited.");
		}
		// Returns a pooled connection not leased by anyone, else waits for one.
		BaseConnection connection = getLeasedConnection();
		if (connection != null)
		{
			return connection;
		}
		return waitConnection();
	}

	/**
	 * get connection leased
	 * 
	 * @return
	 * @throws SQLException
	 */
	private synchronized BaseConnection getLeasedConnection() throws SQLException
	{
		BaseConnection connection = null;
		for (int i = 0; i < pool.size(); i++)
		{
			connection = pool.elementAt(i);
			// Closed or invalid entries are removed and the index stepped back so the element
			// shifted into this slot is not skipped.
			if (connection.isClosed() || !connection.validate())
			{
				connection.remove();
				pool.remove(connection);
				i--;
			} else
			{
				try
				{
					connection.getMetaData();
					connection.setAutoCommit(false);
				} catch (Exception e)
				{
					connection.remove();
					pool.remove(connection);
					i--;
					continue;
				}
				// A connection already leased elsewhere is passed over and the search continues.
				if (connection.lease())
				{
					return connection;
				}
			}
		}
		return null;
	}

	/**
	 * wait till obtain a connection. If the pool's connections are less than poolSize, generate a new connection.
	 * 
	 * @return
	 */
	private BaseConnection waitConnection() throws SQLException
	{
		BaseConnection connection = null;
		try
		{
			while (true)
			{
				// Grows the pool by one connection per pass until poolSize is reached, leasing the
				// new one before adding it; the size is checked and grown under the pool's lock.
				synchronized (this)
				{
					if (pool.size() < poolSize)
					{
						DriverManager.registerDriver(driver);
						Connection conn = DriverManager.getConnection(describe, prop);
						connection = new BaseConnection(conn);
						connection.lease();
						pool.addElement(connection);
					}
				}
				if (connection != null)
				{
					return connection;
				}
				connection = getLeasedConnection();
				if (connection != null)
				{
					return connection;
				}
				// When the pool is full and every connection is leased, polls every 50 ms with no
				// upper limit.
				Thread.sleep(50L);
			}
		} catch (SQLException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new SQLException(e);
		}
	}

	/**
	 * shut down connection
	 * 
	 * @throws Exception
	 */
	public void shutdown() throws Exception
	{
		// Cleared first so getConnection refuses new requests while the pool closes.
		isPermited = false;
		close();
	}

	/**
	 * check idle period of all the connections, and rebuild connections if period exceeds
	 * 
	 * @throws Exception
	 */
	public synchronized void reapConnections() throws Exception
	{
		// Connections whose last use is older than this moment count as stale.
		long stale = System.currentTimeMillis() - timeOut;
		// A copy is walked, so removing from the pool skips no element.
		Enumeration<BaseConnection> connectionList = new Vector<BaseConnection>(pool).elements();
		long lastUse = 0L;

		while ((connectionList != null) && (connectionList.hasMoreElements()))
		{
			BaseConnection connection = connectionList.nextElement();
			try
			{
				connection.getMetaData();
				connection.setAutoCommit(false);
				if (lastUse <= 0L)
				{
					// Tracks the most recent last-use time of all live connections.
					lastUse = connection.getLastUse();
				} else if (connection.getLastUse() > lastUse)
				{
					lastUse = connection.getLastUse();
				}
			} catch (Exception e)
			{
				DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer("reapConnections inUse:").append(pool.size()).append(",").append(stale).append(",").append(connection.getLastUse())
						.append(",").append(describe).toString());
				connection.remove();
				// A connection that fails the liveness check is replaced by a fresh, unleased one.
				removeConnection(connection);

				DriverManager.registerDriver(driver);
				Connection conn = DriverManager.getConnection(describe, prop);
				connection = new BaseConnection(conn);

				pool.addElement(connection);
			}
		}
		if (lastUse > 0L)
		{
			// Rebuilds every connection when even the most recent use is older than the rebuild
			// period past stale; the period is CONNECTION_REBUILD_PERIOD minutes if above 1, else
			// 240 minutes.
			if (stale - lastUse > (Parameter.getIntItem("systematism", "conf", "parameter.properties", "CONNECTION_REBUILD_PERIOD") > 1
					? Parameter.getIntItem("systematism", "conf", "parameter.properties", "CONNECTION_REBUILD_PERIOD")
					: 240) * DayTime.oneMinute)
			{
				if (DailyLogger.TYPE_FATAL_LEVEL >= Parameter.getIntItem("systematism", "conf", "parameter.properties", "LOG_LEVEL"))
				{
					DailyLogger.log(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, DailyLogger.TYPE_FATAL_LEVEL,
							new StringBuffer("reapConnections rebuild all:").append(",").append(pool.size()).append(",").append(describe).toString());
				}
				// The size is captured before removal so the same number of connections is
				// recreated.
				int currentSize = pool.size();
				connectionList = new Vector<BaseConnection>(pool).elements();
				while ((connectionList != null) && (connectionList.hasMoreElements()))
				{
					BaseConnection connection = connectionList.nextElement();
					connection.remove();
					removeConnection(connection);
				}
				pool = new Vector<BaseConnection>();
				for (int i = 0; i < currentSize; i++)
				{
					DriverManager.registerDriver(driver);
					Connection conn = DriverManager.getConnection(describe, prop);
					BaseConnection connection = new BaseConnection(conn);
					pool.addElement(connection);
				}
			}
		}
	}

	/**
	 * close connections in the pool
	 */
	@Override
	public synchronized void close() throws SQLException
	{
		// A copy is walked, so removing from the pool skips no element.
		Enumeration<BaseConnection> connectionList = new Vector<BaseConnection>(pool).elements();
		while ((connectionList != null) && (connectionList.hasMoreElements()))
		{
			BaseConnection connection = connectionList.nextElement();
			connection.remove();
			removeConnection(connection);
		}
	}

	/**
	 * close a connection
	 * 
	 * @param connection
	 */
	private void removeConnection(BaseConnection connection)
	{
		// Drops the connection from the pool; closing it is done by the caller.
		pool.removeElement(connection);
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		// The pool fires no connection events, so there is no listener to keep.
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		// The pool fires no connection events, so there is no listener to keep.
	}

	/**
	 * if receiving a "close" event, close connection pool
	 * 
	 * @param event
	 * @throws SQLException
	 */
	void connectionClosed_eventPerformed(ConnectionEvent event) throws SQLException
	{
		close();
	}

	/**
	 * if receiving error event, close connection pool
	 * 
	 * @param event
	 * @throws SQLException
	 */
	void connectionErrorOccurred_eventPerformed(ConnectionEvent event) throws SQLException
	{
		close();
	}

	/**
	 * when a connection has finished accessing, the connection should be no longer held
	 * 
	 * @param connection
	 */
	public void returnConnection(BaseConnection connection)
	{
		// Releases the lease only; the connection stays in the pool for reuse.
		connection.expireLease();
	}

	/**
	 * get all connections number of a pool
	 * 
	 * @return
	 */
	public int getConnNum()
	{
		// Counts every pooled connection, leased or not.
		return pool.size();
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener)
	{
		// The pool fires no statement events, so there is no listener to keep.
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener)
	{
		// The pool fires no statement events, so there is no listener to keep.
	}
}
