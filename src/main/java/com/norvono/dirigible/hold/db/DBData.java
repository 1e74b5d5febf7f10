package com.norvono.dirigible.hold.db;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.resource.database.DBConnectionPool;
import com.norvono.dirigible.hold.BaseData;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.comparator.NumericalComparator;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * 数据库数据基类：连接的取得、提交、回滚与释放，以及按字段类型绑定条件与取值。
 * Connections come from DBConnectionPool, described by RESOURCE_CONNECTION rows; the system
 * database's own row is COMPASS_CONNECTION_DESCRIPTION of parameter.properties.
 */
public abstract class DBData extends BaseData {

	/**
	 * The connection an insert goes to: the least filled one of the resource, else the first of
	 * the connection identifier.
	 */
	public String getConnectionCode(String connectionId, String resourceName) throws Exception {
		// Copied before sorting so the list of DispersedBasis keeps its order.
		List<Map<String, String>> connectionResources = new ArrayList<Map<String, String>>(
				DispersedBasis.getConnectionResourceList(DispersedBasis.getConnectionResourceId(connectionId, resourceName)));
		if (connectionResources.size() > 0) {
			NumericalComparator comparator = NumericalComparator.getInstance();
			comparator.setKeys(new String[] { "RECORD_NUMBER" });
			// Sorted by RECORD_NUMBER with NumericalComparator, and the first entry's
			// CONNECTION_CODE is taken.
			Collections.sort(connectionResources, comparator);
			return connectionResources.get(0).get("CONNECTION_CODE");
		}
		// With no entries for the resource, the first row of the identifier is used; with none,
		// the result is null.
		Object[] resourceConnection = getResourceConnection(connectionId);
		return resourceConnection == null ? null : String.valueOf(resourceConnection[0]);
	}

	/**
	 * One connection a code in a unit of work: the one in connections, else a new one that is
	 * put there.
	 */
	public Connection getConnection(Map<String, Connection> connections, String connectionId, String resourceName, String connectionCode)
			throws Exception {
		// A blank code picks a connection through getConnectionCode.
		if (connectionCode == null || connectionCode.trim().length() <= 0) {
			connectionCode = getConnectionCode(connectionId, resourceName);
		}
		synchronized (connections) {
			// A code already open in this unit of work is reused, so its statements share one
			// transaction.
			if (connections.containsKey(connectionCode)) {
				return connections.get(connectionCode);
			}
		}
		// An unknown code falls back to the first row of the identifier.
		Object[] resourceConnection = DispersedBasis.resourceConnectionsByCode.get(connectionCode);
		if (resourceConnection == null) {
			resourceConnection = getResourceConnection(connectionId);
		}
		Connection connection = resourceConnection == null ? null : getConnection(connections, resourceConnection);
		// Every failure to open ends here as ConnectionCanNotBuild naming the identifier and the
		// code.
		if (connection == null) {
			throw new BaseException(new StringBuilder(String.valueOf(connectionId)).append(", ").append(connectionCode).toString(),
					"com.norvono.ConnectionCanNotBuild");
		}
		return connection;
	}

	/**
	 * Opens the connection a RESOURCE_CONNECTION row describes and puts it in connections under
	 * its code; null when it cannot be opened.
	 */
	public Connection getConnection(Map<String, Connection> connections, Object[] resourceConnection) {
		try {
			// [0] is the code, and [14] is the driver class, instantiated on each call. [21] must
			// parse as int and [22] as long, or no connection is opened.
			Connection connection = DBConnectionPool.getConnection(String.valueOf(resourceConnection[0]), String.valueOf(resourceConnection[11]),
					(Driver) Class.forName(String.valueOf(resourceConnection[14])).getDeclaredConstructor().newInstance(),
					String.valueOf(resourceConnection[23]), String.valueOf(resourceConnection[19]), String.valueOf(resourceConnection[20]),
					Integer.parseInt(String.valueOf(resourceConnection[21])), Long.parseLong(String.valueOf(resourceConnection[22])),
					String.valueOf(resourceConnection[15]), String.valueOf(resourceConnection[16]), String.valueOf(resourceConnection[17]));
			synchronized (connections) {
				connections.put(String.valueOf(resourceConnection[0]), connection);
			}
			return connection;
		} catch (Exception e) {
			// The failure is logged and gives null, which the caller turns into
			// ConnectionCanNotBuild.
			DailyLogger.logException(e);
			return null;
		}
	}

	public void commitConnections(Map<String, Connection> connections) throws Exception {
		// Commits one connection after another; a failure stops there, and the earlier ones stay
		// committed.
		synchronized (connections) {
			for (Connection connection : connections.values()) {
				connection.commit();
			}
		}
	}

	public void rollbackConnections(Map<String, Connection> connections) {
		synchronized (connections) {
			for (Connection connection : connections.values()) {
				try {
					// A failed rollback is logged, and the others still roll back.
					connection.rollback();
				} catch (Exception e) {
					DailyLogger.logException(e);
				}
			}
		}
	}

	/**
	 * Gives every connection back to its pool and empties the map.
	 */
	public void closeConnections(Map<String, Connection> connections) {
		synchronized (connections) {
			for (Connection connection : connections.values()) {
				try {
					// ends the unit of work's transaction, so that no snapshot or lock outlives it
					try {
						connection.rollback();
					} finally {
						// Runs even when rollback throws, so the lease always ends.
						connection.close();
					}
				} catch (Exception e) {
					DailyLogger.logException(e);
				}
			}
			// Emptied so that the map can serve a new unit of work.
			connections.clear();
		}
	}

