/*
 * Loads the admin tables for vocabulary, resource definitions, resource decomposition and resource
 * connections into shared static maps, then builds, for each decomposed connection identifier and
 * resource slot, a list of connections with their live record counts. Balancing moves rows from a
 * source connection to the least-filled target connections. equilibrateResourceCall queues one
 * remote call per peer. equilibrateResourceRespond queues worker threads, and equilibrateResource
 * reads strided rows, inserts each into a target and deletes it from the source, committing in
 * batches. loadResourceDecomposings drives the load order: it registers decomposingCodeIds before
 * loadResourceConnections and fills resourceConnectionsById before loadConnectionResources reads
 * it.
 */
package com.norvono.dirigible.hold.distribution;

import com.norvono.compass.buddle.Processor;
import com.norvono.compass.processor.thread.ConnectionResourceLoader;
import com.norvono.compass.processor.thread.ResourceEquilibrater;
import com.norvono.compass.processor.thread.SynergySynchronizer;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.comparator.NumericalComparator;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 资源基础</br>
 * 数据结构维护和处理</br>
 */
public class DispersedBasis {

	/**
	 * 词汇列表<br>
	 */
	public static Map<String, Properties> vocabularies = new HashMap<String, Properties>();

	/**
	 * 资源分解信息列表<br>
	 * connectionCode={ResourceDecomposing}<br>
	 */
	public static Map<String, Object[]> resourceDecomposings = new HashMap<String, Object[]>();

	/**
	 * 资源连接标识列表<br>
	 * connectionCode=[connectionId]<br>
	 */
	public static Map<String, List<String>> resourceConnectionIds = new HashMap<String, List<String>>();

	/**
	 * 分解代码-连接标识列表<br>
	 * decomposingCode=connectionId<br>
	 */
	public static Map<String, String> decomposingCodeIds = new HashMap<String, String>();

	/**
	 * 资源连接：{code=ResourceConnection}<br>
	 */
	public static Map<String, Object[]> resourceConnectionsByCode = new HashMap<String, Object[]>();

	/**
	 * 资源连接：{id=[ResourceConnection]}<br>
	 */
	public static Map<String, List<Object[]>> resourceConnectionsById = new HashMap<String, List<Object[]>>();

	/**
	 * 资源定义列表<br>
	 * connectionResourceId={ResourceDefinition}<br>
	 */
	public static Map<String, Object[]> resourceDefinitions = new HashMap<String, Object[]>();

	/**
	 * 连接-表列表<br>
	 * connectionId_resource=[{CONNECTION_CODE, RECORD_NUMBER}]<br>
	 */
	public static Map<String, List<Map<String, String>>> connectionResources = new HashMap<String, List<Map<String, String>>>();

	/**
	 * 资源均衡列表<br>
	 */
	public static List<String> resourceEquilibrate = new ArrayList<String>();

	/**
	 * 资源遍历均衡列表<br>
	 */
	public static List<String> resourceEquilibrateByPlan = new ArrayList<String>();

	/**
	 * 资源自均衡间隔时间<br>
	 */
	public static long selfRuleEquilibrateTime = 0;

	/**
	 * 自身标识<br>
	 */
	public static final String IDENTIFIER = "IDENTIFIER";

	/**
	 * 同步时间<br>
	 */
	public static final String SYNCHRONIZE_TIME = "SYNCHRONIZE_TIME";

	/**
	 * 资源|连接code<br>
	 */
	public static final String CONNECTION_CODE_FROM = "CONNECTION_CODE_FROM";

	/**
	 * 均衡到|连接code<br>
	 */
	public static final String CONNECTION_CODE_TO = "CONNECTION_CODE_TO";

	/**
	 * 均衡资源个数<br>
	 */
	public static final String EQUILIBRATE_NUMBER = "EQUILIBRATE_NUMBER";

	/**
	 * 均衡排除步长<br>
	 */
	public static final String EQUILIBRATE_OFFSET = "EQUILIBRATE_OFFSET";

	/**
	 * THREAD_PROCESS_SEQUENCE<br>
	 */
	public static final String THREAD_PROCESS_SEQUENCE = "THREAD_PROCESS_SEQUENCE";

	/**
	 * 表-词汇定义<br>
	 */
	public static final String TABLE_VOCABULARY = "VOCABULARY";

	/**
	 * 表-同步定义<br>
	 */
	public static final String TABLE_SYNERGY = "SYNERGY";

	/**
	 * 表-资源分解定义<br>
	 */
	public static final String TABLE_RESOURCE_DECOMPOSING = "RESOURCE_DECOMPOSING";

	/**
	 * 表-资源连接定义<br>
	 */
	public static final String TABLE_RESOURCE_CONNECTION = "RESOURCE_CONNECTION";

	/**
	 * 表-资源定义<br>
	 */
	public static final String TABLE_RESOURCE_DEFINITION = "RESOURCE_DEFINITION";

	/**
	 * 年标志<br>
	 */
	public static final String YEAR_ID = "YEAR_ID";

	/**
	 * 月标志<br>
	 */
	public static final String MONTH_ID = "MONTH_ID";

	/**
	 * 日标志<br>
	 */
	public static final String DAY_ID = "DAY_ID";

	/**
	 * 时间标志<br>
	 */
	public static final String TIME_ID = "TIME_ID";

