package com.norvono.dirigible.gear.resource.database.connection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * internal connection pool manager for one data source
 * 
 */
public class ConnectionSourcePool implements ConnectionPoolDataSource
{

	/**
	 * connection pool
	 */
	private ConnectionPool connectionPool;

	/**
	 * a writer for print data
	 */
	private PrintWriter printWriter;

	/**
	 * login time out period
	 */
	private int loginTimeOut;

	/**
	 * construct entity by configuring
	 * 
	 * @param driver
	 * @param describe
	 * @param prop
	 * @param maxConn
	 * @param timeOut
	 */
	public ConnectionSourcePool(Driver driver, String describe, Properties prop, int maxConn, long timeOut)
	{
		// Every data source gets exactly one ConnectionPool, which this class hands out unchanged.
		connectionPool = new ConnectionPool(driver, describe, prop, maxConn, timeOut);
	}

	/**
	 * get a connection from connection pool
	 */
	public Connection getConnection() throws SQLException
	{
		return connectionPool.getConnection();
	}

	/**
	 * get a connection from connection pool, ignoring the given account
	 */
	public Connection getConnection(String username, String password) throws SQLException
	{
		// The given account is ignored in favour of the construction properties.
		return getConnection();
	}

	/**
	 * shutdown connections of current pool
	 * 
	 * @throws Exception
	 */
	public void shutdown() throws Exception
	{
		connectionPool.shutdown();
	}

	/**
	 * get print writer
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return printWriter;
	}

	/**
	 * get time out
	 */
	@Override
	public int getLoginTimeout() throws SQLException
	{
		return loginTimeOut;
	}

	/**
	 * get a connection pool
	 */
	@Override
	public PooledConnection getPooledConnection() throws SQLException
	{
		// The same shared pool is returned on every call rather than a new pooled connection.
		return connectionPool;
	}

	/**
	 * rewrite connection source interface
	 */
	@Override
	public PooledConnection getPooledConnection(String username, String password) throws SQLException
	{
		return connectionPool;
	}

	/**
	 * set print writer
	 */
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		printWriter = out;
	}

	/**
	 * set time out period
	 */
	@Override
	public void setLoginTimeout(int timeOut) throws SQLException
	{
		// Only stored and reported back; no connection reads this value.
		loginTimeOut = timeOut;
	}

	/**
	 * get current connection pool's size
	 * 
	 * @return
	 */
	public int getConnNum()
	{
		return connectionPool.getConnNum();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		return null;
	}
}