	/**
	 * A condition on one field with one placeholder a value, the values joined by relation;
	 * character fields compare with LIKE when blur is set.
	 */
	protected String getConditionByType(String field, int type, int count, String relation, boolean blur) throws Exception {
		// For example, field "A", count 2 and relation " OR " give "(A = ? OR A = ?)". The
		// relation is used as given, spaces included. A count of 0 gives "(A IS NULL)".
		StringBuilder condition = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				condition.append(relation);
			}
			condition.append(field).append(blur && isCharacter(type) ? " LIKE ?" : " = ?");
		}
		if (count <= 0) {
			condition.append(field).append(" IS NULL");
		}
		return condition.append(")").toString();
	}

	/**
	 * Binds the condition values in the order getConditionByType wrote their placeholders; a
	 * statement with no placeholder is left as it is.
	 */
	protected void setQueryByType(PreparedStatement statement, String[] fields, int[] types, Map<String, Object> conditions, boolean blur)
			throws Exception {
		// Null conditions, or SQL with no placeholder, bind nothing.
		if (conditions == null || statement.getParameterMetaData().getParameterCount() <= 0) {
			return;
		}
		int index = 1;
		for (int i = 0; i < fields.length; i++) {
			// Fields skipped here must be the ones left out of the SQL, or later values land on
			// the wrong placeholders.
			if (conditions.get(fields[i]) == null) {
				continue;
			}
			// Each comma-separated part takes one placeholder, so "a,b" binds two, and blur makes
			// them "%a%" and "%b%". A single value cannot contain a comma.
			for (String value : String.valueOf(conditions.get(fields[i])).split(",")) {
				setValueByType(statement, index++, blur && isCharacter(types[i]) ? "%" + value + "%" : value, types[i]);
			}
		}
	}

	/**
	 * Binds the values of fields, then the conditions of keys, each by its column type.
	 */
	protected void setUpdateByType(PreparedStatement statement, Map<String, Object> values, Map<String, Object> conditions, String[] fields,
			int[] types, String[] keys, int[] keyTypes) throws Exception {
		// SET values bind first and key conditions after them, so the SQL must list fields before
		// keys.
		int index = 1;
		for (int i = 0; i < fields.length; i++) {
			setValueByType(statement, index++, values.get(fields[i]), types[i]);
		}
		for (int i = 0; i < keys.length; i++) {
			setValueByType(statement, index++, conditions.get(keys[i]), keyTypes[i]);
		}
	}

	/**
	 * Binds a value as DBSource reads it back: binaries as Base64 text, long texts as readers,
	 * numbers, dates and flags from their text.
	 */
	private void setValueByType(PreparedStatement statement, int index, Object value, int type) throws Exception {
		// Empty text binds SQL NULL for non-character columns, while character columns keep "".
		if (value == null || (value instanceof String && ((String) value).length() <= 0 && !isCharacter(type))) {
			statement.setNull(index, type);
			return;
		}
		String text = String.valueOf(value);
		switch (type) {
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			// For example, "QUJD" binds 3 bytes.
			byte[] bytes = Base64.decodeBase64(text.getBytes("UTF-8"));
			statement.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
			break;
		case Types.CLOB:
		case Types.LONGVARCHAR:
			statement.setCharacterStream(index, new StringReader(text), text.length());
			break;
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			// BigDecimal keeps every digit. Spaces are trimmed, and text that is not a number
			// throws NumberFormatException.
			statement.setBigDecimal(index, new BigDecimal(text.trim()));
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			// Only "true", in any case, gives true; "1" gives false.
			statement.setBoolean(index, Boolean.parseBoolean(text));
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			// Date objects bind as they are, and text is handed to the driver to convert.
			statement.setObject(index, value instanceof java.util.Date ? value : text);
			break;
		default:
			statement.setString(index, text);
		}
	}

	private static boolean isCharacter(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB || type == Types.NCHAR
				|| type == Types.NVARCHAR || type == Types.LONGNVARCHAR || type == Types.NCLOB;
	}

	/**
	 * The first connection row of an identifier; for the system database, before its rows are
	 * loaded, the row of COMPASS_CONNECTION_DESCRIPTION, registered as the system connection.
	 */
	private static synchronized Object[] getResourceConnection(String connectionId) {
		// Tries the connection identifier first, then its default identifier.
		List<Object[]> resourceConnections = DispersedBasis.resourceConnectionsById.get(DispersedBasis.getConnectionIdentifier(connectionId));
		if (resourceConnections == null || resourceConnections.size() <= 0) {
			resourceConnections = DispersedBasis.resourceConnectionsById.get(DispersedBasis.getConnectionDefaultIdentifier(connectionId));
		}
		if (resourceConnections != null && resourceConnections.size() > 0) {
			return resourceConnections.get(0);
		}
		String compassIdentifier = Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER");
		// Only the system database gets the fallback below; any other identifier gives null.
		if (!compassIdentifier.equals(DispersedBasis.getResourceIdentifier(connectionId))) {
			return null;
		}
		// The description is split on "_" into the row positions getConnection reads, up to [23],
		// so it needs at least 24 parts and no part may contain "_".
		Object[] resourceConnection = Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_CONNECTION_DESCRIPTION")
				.split("_");
		resourceConnections = new ArrayList<Object[]>();
		resourceConnections.add(resourceConnection);
		// Registered in both maps so later lookups find it without splitting again; the method's
		// lock keeps this to one thread at a time.
		DispersedBasis.resourceConnectionsById.put(DispersedBasis.getConnectionDefaultIdentifier(compassIdentifier), resourceConnections);
		DispersedBasis.resourceConnectionsByCode.put(String.valueOf(resourceConnection[0]), resourceConnection);
		return resourceConnection;
	}
}