	/**
	 * 时间顺序标志<br>
	 */
	public static final String TIME_ORDER = "TIME_ORDER";

	/**
	 * 时间顺序标志<br>
	 */
	public static final String TIME_ORDER_DESC = "DESC";

	/**
	 * 时间顺序标志<br>
	 */
	public static final String TIME_ORDER_ASC = "ASC";

	/**
	 * 加载词汇列表<br>
	 */
	public static void loadVocabulary() {
		// Any exception is logged and swallowed, so rows merged before the failure stay in the
		// map. Each row supplies a group key in column 11, a property name in column 12 and its
		// value in column 13.
		try {
			// This local list shadows the static field, which is why the map below is reached as
			// DispersedBasis.vocabularies.
			List<Object[]> vocabularies = null;
			// Every connection that getConnection opens is collected here so that the finally
			// block can close it whether or not the search succeeds.
			Map<String, Connection> connections = new HashMap<String, Connection>();
			try {
				// Only active rows are read (IS_ACTIVE='true'). The admin identifier is read from
				// the COMPASS_IDENTIFIER entry of parameter.properties, and element 0 of the
				// returned array holds the row list.
				Object[] results = DBSource.getInstance().search(
						"admin", null, null, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), DBSource.getInstance().getConnection(connections, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), TABLE_VOCABULARY, null), "COMPASS_IDENTIFIER", TABLE_VOCABULARY, new String(), new String("IS_ACTIVE='true'"), 0, 0, true);
				vocabularies = (ArrayList<Object[]>) results[0];
			} finally {
				DBSource.getInstance().closeConnections(connections);
			}
			// A null row list leaves the vocabulary map unchanged.
			if (vocabularies != null) {
				for (Object[] vocabulary : vocabularies) {
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("VOCABULARY LOAD[").append(TABLE_VOCABULARY).append("]: ").append(vocabulary[0]).append(", ").append(vocabulary[11]).append(", ").append(vocabulary[12]).append(", ").append(vocabulary[13]).toString());
					Properties vocables = new Properties();
					// Rows that share a group key are merged into one Properties, and a repeated
					// property name keeps the last value. For example, rows (A,x,1), (A,y,2) and
					// (A,x,3) give A={x=3, y=2}.
					if (DispersedBasis.vocabularies.containsKey((String) vocabulary[11])) {
						vocables = DispersedBasis.vocabularies.get((String) vocabulary[11]);
					}
					vocables.setProperty((String) vocabulary[12], (String) vocabulary[13]);
					DispersedBasis.vocabularies.put((String) vocabulary[11], vocables);
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}

	/**
	 * 加载资源定义列表<br>
	 */
	public static void loadResourceDefinitions() {
		// Same pattern as loadVocabulary. Errors are logged and swallowed, and each active
		// definition row is stored whole under a key built from columns 11 and 12.
		try {
			List<Object[]> resourceDefinitions = null;
			Map<String, Connection> connections = new HashMap<String, Connection>();
			try {
				Object[] results = DBSource.getInstance().search(
						"admin", null, null, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), DBSource.getInstance().getConnection(connections, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), TABLE_RESOURCE_DEFINITION, null), "COMPASS_IDENTIFIER", TABLE_RESOURCE_DEFINITION, new String(), new String("IS_ACTIVE='true'"), 0, 0, true);
				resourceDefinitions = (ArrayList<Object[]>) results[0];
			} finally {
				DBSource.getInstance().closeConnections(connections);
			}
			if (resourceDefinitions != null) {
				for (Object[] resourceDefinition : resourceDefinitions) {
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("RESOURCE_DEFINITION LOAD[").append(TABLE_RESOURCE_DEFINITION).append("]: ").append(resourceDefinition[0]).append(", ").append(resourceDefinition[11]).append(", ").append(resourceDefinition[12]).append(", ").append(resourceDefinition[13]).append(", ").append(resourceDefinition[14]).append(", ").append(resourceDefinition[15]).append(", ").append(resourceDefinition[16]).toString());
					// The key goes through getConnectionResourceId. Column 11 "ORD" and column 12
					// "ITEM" give "ORD_0.0.0_ITEM", because an identifier with no underscore gets
					// "_0.0.0" appended. A later row with the same key replaces the earlier one.
					DispersedBasis.resourceDefinitions.put(getConnectionResourceId(String.valueOf(resourceDefinition[11]), String.valueOf(resourceDefinition[12])), resourceDefinition);
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}

