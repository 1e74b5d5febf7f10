/*
 * Keeps an in-memory copy of database table rows, grouped per connection and table into lists
 * keyed by index values, and shares those rows among cluster nodes. Loading is queued as task
 * maps, one per definition and thread, that carry exactly the arguments the eight-argument
 * loadResource takes. In distributed mode a node claims a row by writing its host address into
 * ADDRESS and reads only positions derived from its ruled sequence; in other modes a node reads
 * every row, split among its threads. ruleResourceSequence agrees that sequence with peer nodes
 * before distributed loaders are queued, equilibrateResource gives back rows above the cluster
 * average, and synchronizeReplica with recordResource keeps replica copies equal. The static
 * fields are shared state, and the two methods that fill resourceRecords are synchronized on the
 * class.
 */
package com.norvono.dirigible.hold.distribution;

import com.norvono.compass.buddle.Processor;
import com.norvono.compass.processor.thread.ResourceLoader;
import com.norvono.compass.processor.thread.SynergySynchronizer;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.DatasetRecord;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.comparator.UniversalComparator;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * 硬件资源管理器
 */
public class DispersedResource {
	/** 资源规则序号（-1:不可用节点） */
	public static int resourceSequence = 0;
	/** 资源规则计划序号 */
	public static int resourceSequenceByPlan = 0;
	/** 资源最大规则序号 */
	public static int maxResourceSequence = 0;
	/** 本节点规则同步时间 */
	public static long selfRuleSequenceTime = 0L;
	/** 最近规则同步时间 */
	public static long lastRuleSequenceTime = 0L;
	/** 启动时是否已加载硬件资源标志 */
	public static boolean isLoadResource = false;
	/** 结构：{连接及数据集资源标识:{索引值:检索记录集合}} */
	public static Map<String,Map<String,List<Object[]>>> resourceRecords 
								= new HashMap<String,Map<String,List<Object[]>>>();
	/** 分布式方式下已装载记录数 */
	public static int distributedLoadNumber = 0;
	/** 资源序号参数名称 */
	public static final String RESOURCE_SEQUENCE = "RESOURCE_SEQUENCE";
	/** 检索字段集合字段名称 */
	public static final String RESOURCE_KEYWORD = "RESOURCE_KEYWORD";
	/** 检索字段内容字段名称 */
	public static final String RESOURCE_CONTENT = "RESOURCE_CONTENT";
	/** 资源数据记录型节点字段名称 */
	public static final String DATASET_NODE = "DATASET_NODE";
	/** 资源数据包含字段字段名称 */
	public static final String DATASET_FIELD = "DATASET_FIELD";
	/** 操作名称字段名称 */
	public static final String OPERATION_NAME = "OPERATION_NAME";
	/** 索引字段字段名称 */
	public static final String INDEX_FIELD = "INDEX_FIELD";
	/** 排序位置字段名称 */
	public static final String SORT_POSITION = "SORT_POSITION";
	/** 负载方式字段名称 */
	public static final String LOAD_MODE = "LOAD_MODE";
	/** 负载方式：分布式 */
	public static final String LOAD_MODE_DISTRIBUTED = "distributed";
	/** 累计已装载记录数字段名称 */
	public static final String DISTRIBUTED_LOAD_NUMBER = "DISTRIBUTED_LOAD_NUMBER";
	/** 负载方式：数据复制 */
	public static final String LOAD_MODE_REPLICA = "replica";
	/** 已清理的标志字段名称 */
	public static final String IS_CLEANED = "IS_CLEANED";
	
