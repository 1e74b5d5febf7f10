/*
 * Wraps one physical JDBC connection for pooling. lease and expireLease flip an in-use flag under
 * the object lock, so only one caller holds the connection at a time. close only ends the lease
 * and leaves the physical connection open for the next holder; remove is the only method that
 * closes it. Every other Connection method forwards unchanged, so transactions, auto-commit,
 * read-only and other settings stay on the physical connection across leases.
 */
package com.norvono.dirigible.gear.resource.database.connection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A pooled connection: it delegates to the physical connection, and is leased by one user at a
 * time; close() hands it back to the pool, remove() closes the physical connection.
 */
public class BaseConnection implements Connection {

	/**
	 * This is the physical connection; every forwarded call and remove act on it.
	 */
	private Connection connection;

	/**
	 * True from lease until expireLease; it is changed only inside synchronized methods.
	 */
	private boolean inUse;

	/**
	 * Holds milliseconds since the epoch of the last lease or lease end, so the idle time of a
	 * free connection is the current time minus this value.
	 */
	private long lastUse;

	public BaseConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Takes the connection for one user; false when it is leased already.
	 */
	public synchronized boolean lease() throws SQLException {
		// The check and the set happen under one lock, so when two threads race for the connection
		// exactly one gets true.
		if (inUse) {
			return false;
		}
		inUse = true;
		// This is stamped at lease as well as at release, so while leased it marks when the
		// connection was handed out.
		lastUse = System.currentTimeMillis();
		return true;
	}

	/**
	 * Any failure of getMetaData, whether from a closed or a broken connection, yields false
	 * rather than an exception.
	 */
	public boolean validate() throws SQLException {
		try {
			connection.getMetaData();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Synchronized with lease so the next lease sees the release; calling it on a free connection
	 * only refreshes lastUse.
	 */
	public synchronized void expireLease() {
		inUse = false;
		lastUse = System.currentTimeMillis();
	}

	public long getLastUse() {
		return lastUse;
	}

	/**
	 * This closes the physical connection, so the wrapper must not be leased again afterwards.
	 */
	public void remove() throws SQLException {
		connection.close();
	}

	/**
	 * Ends the lease only: the physical connection stays open and uncommitted work stays in its
	 * transaction, which is why DBData.closeConnections rolls back before calling this.
	 */
	public void close() throws SQLException {
		expireLease();
	}

	/**
	 * Reports the physical connection's state, so it stays false after close() and turns true only
	 * once the physical connection is closed, as remove does.
	 */
	public boolean isClosed() throws SQLException {
		return connection.isClosed();
	}

	/**
	 * From here on each method only forwards, and any statement or other object it returns comes
	 * from the physical connection.
	 */
	public void abort(Executor executor) throws SQLException {
		connection.abort(executor);
	}

	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection.createStruct(typeName, attributes);
	}

	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException {
		return connection.getClientInfo(name);
	}

	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}

	public String getSchema() throws SQLException {
		return connection.getSchema();
	}

	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	public boolean isValid(int timeout) throws SQLException {
		return connection.isValid(timeout);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return connection.isWrapperFor(iface);
	}

	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection.prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection.prepareStatement(sql, columnNames);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		connection.rollback(savepoint);
	}

	/**
	 * Settings like this one stay on the physical connection after close(), so the next holder
	 * inherits whatever the last one left.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}

	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		connection.setNetworkTimeout(executor, milliseconds);
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return connection.setSavepoint(name);
	}

	public void setSchema(String schema) throws SQLException {
		connection.setSchema(schema);
	}

	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	/**
	 * unwrap and isWrapperFor ask only the physical connection, never this wrapper itself.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return connection.unwrap(iface);
	}
}