	/**
	 * 加载资源分解列表<br>
	 * ResourceDecomposing={connection_code, year_id, month_id, day_id}<br>
	 */
	public static void loadResourceDecomposings() {
		// For each active decomposition row, column 0 is the decomposing code, column 11 the
		// connection code, and columns 26, 27 and 28 the year, month and day ids, with null read
		// as 0. An exception on any row, including a non-numeric id in parseInt, ends the whole
		// loop through the outer catch.
		try {
			List<Object[]> resourceDecomposings = null;
			Map<String, Connection> connections = new HashMap<String, Connection>();
			try {
				Object[] results = DBSource.getInstance().search(
						"admin", null, null, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), DBSource.getInstance().getConnection(connections, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), TABLE_RESOURCE_DECOMPOSING, null), "COMPASS_IDENTIFIER", TABLE_RESOURCE_DECOMPOSING, new String(), new String("IS_ACTIVE='true'"), 0, 0, true);
				resourceDecomposings = (ArrayList<Object[]>) results[0];
			} finally {
				DBSource.getInstance().closeConnections(connections);
			}
			if (resourceDecomposings != null) {
				for (Object[] resourceDecomposing : resourceDecomposings) {
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("RESOURCE_DECOMPOSING LOAD[").append(TABLE_RESOURCE_DECOMPOSING).append("]: ").append(resourceDecomposing[0]).append(", ").append(resourceDecomposing[11]).append(", ").append((resourceDecomposing[26] != null ? resourceDecomposing[26] : "0")).append(", ").append((resourceDecomposing[27] != null ? resourceDecomposing[27] : "0")).append(", ").append((resourceDecomposing[28] != null ? resourceDecomposing[28] : "0")).toString());
					// Rows with the same connection code overwrite each other here, while their
					// partition identifiers still accumulate in resourceConnectionIds below.
					DispersedBasis.resourceDecomposings.put(String.valueOf(resourceDecomposing[11]), resourceDecomposing);
					List<String> connectionCodes = new ArrayList<String>();
					if (DispersedBasis.resourceConnectionIds.containsKey(String.valueOf(resourceDecomposing[11]))) {
						connectionCodes = DispersedBasis.resourceConnectionIds.get(String.valueOf(resourceDecomposing[11]));
					}
					// The partition identifier is code_year.month.day. Code "ORD" with year 2 and
					// null month and day gives "ORD_2.0.0". Duplicates are skipped.
					if (!connectionCodes.contains(resourceDecomposing[11] + "_" + (resourceDecomposing[26] != null ? resourceDecomposing[26] : "0") + "." + (resourceDecomposing[27] != null ? resourceDecomposing[27] : "0") + "." + (resourceDecomposing[28] != null ? resourceDecomposing[28] : "0"))) {
						connectionCodes.add(resourceDecomposing[11] + "_" + (resourceDecomposing[26] != null ? resourceDecomposing[26] : "0") + "." + (resourceDecomposing[27] != null ? resourceDecomposing[27] : "0") + "." + (resourceDecomposing[28] != null ? resourceDecomposing[28] : "0"));
						// The sort compares Strings, so "ORD_10.0.0" comes before "ORD_2.0.0".
						Collections.sort(connectionCodes);
					}
					DispersedBasis.resourceConnectionIds.put(String.valueOf(resourceDecomposing[11]), connectionCodes);
					// This has to run before loadResourceConnections, which looks the decomposing
					// code up here to find the key under which it stores its connections.
					DispersedBasis.decomposingCodeIds.put(String.valueOf(resourceDecomposing[0]), resourceDecomposing[11] + "_" + (resourceDecomposing[26] != null ? resourceDecomposing[26] : "0") + "." + (resourceDecomposing[27] != null ? resourceDecomposing[27] : "0") + "." + (resourceDecomposing[28] != null ? resourceDecomposing[28] : "0"));
					/* 加载资源连接列表 */
					loadResourceConnections(String.valueOf(resourceDecomposing[0]));
					// Definitions are always fetched for the code's default identifier
					// "code_0.0.0", whatever partition this row names.
					Map<String, Object[]> resourceDefinitions = DBSource.getInstance().getResourceDefinitions(getConnectionDefaultIdentifier(String.valueOf(resourceDecomposing[11])));
					if (resourceDefinitions != null) {
						// Every identifier gathered so far for this code is walked with the
						// current row's year, month and day. Entries already present for a
						// connection code are skipped inside loadConnectionResources, so repeating
						// an identifier adds nothing twice.
						for (String connectionCode : connectionCodes) {
							int dayId = resourceDecomposing[28] != null ? Integer.parseInt(String.valueOf(resourceDecomposing[28])) : 0;
							int monthId = resourceDecomposing[27] != null ? Integer.parseInt(String.valueOf(resourceDecomposing[27])) : 0;
							int yearId = resourceDecomposing[26] != null ? Integer.parseInt(String.valueOf(resourceDecomposing[26])) : 0;
							loadConnectionResources(connectionCode, yearId, monthId, dayId, resourceDefinitions);
						}
					}
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}

