/*
 * Maps database tables, read through JDBC metadata, to cached column definitions and uses them to
 * build and run parameterised INSERT, UPDATE, DELETE and paged SELECT statements. One lazily
 * created instance shares static maps keyed by the default connection identifier, each mapping
 * upper-cased table names to an eleven-slot definition array. getResourceDefinition fills these
 * maps on demand through the two check methods, and every write or read path starts by fetching
 * that definition. Write paths take their column list from the first parameter or condition map,
 * bind each row through executeStatement in batches, and close their own statements while the
 * caller keeps its connections. Reads count the rows, skip to the requested page, filter and mark
 * records through DBModule, and return a ten-slot result array.
 */
package com.norvono.dirigible.hold.db;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.resource.database.connection.BaseConnection;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.module.DBModule;
import com.norvono.dirigible.module.DBScheduler;
import com.norvono.util.DataStorage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Every cached table definition is an Object[11]: 0 connection identifier, 1 table remarks or
 * name, 2 table type, 3 column names, 4 java.sql.Types codes, 5 primary-key columns, 6 primary-key
 * then imported-key columns, 7 column remarks or names, 8 column sizes, 9 primary-key metadata
 * rows, 10 imported-key metadata rows; slots 3, 4, 7 and 8 are parallel arrays indexed by column
 * position.
 */
public class DBSource extends DBData implements DBResource{
	/**
	 * Compared with slot 13 of a connection definition; check reads metadata only for connections
	 * whose slot 13 holds this value.
	 */
	public static final String RESOURCE_NAME = "DB";
	
	/**
	 * Column labels of the standard DatabaseMetaData result sets read in check; getString looks
	 * them up by label, so they must match exactly.
	 */
	private final static String TABLE_CAT = "TABLE_CAT";
	private final static String TABLE_SCHEM = "TABLE_SCHEM";
	private final static String TABLE_NAME = "TABLE_NAME";
	private final static String TABLE_TYPE = "TABLE_TYPE";
	
	/**
	 * Table types passed to getTables; primary and imported keys are read only for the TABLE type.
	 */
	private final static String TYPE_TABLE = "TABLE";
	private final static String TYPE_VIEW = "VIEW";
	
	/**
	 * Labels from getColumns and getPrimaryKeys; KEY_SEQ and PK_NAME also appear in the
	 * getImportedKeys rows.
	 */
	private final static String COLUMN_NAME = "COLUMN_NAME";
	private final static String KEY_SEQ = "KEY_SEQ";
	private final static String PK_NAME = "PK_NAME";
	
	/**
	 * Labels of the getImportedKeys result set, split into the referenced side (PK) and the local
	 * side (FK).
	 */
	private final static String PKTABLE_CAT = "PKTABLE_CAT";
	private final static String PKTABLE_SCHEM = "PKTABLE_SCHEM";
	private final static String PKTABLE_NAME = "PKTABLE_NAME";
	private final static String PKCOLUMN_NAME = "PKCOLUMN_NAME";
	
	private final static String FKTABLE_CAT = "FKTABLE_CAT";
	private final static String FKTABLE_SCHEM = "FKTABLE_SCHEM";
	private final static String FKTABLE_NAME = "FKTABLE_NAME";
	private final static String FKCOLUMN_NAME = "FKCOLUMN_NAME";
	private final static String FK_NAME = "FK_NAME";
    
	private final static String DATA_TYPE = "DATA_TYPE";
    private final static String COLUMN_SIZE = "COLUMN_SIZE";
	
	private final static String REMARKS = "REMARKS";
	
	/**
	 * Set by getInstance on its first call; because the constructor also resets the static maps
	 * below, it must run only once.
	 */
	private static DBSource source;
	/**
	 * Outer key is the default connection identifier from DispersedBasis, inner key the
	 * upper-cased table name, value the eleven-slot definition.
	 */
	private static Map<String, Map<String, Object[]>> resources;//<connection_id, <table_name, definiton>>
	/**
	 * Schema pattern per connection identifier, taken by check from slot 18 of the connection
	 * definition.
	 */
	public static Map<String, String> patterns;
	/**
	 * Connection identifiers whose tables getResourceDefinitions has already loaded in full, so
	 * later calls skip the metadata scan.
	 */
	private static List<String> checkedResources;
	
	private DBSource(){
		resources = new HashMap<String, Map<String,Object[]>>();
		patterns = new HashMap<String, String>();//<connection_id, pattern>
		checkedResources = new ArrayList<String>();
	}
	
	/**
	 * Lazy creation without locking; the first caller builds the instance and, through the
	 * constructor, the shared maps.
	 */
	public static DBSource getInstance(){
		if(source == null) source = new DBSource();
		return source;
	}
	
	/**
	 * Inserts the rows, then registers the table under the connection code with DispersedBasis;
	 * the registration happens only if the insert did not throw.
	 */
	public void build(String resourceId, String resourceIdentifier, String connectionCode, Connection connection, List<Map<String, Object>> parameters) throws Exception{
		// A null or empty connection code is rejected before any definition lookup or database
		// work.
		if(connectionCode == null || "".equals(connectionCode)) throw new BaseException(resourceId+", "+resourceIdentifier, "com.norvono.DataSourceNotSupport");
		Object[] resourceDefinition = getResourceDefinition(resourceId, resourceIdentifier);
		
		// Slots 3 and 4 supply the column names and type codes in matching order.
		build(connection, resourceIdentifier, parameters, (String[])resourceDefinition[3], (int[])resourceDefinition[4]);
		
		DispersedBasis.buildConnectionResourceList(resourceId, resourceIdentifier, connectionCode);
	}
	
	/**
	 * Builds one INSERT from the first row and runs it for every row, so later rows are bound
	 * against the first row's columns. Example: columns ID, NAME, AGE and first row {ID=1,
	 * NAME=null, X=5} give INSERT INTO T (ID) VALUES (?), and X is logged as a key the table
	 * lacks.
	 */
	private void build(Connection conn, String instruction, List<Map<String, Object>> parameters, String[] fields, int[] types) throws Exception{
		// No rows means no statement at all.
		if(parameters == null || parameters.size() <= 0) return;
		
		// The cast requires HashMap rows; any other Map type makes the cast throw
		// ClassCastException.
		Map<String, Object> firstRecord = (HashMap<String, Object>)parameters.get(0);
		Object[] recordKeys = firstRecord.keySet().toArray();//记录备案字段
		// Keys left in this list after the column loop are names the table does not have; they are
		// only logged.
		List<String> keyList = new ArrayList<String>();
		for(int i = 0; i < recordKeys.length; i++){
			keyList.add((String)recordKeys[i]);
		}
		
		Map<String, Object> buffer = (HashMap<String, Object>)parameters.get(0);
		
		StringBuffer sb = new StringBuffer("INSERT INTO ");
		sb.append(instruction);
		sb.append(" (");
		
		int len = 0;
		List<String> presentFields = new ArrayList<String>();
		List<String> presentTypes = new ArrayList<String>();
		
		StringBuffer presentFieldList = new StringBuffer();
		
		// Walks the table's columns rather than the map, so the column order in the SQL follows
		// metadata order; keys whose value is null in the first row are left out.
		for(int i = 0; i < fields.length; i++){
			if(keyList.contains(fields[i])){
				keyList.remove(fields[i]);
			}
			if(buffer.containsKey(fields[i])){
				if(buffer.get(fields[i]) != null){
					if(len > 0){
						presentFieldList.append(", ");
					}
					presentFieldList.append(fields[i]);
					
					presentFields.add(fields[i]);
					presentTypes.add(String.valueOf(types[i]));
					len++;
				}
			}
		}
		// Returns when no table column has a value in the first row, since an INSERT with an empty
		// column list cannot be built.
		if(presentFieldList.toString().length() <= 0) return;
		sb.append(presentFieldList.toString());
		sb.append(")");
		sb.append(" VALUES");
		sb.append(" (");
		len = 0;
		// Emits one placeholder per column kept above, using the same tests so that placeholder
		// and column counts match.
		for(int i = 0; i < fields.length; i++){
			if(buffer.containsKey(fields[i])){
				if(buffer.get(fields[i]) != null){
					if(len > 0){
						sb.append(", ");
					}
					sb.append("?");
					len++;
				}
			}
		}
		sb.append(")");
		
		if(keyList.size() > 0){
			StringBuffer missFields = new StringBuffer();
			for(int i = 0; i < keyList.size(); i++){
				if(missFields.length() > 0){
					missFields.append(",");
				}
				missFields.append(keyList.get(i));
			}
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(instruction).append(" miss Fileds:").append(missFields.toString()).toString());
		}
		