	/**
	 * 装载硬件资源
	 */
	@SuppressWarnings("unchecked")
	public static void loadResource() {
		// 记录系统最近规则同步时间
		lastRuleSequenceTime = System.currentTimeMillis();
		// lastRuleSequenceTime, set just above, is what waitLastByHotDelay waits on; it is stamped
		// before the try, so a failure below still lets that wait end after the delay.
		try {
			Object[] resourceDefinitionCodes = DispersedBasis.resourceDefinitions.keySet().toArray();
			// Loader threads per definition are THREAD_PROCESS_NUMBER divided by 100 in integer
			// arithmetic, with a floor of one: 250 gives 2, while 50 gives 0 and so falls back to
			// 1.
			int threadResourceLoaderNumber = Parameter.getIntItem(
					"systematism", "conf", "parameter.properties", 
					"THREAD_PROCESS_NUMBER")/100 > 0 
					? Parameter.getIntItem(
							"systematism", "conf", "parameter.properties", 
							"THREAD_PROCESS_NUMBER")/100 
					: 1;
			for (Object resourceDefinitionCode : resourceDefinitionCodes) {
				Object[] resourceDefinitionRecord 
						= DispersedBasis.resourceDefinitions.get(resourceDefinitionCode);
				// Column 16 of a definition, read as a boolean, decides whether it is loaded here;
				// any text other than "true", ignoring case, parses as false and skips the
				// definition.
				if (Boolean.parseBoolean(String.valueOf(resourceDefinitionRecord[16]))) {
					// One task is queued per thread with THREAD_PROCESS_SEQUENCE running from 1 to
					// N; that sequence together with THREAD_PROCESS_NUMBER lets each task take a
					// disjoint slice of rows in the eight-argument loadResource.
					for (int loopIndex=1;loopIndex<=threadResourceLoaderNumber;loopIndex++) {
						Map<String,Object> threadResourceLoaderItem = new HashMap<String,Object>();
						// The task CODE joins the definition code and the thread sequence with a
						// colon, so the tasks of one definition get distinct codes such as X:1 and
						// X:2.
						threadResourceLoaderItem.put("CODE", String.valueOf(resourceDefinitionRecord[0])
								.concat(":").concat(String.valueOf(loopIndex)));
						threadResourceLoaderItem.put("THREAD_PROCESS_CLASS", 
								ResourceLoader.class.getName());
						threadResourceLoaderItem.put(DispersedResource.LOAD_MODE, 
								String.valueOf(resourceDefinitionRecord[17]));
						threadResourceLoaderItem.put(DispersedResource.INDEX_FIELD, 
								String.valueOf(resourceDefinitionRecord[14]));
						threadResourceLoaderItem.put(DispersedResource.SORT_POSITION, 
								String.valueOf(resourceDefinitionRecord[15]));
						threadResourceLoaderItem.put("CONNECTION_ID", 
								String.valueOf(resourceDefinitionRecord[11]));
						threadResourceLoaderItem.put("RESOURCE_NAME", 
								String.valueOf(resourceDefinitionRecord[12]));
						threadResourceLoaderItem.put("THREAD_PROCESS_NUMBER", 
								String.valueOf(threadResourceLoaderNumber));
						// IS_CLEANED false marks a first load: distributed mode then applies no
						// ADDRESS filter, and other modes are not turned away at the start of the
						// loader.
						threadResourceLoaderItem.put(DispersedResource.IS_CLEANED, 
								Boolean.FALSE.toString());
						threadResourceLoaderItem.put("THREAD_PROCESS_SEQUENCE", 
								String.valueOf(loopIndex));
						// THREAD_PROCESS_CLASS names ResourceLoader as the class meant to run this
						// task map.
						Processor.receive(threadResourceLoaderItem);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop and is only logged, so definitions after the failing one
			// are not queued.
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		}
	}
	
	/**
	 * 装载硬件资源
	 * 
	 * @param loadMode 负载方式
	 * @param indexField 索引字段
	 * @param sortPosition 排序位置
	 * @param connectionIdentifier 连接标识
	 * @param tableName 表名
	 * @param resourceProcessSequence 资源处理序号
	 * @param resourceThreadNumber 资源处理线程数量
	 * @param isCleaned 是否已清理
	 */
	@SuppressWarnings("unchecked")
	public static void loadResource(String loadMode,String indexField,String sortPosition,
			String connectionIdentifier,String tableName,int resourceProcessSequence,
			int resourceThreadNumber,boolean isCleaned) {
		// In any mode other than distributed, a cleaned reload has nothing to do and returns at
		// once; distributed mode continues for both first loads and cleaned reloads.
		if (!LOAD_MODE_DISTRIBUTED.equals(loadMode)) {
			if (isCleaned)  return;
		}
		
		// SORT_POSITION is a comma list of integer column positions, so "2,0" becomes {2, 0}; a
		// null or blank value leaves sortPositionIndexes null and the index lists keep insertion
		// order. A non-numeric item throws NumberFormatException here, outside the try, so it
		// reaches the caller.
		String[] sortPositionItems = null;
		// 判断排序字段定义
		if (sortPosition!=null 
				&& sortPosition.trim().length()>0) 
			sortPositionItems = sortPosition.split(",");
		int[] sortPositionIndexes = null;
		// 标记排序字段索引值
		if (sortPositionItems!=null 
				&& sortPositionItems.length>0) {
			sortPositionIndexes = new int[sortPositionItems.length];
			for (int indexIndex=0;indexIndex<sortPositionItems.length;indexIndex++) {
				sortPositionIndexes[indexIndex] 
						= Integer.parseInt(sortPositionItems[indexIndex]);
			}
		}
		
		// Connections for this call are kept in a local pool map that commitConnections and
		// closeConnections act on as a whole.
		Map<String,Connection> connectionPool = new HashMap<String,Connection>();
		// The identifier is resolved through DispersedBasis before it is used for the definition
		// lookup, the connection list and the pool.
		connectionIdentifier = DispersedBasis.getConnectionDefaultIdentifier(connectionIdentifier);
		Statement statement = null;
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement indexPStat = null;
		try {
			// 加载数据集定义信息
			Object[] resourceDefinitionRecord 
								= DBSource.getInstance().getResourceDefinition(connectionIdentifier, 
										tableName);
			// Definition slots 3 and 4 hold the column names and their matching type codes; both
			// arrays are passed together to loadSimpleRecord to build each record.
			String[] connectionResourceFields = (String[])resourceDefinitionRecord[3];
			int[] connectionResourceTypes = (int[])resourceDefinitionRecord[4];
				
			// 分解索引字段集合并映射字段序号
			String[] connectionResourceIndexItems = indexField.split(";");
			// INDEX_FIELD holds index groups split by ';', each a comma list of column names,
			// turned here into column positions: with columns [CODE, IS_ACTIVE, CITY, TYPE], the
			// value "CITY,TYPE;CODE" becomes {{2,3},{0}}. A name not found among the columns keeps
			// the default position 0.
			int[][] connectionResourceIndexFieldPresentations = 
						new int[connectionResourceIndexItems.length][];
			for (int indexIndex=0;indexIndex<connectionResourceIndexItems.length;indexIndex++) {
				String[] currentIndexItems = connectionResourceIndexItems[indexIndex].split(",");
				int[] currentIndexFieldPresentations = new int[currentIndexItems.length];
				for (int itemIndex=0;itemIndex<currentIndexItems.length;itemIndex++) {
					for (int fieldIndex=0;fieldIndex<connectionResourceFields.length;fieldIndex++) {
						if (currentIndexItems[itemIndex].equals(connectionResourceFields[fieldIndex])) {
							currentIndexFieldPresentations[itemIndex] = fieldIndex;
							break;
						}
					}
				}
				connectionResourceIndexFieldPresentations[indexIndex] 
						= currentIndexFieldPresentations;
			}
			
			// 加载数据库连接（分别按每个数据库创建连接并执行加载硬件资源检索字段值）
			List<Object[]> currentConnections = DispersedBasis.resourceConnectionsById
					.get(connectionIdentifier);
			// Each connection registered for the identifier is read in turn with its own query and
			// update statement, and rows from all of them go into the same resourceRecords entry,
			// since connection identifier and table stay the same.
			for (Object[] currentConnection : currentConnections) {
				String selectDataStatement = 
						new StringBuilder("SELECT * FROM ").append(tableName).toString();
				// Active filtering applies only when the second column is named IS_ACTIVE; a
				// cleaned distributed reload also keeps only rows whose ADDRESS is empty or null,
				// that is rows no node has claimed.
				if (connectionResourceFields.length>1
						&& "IS_ACTIVE".equals(connectionResourceFields[1])) {
					selectDataStatement += (" WHERE IS_ACTIVE = 'true'");
					// 若是分布式负载则需过滤停留字段
					if (LOAD_MODE_DISTRIBUTED.equals(loadMode) && isCleaned) {
						selectDataStatement += (" AND (ADDRESS = '' OR ADDRESS IS NULL)");
					}
				} else if (LOAD_MODE_DISTRIBUTED.equals(loadMode) && isCleaned) {
					// 若是分布式负载则需过滤停留字段
					selectDataStatement += (" WHERE ADDRESS = '' OR ADDRESS IS NULL");
				}
				// 根据连接信息创建数据库连接
				connection = DBSource.getInstance()
					.getConnection(connectionPool, connectionIdentifier, tableName, 
							String.valueOf(currentConnection[0]));
				// 加载数据并更新地址字段
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// The update writes this host's address into ADDRESS by CODE; it is only batched
				// in distributed loads, where that address marks the row as claimed by this node.
				indexPStat = connection.prepareStatement(
						new StringBuilder("UPDATE ").append(tableName)
							.append(" SET ADDRESS='").append(InetAddress.getLocalHost().getHostAddress())
							.append("' WHERE CODE=?").toString());
				// The scroll-insensitive result set allows absolute positioning, which the stride
				// loops below need; positions are 1-based, and absolute returns false past the
				// last row, which ends each loop.
				resultSet = statement.executeQuery(selectDataStatement);
				int commitNumber = 0;
				
				if (!LOAD_MODE_DISTRIBUTED.equals(loadMode)) {
					
					// Other modes: thread k of N reads rows k, k+N, k+2N and so on, so with N=3
					// thread 2 reads rows 2, 5 and 8; together the threads cover every row once.
					// Null is passed for the update statement, so no ADDRESS is written.
					int dataPosition = resourceProcessSequence;
					if (resultSet.absolute(dataPosition)) {
						loadResource(connectionIdentifier, tableName, null, resultSet, 
								connectionResourceFields, connectionResourceTypes, 
								connectionResourceIndexFieldPresentations, sortPositionIndexes);
						// 规则定位下一数据位置
						dataPosition += resourceThreadNumber;
						while (resultSet.absolute(dataPosition)) {
							loadResource(connectionIdentifier, tableName, null, resultSet, 
									connectionResourceFields, connectionResourceTypes, 
									connectionResourceIndexFieldPresentations, sortPositionIndexes);
							// 规则定位下一数据位置
							dataPosition += resourceThreadNumber;
						}
					}
					
				} else {
					
					// Distributed mode: the start mixes this node's ruled sequence with the thread
					// sequence, and the stride is maxResourceSequence times the thread count. With
					// resourceSequence 2, maxResourceSequence 3 and 2 threads, thread 1 reads rows
					// 2, 8 and 14, and thread 2 reads rows 5, 11 and 17.
					int dataPosition = resourceSequence + maxResourceSequence * (resourceProcessSequence - 1);
					if (resultSet.absolute(dataPosition)) {
						loadResource(connectionIdentifier, tableName, indexPStat, resultSet, 
								connectionResourceFields, connectionResourceTypes, 
								connectionResourceIndexFieldPresentations, sortPositionIndexes);
						// The class lock guards the shared loaded-row counter that
						// ruleResourceSequence sends to peers.
						synchronized (DispersedResource.class) { distributedLoadNumber ++; }
						commitNumber ++;
						// 规则定位下一数据位置
						dataPosition += maxResourceSequence * resourceThreadNumber;
						while (resultSet.absolute(dataPosition)) {
							loadResource(connectionIdentifier, tableName, indexPStat, resultSet, 
									connectionResourceFields, connectionResourceTypes, 
									connectionResourceIndexFieldPresentations, sortPositionIndexes);
							synchronized (DispersedResource.class) { distributedLoadNumber ++; }
							commitNumber ++;
							// 规则定位下一数据位置
							dataPosition += maxResourceSequence * resourceThreadNumber;
							// Every BATCH_NUMBER claimed rows, the ADDRESS updates are sent and
							// all pooled connections committed, which keeps batches bounded; the
							// parameter is read again on each row.
							if (commitNumber >= Parameter.getIntItem(
									"systematism", "conf", "parameter.properties", 
									"BATCH_NUMBER")) {
								indexPStat.executeBatch();
								indexPStat.clearBatch();
								// 批量提交连接中的当前事务处理
								DBSource.getInstance().commitConnections(connectionPool);
								commitNumber = 0;
							}
						}
					}
					
				}
				// After the stride loop, the remaining batched updates are sent and committed for
				// this connection; in other modes nothing was batched and only the commit runs.
				if (commitNumber >= 0) {
					indexPStat.executeBatch();
					indexPStat.clearBatch();
					// 批量提交连接中的当前事务处理
					DBSource.getInstance().commitConnections(connectionPool);
					commitNumber = 0;
				}
				resultSet.close();
			}
		} catch (Exception e) {
			// A failure on one connection stops the whole task and is logged; rows already added
			// to resourceRecords stay in memory, and ADDRESS updates committed earlier stay in the
			// database.
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		} finally {
			// The statements and result set are closed before the pooled connections are released
			// by closeConnections.
			try {
				if (resultSet!=null) resultSet.close();
				if (statement!=null) statement.close();
				if (indexPStat!=null) indexPStat.close();
			} catch (SQLException e) {
				DailyLogger.logException(new File(
						Environment.getApplicationHome()), 
						DataBase.APPLICATION_NAME, e);
			}
			DBSource.getInstance().closeConnections(connectionPool);
		}
	}
	
	/**
	 * 加载资源
	 * 
	 * @param connectionIdentifier 连接标识
	 * @param tableName 表名
	 * @param indexPStat 索引更新语句
	 * @param resultSet 数据结果集
	 * @param connectionResourceFields 字段集合
	 * @param connectionResourceTypes 字段类型集合
	 * @param connectionResourceIndexFieldPresentations 索引字段集合
	 * @param sortPositionIndexes 排序字段选取位置
	 * @throws Exception 资源加载异常
	 */
	@SuppressWarnings("unchecked")
	private static synchronized void loadResource(String connectionIdentifier,String tableName,
							PreparedStatement indexPStat,ResultSet resultSet,
							String[] connectionResourceFields,
							int[] connectionResourceTypes,
							int[][]	connectionResourceIndexFieldPresentations,
							int[] sortPositionIndexes) throws Exception {
		// 读取记录值定义
		Object[] recordValue 
				= DBSource.getInstance()
					.loadSimpleRecord(resultSet, connectionResourceFields, 
										connectionResourceTypes);
					
		// 更新本地地址
		if (indexPStat!=null) {
			// Runs under the class lock because the method is static synchronized, so rows from
			// parallel loaders and from recordResource never change resourceRecords at the same
			// time. Column 0 of the record is bound as the CODE of the ADDRESS update, which is
			// only batched here and sent by the caller.
			indexPStat.setString(1, String.valueOf(recordValue[0]));
			indexPStat.addBatch();
		}
		// The map for this connection and table is reused when present, otherwise a new one is
		// started; it is put back at the end, so the first row creates the entry.
		Map<String, List<Object[]>> currentIndexInfo = new HashMap<String, List<Object[]>>();
		if (resourceRecords.containsKey(DispersedBasis
				.getConnectionResourceId(connectionIdentifier, tableName)))
			currentIndexInfo = resourceRecords.get(
							DispersedBasis.getConnectionResourceId(
									connectionIdentifier, tableName));
					
		// 遍历索引字段组合
		for (int indexFieldIndex=0;indexFieldIndex<connectionResourceIndexFieldPresentations.length;indexFieldIndex++) {
			// 读取索引值定义
			String indexContent = new String();
			// The index key joins the group's column values with '.', so CITY=sh and TYPE=b give
			// "sh.b"; a null value enters the key as the text "null" through string concatenation.
			for (int indexItemIndex=0;indexItemIndex<connectionResourceIndexFieldPresentations[indexFieldIndex].length;indexItemIndex++) {
				if (indexContent.length()>0)  indexContent += ".";
				indexContent += recordValue[connectionResourceIndexFieldPresentations[indexFieldIndex][indexItemIndex]];
			}
			// A row whose key is empty, such as a single-column group holding an empty string, is
			// not indexed under that group.
			if (indexContent.length()>0) {
				List<Object[]> indexes = new ArrayList<Object[]>();
				if (currentIndexInfo.containsKey(indexContent)) {
					indexes = currentIndexInfo.get(indexContent);
				}
				// The record is read again from the current row for each index group, rather than
				// reusing recordValue.
				indexes.add(DBSource.getInstance()
					.loadSimpleRecord(resultSet, connectionResourceFields, 
										connectionResourceTypes));
				// With sort positions set, the whole list is sorted again after each insert, using
				// the comparator from UniversalComparator.getInstance() set to those positions, so
				// each list stays ordered as rows arrive.
				if (indexes.size()>0 && sortPositionIndexes!=null
						&& sortPositionIndexes.length>0) {
					// 创建多层次排序对象
					UniversalComparator sortComparator = UniversalComparator.getInstance();
					sortComparator.setPosition(sortPositionIndexes);
					Collections.sort(indexes, sortComparator);
				}
				// 记录索引记录集合
				currentIndexInfo.put(indexContent, indexes);
			}
		}

		resourceRecords.put(DispersedBasis.getConnectionResourceId(
				connectionIdentifier, tableName), currentIndexInfo);
	}
	
	/**
	 * 清理指定地址占用的资源地址信息
	 * 
	 * @param address 本机地址
	 */
	public static void cleanLoadedResource(String address) {
		// Clears ADDRESS on every row claimed by the given address, across all distributed
		// definitions and each of their connections, so a later cleaned reload on any node sees
		// those rows as unclaimed.
		Map<String,Connection> connectionPool = new HashMap<String,Connection>();
		PreparedStatement statement = null;
		try {
			Object[] resourceDefinitionCodes = DispersedBasis.resourceDefinitions.keySet().toArray();
			for (Object resourceDefinitionCode : resourceDefinitionCodes) {
				Object[] resourceDefinitionRecord 
						= DispersedBasis.resourceDefinitions.get(resourceDefinitionCode);
				// only the rows of a distributed resource are claimed by an address
				if (!LOAD_MODE_DISTRIBUTED.equals(String.valueOf(resourceDefinitionRecord[17])))  continue;
				String connectionIdentifier 
						= DispersedBasis.getConnectionDefaultIdentifier(
										String.valueOf(resourceDefinitionRecord[11]));
				List<Object[]> resourceConnections = DispersedBasis.resourceConnectionsById
						.get(connectionIdentifier);
				for (Object[] resourceConnection : resourceConnections) {
					// 根据连接信息创建数据库连接并按分布式负载处理方式清除资源地址信息
					Connection connection = DBSource.getInstance().getConnection(
							connectionPool, connectionIdentifier, 
							String.valueOf(resourceDefinitionRecord[12]), 
							String.valueOf(resourceConnection[0]));
					// ADDRESS is reset to the empty string, which the cleaned-reload query matches
					// together with null; each connection is committed right after its update, so
					// earlier connections stay released if a later one fails.
					statement = connection.prepareStatement(
							new StringBuilder("UPDATE ").append(
									String.valueOf(resourceDefinitionRecord[12]))
									.append(" SET ADDRESS='' WHERE ADDRESS=?").toString());
					// String.valueOf turns a null address into the text "null", so in that case
					// only rows holding that exact text match.
					statement.setString(1, String.valueOf(address));
					statement.execute();
					// 批量提交连接中的当前事务处理
					DBSource.getInstance().commitConnections(connectionPool);
					statement.close();
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		} finally {
			try {
				if (statement!=null) statement.close();
			} catch (SQLException e) {
				DailyLogger.logException(new File(
						Environment.getApplicationHome()), 
						DataBase.APPLICATION_NAME, e);
			}
			DBSource.getInstance().closeConnections(connectionPool);
		}
	}
	
	/**
	 * 节点间负载均衡处理
	 */
	public static void equilibrateResource() {
		try {
			// Walks every cached connection-and-table entry and, for distributed ones holding more
			// rows than the cluster average plus a tolerance, gives back the excess so other nodes
			// can claim it on a cleaned reload.
			Object[] currentResourceConnections = resourceRecords.keySet().toArray();
			for (Object currentResourceConnection : currentResourceConnections) {
				// The key is split on '_' only to find its definition: parts 0 and 2 are passed to
				// getConnectionResourceId, so a key "a_b_c" looks up the definition built from "a"
				// and "c".
				String[] currentResourceConnectionItems 
							= String.valueOf(currentResourceConnection).split("_");
				Object[] resourceDefinitionRecord 
							= DispersedBasis.resourceDefinitions.get(
										DispersedBasis.getConnectionResourceId(
												currentResourceConnectionItems[0], 
												currentResourceConnectionItems[2]));
				// 非分布式模式资源不需执行数据迁移
				if (resourceDefinitionRecord == null 
						|| !"distributed".equals(
								String.valueOf(resourceDefinitionRecord[17]))) continue;
				
				String connectionIdentifier = new String();
				String tableName = new String();
				// Connection identifier and table name are then taken around the last '_': "a_b_c"
				// gives connection "a_b" and table "c"; a key whose first '_' is not past index 0
				// leaves both empty and is skipped below.
				if (String.valueOf(currentResourceConnection).indexOf("_")>0) {
					connectionIdentifier = String.valueOf(currentResourceConnection)
							.substring(0, String.valueOf(currentResourceConnection)
											.lastIndexOf("_"));
					tableName = String.valueOf(currentResourceConnection)
							.substring(String.valueOf(currentResourceConnection)
									.lastIndexOf("_")+"_".length());
				}
				if (connectionIdentifier.length()==0 || tableName.length()==0) continue;
				
				// 合计资源数量
				int resourceNumbers = 0;
				// The cluster total is the sum of RECORD_NUMBER over the entries DispersedBasis
				// lists for this key; the average divides it by the number of known synergies with
				// integer division.
				List<Map<String,String>> currentResourceList 
						= DispersedBasis.getConnectionResourceList(
							String.valueOf(currentResourceConnection));
				for (Map<String,String> currentConnectionResource : currentResourceList) {
					resourceNumbers += Integer.parseInt(currentConnectionResource.get("RECORD_NUMBER"));
				}
				// 计算平均资源数量
				int resourceAverageNumbers 
					= resourceNumbers / DispersedSynergy.synergies.size();
				// 加载本资源连接项资源数
				int localResourceNumbers = 0;
				Map<String,List<Object[]>> currentIndexInfo 
									= resourceRecords.get(currentResourceConnection);
				// The local count takes only the size of the first list the iterator yields, since
				// the loop breaks after one step.
				Iterator<List<Object[]>> currentIndexes 
									= currentIndexInfo.values().iterator();
				while (currentIndexes.hasNext()) {
					localResourceNumbers += currentIndexes.next().size();
					break;
				}
				// 计算迁移资源数：计算资源超出量减平均资源量的百分比
				int transferNumber = (int)(localResourceNumbers 
						- resourceAverageNumbers
						- (resourceAverageNumbers * Parameter.getFloatItem(
								"systematism", "conf", "parameter.properties", 
								"SYNERGY_EQUILIBRIUM_PERCENT")));
				Object[] currentConnectionResourceConfig
						= DBSource.getInstance()
								.getResourceDefinition(connectionIdentifier, 
										tableName);
				String[] connectionResourceFields = (String[])currentConnectionResourceConfig[3];
				// 扫描字段集合取得连接标识字段位置
				int connectionFieldIndex = -1;
				// The CONNECTION_CODE column tells which database connection a cached row came
				// from, which the per-row clean below needs; without that column the entry is
				// logged and skipped.
				for (int fieldIndex=0;fieldIndex<connectionResourceFields.length;fieldIndex++) {
					if ("CONNECTION_CODE".equals(connectionResourceFields[fieldIndex])) {
						connectionFieldIndex = fieldIndex;
						break;
					}
				}
				if (connectionFieldIndex<0) {
					DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL,
							new StringBuilder("EQUILIBRATE RESOURCE IS ERROR[")
							.append(connectionIdentifier).append(",")
							.append(tableName).append(",")
							.append("CONNECTION_CODE").append(
									"]: \u65e0\u6cd5\u5b9a\u4f4d\u6570\u636e\u5e93\u8fde\u63a5\u7f16\u7801\u5b57\u6bb5").toString());
					continue;
				}
				// 判断是否超量迁移
				if (transferNumber > 0) {
					currentIndexes = currentIndexInfo.values().iterator();
					// 标记资源是否已清理
					boolean isCleaned = false;
					while (currentIndexes.hasNext()) {
						List<Object[]> currentIndexDataList = currentIndexes.next();
						List<Object[]> cleanedResources = new ArrayList<Object[]>();
						// The first transferNumber entries of every index list are removed, or all of
						// a shorter list.
						for (int indexSN=0;indexSN<transferNumber && indexSN<currentIndexDataList.size();indexSN++) {
							cleanedResources.add(currentIndexDataList.get(indexSN));
						}
						// Only the rows taken from the first index list have their ADDRESS cleared
						// in the database, by connection code and by CODE in column 0; the removal
						// from memory below applies to every list.
						if (!isCleaned) {
							// 清理硬件上的记录地址信息
							for (Object[] cleanResource : cleanedResources) {
								// Each row is cleared through the private cleanLoadedResource,
								// which opens and closes its own pool and logs its own failures,
								// so one bad row does not stop the loop.
								cleanLoadedResource(
										String.valueOf(cleanResource[connectionFieldIndex]), 
										tableName, String.valueOf(cleanResource[0]));
							}
							// 记录资源已清理标志
							isCleaned = true;
						}
						// 清空迁移资源组集合
						currentIndexDataList.removeAll(cleanedResources);
					}
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		}
	}
	
	/**
	 * 清理指定硬件资源的地址信息
	 * 
	 * @param connectionCode 数据库连接编码
	 * @param tableName 表名
	 * @param code 主键编码
	 */
	private static void cleanLoadedResource(String connectionCode,String tableName,
								String code) {
		// Clears ADDRESS for one row, chosen by CODE, on the connection registered under
		// connectionCode, opening a pool just for this update.
		Map<String,Connection> connectionPool = new HashMap<String,Connection>();
		PreparedStatement statement = null;
		try {
			// resourceConnectionsByCode maps a connection code to its connection record; slot 11
			// of that record gives the identifier used to open the connection.
			Object[] resourceConnectionConfig 
				= DispersedBasis.resourceConnectionsByCode.get(connectionCode);
			// 若数据库连接为空则报错
			if (resourceConnectionConfig == null) {
				DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL,
						new StringBuilder("CLEAN LOADED RESOURCE IS ERROR[")
								.append(connectionCode).append("]: ")
								.append("\u6570\u636e\u5e93\u8fde\u63a5\u8bb0\u5f55\u4e0d\u5b58\u5728").toString());
				return;
			}
			// 根据连接信息创建数据库连接并按分布式负载处理方式清除资源地址信息
			Connection connection 
					= DBSource.getInstance().getConnection(connectionPool, 
							DispersedBasis.getConnectionDefaultIdentifier(
									String.valueOf(resourceConnectionConfig[11])), 
									tableName, connectionCode);
			statement = connection.prepareStatement(
					new StringBuilder("UPDATE ").append(tableName)
					.append(" SET ADDRESS='' WHERE ")
					.append(" CODE=?")
					.toString());
			statement.setString(1, String.valueOf(code));
			statement.execute();
			// 批量提交连接中的当前事务处理
			DBSource.getInstance().commitConnections(connectionPool);
			statement.close();
		} catch (Exception e) {
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		} finally {
			try {
				if (statement!=null) statement.close();
			} catch (SQLException e) {
				DailyLogger.logException(new File(
						Environment.getApplicationHome()), 
						DataBase.APPLICATION_NAME, e);
			}
			DBSource.getInstance().closeConnections(connectionPool);
		}
	}
	
	/**
	 * 装载硬件资源（本地资源清理完备，重新加载硬件资源）
	 */
	@SuppressWarnings("unchecked")
	public static void loadResourceByCleaned() {
		// 节点间同步硬件资源序号
		ruleResourceSequence();
		// The sequence is ruled before any loader is queued, so the distributed loaders below
		// stride by the agreed resourceSequence and maxResourceSequence. Unlike loadResource(),
		// only distributed definitions are queued, column 16 is not checked, and
		// lastRuleSequenceTime is not stamped.
		try {
			Object[] resourceDefinitionCodes = DispersedBasis.resourceDefinitions.keySet().toArray();
			int threadResourceLoaderNumber = Parameter.getIntItem(
					"systematism", "conf", "parameter.properties", 
					"THREAD_PROCESS_NUMBER")/100 > 0 
					? Parameter.getIntItem(
						"systematism", "conf", "parameter.properties", 
						"THREAD_PROCESS_NUMBER")/100 
					: 1;
			for (Object resourceDefinitionCode : resourceDefinitionCodes) {
				Object[] resourceDefinitionRecord 
						= DispersedBasis.resourceDefinitions.get(resourceDefinitionCode);
				if ("distributed".equals(String.valueOf(resourceDefinitionRecord[17]))) {
					for (int loopIndex=1;loopIndex<=threadResourceLoaderNumber;loopIndex++) {
						Map<String,Object> threadResourceLoaderItem = new HashMap<String,Object>();
						threadResourceLoaderItem.put("CODE", String.valueOf(resourceDefinitionRecord[0])
								.concat(":").concat(String.valueOf(loopIndex)));
						threadResourceLoaderItem.put("THREAD_PROCESS_CLASS", 
								ResourceLoader.class.getName());
						threadResourceLoaderItem.put(DispersedResource.LOAD_MODE, 
								String.valueOf(resourceDefinitionRecord[17]));
						threadResourceLoaderItem.put(DispersedResource.INDEX_FIELD, 
								String.valueOf(resourceDefinitionRecord[14]));
						threadResourceLoaderItem.put(DispersedResource.SORT_POSITION, 
								String.valueOf(resourceDefinitionRecord[15]));
						threadResourceLoaderItem.put("CONNECTION_ID", 
								String.valueOf(resourceDefinitionRecord[11]));
						threadResourceLoaderItem.put("RESOURCE_NAME", 
								String.valueOf(resourceDefinitionRecord[12]));
						threadResourceLoaderItem.put("THREAD_PROCESS_NUMBER", 
								String.valueOf(threadResourceLoaderNumber));
						// IS_CLEANED true makes the distributed query keep only rows with an empty
						// or null ADDRESS, so this pass picks up rows that were released or never
						// claimed.
						threadResourceLoaderItem.put(DispersedResource.IS_CLEANED, 
								Boolean.TRUE.toString());
						threadResourceLoaderItem.put("THREAD_PROCESS_SEQUENCE", 
								String.valueOf(loopIndex));
						Processor.receive(threadResourceLoaderItem);
					}
				}
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		}
	}
	
	/**
	 * 节点间同步硬件资源序号
	 */
	public static void ruleResourceSequence() {
		// Candidate sequences are tried from 1 upward until every peer answers 0 for one, which
		// becomes resourceSequence: if a peer refuses 1 and all accept 2, the node takes 2.
		try {
			// 记录启动时间
			selfRuleSequenceTime = System.currentTimeMillis();
			// the sequence is ruled anew; the loaders queued after this read the one agreed
			resourceSequence = 0;
			// 重复同步序号计划直到采用同步序号为系统序号或为不可用点
			while (resourceSequence == 0) {
				// 标记顺序加1
				resourceSequenceByPlan ++;
				// 构建同步参数
				Map<String,String> SynchronizeParameter 
					= new HashMap<String,String>();
				SynchronizeParameter.put(RESOURCE_SEQUENCE, 
						String.valueOf(resourceSequenceByPlan));
				SynchronizeParameter.put("SYNCHRONIZE_TIME", 
						String.valueOf(selfRuleSequenceTime));
				SynchronizeParameter.put(DISTRIBUTED_LOAD_NUMBER, 
						String.valueOf(distributedLoadNumber));
				// isMySequence itself sets resourceSequence to -1 when a peer answers -1; the loop
				// then ends with -1 and the candidate is not adopted. With no other synergies, the
				// first candidate, 1, is accepted.
				if(isMySequence(resourceSequenceByPlan, SynchronizeParameter))
					resourceSequence = resourceSequenceByPlan;
			}
			// this node's own share counts among the shares that the distributed loaders stride over
			synchronized (DispersedResource.class) { if (maxResourceSequence < resourceSequence) maxResourceSequence = resourceSequence; }
		} catch (Exception e) {
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		} finally {
			// The timestamp and candidate counter are cleared even on failure, so the next ruling
			// starts again from candidate 1.
			selfRuleSequenceTime = 0L;
			resourceSequenceByPlan = 0;
		}
	}
	
	/**
	 * 发送组线器序号规则处理请求
	 * 
	 * @param sequence 规划序号
	 * @param SynchronizeParameter 同步参数集合
	 * @return boolean 是否取得可用序号
	 * @exception Exception
	 */
	private static boolean isMySequence(int sequence,Map<String,String> SynchronizeParameter) 
					throws Exception {
		// 设置组线器规则处理请求返回标志
		boolean isMyRule = true;
		// 构建唯一响应编码
		String synergyItemCode = DataBase.generateUnicode();
		
		// An empty answer map is registered under a fresh unique code before any request goes out,
		// and the code travels with each request as RESPONSE_ID; the finally block removes it
		// whatever happens.
		try {
			// 记录响应集合
			DispersedSynergy.responses.put(synergyItemCode, 
						new HashMap<String, String>());
			// 加载组线器
			Object[] synergyAddresses = DispersedSynergy.synergies.keySet().toArray();
			int noticeCount = 0;
			for (Object synergyAddress : synergyAddresses) {
				// The local host is skipped by comparing its address with each synergy key, so
				// only other nodes are asked; each request carries the candidate, this node's
				// start time and its loaded-row count as URI parameters.
				if (InetAddress.getLocalHost().getHostAddress().equals(String.valueOf(synergyAddress)))  continue;
				// 构建组线器响应处理项定义
				Map<String,Object> threadCleanMessageItem = new HashMap<String,Object>();
				threadCleanMessageItem.put(SynergySynchronizer.RESPONSE_ID, synergyItemCode);
				threadCleanMessageItem.put("CODE", "resource.sequence.rule.process".concat(":").concat(String.valueOf(synergyAddress)));
				threadCleanMessageItem.put("THREAD_PROCESS_CLASS", 
						SynergySynchronizer.class.getName());
				threadCleanMessageItem.put("HTTP_METHOD", "GET");
				threadCleanMessageItem.put("BUDDLE_ID", "hinge");
				threadCleanMessageItem.put("CATALOG_ID", "resource.sequence.rule.process");
				threadCleanMessageItem.put("URI_PARAMETER", 
						SynergySynchronizer.getUriParameter(SynchronizeParameter));
				threadCleanMessageItem.put("ADDRESS", (String)synergyAddress);
				Processor.receive(threadCleanMessageItem);
				noticeCount ++;
			}
			// With no request sent, the candidate is accepted at once without waiting.
			if (noticeCount > 0) {
				// 等待所有已通知组线器的应答
				DispersedSynergy.waitSynergySynchronizer(noticeCount, synergyItemCode);
				Map<String,String> synergyResponse = DispersedSynergy.responses.get(synergyItemCode);
				if (synergyResponse != null) {
					synergyAddresses = synergyResponse.keySet().toArray();
					for (Object address : synergyAddresses) {
						String responseMessage = synergyResponse.get(address);
						if (responseMessage != null 
								&& responseMessage.length()>0) {
							// Only the first comma-separated item of an answer is judged: "0"
							// accepts, anything else rejects this candidate and is logged, and the
							// scan stops at the first rejection; an empty or null answer counts as
							// no objection.
							String[] responseMessageItem = responseMessage.split(",");
							// 若应答序号是0则表示可以使用该序号
							if ("-1".equals(responseMessageItem[0])) {
								resourceSequence = -1;
							}
							if (!"0".equals(responseMessageItem[0])) {
								isMyRule = false;
								DailyLogger.log(
										DailyLogger.TYPE_ERROR_LEVEL,
										new StringBuilder("DISPERSED RESOURCE IS EXCEPTION[")
												.append(address).append("]: ")
												.append(responseMessage)
												.toString());
								break;
							}
						}
					}
				}
			}
		} finally {
			DispersedSynergy.responses.remove(synergyItemCode);
		}
		return isMyRule;
	}

	/**
	 * 同步复制集群资源信息
	 * 
	 * 特殊处理标记：
	 * build－表示建立或变更索引
	 * 
	 * @param connectionIdentifier 连接标识
	 * @param tableName 表名
	 * @param indexField 索引字段定义
	 * @param nodeParam 节点名
	 * @param fieldParam 字段集合
	 * @param dataParam 记录型数据
	 * @param operation 操作标记
	 * @throws Exception 资源同步异常
	 */
	@SuppressWarnings("unchecked")
	public static void synchronizeReplica(String connectionIdentifier, String tableName,
					String indexField, String nodeParam, String[] fieldParam,
					String dataParam, String operation) throws Exception {
		// recordResource runs with the resolved identifier before anything is sent, so if it
		// throws, no peer is told of the change.
		connectionIdentifier = DispersedBasis.getConnectionDefaultIdentifier(connectionIdentifier);
		// 记录本地资源信息
		recordResource(connectionIdentifier, tableName, indexField, nodeParam, fieldParam, dataParam, operation);
		
		// 字段拼接
		String fields = new String();
		// Column names are joined with ',' into DATASET_FIELD, so [CODE, CITY] gives "CODE,CITY".
		for (String currentField : fieldParam) {
			if (fields.length()>0) fields += ",";
			fields += currentField;
		}
		// 加载组线器
		Object[] synergyAddresses = DispersedSynergy.synergies.keySet().toArray();
		// 构建同步参数
		Map<String,String> messageParameter 
			= new HashMap<String,String>();
		messageParameter.put("CONNECTION_ID", 
				connectionIdentifier);
		messageParameter.put("RESOURCE_NAME", 
				tableName);
		// The index definition and the record text are sent as Base64 of their UTF-8 bytes, so
		// their ';' and ',' separators travel inside plain Base64 text.
		messageParameter.put(DispersedResource.RESOURCE_KEYWORD, 
				new String(Base64.encodeBase64(indexField.getBytes("UTF-8")), "UTF-8"));
		messageParameter.put(DispersedResource.DATASET_NODE, 
				nodeParam);
		messageParameter.put(DispersedResource.DATASET_FIELD, 
				fields);
		messageParameter.put(DispersedResource.RESOURCE_CONTENT, 
				new String(Base64.encodeBase64(dataParam.getBytes("UTF-8")), "UTF-8"));
		messageParameter.put(DispersedResource.OPERATION_NAME, 
				operation);
		
		// Each peer gets a POST task to resource.synchronize.process; unlike isMySequence, no
		// answer code is set and nothing waits for a reply.
		for (Object synergyAddress : synergyAddresses) {
			if (InetAddress.getLocalHost().getHostAddress().equals(String.valueOf(synergyAddress)))  continue;
			// 构建组线器响应处理项定义
			Map<String,Object> threadCleanMessageItem = new HashMap<String,Object>();
			threadCleanMessageItem.put("CODE", "resource.synchronize.process".concat(":").concat(String.valueOf(synergyAddress)));
			threadCleanMessageItem.put("THREAD_PROCESS_CLASS", 
					SynergySynchronizer.class.getName());
			threadCleanMessageItem.put("HTTP_METHOD", "POST");
			threadCleanMessageItem.put("BUDDLE_ID", "hinge");
			threadCleanMessageItem.put("CATALOG_ID", "resource.synchronize.process");
			threadCleanMessageItem.put("URI_PARAMETER", 
					SynergySynchronizer.getUriParameter(messageParameter));
			threadCleanMessageItem.put("ADDRESS", (String)synergyAddress);
			Processor.receive(threadCleanMessageItem);
		}
	}

	/**
	 * 记录本地资源信息
	 * 
	 * @param connectionIdentifier 连接标识
	 * @param tableName 表名
	 * @param indexField 索引字段定义
	 * @param nodeParam 节点名
	 * @param fieldParam 字段集合
	 * @param dataParam 记录型数据
	 * @param operation 操作标记
	 * @throws Exception 资源记录异常
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void recordResource(String connectionIdentifier, String tableName,
			String indexField, String nodeParam, String[] fieldParam,
			String dataParam, String operation) throws Exception {
		// Runs under the class lock, like the row loader. dataParam is parsed by DatasetRecord
		// under the given dataset node with "record.crest" as the record node; each record is
		// indexed by the positions in fieldParam, so both must list columns in the same order. An
		// empty result leaves the cache untouched.
		DatasetRecord crestResultDataParse 
				= DatasetRecord.getInstance();
		crestResultDataParse.setDatasetNode(nodeParam);
		crestResultDataParse.setDatarecordNode("record.crest");
		crestResultDataParse.parse(dataParam);
		List<Object[]> resultDatas 
				= crestResultDataParse.getDataset();
		if (resultDatas.size()<=0)  return;
		// 加载本数据集信息
		Map<String,List<Object[]>> currentDatasetInfo = new HashMap<String,List<Object[]>>();
		if (resourceRecords.containsKey(DispersedBasis.getConnectionResourceId(
				connectionIdentifier, tableName)))
			currentDatasetInfo = resourceRecords.get(
					DispersedBasis.getConnectionResourceId(
							connectionIdentifier, tableName));
		// 拆解索引字段集合
		String[] applies = indexField.split(";");
		for (int applyIndex=0;applyIndex<applies.length;applyIndex++) {
			String[] currentApply = applies[applyIndex].split(",");
			for (Object[] crestRecord : resultDatas) {
				// 拼接索引字段组合
				String currentIndexs = new String();
				// Key columns follow the order of the index group, not of fieldParam: with group
				// "CITY,TYPE", fields [CODE, TYPE, CITY] and record [7, b, sh], the key is "sh.b".
				// A group naming no known field gives an empty key, and the record is skipped for
				// that group.
				for (int indexIndex=0;indexIndex<currentApply.length;indexIndex++) {
					for (int fieldIndex=0;fieldIndex<fieldParam.length;fieldIndex++) {
						if (fieldParam[fieldIndex].equals(currentApply[indexIndex])) {
							// 以点分隔拼接索引值
							if (currentIndexs.length()>0)  currentIndexs += ".";
							currentIndexs += crestRecord[fieldIndex];
						}
					}
				}
				if (currentIndexs.length()==0)  continue;
				List<Object[]> currentIndexInfos = new ArrayList<Object[]>();
				if (currentDatasetInfo.containsKey(currentIndexs)) {
					currentIndexInfos = currentDatasetInfo.get(currentIndexs);
				}
				// 收集旧数据集合
				List<Object[]> clearCrestRecords = new ArrayList<Object[]>();
				// Entries whose column 0 equals the incoming record's are removed first, so a
				// change replaces the old row instead of adding a copy; the test uses equals, so
				// both values must be of the same type to match.
				for (Object[] currentIndexInfo : currentIndexInfos) {
					if (currentIndexInfo[0].equals(crestRecord[0])) {
						// 记录删除记录
						clearCrestRecords.add(currentIndexInfo);
					}
				}
				if (clearCrestRecords.size()>0) {
					// 删除旧记录
					currentIndexInfos.removeAll(clearCrestRecords);
				}
				// Only "build" adds the new record back; any other operation leaves it removed,
				// which is how a delete takes effect.
				if ("build".equals(operation)) {
					// 变更新纪录
					currentIndexInfos.add(crestRecord);
				}
				// 记录本地共享记录集
				currentDatasetInfo.put(currentIndexs, currentIndexInfos);
			}
			// The dataset map is put back after each group; the same map object is put each time.
			resourceRecords.put(DispersedBasis.getConnectionResourceId(
					connectionIdentifier, tableName), currentDatasetInfo);
		}
	}
	
	/**
	 * 等待距最近规则同步时间超过热延迟时间
	 */
	public static void waitLastByHotDelay() {
		// Polls every 5 ms until loadResource() has stamped lastRuleSequenceTime and more than
		// HOT_DELAY milliseconds have passed since then; with HOT_DELAY 3000 and a stamp at time
		// t, it returns just after t+3000. Any exception, such as an interrupt during sleep, is
		// logged and ends the wait early.
		try {
			int hotDelay = Parameter.getIntItem("systematism", "conf", 
					"parameter.properties", "HOT_DELAY");
			while (lastRuleSequenceTime <= 0L
					|| (System.currentTimeMillis() - (lastRuleSequenceTime)) <= hotDelay) {
				Thread.sleep(5L);
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(
					Environment.getApplicationHome()), 
					DataBase.APPLICATION_NAME, e);
		}
	}
}