	/**
	 * 加载资源连接列表<br>
	 */
	public static void loadResourceConnections(String decomposingCode) {
		// Keeps only the active connection rows of this decomposing code whose column 13 is "DB"
		// and for which DBSource can open a connection. They are stored by code (column 0) and as
		// a list under the code's partition identifier.
		try {
			List<Object[]> resourceConnections = null;
			Map<String, Connection> connections = new HashMap<String, Connection>();
			try {
				Object[] results = DBSource.getInstance().search(
						"admin", null, null, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), DBSource.getInstance().getConnection(connections, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), TABLE_RESOURCE_CONNECTION, null), "COMPASS_IDENTIFIER", TABLE_RESOURCE_CONNECTION, new String(), new String(new StringBuilder("DECOMPOSING_CODE='").append(decomposingCode).append("' AND IS_ACTIVE='true'").toString()), 0, 0, true);
				resourceConnections = (ArrayList<Object[]>) results[0];
			} finally {
				// This closes the admin connection. The same map is then reused to collect the
				// connections opened to test each row.
				DBSource.getInstance().closeConnections(connections);
			}
			List<Object[]> resultConnections = new ArrayList<Object[]>();
			if (resourceConnections != null) {
				for (Object[] resourceConnection : resourceConnections) {
					// Calling equals on the literal also treats a null column 13 as not "DB".
					if (!"DB".equals(resourceConnection[13])) {
						continue;
					}
					Connection connection = DBSource.getInstance().getConnection(connections, resourceConnection);
					if (connection != null) {
						resultConnections.add(resourceConnection);
						DispersedBasis.resourceConnectionsByCode.put(String.valueOf(resourceConnection[0]), resourceConnection);
					}
				}
				// The connections opened only to test them go back to their pools.
				DBSource.getInstance().closeConnections(connections);
			}
			// The list is stored even when it is empty, so a later loadConnectionResources for
			// this identifier finds no connections instead of no entry.
			DispersedBasis.resourceConnectionsById.put(DispersedBasis.decomposingCodeIds.get(decomposingCode), resultConnections);
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}

	/**
	 * 加载资源连接资源列表<br>
	 */
	public static void loadConnectionResources() {
		// Nothing is loaded here directly. One ConnectionResourceLoader task is queued per
		// connection code, identified by IDENTIFIER. The key set is copied to an array first, so
		// later changes to the map cannot disturb the loop.
		try {
			for (Object resourceId : DispersedBasis.resourceConnectionIds.keySet().toArray()) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("CODE", new StringBuilder("connection.resource.load.process:").append(resourceId).toString());
				parameters.put("THREAD_PROCESS_CLASS", ConnectionResourceLoader.class.getName());
				parameters.put(DispersedBasis.IDENTIFIER, String.valueOf(resourceId));
				Processor.receive(parameters);
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}

	/**
	 * 加载资源连接资源列表<br>
	 */
	public static void loadConnectionResources(String connectionId, int yearId, int monthId, int dayId, Map<String, Object[]> resourceDefinitions) {
		// Precondition: connectionId must already have an entry in resourceConnectionsById, filled
		// by loadResourceConnections. For each stored connection, each definition name and each
		// time slot, one entry {CONNECTION_ID, RESOURCE_NAME, CONNECTION_CODE, RECORD_NUMBER} is
		// ensured in connectionResources.
		List<Object[]> resourceConnections = DispersedBasis.resourceConnectionsById.get(connectionId);
		for (Object[] resourceConnection : resourceConnections) {
			for (Object resourceName : resourceDefinitions.keySet().toArray()) {
				Object[] resourceDefinition = resourceDefinitions.get(resourceName);
				// Slot count: dayId > 0 gives 24, otherwise monthId > 0 gives 31, otherwise yearId
				// > 0 gives 12, and all zero gives 1. With dayId=5 the slots are ITEM_0 to
				// ITEM_23, while a count of 1 keeps the bare name ITEM.
				int countNumber = 1;
				if (dayId > 0) {
					countNumber = 24;
				} else if (monthId > 0) {
					countNumber = 31;
				} else if (yearId > 0) {
					countNumber = 12;
				}
				for (int i = 0; i < countNumber; i++) {
					List<Map<String, String>> connectionResources = new ArrayList<Map<String, String>>();
					// connectionId already contains an underscore, so the key is used unchanged,
					// as in "ORD_2.0.0_ITEM_3".
					if (DispersedBasis.connectionResources.containsKey(getConnectionResourceId(connectionId, getConnectionResourceName(String.valueOf(resourceName), countNumber, i)))) {
						connectionResources = DispersedBasis.connectionResources.get(getConnectionResourceId(connectionId, getConnectionResourceName(String.valueOf(resourceName), countNumber, i)));
					}
					boolean isLoaded = false;
					for (Map<String, String> connectionResource : connectionResources) {
						// Entries are matched by connection code, so each slot and connection pair
						// is counted once, however often this method is called.
						if (connectionResource.get("CONNECTION_CODE").equals(String.valueOf(resourceConnection[0]))) {
							isLoaded = true;
							break;
						}
					}
					if (!isLoaded) {
						Map<String, String> connectionResource = new HashMap<String, String>();
						connectionResource.put("CONNECTION_ID", connectionId);
						connectionResource.put("RESOURCE_NAME", getConnectionResourceName(String.valueOf(resourceName), countNumber, i));
						connectionResource.put("CONNECTION_CODE", String.valueOf(resourceConnection[0]));
						// The count comes from a live COUNT query on that connection, and
						// checkRecordNumber yields 0 when it cannot connect or the query fails.
						connectionResource.put("RECORD_NUMBER", String.valueOf(checkRecordNumber(connectionId, getConnectionResourceName(String.valueOf(resourceName), countNumber, i), String.valueOf(resourceConnection[0]), resourceDefinition)));
						connectionResources.add(connectionResource);
						NumericalComparator numericalComparator = NumericalComparator.getInstance();
						numericalComparator.setReverse(false);
						numericalComparator.setKeys(new String[] { "RECORD_NUMBER" });
						// Each insertion re-sorts the list ascending by RECORD_NUMBER, so index 0
						// always holds the least-filled connection. The comparator is configured
						// just before each use.
						Collections.sort(connectionResources, numericalComparator);
						// A list that was already stored is changed in place. Only a new list has
						// to be put into the map.
						if (!DispersedBasis.connectionResources.containsKey(getConnectionResourceId(connectionId, getConnectionResourceName(String.valueOf(resourceName), countNumber, i)))) {
							DispersedBasis.connectionResources.put(getConnectionResourceId(connectionId, getConnectionResourceName(String.valueOf(resourceName), countNumber, i)), connectionResources);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取资源连接-资源列表<br>
	 */
	public static List<Map<String, String>> getConnectionResourceList(String resourceId) {
		// When no list is stored yet, a queued loader gets one 10 ms chance to store it before the
		// second lookup. After that an empty list is returned that is not in the map, so changes
		// to it are lost unless the caller stores it.
		if (DispersedBasis.connectionResources.get(resourceId) == null) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			}
		}
		return DispersedBasis.connectionResources.get(resourceId) != null ? DispersedBasis.connectionResources.get(resourceId) : new ArrayList<Map<String, String>>();
	}

	/**
	 * 登记资源连接记录数<br>
	 */
	public static void buildConnectionResourceList(String connectionId, String resourceName, String connectionCode) throws Exception {
		// Adds one to the RECORD_NUMBER of this connection code's entry, or appends a new entry
		// with 1. An entry holding "7" becomes "8", and a blank or missing value becomes "1". The
		// list is not re-sorted.
		List<Map<String, String>> connectionResourceList = getConnectionResourceList(getConnectionResourceId(connectionId, resourceName));
		boolean isExist = false;
		Map<String, String> connectionResource = new HashMap<String, String>();
		for (Map<String, String> connectionLink : connectionResourceList) {
			if (connectionCode.equals(connectionLink.get("CONNECTION_CODE"))) {
				connectionResource = connectionLink;
				isExist = true;
				break;
			}
		}
		connectionResource.put("CONNECTION_CODE", connectionCode);
		// A non-numeric stored count makes parseInt throw, and the exception reaches the caller.
		connectionResource.put("RECORD_NUMBER", (connectionResource.get("RECORD_NUMBER") != null && connectionResource.get("RECORD_NUMBER").trim().length() > 0) ? String.valueOf(Integer.parseInt(connectionResource.get("RECORD_NUMBER").trim()) + 1) : "1");
		if (!isExist) {
			connectionResourceList.add(connectionResource);
		}
		// The list is stored under the identifier it was read from. This stores a list found
		// through the wait-then-empty path for the first time.
		connectionResources.put(getConnectionResourceId(connectionId, resourceName), connectionResourceList);
	}

	/**
	 * 获取资源连接代码<br>
	 */
	public static String getConnectionResourceCode(String connectionCode, String resourceName) {
		// Connection code "C1" and resource "ITEM" give "C1_ITEM". A null code gives "null_ITEM".
		return new StringBuilder(String.valueOf(connectionCode)).append("_").append(resourceName).toString();
	}

	/**
	 * 获取资源连接标识<br>
	 */
	public static String getConnectionResourceId(String connectionId, String resourceName) {
		// "ORD" with "ITEM" gives "ORD_0.0.0_ITEM", and "ORD_2.0.0" with "ITEM" gives
		// "ORD_2.0.0_ITEM".
		return new StringBuilder(String.valueOf(getConnectionIdentifier(connectionId))).append("_").append(resourceName).toString();
	}

	/**
	 * 获取资源连接名称<br>
	 */
	public static String getConnectionResourceName(String resourceName, int countNumber, int countIndex) {
		// With a count of 1 the name is unchanged. A count of 24 with index 3 gives "ITEM_3".
		return new StringBuilder(String.valueOf(resourceName)).append((countNumber > 1) ? new StringBuilder("_").append(countIndex).toString() : "").toString();
	}

	/**
	 * 返回数据记录个数<br>
	 */
	private static int checkRecordNumber(String connectionId, String resourceName, String connectionCode, Object[] resourceDefinition) {
		Map<String, Connection> connections = new HashMap<String, Connection>();
		// The query counts the first defined field when there is one and its type is not BLOB or
		// CLOB, and otherwise counts all rows. Counting a column skips rows whose value is NULL.
		// Column 3 of the definition holds the field names and column 4 their java.sql.Types
		// codes.
		String sql = new StringBuilder("SELECT COUNT(").append((resourceDefinition[3] != null && ((String[]) resourceDefinition[3]).length > 0 && resourceDefinition[4] != null && java.sql.Types.BLOB != ((int[]) resourceDefinition[4])[0] && java.sql.Types.CLOB != ((int[]) resourceDefinition[4])[0]) ? ((String[]) resourceDefinition[3])[0] : "*").append(") RECORD_NUMBER FROM ").append(resourceName).toString();
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			Connection connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionCode);
			// With no connection, with an exception, and with an empty result, the method returns
			// 0.
			if (connection == null) {
				return 0;
			}
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
			if (resultSet.next()) {
				return resultSet.getInt("RECORD_NUMBER");
			}
		} catch (Exception e) {
			DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, new StringBuilder("DispersedBasis's checkRecordNumber[]: ")
			.append("connectionId->").append(connectionId)
			.append(", resourceName->").append(resourceName)
			.append(", connectionCode->").append(connectionCode)
			.append(", sql->").append(sql).toString());
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			}
			// Connections opened here are closed whether the count succeeded or not.
			DBSource.getInstance().closeConnections(connections);
		}
		return 0;
	}

	/**
	 * 执行均衡<br>
	 */
	public static void equilibrateResource(String connectionId, String resourceName, String connectionCodeFrom, String connectionCodeTo, int equilibrateNumber, int equilibrateOffset, int resourceSequence, int threadSequence, int threadNumber) {
		// Source and target connections share the connections map, so commits, rollback and close
		// cover them together. equilibrateNumber is passed in but not read in this body.
		Map<String, Connection> connections = new HashMap<String, Connection>();
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String[] connectionCodeToCodes = connectionCodeTo.split(",");
			// S is the number of synergy addresses, including the local one. It spaces out the
			// start rows and sets the stride.
			int maxResourceSequence = DispersedSynergy.synergies.size();
			List<Map<String, String>> connectionResourceToList = new ArrayList<Map<String, String>>();
			List<Map<String, String>> connectionResourceList = getConnectionResourceList(getConnectionResourceId(connectionId, resourceName));
			for (Map<String, String> connectionResource : connectionResourceList) {
				for (String connectionCodeToCode : connectionCodeToCodes) {
					// A target is an entry whose CONNECTION_CODE is one of the codes asked for.
					if (connectionCodeToCode.equals(connectionResource.get("CONNECTION_CODE"))) {
						connectionResourceToList.add(connectionResource);
						break;
					}
				}
			}
			Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resourceName);
			// Columns 3 and 4 of the definition give the field names and java.sql.Types codes that
			// loadSimpleRecord uses to read each row.
			String[] fields = (String[]) resourceDefinition[3];
			int[] types = (int[]) resourceDefinition[4];
			String sql = new StringBuilder("SELECT * FROM ").append(resourceName).toString();
			// The active filter is added only when the second defined field is named IS_ACTIVE.
			if (fields.length > 1 && "IS_ACTIVE".equals(fields[1])) {
				sql = new StringBuilder(sql).append(" WHERE IS_ACTIVE = 'true'").toString();
			}
			// Ordering by CODE gives every worker the same row numbering, which the position
			// arithmetic below relies on.
			sql = new StringBuilder(sql).append(" ORDER BY CODE").toString();
			Connection connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionCodeFrom);
			// resourceName is spliced into the SQL text, so it is first checked against the source
			// connection's table list.
			if (!isResourceTable(connection, resourceName)) {
				throw new SQLException(new StringBuilder("Unknown resource: ").append(resourceName).toString());
			}
			// A scroll-insensitive result set is needed because the rows are reached with
			// absolute() instead of next().
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (String connectionCodeToCode : connectionCodeToCodes) {
				// Each target connection is opened up front so that it sits in the map that the
				// commits and the rollback act on.
				DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionCodeToCode);
			}
			resultSet = statement.executeQuery(sql);
			List<Object[]> resourceRecordList = new ArrayList<Object[]>();
			// First row position = resourceSequence + S*(threadSequence-1). With S=3,
			// resourceSequence 2 and threadSequence 1 it is 2. Thread 2 of the same peer starts at
			// 5.
			int nextPosition = resourceSequence + maxResourceSequence * (threadSequence - 1);
			if (resultSet.absolute(nextPosition)) {
				resourceRecordList.add(DBSource.getInstance().loadSimpleRecord(resultSet, fields, types));
				// Each later row is reached by a stride of S*threadNumber + equilibrateOffset.
				// With S=3, threadNumber=2 and offset 4, the stride is 10, so rows 2, 12, 22 and
				// so on are read until absolute() returns false past the end.
				nextPosition += maxResourceSequence * threadNumber + equilibrateOffset;
				while (resultSet.absolute(nextPosition)) {
					resourceRecordList.add(DBSource.getInstance().loadSimpleRecord(resultSet, fields, types));
					nextPosition += maxResourceSequence * threadNumber + equilibrateOffset;
				}
			}
			// All chosen rows are already copied, so the cursor is released before any insert or
			// delete runs.
			resultSet.close();
			int batchNumber = 0;
			for (Object[] resourceRecord : resourceRecordList) {
				// Each record goes to the target with the lowest in-memory count. That count rises
				// after every insert, so the records spread across the targets. If no target code
				// matches, null comes back and the first record raises an exception, which leads
				// to the rollback below.
				Map<String, String> connectionResource = getConnectionResource(connectionId, resourceName, connectionResourceToList);
				equilibrateResource(connectionId, DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionResource.get("CONNECTION_CODE")), resourceRecord, fields, resourceName, connectionResource.get("CONNECTION_CODE"), connectionResource, statement);
				batchNumber++;
				// BATCH_NUMBER is read for every record. With 25 records and a batch of 10,
				// commits come after records 10 and 20, and the final 5 are committed below.
				if (batchNumber >= Parameter.getIntItem("systematism", "conf", "parameter.properties", "BATCH_NUMBER")) {
					DBSource.getInstance().commitConnections(connections);
					batchNumber = 0;
				}
			}
			if (batchNumber > 0) {
				DBSource.getInstance().commitConnections(connections);
				batchNumber = 0;
			}
		} catch (Exception e) {
			// Only the current batch is undone. Batches committed earlier remain, and the
			// RECORD_NUMBER values already raised in memory are not reset.
			DBSource.getInstance().rollbackConnections(connections);
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			}
			DBSource.getInstance().closeConnections(connections);
		}
	}

	/**
	 * 判断资源是否为连接中已有的表<br>
	 */
	private static boolean isResourceTable(Connection connection, String resourceName) throws SQLException {
		// An empty or null name is never treated as a table.
		if (resourceName == null || resourceName.length() == 0) {
			return false;
		}
		DatabaseMetaData metaData = connection.getMetaData();
		// The name is case-folded the way the database stores identifiers, so that the metadata
		// lookup can find it.
		String pattern = metaData.storesUpperCaseIdentifiers() ? resourceName.toUpperCase() : (metaData.storesLowerCaseIdentifiers() ? resourceName.toLowerCase() : resourceName);
		ResultSet tables = metaData.getTables(null, null, pattern, null);
		try {
			while (tables.next()) {
				// In getTables '_' and '%' act as wildcards, so "ITEM_3" could also match
				// "ITEMA3". Only an exact name, ignoring case, counts.
				if (resourceName.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
					return true;
				}
			}
		} finally {
			tables.close();
		}
		return false;
	}

	/**
	 * 执行排序获取<br>
	 */
	private static Map<String, String> getConnectionResource(String connectionId, String resourceName, List<Map<String, String>> connectionResourceToList) throws Exception {
		// Sorts the caller's list in place, ascending by RECORD_NUMBER, and returns the first
		// entry, or null if the list is empty. Collections.sort is stable, so with equal counts
		// the entry that came first wins.
		NumericalComparator numericalComparator = NumericalComparator.getInstance();
		numericalComparator.setReverse(false);
		numericalComparator.setKeys(new String[] { "RECORD_NUMBER" });
		Collections.sort(connectionResourceToList, numericalComparator);
		if (connectionResourceToList.size() > 0) {
			return connectionResourceToList.get(0);
		}
		return null;
	}

	/**
	 * 执行均衡<br>
	 */
	private static void equilibrateResource(String connectionId, Connection connection, Object[] resourceRecord, String[] fields, String resourceName, String connectionCode, Map<String, String> connectionResource, Statement statement) throws Exception {
		// The record's values are matched to field names by position, so resourceRecord[i] belongs
		// to fields[i]. CONNECTION_CODE is then set to the target code.
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
		Map<String, Object> value = new HashMap<String, Object>();
		for (int i = 0; i < fields.length; i++) {
			value.put(fields[i], resourceRecord[i]);
		}
		value.put("CONNECTION_CODE", connectionCode);
		values.add(value);
		DBSource.getInstance().build(connectionId, resourceName, connectionCode, connection, values);
		// The target entry's record count is bumped after the insert.
		int recordNumber = Integer.parseInt(String.valueOf(connectionResource.get("RECORD_NUMBER")));
		connectionResource.put("RECORD_NUMBER", String.valueOf(recordNumber + 1));
		// The row is removed from the source through the statement's own connection, which joins
		// the same commit or rollback as the insert. record[0] is taken as the CODE value, which
		// holds only if CODE is the first defined field.
		String sql = new StringBuilder("DELETE FROM ").append(resourceName).append(" WHERE CODE=?").toString();
		PreparedStatement preparedStatement = statement.getConnection().prepareStatement(sql);
		try {
			preparedStatement.setString(1, String.valueOf(resourceRecord[0]));
			// The delete runs only after build has returned, so a failed insert leaves the source
			// row in place.
			preparedStatement.executeUpdate();
		} finally {
			preparedStatement.close();
		}
	}

	/**
	 * 发起均衡调用<br>
	 */
	public static void equilibrateResourceCall(String connectionId, String resourceName, String connectionCodeFrom, String connectionCodeTo, int totalRecordNumber, int equilibrateTotalNumber) throws Exception {
		// With one address or none, no call is made.
		Object[] addresses = DispersedSynergy.synergies.keySet().toArray();
		if (addresses.length <= 1) {
			return;
		}
		// The rows to move are split among the peers other than this host, rounded up by one. A
		// total of 100 with 5 addresses gives 100/4+1 = 26.
		int equilibrateNumber = equilibrateTotalNumber / (addresses.length - 1) + 1;
		// This gives the extra row gap added to each worker's stride, so 1000 rows with 100 to
		// move gives 10. An equilibrateTotalNumber of 0 throws ArithmeticException to the caller.
		int equilibrateOffset = totalRecordNumber / equilibrateTotalNumber;
		Map<String, String> uriParameters = new HashMap<String, String>();
		uriParameters.put("CONNECTION_ID", connectionId);
		uriParameters.put("RESOURCE_NAME", resourceName);
		uriParameters.put(DispersedBasis.CONNECTION_CODE_FROM, connectionCodeFrom);
		uriParameters.put(DispersedBasis.CONNECTION_CODE_TO, connectionCodeTo);
		uriParameters.put(DispersedBasis.EQUILIBRATE_NUMBER, String.valueOf(equilibrateNumber));
		uriParameters.put(DispersedBasis.EQUILIBRATE_OFFSET, String.valueOf(equilibrateOffset));
		int resourceSequence = 1;
		// Remote peers are numbered from 1 in key order, and the local host address is skipped.
		// For addresses [A, local, B], A gets 1 and B gets 2.
		for (Object address : addresses) {
			if (InetAddress.getLocalHost().getHostAddress().equals(String.valueOf(address))) {
				continue;
			}
			uriParameters.put("RESOURCE_SEQUENCE", String.valueOf(resourceSequence));
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("CODE", new StringBuilder("resource.equilibrate.call.process:").append(address).toString());
			parameters.put("THREAD_PROCESS_CLASS", SynergySynchronizer.class.getName());
			parameters.put("HTTP_METHOD", "GET");
			parameters.put("BUDDLE_ID", "hinge");
			parameters.put("CATALOG_ID", "resource.equilibrate.call.process");
			// The uriParameters map is shared by all peers and only RESOURCE_SEQUENCE changes. The
			// URI parameter text is built from it inside the same iteration.
			parameters.put("URI_PARAMETER", SynergySynchronizer.getUriParameter(uriParameters));
			parameters.put("ADDRESS", (String) address);
			Processor.receive(parameters);
			resourceSequence++;
		}
	}

	/**
	 * 执行均衡调用<br>
	 */
	public static void equilibrateResourceRespond(String connectionId, String resourceName, String connectionCodeFrom, String connectionCodeTo, int equilibrateNumber, int equilibrateOffset, int resourceSequence) throws Exception {
		try {
			Object[] keys = DispersedBasis.resourceDefinitions.keySet().toArray();
			// Worker count = THREAD_PROCESS_NUMBER/100, with at least 1. A value of 250 gives 2,
			// and 50 gives 0, which is raised to 1.
			int threadNumber = (Parameter.getIntItem("systematism", "conf", "parameter.properties", "THREAD_PROCESS_NUMBER")/100) > 0 ? Parameter.getIntItem("systematism", "conf", "parameter.properties", "THREAD_PROCESS_NUMBER")/100 : 1;
			for (Object key : keys) {
				Object[] resourceDefinition = DispersedBasis.resourceDefinitions.get(key);
				// One batch of workers is queued once a definition flagged true in column 16 is
				// found; the batch carries the connection and resource asked for, and only the
				// thread sequence varies.
				if (Boolean.parseBoolean(String.valueOf(resourceDefinition[16]))) {
					for (int i = 1; i <= threadNumber; i++) {
						Map<String, Object> parameters = new HashMap<String, Object>();
						parameters.put("CODE", new StringBuilder("resource.equilibrate.respond.process:").append(i).toString());
						parameters.put("THREAD_PROCESS_CLASS", ResourceEquilibrater.class.getName());
						parameters.put("CONNECTION_ID", connectionId);
						parameters.put("RESOURCE_NAME", resourceName);
						parameters.put(DispersedBasis.CONNECTION_CODE_FROM, connectionCodeFrom);
						parameters.put(DispersedBasis.CONNECTION_CODE_TO, connectionCodeTo);
						parameters.put(DispersedBasis.EQUILIBRATE_NUMBER, String.valueOf(equilibrateNumber));
						parameters.put(DispersedBasis.EQUILIBRATE_OFFSET, String.valueOf(equilibrateOffset));
						parameters.put("RESOURCE_SEQUENCE", String.valueOf(resourceSequence));
						parameters.put("THREAD_PROCESS_NUMBER", String.valueOf(threadNumber));
						// The thread sequence runs from 1 to the worker count. It becomes
						// threadSequence in equilibrateResource and so sets each worker's first
						// row.
						parameters.put(DispersedBasis.THREAD_PROCESS_SEQUENCE, String.valueOf(i));
						Processor.receive(parameters);
					}
					// Without a flagged definition no worker is queued.
					break;
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
	}

	/**
	 * 获取默认连接标识：CODE_0.0.0<br>
	 */
	public static String getConnectionDefaultIdentifier(String connectionId) {
		// The part before the first underscore at a position above 0 is kept, then "_0.0.0" is
		// added. "ORD_2.0.0" gives "ORD_0.0.0", as does "ORD". A leading underscore is kept, so
		// "_X" gives "_X_0.0.0".
		if (connectionId.indexOf("_") > 0) {
			connectionId = connectionId.substring(0, connectionId.indexOf("_"));
		}
		return new StringBuilder(String.valueOf(connectionId)).append("_").append("0").append(".").append("0").append(".").append("0").toString();
	}

	/**
	 * 获取连接标识：CODE_0.0.0<br>
	 */
	public static String getConnectionIdentifier(String connectionId) {
		return getConnectionIdentifier(connectionId, 0, 0, 0);
	}

	/**
	 * 获取连接标识：CODE_年.月.日<br>
	 */
	public static String getConnectionIdentifier(String connectionId, int yearId, int monthId, int dayId) {
		// The suffix is added only when no underscore appears past position 0. "ORD" with 2,0,0
		// gives "ORD_2.0.0", while "ORD_5.0.0" is returned unchanged and the numbers are ignored.
		if (connectionId.indexOf("_") <= 0) {
			connectionId = new StringBuilder(String.valueOf(connectionId)).append("_").append(yearId).append(".").append(monthId).append(".").append(dayId).toString();
		}
		return connectionId;
	}

	/**
	 * 获取资源标识：CODE<br>
	 */
	public static String getResourceIdentifier(String connectionId) {
		// Cuts at the first underscore past position 0, so "ORD_2.0.0" gives "ORD". An id without
		// one comes back unchanged.
		if (connectionId.indexOf("_") > 0) {
			return connectionId.substring(0, connectionId.indexOf("_"));
		}
		return connectionId;
	}

}