		// Parallel arrays of the kept columns and their type codes, handed to executeStatement to
		// bind values in placeholder order.
		String[] keys = new String[presentFields.size()];
		for(int i = 0; i < keys.length; i++){
			keys[i] = String.valueOf(presentFields.get(i));
		}
		
		int[] fieldTypes = new int[presentTypes.size()];
		for(int i = 0; i < fieldTypes.length; i++){
			fieldTypes[i] = Integer.parseInt(String.valueOf(presentTypes.get(i)));
		}
		
		// One empty condition map per row makes both lists the same size, which selects the paired
		// branch in executeStatement with no key values to bind.
		List<Map<String, Object>> conditions = new ArrayList<Map<String,Object>>();
		for(int i = 0; i < parameters.size(); i++){
			conditions.add(new HashMap<String, Object>());
		}
		
		DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(instruction).append("'s sql:").append(sb.toString()).toString());
		
		PreparedStatement pstmt = null;
		try{
			// Only the statement is closed here; the connection stays open for the caller.
			pstmt = conn.prepareStatement(sb.toString());
			executeStatement(pstmt, sb.toString(), parameters, conditions, keys, fieldTypes, new String[0], new int[0]);
		}finally{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Shorthand with no key conditions and AND as the join, so only the expression restricts the
	 * UPDATE.
	 */
	public void modify(String resourceId, Connection conn, String instruction, List<Map<String, Object>> parameters, String expression) throws Exception{
		modify(resourceId, conn, instruction, parameters, null, " AND ", expression);
	}
	
	public void modify(String resourceId, Connection conn, String instruction, List<Map<String, Object>> parameters, List<Map<String, Object>> conditions, String commandCondition, String expression) throws Exception{
		// Without key conditions or an expression there is nothing to build a WHERE clause from,
		// so nothing is updated.
		if ((conditions == null || conditions.size() <= 0) && (expression == null || expression.length() <= 0))  return;
		
		Object[] resourceDefinition = getResourceDefinition(resourceId, instruction);
		
		modify(conn, instruction, parameters, conditions, commandCondition, expression, (String[])resourceDefinition[3], (int[])resourceDefinition[4]);
	}
	
	/**
	 * The SET list comes from the first parameters row and the WHERE list from the first
	 * conditions row; every later row is bound with those same columns.
	 */
	private void modify(Connection conn, String instruction, List<Map<String, Object>> parameters, List<Map<String, Object>> conditions, String commandCondition, String expression, String[] fields, int[] types) throws Exception{
		if(parameters == null || parameters.size() <= 0) return;
		Map<String, Object> buffer = (HashMap<String, Object>)parameters.get(0);
		
		Object[] recordKeys = buffer.keySet().toArray();//记录备案字段
		List<String> keyList = new ArrayList<String>();
		for(int i = 0; i < recordKeys.length; i++){
			keyList.add((String)recordKeys[i]);
		}
		StringBuffer sb = new StringBuffer("UPDATE ");
		sb.append(instruction);
		sb.append(" SET ");
		
		int len = 0;
		List<String> presentFields = new ArrayList<String>();
		List<String> presentTypes = new ArrayList<String>();
		
		StringBuffer values = new StringBuffer();
		// For columns A and B and a first row {A=1, B=2}, the SET part reads A = ?, B = ?; table
		// order decides the placeholder order used when binding.
		for(int i = 0; i < fields.length; i++){
			if(keyList.contains(fields[i])){
				keyList.remove(fields[i]);
			}
			if(buffer.containsKey(fields[i])){
				if(buffer.get(fields[i]) != null){
					if(len > 0){
						values.append(", ");
					}
					values.append(fields[i]);
					values.append(" = ");
					values.append("?");
					
					presentFields.add(String.valueOf(fields[i]));
					presentTypes.add(String.valueOf(types[i]));
					len++;
				}
			}
		}
		// Returns when the first row sets no known column.
		if(values.toString().length() <= 0) return;
		sb.append(values.toString());
		
		String[] keys = new String[presentFields.size()];
		for(int i = 0; i < keys.length; i++){
			keys[i] = String.valueOf(presentFields.get(i));
		}
		
		int[] fieldTypes = new int[presentTypes.size()];
		for(int i = 0; i < fieldTypes.length; i++){
			fieldTypes[i] = Integer.parseInt(String.valueOf(presentTypes.get(i)));
		}
		
		if(keyList.size() > 0){
			StringBuffer missFields = new StringBuffer();
			for(int i = 0; i < keyList.size(); i++){
				if(missFields.length() > 0){
					missFields.append(",");
				}
				missFields.append(keyList.get(i));
			}
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(instruction).append(" miss Fileds:").append(missFields.toString()).toString());
		}
		
		// The lists are reused for the condition columns, whose placeholders come after the SET
		// placeholders.
		presentFields = new ArrayList<String>();
		presentTypes = new ArrayList<String>();
		StringBuffer conditionBuffer = new StringBuffer();
		
		// Each key column becomes a single-value fragment from getConditionByType, and fragments
		// are joined by commandCondition; ID and CODE with " AND " give two fragments linked by
		// AND.
		if(conditions != null && conditions.size() > 0){
			Map<String, Object> con = (HashMap<String, Object>)conditions.get(0);
			recordKeys = con.keySet().toArray();//记录备案字段
			keyList = new ArrayList<String>();
			for(int i = 0; i < recordKeys.length; i++){
				keyList.add((String)recordKeys[i]);
			}
			for(int i = 0; i < fields.length; i++){
				if(keyList.contains(fields[i])){
					keyList.remove(fields[i]);
				}
				if(con.containsKey(fields[i])){
					if(con.get(fields[i]) != null){
						String condition = getInstance().getConditionByType(fields[i], types[i], 1, commandCondition, false);
						
						if(conditionBuffer.length() > 0){
							conditionBuffer.append(commandCondition);
						}
						conditionBuffer.append(condition);
						
						presentFields.add(fields[i]);
						presentTypes.add(String.valueOf(types[i]));
					}
				}
			}
			if(keyList.size() > 0){
				StringBuffer missFields = new StringBuffer();
				for(int i = 0; i < keyList.size(); i++){
					if(missFields.length() > 0){
						missFields.append(",");
					}
					missFields.append(keyList.get(i));
				}
				DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(instruction).append(" miss Fileds:").append(missFields.toString()).toString());
			}
		}
		
		// The expression is ANDed after the key conditions; with none, 1=1 keeps the clause valid,
		// as in WHERE 1=1 AND STATUS='X'.
		if(expression != null && expression.length() > 0){
			if(conditionBuffer.length() <= 0) conditionBuffer.append("1=1");
			conditionBuffer.append(" AND ").append(expression);
			
			// When only the expression restricts rows, conditions gets one empty map per
			// parameters row so executeStatement still pairs them; an empty list from the caller
			// is filled in place.
			if(conditions == null) conditions = new ArrayList<Map<String,Object>>();
			if(conditions.size() <= 0){
				for(int i = 0; i < parameters.size(); i++){
					conditions.add(new HashMap<String, Object>());
				}
			}
		}
		
		sb.append(" WHERE ");
		sb.append(conditionBuffer.toString());
		
		String[] conditionFields = new String[presentFields.size()];
		for(int i = 0; i < conditionFields.length; i++){
			conditionFields[i] = String.valueOf(presentFields.get(i));
		}
		
		int[] conditionTypes = new int[presentTypes.size()];
		for(int i = 0; i < conditionTypes.length; i++){
			conditionTypes[i] = Integer.parseInt(String.valueOf(presentTypes.get(i)));
		}
		
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sb.toString());
			// SET values come from each parameters row and key values from the matching conditions
			// row, in that order.
			executeStatement(pstmt, sb.toString(), parameters, conditions, keys, fieldTypes, conditionFields, conditionTypes);
		}finally{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Delegates with verify false, so the delete runs.
	 */
	public void remove(String resourceId, Connection conn, String instruction, List<Map<String, Object>> conditions, String conditionRelation, String expression, Map<String, Connection> connections) throws Exception{
		remove(resourceId, conn, instruction, conditions, conditionRelation, expression, connections, false);
	}
	
	/**
	 * With verify true the definition is still looked up, which throws for an unknown table, but
	 * no DELETE runs.
	 */
	public void remove(String resourceId, Connection conn, String instruction, List<Map<String, Object>> conditions, String conditionRelation, String expression, Map<String, Connection> connections, boolean verify) throws Exception{
		// Without conditions or an expression this returns before any DELETE is built.
		if ((conditions == null || conditions.size() <= 0) && (expression == null || expression.length() <= 0)) return;
		// Slots 3 and 4 of the definition supply the column names and type codes used to match
		// condition keys.
		Object[] resourceDefinition = getResourceDefinition(resourceId, instruction);
		//删除检查
		if(! verify)
			remove(conn, resourceId, instruction, conditions, conditionRelation, expression, (String[])resourceDefinition[3], (int[])resourceDefinition[4], connections);
	}
	
	/**
	 * Builds DELETE FROM table WHERE ... from the first condition row and the expression, then
	 * runs it once per condition row; rows that carry a CONNECTION_CODE go to their own
	 * connection.
	 */
	private void remove(Connection conn, String resourceId, String instruction, List<Map<String, Object>> conditions, String conditionRelation, String expression, String[] fields, int[] types, Map<String, Connection> connections) throws Exception{
		StringBuffer sb = new StringBuffer("DELETE");
		sb.append(" FROM ");
		sb.append(instruction);
		
		List<String> presentFields = new ArrayList<String>();
		List<String> presentTypes = new ArrayList<String>();
		
		StringBuffer values = new StringBuffer();
		
		if(conditions != null && conditions.size() > 0){
			Map<String, Object> con = (HashMap<String, Object>)conditions.get(0);
			Object[] keys = con.keySet().toArray();//记录备案字段
			List<Object> keyList = new ArrayList<Object>();
			for(int i = 0; i < keys.length; i++){
				keyList.add(keys[i]);
			}
			// Condition columns keep table order and are joined with conditionRelation; their type
			// codes drive binding later.
			for(int i = 0; i < fields.length; i++){
				if(keyList.contains(fields[i])){
					keyList.remove(fields[i]);
				}
				if(con.containsKey(fields[i])){
					if(con.get(fields[i]) != null){
						String statementCondition = getConditionByType(fields[i], types[i], 1, conditionRelation, false);
						
						if(values.length() > 0){
							values.append(conditionRelation);
						}
						values.append(statementCondition);
						
						presentFields.add(fields[i]);
						presentTypes.add(String.valueOf(types[i]));
					}
				}
			}
			if(keyList.size() > 0){
				StringBuffer missFields = new StringBuffer();
				for(int i = 0; i < keyList.size(); i++){
					if(missFields.length() > 0){
						missFields.append(",");
					}
					missFields.append(keyList.get(i));
				}
				DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(instruction).append(" miss Fileds:").append(missFields.toString()).toString());
			}
		}
		
		// As in modify, 1=1 starts the clause when only the expression restricts rows.
		if(expression != null && expression.length() > 0){
			if(values.length() <= 0) values.append("1=1");
			values.append(" AND ").append(expression);
		}
		if(values.length() <= 0 && conditions.size() <= 0) return;
		
		sb.append(" WHERE ");
		sb.append(values.toString());
		
		String[] keys = new String[presentFields.size()];
		for(int i = 0; i < keys.length; i++){
			keys[i] = String.valueOf(presentFields.get(i));
		}
		
		int[] fieldTypes = new int[presentTypes.size()];
		for(int i = 0; i < fieldTypes.length; i++){
			fieldTypes[i] = Integer.parseInt(String.valueOf(presentTypes.get(i)));
		}
		
		// These maps are empty placeholders that give each condition row a partner; no value is
		// bound from them.
		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
		if(conditions != null && conditions.size() > 0){
			List<Map<String, Object>> restConditions = new ArrayList<Map<String,Object>>(); 
			for(int i = 0; i < conditions.size(); i++){
				parameters.add(new HashMap<String, Object>());
				
				Map<String, Object> model = conditions.get(i);
				List<Map<String, Object>> codedCondition = new ArrayList<Map<String,Object>>();
				codedCondition.add(model);
				
				// a condition carrying its own connection code is removed on that connection
				if(model.get("CONNECTION_CODE") != null && String.valueOf(model.get("CONNECTION_CODE")).trim().length() > 0){
					Connection groupConnection = DBSource.getInstance().getConnection(connections, resourceId, instruction, (String)model.get("CONNECTION_CODE"));
					// Each coded row runs on its own as a batch of one on the connection found for
					// its code.
					remove(groupConnection, sb, parameters, codedCondition, keys, fieldTypes);
					// Dropping one placeholder again keeps parameters the same size as
					// restConditions, so the final call pairs them.
					parameters.remove(0);
				}else{
					restConditions.add(model);
				}
			}
			// the rest is removed on this connection; the caller's list stays whole
			if(restConditions.size() > 0){
				remove(conn, sb, parameters, restConditions, keys, fieldTypes);
			}
		}else{
			// With only an expression, the empty list sends executeStatement to its last branch,
			// which runs one batch with nothing bound.
			remove(conn, sb, parameters, new ArrayList(), keys, fieldTypes);
		}
	}
	
	/**
	 * Binds key values only: the value arrays are empty and the condition columns go into the key
	 * slots.
	 */
	private void remove(Connection conn, StringBuffer sb, List<Map<String, Object>> parameters, List<Map<String, Object>> conditions, String[] keys, int[] types) throws Exception{
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sb.toString());
			executeStatement(pstmt, sb.toString(), parameters, conditions, new String[0], new int[0], keys, types);
		}finally{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Binds and runs a prepared statement in batches. Non-empty parameters and conditions lists of
	 * equal size are bound pair by pair; otherwise each condition row is bound with an empty value
	 * map; with no condition rows the statement runs once as prepared.
	 */
	public void executeStatement(PreparedStatement pstmt, String sql, List<Map<String, Object>> parameters, List<Map<String, Object>> conditions, final String[] fields, final int[] types, final String[] keys, final int[] keyTypes) throws Exception{
		DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, sql);
		
		int batchNum = 0;
		if(parameters != null && conditions != null && parameters.size() > 0 && parameters.size() == conditions.size()){
			for(int i = 0; i < parameters.size(); i++){
				// Both rows are cast to HashMap, so callers must supply HashMap instances.
				getInstance().setUpdateByType(pstmt, (HashMap<String, Object>)parameters.get(i), (HashMap<String, Object>)conditions.get(i), fields, types, keys, keyTypes);
				
				pstmt.addBatch();
				batchNum++;
				
				// BATCH_NUMBER is read from parameter.properties for each row; with 100 and 250
				// rows, batches run after rows 100, 200 and 250, the last because it is the final
				// row.
				if(i == parameters.size() - 1 || batchNum >= Parameter.getIntItem("systematism", "conf", "parameter.properties", "BATCH_NUMBER")){
					pstmt.executeBatch();
					pstmt.clearBatch();
					batchNum = 0;
				}
			}
			if(batchNum > 0){
				pstmt.executeBatch();
				pstmt.clearBatch();
			}
		}else{
			if(conditions != null && conditions.size() > 0){
				for(int i = 0; i < conditions.size(); i++){
					// Rows here carry only key values, so setUpdateByType gets an empty value map.
					getInstance().setUpdateByType(pstmt, new HashMap<String, Object>(), (HashMap<String, Object>)conditions.get(i), fields, types, keys, keyTypes);
					
					pstmt.addBatch();
					batchNum++;
					
					if(i == conditions.size() - 1 || batchNum >= Parameter.getIntItem("systematism", "conf", "parameter.properties", "BATCH_NUMBER")){
						pstmt.executeBatch();
						pstmt.clearBatch();
						batchNum = 0;
					}
				}
				if(batchNum > 0){
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}else{
				// No rows to bind: the statement runs once with whatever it already holds.
				pstmt.addBatch();
				pstmt.executeBatch();
				pstmt.clearBatch();
			}
		}
	}
	
	/**
	 * The search overloads fill in defaults and end at the full form: page size 0, empty function
	 * and condition maps, an empty expression, no ordering keys and ascending order.
	 */
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, statement, 0, 0, permit);
	}
	
	/**
	 * pn is the page index and inner the page size; an inner of 0 returns every matching row.
	 */
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, int pn, int inner, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, new HashMap(), statement, new HashMap(), new String(), pn, inner, permit);
	}
	
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, Map<String, Object> conditions, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, new HashMap(), statement, conditions, new String(), 0, 0, permit);
	}
	
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, String expression, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, new HashMap(), statement, new HashMap(), expression, 0, 0, permit);
	}
	
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, Map<String, Object> conditions, int pn, int inner, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, new HashMap(), statement, conditions, new String(), pn, inner, permit);
	}
	
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, String expression, int pn, int inner, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, new HashMap(), statement, new HashMap(), expression, pn, inner, permit);
	}
	
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, String statement, Map<String, Object> conditions, String expression, int pn, int inner, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, new HashMap(), statement, conditions, expression, pn, inner, permit);
	}
	
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, Map<String, Object> function, String statement, Map<String, Object> conditions, String expression, int pn, int inner, boolean permit) throws Exception{
		return search(systematism, catalog, division, resourceId, conn, connectionCode, instruction, function, pn, inner, statement, conditions, false, expression, null, false, permit);
	}
	
	/**
	 * Puts systematism into function under account.norvono, where the read path later takes it as
	 * the account; a map supplied by the caller is changed.
	 */
	public Object[] search(String systematism, String catalog, String division, String resourceId, Connection conn, String connectionCode, String instruction, Map<String, Object> function, int pn, int inner, String statement, Map<String, Object> conditions, boolean blur, String expression, String[] master, boolean model, boolean permit) throws Exception{
		if(function == null) function = new HashMap<String, Object>();
		function.put("account.norvono", systematism);
		
		// Resolves the connection identifier, fixes both condition joins to AND and builds a
		// collection identifier from the resource identifier and the table name.
		return search(catalog, division, DispersedBasis.getConnectionIdentifier(resourceId), instruction, conn, connectionCode, function, pn, inner, String.valueOf(0), String.valueOf(0), statement, conditions, " AND ", " AND ", blur, expression, new String(), master, model, false, permit, DataBase.getIdentifier(new String[]{DispersedBasis.getResourceIdentifier(resourceId), instruction}));
	}
	
	/**
	 * Fetches the table definition, derives conditions from function when the caller gave none,
	 * prepares a scrollable statement and hands it to the paging reader.
	 */
	public Object[] search(String catalog, String division, String connectionId, String instruction, Connection conn, String connectionCode, Map<String, Object> function, int pn, int inner, String s_sm, String s_sd, String statement, Map<String, Object> conditions, String cc1, String cc2, boolean blur, String expression, String expressionDefined, String[] master, boolean model, boolean history, boolean permit, String collection) throws Exception{
		Object[] resourceDefinition = getResourceDefinition(connectionId, instruction);
		
		if(expression == null) expression = new String();
		if(conditions == null) conditions = new HashMap<String, Object>();
		
		String[] fields = (String[])resourceDefinition[3];
		// Only when no statement, expression or conditions were given do function entries named
		// like table columns become conditions; values that are null, empty or the text null in
		// any case are skipped, and types other than String and String[] are ignored.
		if(((statement == null || statement.trim().length() <= 0) && expression.length() <= 0) && conditions.size() <= 0){
			for(String field : fields){
				if(function.get(field) != null && !"".equals(function.get(field)) && !"NULL".equals(String.valueOf(function.get(field)).toUpperCase())){
					if(String.class.getName().equals(function.get(field).getClass().getName())){
						conditions.put(field, String.valueOf(function.get(field)));
					}else if(String[].class.getName().equals(function.get(field).getClass().getName())){
						String[] values = (String[])function.get(field);
						List<String> value = new ArrayList<String>();
						for(int i = 0; i < values.length; i++){
							value.add(values[i]);
						}
						// Array values are sorted before joining, so {"b","a"} becomes "a,b" and
						// the same set always yields the same condition and identifier text.
						Collections.sort(value);
						StringBuffer sb = new StringBuffer();
						for(int i = 0; i < value.size(); i++){
							if(i > 0){
								sb.append(",");
							}
							sb.append(value.get(i));
						}
						conditions.put(field, sb.toString());
					}
				}
			}
		}
		
		// Appends key,value; pairs after a colon, as in ...:CODE,7; in the HashMap's iteration
		// order.
		String conditionIdentifier = DataBase.getExpressionIdentifier(expression, expressionDefined);
		if(conditions.size() > 0){
			conditionIdentifier += ":";
			Object[] keys_ = conditions.keySet().toArray();
			for(Object key : keys_){
				conditionIdentifier += key + "," + String.valueOf(conditions.get(key)) + ";";
			}
		}
		
		PreparedStatement pstmt = null;
		try{
			// A caller's statement is used as given, otherwise one is built. The
			// scroll-insensitive type is required because the reader jumps to the last row to
			// count and then back to the page start.
			pstmt = conn.prepareStatement(((statement != null && statement.trim().length() > 0) ? statement : getQueryStatement(instruction, (String[])resourceDefinition[3], (int[])resourceDefinition[4], master, conditions, cc1, cc2, blur, expression, expressionDefined, model)), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Person, duty, department and organization codes from function go to the DBModule
			// check; String.valueOf turns a missing entry into the text null.
			List<String> list = new ArrayList<String>();
			list.add(String.valueOf(function.get("personCodeOfAccount.norvono")));
			list.add(String.valueOf(function.get("dutyCodeOfAccount.norvono")));
			list.add(String.valueOf(function.get("departmentCodeOfAccount.norvono")));
			list.add(String.valueOf(function.get("organizationCodeOfAccount.norvono")));
			
			// Arguments shift against the reader's parameter names: collection fills its s_sm
			// slot, the literal record.crest fills s_sd, and conditionIdentifier fills its
			// collection parameter.
			return search(catalog, division, instruction, function, pstmt, pn, inner, collection, "record.crest", (String[])resourceDefinition[3], (String[])resourceDefinition[7], (int[])resourceDefinition[4], conditions, blur, history, String.valueOf(function.get("account.norvono")), String.valueOf(function.get("proprietary.norvono")), permit, list, connectionCode, conditionIdentifier);
		}catch(SQLException ex){
			// The connection is cast to BaseConnection and its remove is called, so any connection
			// passed in must be of that type.
			if(conn != null) ((BaseConnection)conn).remove();
			// The failure reaches the caller, which would else take it for no matching records.
			throw ex;
		}finally{
			if(pstmt!=null) pstmt.close();
		}
	}
	
	/**
	 * Runs the query, counts rows, reads one page and returns an Object[10]: 0 record list, 1 and
	 * 2 the two labels passed in, 3 column names, 4 page number after adjustment, 5 page size, 6
	 * total row count before filtering, 7 column remarks, 8 connection code, 9 table name.
	 */
	private Object[] search(String catalog, String division, String instruction, Map<String, Object> function, PreparedStatement pstmt, int pn, int inner, String s_sm, String s_sd, String[] fields, String[] remarks, int[] typeTables, Map<String, Object> conditions, boolean blur, boolean history, String account, String proprietary, boolean permit, List<String> department, String connectionCode, String collection) throws Exception{
		// This index goes to DBModule.getSecrecy; a department_code column wins over
		// organization_code because the second loop overwrites the first match, and -1 means
		// neither column exists.
		int organizationCodeFieldIndex = -1;
		for(int i = 0; i < fields.length; i++){
			if("organization_code".equals(fields[i].toLowerCase())){
				organizationCodeFieldIndex = i;
				break;
			}
		}
		for(int i = 0; i < fields.length; i++){
			if("department_code".equals(fields[i].toLowerCase())){
				organizationCodeFieldIndex = i;
				break;
			}
		}
		
		ResultSet rs = null;
		Object[] result = null;
		//耗时
		long start = System.currentTimeMillis();
		long finishExecuteQuery = 0;
		long finishTotalNumber = 0;
		long finishFirstRecord = 0;
		long finishWhileRecord = 0;
		try{
			// Condition values are bound by setQueryByType before execution.
			setQueryByType(pstmt, fields, typeTables, conditions, blur);
			rs = pstmt.executeQuery();
			finishExecuteQuery =  System.currentTimeMillis()-start;
			int total = 0;
			// Moving to the last row gives the row count; an empty result leaves total at 0.
			if(rs.last()){
				total = rs.getRow();
			}
			finishTotalNumber =  System.currentTimeMillis()-start;
			
			// Example: pn 2 and inner 10 give startRow 20, so absolute(21) lands on the first row
			// of the third page, provided adjustPageNumber leaves pn at 2.
			pn = adjustPageNumber(pn, inner, total);
			int startRow = pn * inner;
			if(startRow < 0) startRow = 0;
			//记录
			List<Object[]> list = new ArrayList<Object[]>();
			
			// The first page row is read separately because absolute already placed the cursor on
			// it; with inner 0 the test len <= inner still admits it.
			if(rs.absolute((startRow + 1))){
				int len = 0;
				if(rs.getRow() > startRow && len <= inner){
					// When checkHistory accepts the columns and permit is set, a record that
					// DBModule.isMatchSecret rejects is dropped and does not count toward the
					// page, though total still counts it.
					Object[] record = loadSimpleRecord(rs, fields, typeTables);
					//权限条件及定密度
					if(DBScheduler.checkHistory(fields) && permit && (! DBModule.isMatchSecret(instruction, function, account, department, record))){
						//不进行处理
					}else{
						if(DBScheduler.checkHistory(fields)){
							// Slot 6 of the record is overwritten with the result of
							// DBModule.getSecrecy, whatever column sits at that position.
							record[6] = DBModule.getSecrecy(catalog, division, account, instruction, function, record, organizationCodeFieldIndex);
						}
						list.add(record);
						len++;
					}
				}
				finishFirstRecord =  System.currentTimeMillis()-start;
				// With inner 0 the loop reads to the end; otherwise it stops after inner kept
				// records, so filtered rows pull further rows into the page.
				while(rs.next() && (inner <= 0 || len < inner)){
					// Skips any row at or before the page start.
					if(startRow > 0 && rs.getRow() <= startRow) continue;
					Object[] record = loadSimpleRecord(rs, fields, typeTables);
					//权限条件及密级
					if(DBScheduler.checkHistory(fields) && permit && (! DBModule.isMatchSecret(instruction, function, account, department, record))){
						continue;
					}
					if(DBScheduler.checkHistory(fields)){
						record[6] = DBModule.getSecrecy(catalog, division, account, instruction, function, record, organizationCodeFieldIndex);
					}
					list.add(record);
					len++;
					
					finishWhileRecord =  System.currentTimeMillis()-start;
				}
			}
			
			result = new Object[10];
			result[0] = list;
			result[1] = s_sm;
			result[2] = s_sd;
			result[3] = fields;
			result[4] = pn;
			result[5] = inner;
			result[6] = total;
			result[7] = remarks;
			result[8] = connectionCode;
			result[9] = instruction;
			
			// Timings are milliseconds since start: query run, count, first record and last loop
			// record, then the total.
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "DBSource search's[" + instruction + "]: 耗时：[finishExecuteQuery:"+finishExecuteQuery+", finishTotalNumber:"+finishTotalNumber+", finishFirstRecord:"+finishFirstRecord+", finishWhileRecord:"+finishWhileRecord+"], "+(System.currentTimeMillis()-start));
		}catch(Exception ex){
			// The error is logged with the timings reached so far and rethrown; the result set is
			// closed in finally either way.
			DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, "DBSource search's[" + instruction + "]: " + ex.getMessage()+", 耗时：[finishExecuteQuery:"+finishExecuteQuery+", finishTotalNumber:"+finishTotalNumber+", finishFirstRecord:"+finishFirstRecord+", finishWhileRecord:"+finishWhileRecord+"], "+(System.currentTimeMillis()-start));
			DailyLogger.logException(ex);
			
			throw ex;
		}finally{
			if(rs != null) rs.close();
		}
		
		return result;
	}
	
	/**
	 * Builds a SELECT of every column FROM the table. A non-empty expression replaces the key
	 * conditions entirely; otherwise each condition column gets a fragment sized by its count of
	 * comma-separated values, so "A,B" gives a two-value fragment, with cc1 passed to
	 * getConditionByType and cc2 joining the fragments.
	 */
	private String getQueryStatement(String instruction, String[] fields, int[] typeTables, String[] keys, Map<String, Object> conditions, String cc1, String cc2, boolean blur, String expression, String expressionDefined, boolean model) throws Exception{
		StringBuffer sql = new StringBuffer("SELECT ");
		
		int infoNum = 0;
		for(int i = 0; i < fields.length; i++){
			if(infoNum > 0){
				sql.append(", ");
			}
			sql.append(fields[i]);
			infoNum++;
		}
		
		sql.append(" FROM ");
		sql.append(instruction);
		
		StringBuffer querySettings = new StringBuffer();
		
		if(expression != null && expression.length() > 0){
			if(querySettings.length() <= 0) querySettings.append("1=1");
			querySettings.append(" AND ").append(expression);
		}else{
			if(conditions != null && conditions.size() > 0){
				for(int i = 0; i < fields.length; i++){
					if(conditions.containsKey(fields[i])){
						if(conditions.get(fields[i]) != null){
							String item = getConditionByType(fields[i], typeTables[i], String.valueOf(conditions.get(fields[i])).split(",").length, cc1, blur);
							
							if(querySettings.length() > 0){
								querySettings.append(cc2);
							}
							querySettings.append(item);
						}
					}
				}
			}
		}
		
		// expressionDefined is always ANDed in parentheses, including after an expression.
		if(expressionDefined != null && expressionDefined.length() > 0){
			if(querySettings.length() <= 0) querySettings.append("1=1");
			querySettings.append(" AND ").append("(").append(expressionDefined).append(")");
		}
		
		if(querySettings.length() > 0){
			sql.append(" WHERE ");
			sql.append(querySettings.toString());
		}
		
		// keys become the ORDER BY unless the expression already contains ORDER BY; model adds
		// DESC to every key. expression must not be null when keys are given.
		if(keys != null && keys.length > 0 && expression.toUpperCase().indexOf("ORDER BY") < 0){
			sql.append(" ORDER BY ");
			for(int i = 0; i < keys.length; i++){
				if(i > 0) sql.append(", ");
				sql.append(keys[i]);
				if(model) sql.append(" DESC ");
			}
		}
		
		DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, sql.toString());
		
		return sql.toString();
    }
	
	/**
	 * Returns the version chain of the record whose CODE equals serial, in an Object[8] laid out
	 * like the first eight slots of a search result, with page and size 0 and total equal to the
	 * chain length.
	 */
	public Object[] getHistory(String resourceId, Connection conn, String instruction, String serial, String s_sm, String s_mt) throws Exception{
	    Object[] resourceDefinition = getResourceDefinition(resourceId, instruction);
		
		List<Object[]> recordList = getHistory(conn, instruction, serial, (String[])resourceDefinition[3], (int[])resourceDefinition[4]);
		
		Object[] result = new Object[8];
		result[0] = recordList;
		result[1] = s_sm;
		result[2] = s_mt;
		result[3] = resourceDefinition[3];
		result[4] = 0;
		result[5] = 0;
		result[6] = recordList.size();
		result[7] = resourceDefinition[7];
		
		return result;
	}
	
	/**
	 * Reads the record whose CODE equals code and, when its CHANGE_FROM is set, first recurses on
	 * that value. An unknown code gives an empty list. The CODE condition applies only when the
	 * table has a column named exactly CODE.
	 */
	private List<Object[]> getHistory(Connection conn, String instruction, String code, String[] fields, int[] typeTables) throws Exception{
		//记录
		List<Object[]> list = new ArrayList<Object[]>();
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("CODE", code);
		
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try{
			// No ordering keys, no expression and no blur: the statement selects by the single
			// CODE condition.
			pstmt = conn.prepareStatement(getQueryStatement(instruction, fields, typeTables, null, conditions, " AND ", " AND ", false, new String(), new String(), false).toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			setQueryByType(pstmt, fields, typeTables, conditions, false);
			rs = pstmt.executeQuery();
			if(rs.next()){
				// earlier versions come first, following the CHANGE_FROM chain
				if(rs.getString("CHANGE_FROM") != null){
					List<Object[]> earlier = getHistory(conn, instruction, rs.getString("CHANGE_FROM"), fields, typeTables);
					for(int i = 0; i < earlier.size(); i++){
						list.add(earlier.get(i));
					}
				}
				
				list.add(loadSimpleRecord(rs, fields, typeTables));
			}
		}finally{
			if(rs != null) rs.close();
			if(pstmt!=null) pstmt.close();
		}
		
		return list;
	}
	
	/**
	 * Converts the current row into an Object[] in column order, choosing a getter by the
	 * java.sql.Types code. Binary types become Base64 text read through IOBase.read with a 1024 *
	 * 1024 argument; long character types are read as text and trimmed; date and time types use
	 * their typed getters; unlisted types leave the slot null.
	 */
	public Object[] loadSimpleRecord(ResultSet rs, String[] fields, int[] typeTables) throws Exception{
		Object[] record = new Object[fields.length];
		for(int index = 0; index < fields.length; index++){
			switch(typeTables[index]){
			case java.sql.Types.ARRAY:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.BIGINT:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.BINARY:
				if(rs.getObject(fields[index]) != null){
					// Base64 turns the bytes into ASCII text; a SQL NULL stays null through
					// getObject.
					record[index] = new String(Base64.encodeBase64(IOBase.read(rs.getBinaryStream(fields[index]), 1024 * 1024)));
				}else{
					record[index] = rs.getObject(fields[index]);
				}
				break;
			case java.sql.Types.BIT:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.BLOB://2004
				if(rs.getObject(fields[index]) != null){
					record[index] = new String(Base64.encodeBase64(IOBase.read(rs.getBinaryStream(fields[index]), 1024 * 1024)));
				}else{
					record[index] = rs.getObject(fields[index]);
				}
				break;
			case java.sql.Types.BOOLEAN://16
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.CHAR:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.CLOB://2005
				if(rs.getObject(fields[index]) != null){
					// The text is trimmed; the UTF-8 encode and decode gives back the same string
					// for well-formed text.
					record[index] = new String(IOBase.read(rs.getCharacterStream(fields[index]), 1024 * 1024).toString().trim().getBytes("UTF-8"), "UTF-8");
				}else{
					record[index] = rs.getObject(fields[index]);
				}
				break;
			case java.sql.Types.DATE:
				record[index] = rs.getDate(fields[index]);
				break;
			case java.sql.Types.DATALINK:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.DECIMAL:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.DOUBLE:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.FLOAT:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.INTEGER:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.LONGVARBINARY://-4
				if(rs.getObject(fields[index]) != null){
					record[index] = new String(Base64.encodeBase64(IOBase.read(rs.getBinaryStream(fields[index]), 1024 * 1024)));
				}else{
					record[index] = rs.getObject(fields[index]);
				}
				break;
			case java.sql.Types.LONGVARCHAR://-1
				if(rs.getObject(fields[index]) != null){
					record[index] = new String(IOBase.read(rs.getCharacterStream(fields[index]), 1024 * 1024).toString().trim().getBytes("UTF-8"), "UTF-8");
				}else{
					record[index] = rs.getObject(fields[index]);
				}
				break;
			case java.sql.Types.NUMERIC:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.REAL:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.SMALLINT:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.TIME:
				record[index] = rs.getTime(fields[index]);
				break;
			case java.sql.Types.TIMESTAMP:
				record[index] = rs.getTimestamp(fields[index]);
				break;
			case java.sql.Types.TINYINT:
				record[index] = rs.getObject(fields[index]);
				break;
			case java.sql.Types.VARBINARY://-3
				if(rs.getObject(fields[index]) != null){
					record[index] = new String(Base64.encodeBase64(IOBase.read(rs.getBinaryStream(fields[index]), 1024 * 1024)));
				}else{
					record[index] = rs.getObject(fields[index]);
				}
				break;
			case java.sql.Types.VARCHAR:
				record[index] = rs.getObject(fields[index]);
				break;
			}
		}
		return record;
	}
	
	/**
	 * 获取资源定义
	 * @param systematism
	 * @throws Exception
	 */
	public Map<String, Object[]> getResourceDefinitions(String systematism) throws Exception{
		// Loads every table of the connection once. The identifier is recorded only when
		// definitions were found, so a non-DB or unknown connection is scanned again on the next
		// call.
		systematism = DispersedBasis.getConnectionDefaultIdentifier(systematism);
		
		if(! checkedResources.contains(systematism)){
			check(systematism, null);
			if(resources.get(systematism) != null)
				checkedResources.add(systematism);
		}
		// Returns the cached map itself, or null when nothing was loaded.
		return (HashMap<String, Object[]>)resources.get(systematism);
	}
	
	@Override
	public Object[] getResourceDefinition(String systematism, String instruction) throws Exception{
		systematism = DispersedBasis.getConnectionDefaultIdentifier(systematism);
		
		if(! resources.containsKey(systematism)) check(systematism, instruction);
		if(! resources.containsKey(systematism)) throw new BaseException(systematism, "com.norvono.DatabaseNotFound");
		
		Map<String, Object[]> map = (HashMap<String, Object[]>)resources.get(systematism);
		
		if(! map.containsKey(instruction.toUpperCase())) check(systematism, instruction);
		if(! map.containsKey(instruction.toUpperCase())){
			DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, systematism + ", " + instruction + " resource definition is null.");
			throw new BaseException(systematism, "com.norvono.TableNotFound");
		}
		return map.get(instruction.toUpperCase());
	}
	
	/**
	 * Rescans all tables of each connection already cached and replaces their definitions; entries
	 * for tables that are no longer reported are not removed.
	 */
	public void flush() throws Exception{
		Object[] systematisms = resources.keySet().toArray();
		for(int i = 0; i < systematisms.length; i++){
			check(String.valueOf(systematisms[i]), null);
		}
	}
	
	/**
	 * Reads table metadata for one connection. The first connection definition supplies slot 0,
	 * passed to getConnection as the code, slot 17 as the catalog and slot 18 as the schema
	 * pattern. A null instruction scans every table and view in the schema; otherwise it serves as
	 * the table name pattern.
	 */
	private void check(String systematism, String instruction) throws Exception{
		String catalog = null;
		String pattern = null;
		
		List<Object[]> list = DispersedBasis.resourceConnectionsById.get(systematism);
		if(list != null && list.size() > 0){
			Object[] definition = list.get(0);
			// Only connections whose slot 13 equals DB are read; any other returns without caching
			// anything.
			if(! RESOURCE_NAME.equals(String.valueOf(definition[13]))) return;
			catalog = (definition[17] != null ? String.valueOf(definition[17]).trim() : "");
			pattern = (definition[18] != null ? String.valueOf(definition[18]).trim() : "");
			
			patterns.put(systematism, String.valueOf(definition[18]).trim());
			
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "RESOURCE DEFINITION'S CHECK[" + systematism + "]: CATALOG->" + catalog + ", PATTERN->" + pattern + ",  RESOURCE->" + instruction);
			
			Map<String, Connection> connections = new HashMap<String, Connection>();
			
			ResultSet columns = null;
			try{
				// The connection goes into a local map that finally passes to closeConnections.
				Connection conn = getConnection(connections, systematism, instruction, String.valueOf(definition[0]));
				DatabaseMetaData dmd = conn.getMetaData();
				//catalog
				columns = dmd.getCatalogs();
				// Catalogs and schemas are only logged; getTables receives null as the catalog, so
				// any catalog matches.
				while(columns.next()){
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "DBSource's check[" + systematism + "]: " + TABLE_CAT + "->" + columns.getString(TABLE_CAT));
				}
				columns.close();
				//schema
				columns = dmd.getSchemas();
				while(columns.next()){
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "DBSource's check[" + systematism + "]: " + TABLE_SCHEM + "->" + columns.getString(TABLE_SCHEM));
				}
				columns.close();
				//table
				columns = dmd.getTables(null, pattern, instruction, new String[]{TYPE_TABLE, TYPE_VIEW});
				while(columns.next()){
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "RESOURCE DEFINITION'S CHECK[" + systematism + "]: " + 
							TABLE_CAT + "->" + columns.getString(TABLE_CAT) + 
							", " + TABLE_SCHEM + "->" + columns.getString(TABLE_SCHEM) + 
							",  " + TABLE_NAME + "->" + columns.getString(TABLE_NAME) + 
							", " + TABLE_TYPE + "->" + columns.getString(TABLE_TYPE));
					//ignore deleted tables
					if(columns.getString(TABLE_NAME).toUpperCase().startsWith("BIN$")) continue;
					
					String remarks = columns.getString(REMARKS);
					// Tables without remarks use their name as the description.
					if(remarks == null || remarks.trim().length() <= 0) remarks = columns.getString(TABLE_NAME);
					// Each table is stored with the catalog and schema that the driver reported
					// for it, not with the pattern.
					check(systematism, conn, columns.getString(TABLE_CAT), columns.getString(TABLE_SCHEM), columns.getString(TABLE_NAME), columns.getString(TABLE_TYPE), remarks, null);
				}
			}finally{
				if(columns!=null) columns.close();
				getInstance().closeConnections(connections);
			}	
		}
	}
	
	/**
	 * 获取资源定义
	 * @param systematism
	 * @throws Exception
	 */
	private void check(String systematism, Connection conn, String catalog, String pattern, String instruction, String type, String remarks, String column) throws Exception{
		//所有字段名称
		List<String> columns = new ArrayList<String>();
		
		// Parallel lists filled per column in the driver's order; types and sizes are kept as text
		// and parsed into int arrays below.
		List<String> types = new ArrayList<String>();
		List<String> descriptions = new ArrayList<String>();
		List<String> sizes = new ArrayList<String>();
		
		DatabaseMetaData dmd = conn.getMetaData();
		ResultSet rs = null;
		try{
			rs = dmd.getColumns(catalog, pattern, instruction, column);
			while(rs.next()){
				columns.add(rs.getString(COLUMN_NAME));
				types.add(String.valueOf(rs.getInt(DATA_TYPE)));
				// CLOB and BLOB get size -1; other columns take COLUMN_SIZE, which getInt reads as
				// 0 when the driver reports NULL.
				switch(rs.getInt(DATA_TYPE)){
				case Types.CLOB://2005
					sizes.add("-1");
					break;
				case Types.BLOB://2004
					sizes.add("-1");
					break;
				default:
					sizes.add(String.valueOf(rs.getInt(COLUMN_SIZE)));
				}
				// Column remarks fall back to the column name.
				if(rs.getString(REMARKS) != null && rs.getString(REMARKS).length() > 0){
					descriptions.add(rs.getString(REMARKS));
				}else{
					descriptions.add(rs.getString(COLUMN_NAME));
				}
			}
		}finally{
			if(rs != null) rs.close();
		}
		String[] fields = new String[columns.size()];
		for(int i = 0; i < fields.length; i++){
			fields[i] = String.valueOf(columns.get(i));
		}
		int[] columnTypes = new int[types.size()];
		for(int i = 0; i < columnTypes.length; i++){
			columnTypes[i] = Integer.parseInt(String.valueOf(types.get(i)));
		}
		
		int[] columnSizes = new int[sizes.size()];
		for(int i = 0; i < columnSizes.length; i++){
			columnSizes[i] = Integer.parseInt(String.valueOf(sizes.get(i)));
		}
		
		String[] columnRemarks = new String[descriptions.size()];
		for(int i = 0; i < columnRemarks.length; i++){
			columnRemarks[i] = String.valueOf(descriptions.get(i));
		}
		//关联条件
		List<String[]> primaryKeys = new ArrayList<String[]>();
		List<String[]> importedKeys = new ArrayList<String[]>();
		
		String[] databaseMaster = null;
		String[] databaseSave = null;
		// Keys are read only for TABLE; a VIEW keeps null in slots 5 and 6 and empty key lists.
		if(TYPE_TABLE.equals(type)){
			ResultSet primaryKeysRS = null;
			try{
				primaryKeysRS = dmd.getPrimaryKeys(catalog, pattern, instruction);
				while(primaryKeysRS.next()){
					// Primary-key rows hold catalog, schema, table, column, sequence and key name,
					// with the column name at index 3.
					primaryKeys.add(new String[]{primaryKeysRS.getString(TABLE_CAT) , primaryKeysRS.getString(TABLE_SCHEM) , primaryKeysRS.getString(TABLE_NAME) , primaryKeysRS.getString(COLUMN_NAME) , primaryKeysRS.getString(KEY_SEQ) , primaryKeysRS.getString(PK_NAME)});
				}
			}finally{
				if(primaryKeysRS != null) primaryKeysRS.close();
			}
			
			ResultSet importedKeysRS = null;
			try{
				importedKeysRS = dmd.getImportedKeys(catalog, pattern, instruction);
				while(importedKeysRS.next()){
					// Imported-key rows hold eleven entries; index 7 is the local foreign-key
					// column used for slot 6.
					importedKeys.add(new String[]{importedKeysRS.getString(PKTABLE_CAT) , importedKeysRS.getString(PKTABLE_SCHEM) , importedKeysRS.getString(PKTABLE_NAME) , importedKeysRS.getString(PKCOLUMN_NAME) , importedKeysRS.getString(FKTABLE_CAT) , importedKeysRS.getString(FKTABLE_SCHEM) , importedKeysRS.getString(FKTABLE_NAME) , importedKeysRS.getString(FKCOLUMN_NAME) , importedKeysRS.getString(KEY_SEQ) , importedKeysRS.getString(FK_NAME) , importedKeysRS.getString(PK_NAME)});
				}
			}finally{
				if(importedKeysRS != null) importedKeysRS.close();
			}
			
			databaseMaster = new String[primaryKeys.size()];
			// Slot 6 lists primary-key columns followed by foreign-key columns; one key ID and two
			// foreign keys give length 3 with ID first.
			databaseSave = new String[primaryKeys.size() + importedKeys.size()];
			for(int i = 0; i < primaryKeys.size(); i++){
				databaseMaster[i] = String.valueOf(primaryKeys.get(i)[3]);
				databaseSave[i] = String.valueOf(primaryKeys.get(i)[3]);
			}
			for(int i = 0; i < importedKeys.size(); i++){
				databaseSave[primaryKeys.size() + i] = String.valueOf(importedKeys.get(i)[7]);
			}
		}
		
		Object[] definition = new Object[11];
		definition[0] = systematism;
		definition[1] = remarks;
		definition[2] = type;
		definition[3] = fields;
		definition[4] = columnTypes;
		definition[5] = databaseMaster;
		definition[6] = databaseSave;
		definition[7] = columnRemarks;
		definition[8] = columnSizes;
		definition[9] = primaryKeys;
		definition[10] = importedKeys;
		//记录
		Map<String, Object[]> map = new HashMap<String, Object[]>();
		// An existing entry under the same upper-cased name is replaced, so a rescan overwrites
		// older metadata while the connection's other tables stay.
		if(resources.containsKey(systematism)){
			map = (HashMap<String, Object[]>)resources.get(systematism);
			if(map.containsKey(instruction.toUpperCase())) map.remove(instruction.toUpperCase());
		}
		map.put(instruction.toUpperCase(), definition);
		resources.put(systematism, map);
		
		// DataStorage gets relations, fields and remarks only when its isExistence reports true;
		// the cache above is updated either way.
		if(! DataStorage.getInstance().isExistence()) return;
		if(importedKeys.size() > 0) DataStorage.getInstance().addRelation(systematism, importedKeys);
		DataStorage.getInstance().addField(systematism, instruction, fields, columnRemarks);
		DataStorage.getInstance().addRemark(systematism, instruction);
	}
}
