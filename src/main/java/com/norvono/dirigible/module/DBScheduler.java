/*
 * Runs the module's record operations (create, update, soft and hard removal, history lookup,
 * structure listing, upload, search) on database resources. A resource is addressed by a
 * connection id built from data[15] plus year, month and day ids, and by a resource name built
 * from data[16] plus an optional TIME_ID. Writes take values, conditions and expressions from
 * optional style files, write the rows, read them back, assemble them and push them to a replica
 * unless the resource is distributed. Paged search sends one request to DatabaseSearcher per
 * connection resource and time slot. It collects the answers in a static map keyed by search
 * identifier, then merges, sorts and caches the rows in static session maps so later pages can use
 * them.
 */
package com.norvono.dirigible.module;

import com.norvono.compass.buddle.Processor;
import com.norvono.compass.processor.thread.DatabaseSearcher;
import com.norvono.dirigible.gear.datatype.converter.Unicode;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.DatasetParameter;
import com.norvono.dirigible.hold.db.DBData;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.comparator.UniversalComparator;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * 数据库调度器
 */
public class DBScheduler extends DBModule {
    
    /**
     * Thread Search Results
     */
    private static Map<String, List<Object[]>> threadSearchResults = new HashMap<String, List<Object[]>>();
    
    /**
     * Session Search Results
     */
    private static Map<String, List<Object[]>> sessionSearchResults = new ConcurrentHashMap<String, List<Object[]>>();
    
    /**
     * Session Search Indexes
     */
    private static Map<String, Map<String, Object>> sessionSearchIndexes = new ConcurrentHashMap<String, Map<String, Object>>();
    
    /**
     * Session Search Distributes
     */
    private static Map<String, Map<String, Integer>> sessionSearchDistributes = new ConcurrentHashMap<String, Map<String, Integer>>();
    
    /**
     * SQL Token
     */
    private static String[] SQL_TOKEN = new String[] { "union", "select", "from", "where" };
    
    /**
     * 分布集
     */
    public static final String DATA_SET = "DATA_SET";
    
    /**
     * 分布节点
     */
    public static final String DATA_NODE = "DATA_NODE";
    
    /**
     * 分布域
     */
    public static final String DATA_FIELD = "DATA_FIELD";
    
    /**
     * 分段索引
     */
    public static final String DATA_PAGE_NUMBER = "DATA_PAGE_NUMBER";
    
    /**
     * 分段总计
     */
    public static final String DATA_TOTAL_NUMBER = "DATA_TOTAL_NUMBER";
    
    /**
     * 分布域名
     */
    public static final String DATA_FIELD_NAME = "DATA_FIELD_NAME";
    
    /**
     * 数据索引集
     */
    public static final String DATA_INDEX_NUMBER = "DATA_INDEX_NUMBER";
    
    /**
     * 数据最大集
     */
    public static final String DATA_MAX_NUMBER = "DATA_MAX_NUMBER";
    
    /**
     * 检查记录集
     */
    public static final String CHECK_RECORD_NUMBER = "CHECK_RECORD_NUMBER";
    
    /**
     * 检索分发集
     */
    public static final String SEARCH_DISTRIBUTE_NUMBER = "SEARCH_DISTRIBUTE_NUMBER";
    
    /**
     * 分布分页
     */
    public static final String SEARCH_PAGE_NUMBER = "SEARCH_PAGE_NUMBER";
    
    /**
     * 搜索索引
     */
    public static final String SEARCH_IDENTIFIER = "SEARCH_IDENTIFIER";
    
    /**
     * 包束标识
     */
    public static final String BUDDLE_ID = "BUDDLE_ID";
    
    /**
     * 目录标识
     */
    public static final String CATALOG_ID = "CATALOG_ID";
    
    /**
     * 资源标识
     */
    public static final String RESOURCE_ID = "RESOURCE_ID";
    
    /**
     * 连接池
     */
    public static final String CONNECTION = "CONNECTION";
    
    /**
     * 资源名
     */
    public static final String RESOURCE_NAME = "RESOURCE_NAME";
    
    /**
     * 资源参数
     */
    public static final String RESOURCE_PARAMETER = "RESOURCE_PARAMETER";
    
    /**
     * 页码
     */
    public static final String PAGE_NUMBER = "PAGE_NUMBER";
    
    /**
     * 记录数
     */
    public static final String RECORD_NUMBER = "RECORD_NUMBER";
    
    /**
     * 密钥
     */
    public static final String SECRET = "SECRET";
    
    /**
	 * 涉密等级
	 */
	public static final String SECRECY = "SECRECY";
	
    /**
     * SQL语句
     */
    public static final String SEARCH_STATEMENT = "SEARCH_STATEMENT";
    
    /**
     * 查询条件列表
     */
    public static final String CONDITION = "CONDITION";
    
    /**
     * 查询条件表达式
     */
    public static final String EXPRESSION = "EXPRESSION";
    
    /**
     * 涉密级条件表达式
     */
    public static final String SECRET_EXPRESSION = "SECRET_EXPRESSION";
    
    /**
     * 排序字段
     */
    public static final String ORDER = "ORDER";
    
    /**
     * 是否逆排序
     */
    public static final String IS_DESCEND = "IS_DESCEND";
    
    /**
     * 是否为历史数据集
     */
    public static final String IS_HISTORY = "IS_HISTORY";
    
    /**
     * 是否为许可数据
     */
    public static final String IS_PERMIT = "IS_PERMIT";
    
    /**
     * 根路径
     */
    public static final String ROOT = "ROOT";
    
    /**
     * 数据连接池标识
     */
    public static final String CONNECTIONS = "CONNECTIONS";
    
    /**
     * Constructor
     */
    private DBScheduler() {
        super();
        // Each instance gets its own empty attachment list; the list field is inherited, not
        // declared in this class.
        this.attachments = new ArrayList<Attachment>();
    }
    
    /**
     * Get DataBase Scheduler Instance
     * 
     * @return DataBase Scheduler Instance
     */
    public static DBScheduler getInstance() {
        // A new scheduler is made on every call, but the search caches are static, so all
        // instances share the cached session rows and the thread result map.
        return new DBScheduler();
    }
    
    /**
     * Build Data to DataBase
     */
    @Override
    public String build(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account,
            String secret, String secrecy, Attachment bindingFile, List<Attachment> attachmentFiles, String context, String language,
            String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
        // Works on the map getResourceParameters returns, and the defaults below are put into that
        // map; the preview flag is still read from the raw parameters.
        Map<String, Object> operationParameters = getResourceParameters(parameters);
        // A non-empty CODE marks an existing record, so the call becomes an update; modify
        // receives the derived map as its parameters and derives its own map from it again.
        if (operationParameters.get("CODE") != null && String.valueOf(operationParameters.get("CODE")).length() > 0) {
            return modify(requestBuddle, operationParameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
        }
        // A blank or missing id counts as 0, meaning that time level is not used; a non-numeric
        // value makes Integer.parseInt throw NumberFormatException and ends the build before
        // anything is written.
        int yearId = operationParameters.get("YEAR_ID") != null && String.valueOf(operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("YEAR_ID"))) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && String.valueOf(operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("MONTH_ID"))) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && String.valueOf(operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("DAY_ID"))) : 0;
        // 构建数据记录
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        // countNumber is how many time-sliced tables the resource is split into, and countIndex is
        // the slot for the current moment; with no time ids both stay 1 and the resource is a
        // single table.
        int countNumber = 1;
        int countIndex = 1;
        // Day wins over month and month over year. With DAY_ID 5 at 14:30 the split is 24 hourly
        // tables and slot 14; with only MONTH_ID it is 31 tables and today's day of month (1 to
        // 31); with only YEAR_ID it is 12 tables and Calendar.MONTH, which counts from 0.
        if (dayId > 0) {
            countNumber = 24;
            countIndex = now.get(Calendar.HOUR_OF_DAY);
        } else {
            if (monthId > 0) {
                countNumber = 31;
                countIndex = now.get(Calendar.DAY_OF_MONTH);
            } else {
                if (yearId > 0) {
                    countNumber = 12;
                    countIndex = now.get(Calendar.MONTH);
                }
            }
        }
        // The connection id joins the base id with the three ids: base id "base" with only
        // MONTH_ID 3 gives "base_0.3.0". Castback, modify, remove, delete and upload build it the
        // same way.
        String connectionId = data[15] + "_" + yearId + "." + monthId + "." + dayId;
        String resourceName = String.valueOf(data[16]);
        // An explicit TIME_ID names the slice table directly, so TIME_ID 7 on resource "ledger"
        // gives "ledger_7"; otherwise DispersedBasis derives the name from the slot count and the
        // current slot.
        if (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0) {
            resourceName = String.valueOf(data[16]) + "_" + operationParameters.get("TIME_ID");
        } else {
            // 计算资源名称
            resourceName = DispersedBasis.getConnectionResourceName(String.valueOf(data[16]), countNumber, countIndex);
        }
        // The definition array is read by position throughout this class: [1] a description, [3]
        // field names, [4] numeric type codes, [5] unique fields, [6] default order fields and [7]
        // field remarks.
        Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resourceName);
        // The unique key comes from data[23]; it decides which rows are read back after the write.
        String unique = (String) data[23];
        String[] fields = (String[]) resourceDefinition[3];
        String[] uniques = (String[]) resourceDefinition[5];
        // A blank key with defined unique fields becomes their combined identifier. Otherwise the
        // key must name one of the fields: a blank key with no unique fields, or a key not in the
        // field list, falls back to the first field.
        if ((unique == null || unique.length() <= 0) && (uniques != null && uniques.length > 0)) {
            unique = DataBase.getIdentifier(uniques);
        } else {
            boolean isExist = false;
            for (String field : fields) {
                if (field.equals(unique)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist == false) {
                unique = fields[0];
            }
        }
        // Resources whose field list marks them as history-kept get bookkeeping values. They are
        // active unless told otherwise, change index and count are set to zero, and SECRET and
        // SECRECY are set to 0 when absent. checkBuilder adds builder data, START_DATE is set to
        // now in epoch milliseconds when missing or blank, and END_DATE is set to 0 to leave the
        // row open.
        if (checkHistory((String[]) resourceDefinition[3])) {
            if (operationParameters.get("IS_ACTIVE") == null) {
                operationParameters.put("IS_ACTIVE", Boolean.TRUE.toString());
            }
            operationParameters.put("CHANGE_INDEX", "0");
            operationParameters.put("CHANGE_NUMBER", "0");
            // These two defaults are Integer 0, while the change fields above use the string "0".
            if (operationParameters.get("SECRET") == null) {
            	operationParameters.put("SECRET", 0);
            }
            if (operationParameters.get("SECRECY") == null) {
            	operationParameters.put("SECRECY", 0);
            }
            // checkBuilder runs after the SECRET and SECRECY defaults are in place and receives
            // the caller's account, secret and secrecy.
            checkBuilder(operationParameters, account, secret, secrecy);
            if (operationParameters.get("START_DATE") == null || String.valueOf(operationParameters.get("START_DATE")).length() <= 0) {
                operationParameters.put("START_DATE", String.valueOf(System.currentTimeMillis()));
            }
            // 历史数据
            operationParameters.put("END_DATE", "0");
        }
        // A missing or empty connection code means the resource has no data source here. The build
        // then stops with a DataSourceNotSupport error before any connection is opened or any
        // value is checked.
        String connectionCode = DBSource.getInstance().getConnectionCode(connectionId, resourceName);;
        if (connectionCode == null || "".equals(connectionCode)) {
            throw new BaseException(connectionId + ", " + resourceName, "com.norvono.DataSourceNotSupport");
        }
        // The connection is obtained through the caller's connections map; the same connection
        // serves both the write and the read-back search.
        Connection connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionCode);
        // checkValues may turn one request into several rows when a value style file exists; in
        // build mode every row gets this connection code, overriding any code the values carried.
        List<Map<String, Object>> values = checkValues(requestBuddle, connectionId, connectionCode, resourceName, operationParameters, bindingFile, attachmentFiles, context, language, buddleId, catalogId, (String) data[0], String.valueOf(data[19]), "build");
        // String.valueOf turns a missing flag into "null", which Boolean.valueOf reads as false.
        // The write therefore happens unless the flag reads "true" in any case, and a preview
        // still runs the read-back and replica steps.
        if (Boolean.valueOf(String.valueOf(parameters.get("isPreview.norvono"))) == false) {
            build(connectionId, connectionCode, connection, resourceName, account, secret, secrecy, operationParameters, values);
        }
        // The written rows are read back by their unique values. getLocationParameters joins each
        // key's values with commas and combines keys with AND, so two built rows with CODE a and b
        // are searched as CODE "a,b". The last argument is the combined identifier of data[15] and
        // the resource name.
        Object[] result = search(buddleId, catalogId, connectionId, connection, connectionCode, resourceName, getLocationParameters(unique, uniques, values, account, String.valueOf(operationParameters.get("proprietary.norvono"))), pageNumber, recordNumber, secret, secrecy, new String(), null, new String(), new String(), null, false, checkHistory((String[]) resourceDefinition[3]), true, DataBase.getIdentifier(new String[] { (String) data[15], resourceName }));
        // Search results are read by position: [0] rows, [1] data set name, [2] "record.crest",
        // [3] field names, [4] page, [5] page size, [6] total and [7] field remarks. The
        // isEncode.norvono flag is passed to assemble.
        String resourceContent = assemble((ArrayList<Object[]>) result[0], String.valueOf(result[1]), String.valueOf(result[2]), (String[]) result[3], (String[]) result[7], null, Integer.parseInt(String.valueOf(result[4])), Integer.parseInt(String.valueOf(result[5])), Integer.parseInt(String.valueOf(result[6])), Boolean.parseBoolean(String.valueOf(operationParameters.get("isEncode.norvono"))));
        // Replica sync runs only when DispersedBasis holds a definition record for this connection
        // and resource and its slot [17] is not "distributed". Slot [14] is passed along with the
        // assembled content and the "build" mode.
        Object[] resourceDefinitionRecord = DispersedBasis.resourceDefinitions.get(DispersedBasis.getConnectionResourceId(connectionId, resourceName));
        if (resourceDefinitionRecord != null && !"distributed".equals(String.valueOf(resourceDefinitionRecord[17]))) {
            DispersedResource.synchronizeReplica(connectionId, resourceName, String.valueOf(resourceDefinitionRecord[14]), (String) result[1], (String[]) result[3], resourceContent, "build");
        }
        return resourceContent;
    }
    
    /**
     * Castback Data from DataBase
     */
    @Override
    public String castback(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account,
            String secret, String secrecy, String context, String language, String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
        // CODE is taken out of the derived map; besides the time ids, only CHANGE_FROM and
        // isEncode.norvono are read from that map afterwards.
        Map<String, Object> operationParameters = getResourceParameters(parameters);
        operationParameters.remove("CODE");
        int yearId = operationParameters.get("YEAR_ID") != null && String.valueOf(operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("YEAR_ID"))) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && String.valueOf(operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("MONTH_ID"))) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && String.valueOf(operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("DAY_ID"))) : 0;
        String connectionId = data[15] + "_" + yearId + "." + monthId + "." + dayId;
        // Unlike build, the resource name here is only data[16] plus a TIME_ID suffix; no slot is
        // computed from the current time.
        String resourceName = String.valueOf(data[16]) + (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0 ? "_" + operationParameters.get("TIME_ID") : "");
        // The connection code comes from the raw request's CONNECTION_CODE, not from a data source
        // lookup.
        Connection connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, (String) parameters.get("CONNECTION_CODE"));
        // History rows are read from the table named data[16] + "_" + HISTORY_POSTFIX, with no
        // TIME_ID suffix, starting from the CHANGE_FROM value; a missing CHANGE_FROM is passed as
        // the string "null".
        Object[] result = DBSource.getInstance().getHistory(connectionId, connection, new StringBuffer((String) data[16]).append("_").append(HISTORY_POSTFIX).toString(), String.valueOf(operationParameters.get("CHANGE_FROM")), DataBase.getIdentifier(new String[] { (String) data[15], (String) data[16] }), "record.crest");
        return assemble((ArrayList<Object[]>) result[0], String.valueOf(result[1]), String.valueOf(result[2]), (String[]) result[3], (String[]) result[7], null, Integer.parseInt(String.valueOf(result[4])), Integer.parseInt(String.valueOf(result[5])), Integer.parseInt(String.valueOf(result[6])), Boolean.parseBoolean(String.valueOf(operationParameters.get("isEncode.norvono"))));
    }
    
    /**
     * Update Data to DataBase
     */
    @Override
    public String modify(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account,
            String secret, String secrecy, Attachment bindingFile, List<Attachment> attachmentFiles, String context, String language,
            String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
        Map<String, Object> operationParameters = getResourceParameters(parameters);
        int yearId = operationParameters.get("YEAR_ID") != null && String.valueOf(operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("YEAR_ID"))) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && String.valueOf(operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("MONTH_ID"))) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && String.valueOf(operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("DAY_ID"))) : 0;
        // Time ids and names follow the castback rules: 0 for blank ids, and data[16] plus an
        // optional TIME_ID.
        String connectionId = data[15] + "_" + yearId + "." + monthId + "." + dayId;
        String resourceName = String.valueOf(data[16]) + (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0 ? "_" + operationParameters.get("TIME_ID") : "");
        Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resourceName);
        String unique = (String) data[23];
        String[] uniques = (String[]) resourceDefinition[5];
        // Only a blank key is replaced here; unlike build, a key that names no field is kept as
        // given.
        if ((unique == null || unique.length() <= 0) && (uniques != null && uniques.length > 0)) {
            unique = DataBase.getIdentifier(uniques);
        }
        // A history resource keeps the row being written open by setting END_DATE to 0.
        if (checkHistory((String[]) resourceDefinition[3])) {
            operationParameters.put("END_DATE", "0");
        }
        // Values are checked against data[16] without the TIME_ID suffix. In modify mode a value
        // keeps its own CONNECTION_CODE, and only values with a blank code take the request's
        // code.
        List<Map<String, Object>> values = checkValues(requestBuddle, connectionId, (String) parameters.get("CONNECTION_CODE"), (String) data[16], operationParameters, bindingFile, attachmentFiles, context, language, buddleId, catalogId, (String) data[0], String.valueOf(data[19]), "modify");
        String connectionCode = (String) parameters.get("CONNECTION_CODE");
        // The first value's own connection code, when present and non-blank after trimming,
        // replaces the request's code for opening the connection and for the read-back search. The
        // write itself is still given the request's CONNECTION_CODE.
        if (values.size() > 0 && values.get(0).get("CONNECTION_CODE".toUpperCase()) != null && String.valueOf(values.get(0).get("CONNECTION_CODE".toUpperCase())).trim().length() > 0) {
            connectionCode = String.valueOf(values.get(0).get("CONNECTION_CODE".toUpperCase())).trim();
        }
        // The connection is looked up under data[16] without TIME_ID, while the write and the
        // read-back search use the suffixed resource name.
        Connection connection = DBSource.getInstance().getConnection(connections, connectionId, (String) data[16], connectionCode);
        // Conditions select the rows to update, one map per key value; the expression is a row
        // filter from a style file and is empty when there is none.
        List<Map<String, Object>> conditions = checkConditions(requestBuddle, operationParameters, account, context, language, catalogId, (String) data[0], String.valueOf(data[19]), unique);
        String expression = checkExpression(requestBuddle, operationParameters, context, language, catalogId, (String) data[0], String.valueOf(data[19]), unique);
        // The owner list holds the caller's person, duty, department and organization codes in
        // that order, and a missing code becomes the string "null". The list is passed with each
        // old row to isMatchSecret.
        List<String> owners = new ArrayList<String>();
        owners.add(String.valueOf(parameters.get("personCodeOfAccount.norvono")));
        owners.add(String.valueOf(parameters.get("dutyCodeOfAccount.norvono")));
        owners.add(String.valueOf(parameters.get("departmentCodeOfAccount.norvono")));
        owners.add(String.valueOf(parameters.get("organizationCodeOfAccount.norvono")));
        List<Object[]> oldDatas = new ArrayList<Object[]>();
        // Only history-kept resources load the current rows before writing. If any loaded row
        // fails isMatchSecret, the value list is emptied, so no row is written and the read-back
        // is forced empty; with conditions, the scan also stops at that row.
        if (checkHistory((String[]) resourceDefinition[3])) {
            if (conditions.size() > 0) {
                for (int i = 0; i < conditions.size(); i++) {
                    // A null result means no current row matched that condition; it is neither
                    // kept nor checked.
                    Object[] oldData = getOldData(buddleId, catalogId, connectionId, connection, (String) parameters.get("CONNECTION_CODE"), (String) data[16], (HashMap<String, Object>) conditions.get(i), checkHistory((String[]) resourceDefinition[3]), new String(), new String());
                    if (oldData != null) {
                    	oldDatas.add(oldData);
                    	if (!isMatchSecret((String) data[16], parameters, account, owners, oldData)) {
                    		values = new ArrayList<Map<String, Object>>();
                    		break;
                    	}
                    }
                }
            } else {
                // Without conditions, a non-empty expression loads one old row through getOldData
                // with an empty condition map.
                if (expression.length() > 0 ) {
                	Object[] oldData = getOldData(buddleId, catalogId, connectionId, connection, (String) parameters.get("CONNECTION_CODE"), (String) data[16], new HashMap<String, Object>(), checkHistory((String[]) resourceDefinition[3]), new String(), expression);
                    if (oldData != null) {
                    	oldDatas.add(oldData);
                    	if (!isMatchSecret((String) data[16], parameters, account, owners, oldData)) {
                    		values = new ArrayList<Map<String, Object>>();
                    	}
                    }
                }
            }
        }
        // A write needs at least one value, and a preview skips the write but still reads back.
        // The loaded old rows go to the inherited modify together with the values, conditions and
        // expression.
        if (values.size() > 0) {
            if (Boolean.valueOf(String.valueOf(parameters.get("isPreview.norvono"))) == false) {
                modify(connectionId, (String) parameters.get("CONNECTION_CODE"), connection, resourceName, account, secret, secrecy, operationParameters, values, conditions, expression, oldDatas);
            }
        } else {
            // With nothing to write, the expression becomes 1=-1, which no row satisfies, so the
            // read-back returns no rows.
            expression = "1=-1";
        }
        // The read-back filters only by the account, the first condition (or an empty one) and the
        // expression; later conditions are not passed on.
        Map<String, Object> searchParameters = new HashMap<String, Object>();
        searchParameters.put("account.norvono", account);
        Object[] result = search(buddleId, catalogId, connectionId, connection, connectionCode, resourceName, searchParameters, pageNumber, recordNumber, secret, secrecy, new String(), (conditions.size() > 0 ? conditions.get(0) : new HashMap<String, Object>()), expression, new String(), null, false, checkHistory((String[]) resourceDefinition[3]), true, DataBase.getIdentifier(new String[] { (String) data[15], (String) data[16] }));
        String resourceContent = assemble((ArrayList<Object[]>) result[0], String.valueOf(result[1]), String.valueOf(result[2]), (String[]) result[3], (String[]) result[7], null, Integer.parseInt(String.valueOf(result[4])), Integer.parseInt(String.valueOf(result[5])), Integer.parseInt(String.valueOf(result[6])), Boolean.parseBoolean(String.valueOf(operationParameters.get("isEncode.norvono"))));
        Object[] resourceDefinitionRecord = DispersedBasis.resourceDefinitions.get(DispersedBasis.getConnectionResourceId(connectionId, resourceName));
        // Replica sync here uses data[16] without the TIME_ID suffix, and the "build" mode as
        // build does.
        if (resourceDefinitionRecord != null && !"distributed".equals(String.valueOf(resourceDefinitionRecord[17]))) {
            DispersedResource.synchronizeReplica(connectionId, (String) data[16], String.valueOf(resourceDefinitionRecord[14]), String.valueOf(result[1]), (String[]) result[3], resourceContent, "build");
        }
        return resourceContent;
    }
    
    /**
     * Remove Data to DataBase
     */
    @Override
    public String remove(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account,
            String secret, String secrecy, String context, String language, String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
        Map<String, Object> operationParameters = getResourceParameters(parameters);
        int yearId = operationParameters.get("YEAR_ID") != null && String.valueOf(operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("YEAR_ID"))) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && String.valueOf(operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("MONTH_ID"))) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && String.valueOf(operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("DAY_ID"))) : 0;
        String connectionId = data[15] + "_" + yearId + "." + monthId + "." + dayId;
        String resourceName = String.valueOf(data[16]) + (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0 ? "_" + operationParameters.get("TIME_ID") : "");
        Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resourceName);
        String unique = (String) data[23];
        String[] uniques = (String[]) resourceDefinition[5];
        if ((unique == null || unique.length() <= 0) && (uniques != null && uniques.length > 0)) {
            unique = DataBase.getIdentifier(uniques);
        }
        // Conditions come from a style file or from the comma-separated unique values in the
        // request; the expression comes from a style file.
        List<Map<String, Object>> conditions = checkConditions(requestBuddle, operationParameters, account, context, language, catalogId, (String) data[0], String.valueOf(data[19]), unique);
        String expression = checkExpression(requestBuddle, operationParameters, context, language, catalogId, (String) data[0], String.valueOf(data[19]), unique);
        Connection connection;
        // When the first condition names a connection code, conditions are grouped by code and
        // each group is removed on its own connection. Each pass takes the first remaining
        // condition's code, gathers every condition with that code, removes them and drops them
        // from the list. Codes A, B, A give one pass for both A conditions, then one for B; each
        // pass drops at least one condition, so the loop ends.
        if (conditions != null && conditions.size() > 0 && conditions.get(0).containsKey("CONNECTION_CODE")) {
            while (conditions.size() > 0) {
                List<Map<String, Object>> removedConditions = new ArrayList<Map<String, Object>>();
                String connectionCode = null;
                for (Map<String, Object> condition : conditions) {
                    if (connectionCode == null) {
                        connectionCode = (String) condition.get("CONNECTION_CODE");
                        removedConditions.add(condition);
                    } else {
                        if (connectionCode.equals((String) condition.get("CONNECTION_CODE"))) {
                            removedConditions.add(condition);
                        }
                    }
                }
                // Each group opens a connection by its own code; every group uses the same
                // connectionId and suffixed resource name.
                connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionCode);
                remove(buddleId, connectionId, connection, resourceName, operationParameters, removedConditions, expression, connections);
                // removeAll drops the handled group by map equality, so identical condition maps
                // leave together.
                conditions.removeAll(removedConditions);
            }
        } else {
            // Without per-condition codes, everything is removed in one call on the connection of
            // the request's CONNECTION_CODE.
            connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, (String) parameters.get("CONNECTION_CODE"));
            remove(buddleId, connectionId, connection, resourceName, operationParameters, conditions, expression, connections);
        }
        operationParameters.remove(unique);
        if (operationParameters.get("isInactive.norvono") != null && Boolean.parseBoolean(String.valueOf(operationParameters.get("isInactive.norvono")))) {
            operationParameters.remove("IS_ACTIVE");
        } else if (operationParameters.get("IS_ACTIVE") == null) {
            operationParameters.put("IS_ACTIVE", Boolean.TRUE.toString());
        }
        operationParameters.put("CHANGE_INDEX", "0");
        operationParameters.put("account.norvono", account);
        // The response is an empty page in the search result layout. It has no rows, the
        // data[15]/data[16] identifier, field names and remarks from the definition, the caller's
        // page and size, and a total of 0. Slots [8] and [9] hold the connection code and resource
        // name.
        Object[] result = new Object[10];
        result[0] = new ArrayList<Object[]>();
        result[1] = DataBase.getIdentifier(new String[] { (String) data[15], (String) data[16] });
        result[2] = "record.crest";
        result[3] = (String[]) resourceDefinition[3];
        result[4] = pageNumber;
        result[5] = recordNumber;
        result[6] = 0;
        result[7] = (String[]) resourceDefinition[7];
        result[8] = (String) parameters.get("CONNECTION_CODE");
        result[9] = resourceName;;
        String resourceContent = assemble((ArrayList<Object[]>) result[0], String.valueOf(result[1]), String.valueOf(result[2]), (String[]) result[3], (String[]) result[7], null, Integer.parseInt(String.valueOf(result[4])), Integer.parseInt(String.valueOf(result[5])), Integer.parseInt(String.valueOf(result[6])), Boolean.parseBoolean(String.valueOf(operationParameters.get("isEncode.norvono"))));
        Object[] resourceDefinitionRecord = DispersedBasis.resourceDefinitions.get(DispersedBasis.getConnectionResourceId(connectionId, resourceName));
        if (resourceDefinitionRecord != null && !"distributed".equals(String.valueOf(resourceDefinitionRecord[17]))) {
            // Replica sync gets the empty page, so the replica receives the resource's columns
            // with no rows.
            DispersedResource.synchronizeReplica(connectionId, resourceName, String.valueOf(resourceDefinitionRecord[14]), String.valueOf(result[1]), (String[]) result[3], resourceContent, "build");
        }
        return resourceContent;
    }
    
    /**
     * Delete Data from DataBase
     */
    @Override
    public String delete(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account,
            String secret, String secrecy, String context, String language, String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
        Map<String, Object> operationParameters = getResourceParameters(parameters);
        int yearId = operationParameters.get("YEAR_ID") != null && String.valueOf(operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("YEAR_ID"))) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && String.valueOf(operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("MONTH_ID"))) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && String.valueOf(operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("DAY_ID"))) : 0;
        String connectionId = data[15] + "_" + yearId + "." + monthId + "." + dayId;
        String resourceName = String.valueOf(data[16]) + (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0 ? "_" + operationParameters.get("TIME_ID") : "");
        Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resourceName);
        String unique = (String) data[23];
        String[] uniques = (String[]) resourceDefinition[5];
        if ((unique == null || unique.length() <= 0) && (uniques != null && uniques.length > 0)) {
            unique = DataBase.getIdentifier(uniques);
        }
        List<Map<String, Object>> conditions = checkConditions(requestBuddle, operationParameters, account, context, language, catalogId, (String) data[0], String.valueOf(data[19]), unique);
        String expression = checkExpression(requestBuddle, operationParameters, context, language, catalogId, (String) data[0], String.valueOf(data[19]), unique);
        Connection connection;
        // Grouping works as in remove, except that the first condition of each group has
        // CONNECTION_CODE taken out of its map. The code is kept in connectionCode, so later
        // conditions still compare against it, and the group's first condition reaches delete
        // without that key.
        if (conditions != null && conditions.size() > 0 && conditions.get(0).containsKey("CONNECTION_CODE")) {
            while (conditions.size() > 0) {
                List<Map<String, Object>> deletedConditions = new ArrayList<Map<String, Object>>();
                String connectionCode = null;
                for (Map<String, Object> condition : conditions) {
                    if (connectionCode == null) {
                        connectionCode = (String) condition.remove("CONNECTION_CODE");
                        deletedConditions.add(condition);
                    } else {
                        if (connectionCode.equals((String) condition.get("CONNECTION_CODE"))) {
                            deletedConditions.add(condition);
                        }
                    }
                }
                connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, connectionCode);
                // delete receives data[16] without the TIME_ID suffix as the resource name, while
                // the connection is opened under the suffixed name.
                delete(buddleId, connection, connectionId, (String) data[16], operationParameters, deletedConditions, expression, connections);
                conditions.removeAll(deletedConditions);
            }
        } else {
            // Without per-condition codes, one delete runs on the connection of the request's
            // CONNECTION_CODE.
            connection = DBSource.getInstance().getConnection(connections, connectionId, resourceName, (String) parameters.get("CONNECTION_CODE"));
            delete(buddleId, connection, connectionId, (String) data[16], operationParameters, conditions, expression, connections);
        }
        operationParameters.remove(unique);
        if (operationParameters.get("isInactive.norvono") != null && Boolean.parseBoolean(String.valueOf(operationParameters.get("isInactive.norvono")))) {
            operationParameters.remove("IS_ACTIVE");
        } else if (operationParameters.get("IS_ACTIVE") == null) {
            operationParameters.put("IS_ACTIVE", Boolean.TRUE.toString());
        }
        operationParameters.put("CHANGE_INDEX", "0");
        operationParameters.put("account.norvono", account);
        // As in remove, the response is an empty page of this resource's columns with a total of
        // 0.
        Object[] result = new Object[10];
        result[0] = new ArrayList<Object[]>();
        result[1] = DataBase.getIdentifier(new String[] { (String) data[15], (String) data[16] });
        result[2] = "record.crest";
        result[3] = (String[]) resourceDefinition[3];
        result[4] = pageNumber;
        result[5] = recordNumber;
        result[6] = 0;
        result[7] = (String[]) resourceDefinition[7];
        result[8] = (String) parameters.get("CONNECTION_CODE");
        result[9] = resourceName;;
        String resourceContent = assemble((ArrayList<Object[]>) result[0], String.valueOf(result[1]), String.valueOf(result[2]), (String[]) result[3], (String[]) result[7], null, Integer.parseInt(String.valueOf(result[4])), Integer.parseInt(String.valueOf(result[5])), Integer.parseInt(String.valueOf(result[6])), Boolean.parseBoolean(String.valueOf(operationParameters.get("isEncode.norvono"))));
        Object[] resourceDefinitionRecord = DispersedBasis.resourceDefinitions.get(DispersedBasis.getConnectionResourceId(connectionId, resourceName));
        if (resourceDefinitionRecord != null && !"distributed".equals(String.valueOf(resourceDefinitionRecord[17]))) {
            DispersedResource.synchronizeReplica(connectionId, resourceName, String.valueOf(resourceDefinitionRecord[14]), String.valueOf(result[1]), (String[]) result[3], resourceContent, "build");
        }
        return resourceContent;
    }
    
    /**
     * Search Data from DataBase
     */
    public Object[] search(String connectionId, String resourceName, String searchStatement, String expression, Map<String, Connection> connections) throws Exception {
        // Page 0 with size 0 means unpaged: the main search gathers every row and returns the
        // whole cached list.
        return search(0, 0, connectionId, resourceName, searchStatement, expression, connections);
    }
    
    /**
     * Search Data from DataBase
     */
    public Object[] search(int pageNumber, int recordNumber, String connectionId, String resourceName, String searchStatement, 
            String expression, Map<String, Connection> connections) throws Exception {
        // Runs with the MANAGER account from parameter.properties, secret and secrecy "0", no
        // permit flag, no secret expression and no orders, so the resource's default order fields
        // apply.
        return search(pageNumber, recordNumber, Parameter.getStringItem("systematism", "conf", "parameter.properties", "MANAGER"), String.valueOf(0), String.valueOf(0), connectionId, resourceName, false, searchStatement, expression, new String(), null, false, connections);
    }
    
    /**
     * Search Data from DataBase
     */
    public Object[] search(int pageNumber, int recordNumber, String account, String secret, String secrecy, String connectionId, String resourceName, boolean isPermit, String searchStatement, 
            String expression, String secretExpression, String[] orders, boolean isDescend, Map<String, Connection> connections) throws Exception {
        // Freshly generated values fill the data code, bundle id and catalog id, and both maps are
        // empty, so there is no SESSION_ID. The search identifier is therefore new on every call,
        // and its cache entries are dropped before the main search returns.
        return search(new HashMap<String, Object>(), pageNumber, recordNumber, account, secret, secrecy, 
        		new HashMap<String, Object>(), 
        		DataBase.generateUnicode(), 
        		DataBase.generateUnicode(), 
        		DataBase.generateUnicode(), 
        		connectionId, resourceName, isPermit, searchStatement, expression, secretExpression, orders, isDescend, connections);
    }
    
    /**
     * Search Data from DataBase
     */
    public Object[] search(Map<String, Object> parameters, String connectionId, String resourceName, String searchStatement, Map<String, Connection> connections) throws Exception {
        // Unpaged: page and size are both 0.
        return search(parameters, 0, 0, connectionId, resourceName, searchStatement, connections);
    }
    
    /**
     * Search Data from DataBase
     */
    public Object[] search(Map<String, Object> parameters, int pageNumber, int recordNumber, String connectionId, String resourceName, String searchStatement, Map<String, Connection> connections) throws Exception {
        // Same defaults as the expression overload: MANAGER account, secrets "0", no permit flag,
        // and default orders when none are given.
        return search(parameters, pageNumber, recordNumber, Parameter.getStringItem("systematism", "conf", "parameter.properties", "MANAGER"), String.valueOf(0), String.valueOf(0), connectionId, resourceName, false, searchStatement, null, false, connections);
    }
    
    /**
     * Search Data from DataBase
     */
    public Object[] search(Map<String, Object> parameters, int pageNumber, int recordNumber, String account, String secret, String secrecy, String connectionId, String resourceName, boolean isPermit, String searchStatement, 
            String[] orders, boolean isDescend, Map<String, Connection> connections) throws Exception {
        // Operation parameters are derived from the given map, and the expression and secret
        // expression are empty; if the map has no SESSION_ID, the cache is dropped after this
        // call.
        return search(parameters, pageNumber, recordNumber, account, secret, secrecy, 
        		getResourceParameters(parameters),
        		DataBase.generateUnicode(), 
        		DataBase.generateUnicode(), 
        		DataBase.generateUnicode(),  
        		connectionId, resourceName, isPermit, searchStatement, new String(), new String(), orders, isDescend, connections);
    }
    
    /**
     * Search Data from DataBase
     */
    @Override
    public String search(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account, String secret, String secrecy, 
    		Attachment bindingFile, List<Attachment> attachmentFiles, String context, String language, String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
    	Map<String, Object> operationParameters = getResourceParameters(parameters);
    	// The resource name gets the TIME_ID suffix when one is given; the connection id passed on
    	// is data[15], which the main search combines with the time ids.
    	String resourceName = String.valueOf(data[16]) + (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0 ? "_" + operationParameters.get("TIME_ID") : "");
    	// A statement style file, when found, is passed as the search statement; the expression
    	// file is only read when there is no statement, and otherwise the expression is empty.
    	String searchStatement = checkSearchStatement(requestBuddle, operationParameters, context, language, catalogId, (String) data[0], String.valueOf(data[19]), null);
    	String expression = (searchStatement == null || searchStatement.trim().length() <= 0) ? checkExpression(requestBuddle, operationParameters, context, language, catalogId, (String) data[0], String.valueOf(data[19]), null) : "";
    	// Orders come from an order style file or the SORTKEY parameter; null leaves the
    	// definition's default orders in force.
    	String[] orders = checkOrders(requestBuddle, operationParameters, context, language, catalogId, (String) data[0], String.valueOf(data[19]));
    	// data[0] serves as the data code and, together with the bundle and catalog id, becomes
    	// part of the search identifier; data[20] sets the permit flag and data[24] the descending
    	// sort.
    	Object[] result = search(parameters, pageNumber, recordNumber, account, secret, secrecy, 
    			operationParameters, 
    			(String) data[0], 
    			buddleId, 
    			catalogId, String.valueOf(data[15]), resourceName, Boolean.parseBoolean(String.valueOf(data[20])), searchStatement, expression, new String(), orders, Boolean.parseBoolean(String.valueOf(data[24])), connections);
    	return assemble((ArrayList<Object[]>) result[0], String.valueOf(result[1]), String.valueOf(result[2]), (String[]) result[3], (String[]) result[7], null, Integer.parseInt(String.valueOf(result[4])), Integer.parseInt(String.valueOf(result[5])), Integer.parseInt(String.valueOf(result[6])), Boolean.parseBoolean(String.valueOf(operationParameters.get("isEncode.norvono"))));
    }
    
    /**
     * Search Data from DataBase
     */
    @SuppressWarnings("unchecked")
    public Object[] search(Map<String, Object> parameters, int pageNumber, int recordNumber, String account, String secret, String secrecy, 
    		Map<String, Object> operationParameters, String dataCode, String buddleId, String catalogId, 
    		String connectionId, String resourceName, boolean isPermit, String searchStatement, String expression, String secretExpression, 
    		String[] orders, boolean isDescend, Map<String, Connection> connections) throws Exception {
        // start and testTime only feed the debug timing logs.
        long start = System.currentTimeMillis();
        long testTime = 0;
        // A blank or whitespace-only SESSION_ID counts as none.
        boolean isOwnSession = parameters.get("SESSION_ID") == null || String.valueOf(parameters.get("SESSION_ID")).trim().length() <= 0;
        // A session id of its own stays with this search, apart from the parameters that later searches read.
        String sessionId = isOwnSession ? DataBase.generateUnicode() : String.valueOf(parameters.get("SESSION_ID"));
        // The time ids are cast to String here, so they must be String values or absent; blank
        // counts as 0, and a non-numeric value throws.
        int yearId = operationParameters.get("YEAR_ID") != null && ((String) operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt((String) operationParameters.get("YEAR_ID")) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && ((String) operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt((String) operationParameters.get("MONTH_ID")) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && ((String) operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt((String) operationParameters.get("DAY_ID")) : 0;
        // DispersedBasis derives the full connection id from the base id and the time ids. The
        // resource id derived from it is used for the definition lookup, the thread requests and
        // the search identifier.
        connectionId = DispersedBasis.getConnectionIdentifier(connectionId, yearId, monthId, dayId);
        String resourceId = DispersedBasis.getResourceIdentifier(connectionId);
        Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(resourceId, resourceName);
        // Null orders fall back to the definition's default order fields; an empty array disables
        // the final sort.
        if (orders == null) {
            orders = (String[]) resourceDefinition[6];
        }
        // sortIndex maps each order field to its column position. With orders {NAME, CODE} over
        // fields {CODE, NAME, AGE} it becomes {1, 0}; a name that is not found stays 0 and so
        // sorts by the first column.
        int[] sortIndex = (orders != null && orders.length > 0) ? new int[orders.length] : null;
        // 计算排序列下标
        if (sortIndex != null) {
            String[] fields = (String[]) resourceDefinition[3];
            for (int i = 0; i < orders.length; i++) {
                for (int j = 0; j < fields.length; j++) {
                    if (orders[i].equals(fields[j])) {
                        sortIndex[i] = j;
                        break;
                    }
                }
            }
        }
        // Passing operationParameters as both source and value map produces all of its entries as
        // strings. The loop then writes them back, so operationParameters afterwards holds string
        // forms of its own values.
        Map<String, Object> resourceParameters = getResourceParameters(operationParameters, operationParameters, connectionId, resourceName, dataCode, buddleId, null, null);
        // 将搜索条件进行迭代更新
        Object[] keys = resourceParameters.keySet().toArray();
        for (int j = 0; j < keys.length; j++) {
            operationParameters.put(String.valueOf(keys[j]), resourceParameters.get(keys[j]));
        }
        // On history resources only current rows are searched. IS_ACTIVE defaults to "true" unless
        // isInactive.norvono is true, in which case the active filter is removed, and CHANGE_INDEX
        // is fixed at "0". These changes go into resourceParameters, which every thread request
        // carries.
        if (checkHistory((String[]) resourceDefinition[3])) {
            if (operationParameters.get("isInactive.norvono") != null && Boolean.parseBoolean(String.valueOf(operationParameters.get("isInactive.norvono")))) {
            	resourceParameters.remove("IS_ACTIVE");
            } else if (operationParameters.get("IS_ACTIVE") == null) {
        		resourceParameters.put("IS_ACTIVE", Boolean.TRUE.toString());
            }
        	resourceParameters.put("CHANGE_INDEX", "0");
        }
        // The account travels with the filter map to every request.
        resourceParameters.put("account.norvono", account);
        // 设置数据起始和终点区间
        int countNumber = 1;
        // The slot count follows the same rule as build: 24 for a day, 31 for a month, 12 for a
        // year, otherwise 1.
        if (dayId > 0) {
            countNumber = 24;
        } else {
            if (monthId > 0) {
                countNumber = 31;
            } else {
                if (yearId > 0) {
                    countNumber = 12;
                }
            }
        }
        // The identifier keys the three session maps and the thread result map. It leaves out the
        // page number, so successive pages of one query in one session share a cache. Any change
        // of session, catalog, resource, page size, expression or SESSION_TIME starts a new cache.
        // Expressions are Base64-encoded so their own colons cannot shift the fields, and a null
        // expression or secret expression throws here.
        String searchIdentifier = new StringBuilder().append(sessionId).append(":").append(buddleId).append(":").append(catalogId).append(":").append(dataCode).append(":").append(resourceId).append(":").append(resourceName).append(":").append(recordNumber).append(":")
                .append(new String(Base64.encodeBase64(expression.getBytes("UTF-8")), "UTF-8")).append(":").append(new String(Base64.encodeBase64(secretExpression.getBytes("UTF-8")), "UTF-8")).append(":").append(parameters.get("SESSION_TIME")).toString();
        /*
         * 判断sessionSearchResults, sessionSearchIndexes, sessionSearchDistributes
         * 三者索引是否一致：
         * 1. 判断sessionSearchResults是否为空，必须为空
         * 2. 判断sessionSearchIndexes对应是否分页时，假分页值不相同
         */
        boolean isRefresh = false;
        // The cache is rebuilt for page 0, when nothing is cached, or when paging back. With page
        // size 10 and 30 rows already handed out, asking for page 1 ends at 20, which is below 30,
        // so the rows are fetched again.
        if (pageNumber == 0 || sessionSearchResults.get(searchIdentifier) == null || sessionSearchResults.get(searchIdentifier).size() == 0 ||
                (recordNumber > 0 && sessionSearchIndexes.get(searchIdentifier) != null && sessionSearchIndexes.get(searchIdentifier).get(DATA_INDEX_NUMBER) != null &&
                     Integer.parseInt(String.valueOf(sessionSearchIndexes.get(searchIdentifier).get(DATA_INDEX_NUMBER))) > (pageNumber + 1) * recordNumber)) {
            sessionSearchIndexes.put(searchIdentifier, new HashMap<String, Object>());
            sessionSearchResults.put(searchIdentifier, new ArrayList<Object[]>());
            sessionSearchDistributes.put(searchIdentifier, new HashMap<String, Integer>());
            isRefresh = true;
        }
        // 获取需要分页的节点, searchDistributeNumber为需要跳过的页数，而非需要检索的页数
        int searchDistributeNumber = 0;
        // On a fresh cache no distribution page has been searched yet, so the count starts at 0.
        if (sessionSearchIndexes.get(searchIdentifier) != null && sessionSearchIndexes.get(searchIdentifier).get(SEARCH_DISTRIBUTE_NUMBER) != null) {
            searchDistributeNumber = (Integer) sessionSearchIndexes.get(searchIdentifier).get(SEARCH_DISTRIBUTE_NUMBER);
        }
        // checkRecordNumber counts every merged row seen for this identifier so far, kept or
        // skipped; it decides which rows belong to earlier pages.
        int checkRecordNumber = (sessionSearchIndexes.get(searchIdentifier) != null && sessionSearchIndexes.get(searchIdentifier).get(CHECK_RECORD_NUMBER) != null) ? 
        		Integer.parseInt(String.valueOf(sessionSearchIndexes.get(searchIdentifier).get(CHECK_RECORD_NUMBER))) : 0;
        // 修改iDataIndex为会话中的iDataIndex = pageNumber * recordNumber， 必须弄清楚，预先将前面的数据顺序删除
        int dataIndexNumber = (sessionSearchIndexes.get(searchIdentifier) != null && sessionSearchIndexes.get(searchIdentifier).get(DATA_INDEX_NUMBER) != null) ? 
        		Integer.parseInt(String.valueOf(sessionSearchIndexes.get(searchIdentifier).get(DATA_INDEX_NUMBER))) : pageNumber * recordNumber;
        // When paging over cached rows, the cache covers rows dataIndexNumber up to
        // dataIndexNumber+size-1. Its head is trimmed so it starts at the page start
        // pageNumber*recordNumber, and dataIndexNumber is then set to that start. A cache that
        // already starts at or after the page start is left unchanged.
        if (recordNumber > 0 && sessionSearchResults.get(searchIdentifier).size() > 0) {
            // 此处必须特殊处理，iDataIndex首尾的对冲和反冲值
            if (dataIndexNumber + sessionSearchResults.get(searchIdentifier).size() < (pageNumber + 1) * recordNumber && dataIndexNumber + sessionSearchResults.get(searchIdentifier).size() > pageNumber * recordNumber) {
                // 0-11, 12-23, 24-35 这样均视作延续状态，防止出现0-11, 16-27, 24-35出现跳跃状态
                int removeNumber = pageNumber * recordNumber - dataIndexNumber;
                // The cache ends inside the requested page, so the rows before the page start are
                // dropped. With page size 12, 20 cached rows from 0 and a request for page 1, rows
                // 0 to 11 go and the cache starts at 12.
                for (int i = 0; i < removeNumber; i++) {
                    sessionSearchResults.get(searchIdentifier).remove(0);
                }
                dataIndexNumber = pageNumber * recordNumber;
            } else if (dataIndexNumber + sessionSearchResults.get(searchIdentifier).size() <= pageNumber * recordNumber) {
                // 发生0-11, 6-17, 24-35的情况
                int removeNumber = sessionSearchResults.get(searchIdentifier).size();
                // The cache ends at or before the page start, so every cached row belongs to
                // earlier pages and all are dropped. With size 12, rows 6 to 17 cached and page 2
                // requested, 18 is at most 24 and the cache empties.
                for (int i = 0; i < removeNumber; i++) {
                    sessionSearchResults.get(searchIdentifier).remove(0);
                }
                dataIndexNumber = pageNumber * recordNumber;
            } else if (dataIndexNumber < pageNumber * recordNumber) {
                // 0-11,  20-31, 12-23
                int removeNumber = pageNumber * recordNumber - dataIndexNumber;
                // The cache reaches past the page but starts before it, so only the leading rows
                // are dropped. With size 12, rows 0 to 31 cached and page 1 requested, 12 rows go.
                for (int i = 0; i < removeNumber; i++) {
                    sessionSearchResults.get(searchIdentifier).remove(0);
                }
                dataIndexNumber = pageNumber * recordNumber;
            }
        }
        // The timeout is in milliseconds. It starts at 500 and rises to the largest timeout among
        // the connections asked, and the wait allows twice that value.
        int timeout = 500;
        String timeOrder = (String) operationParameters.get("TIME_ORDER");
        try {
            if (sessionSearchResults.get(searchIdentifier) == null) {
                DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, "sessionSearchResults: " + searchIdentifier + " is null.");
            }
            // A positive count means an earlier call already merged rows, so the distribution page
            // moves on before asking again; a fresh cache starts at distribution page 0.
            if (checkRecordNumber > 0) {
                searchDistributeNumber++;
            }
            // 分页的情况下，如果发现直接超过需要检索的显示集则跳过
            // 如果没有分页时，那么则必须采用死循环
            // 如果是分页的时候，检索记录集不够，并且分发集加1时小于总分发集，那么说明有必要继续检索
            while (sessionSearchResults.get(searchIdentifier).size() < recordNumber || recordNumber == 0) {
                // Each round asks every eligible connection resource for its next batch. Rounds
                // repeat until the cache holds a full page, or, with page size 0, until no request
                // is sent or no resource returns rows. threadNumber counts the requests sent in
                // this round.
                int threadNumber = 0;
                boolean isSingleTable = false;
                // A fresh result list is registered before any request goes out, under the same
                // lock that search(Map) takes to append.
                synchronized (threadSearchResults) {
                    threadSearchResults.put(searchIdentifier, new ArrayList<Object[]>());
                }
                // 采用多线程进行资源
                for (int i = 0; i < countNumber; i++) {
                    String timeSuffix = new String();
                    // With more than one slot, a blank or "ASC" TIME_ORDER visits slot suffixes
                    // from the highest down, giving _11, _10 … _0 for 12 monthly slots; any other
                    // value visits _0 upward. A single slot uses the bare name.
                    if (countNumber > 1) {
                        if (timeOrder == null || timeOrder.trim().length() <= 0 || "ASC".equals(timeOrder)) {
                            // 默认采用时间升排序
                            timeSuffix = "_" + (countNumber - (i + 1));
                        } else {
                            timeSuffix = "_" + i;
                        }
                    }
                    // Each slice table must be known to DispersedBasis; an unknown one ends the
                    // search with a DataSourceNotSupport error.
                    List<Map<String, String>> connectionResourceList = DispersedBasis.getConnectionResourceList(DispersedBasis.getConnectionResourceId(connectionId, resourceName + timeSuffix));
                    if (connectionResourceList == null) {
                        throw new BaseException(DispersedBasis.getConnectionResourceId(connectionId, resourceName + timeSuffix), "com.norvono.DataSourceNotSupport");
                    }
                    // One slot on one connection resource marks the search as single-table. Every
                    // merged row is then kept, and later distribution pages do not require the
                    // resource to have answered before.
                    if (countNumber == 1 && connectionResourceList.size() == 1) {
                        isSingleTable = true;
                    }
                    for (Map<String, String> connectionResource : connectionResourceList) {
                        // A resource is asked only when it has a positive RECORD_NUMBER and has
                        // either not answered yet in this session or last answered with exactly
                        // recordNumber rows. Beyond the first distribution page it must also have
                        // answered before, unless the search is single-table. A resource whose
                        // last answer had another size is skipped from then on.
                        if (connectionResource.get("RECORD_NUMBER") != null && Integer.parseInt(String.valueOf(connectionResource.get("RECORD_NUMBER"))) > 0 &&
                                (sessionSearchDistributes.get(searchIdentifier).get(DispersedBasis.getConnectionResourceCode(connectionResource.get("CONNECTION_CODE"), resourceName + timeSuffix)) == null ||
                                     sessionSearchDistributes.get(searchIdentifier).get(DispersedBasis.getConnectionResourceCode(connectionResource.get("CONNECTION_CODE"), resourceName + timeSuffix)) == recordNumber) &&
                                (isSingleTable || searchDistributeNumber <= 0 || sessionSearchDistributes.get(searchIdentifier).get(DispersedBasis.getConnectionResourceCode(connectionResource.get("CONNECTION_CODE"), resourceName + timeSuffix)) != null)) {
                            // 采用多线程进行资源检索
                            Map<String, Object> threadParameters = new HashMap<String, Object>();
                            // Each request gets its own generated CODE and names DatabaseSearcher
                            // as the class to run; the remaining entries are the keys that
                            // search(Map) reads back.
                            threadParameters.put("CODE", DataBase.generateUnicode());
                            threadParameters.put("THREAD_PROCESS_CLASS", DatabaseSearcher.class.getName());
                            threadParameters.put(DBScheduler.SEARCH_IDENTIFIER, searchIdentifier);
                            threadParameters.put(DBScheduler.BUDDLE_ID, buddleId);
                            threadParameters.put(DBScheduler.CATALOG_ID, catalogId);
                            threadParameters.put(DBScheduler.RESOURCE_ID, resourceId);
                            threadParameters.put(DBScheduler.RESOURCE_NAME, resourceName + timeSuffix);
                            threadParameters.put(DBScheduler.RESOURCE_PARAMETER, resourceParameters);
                            // Positive page sizes below BATCH_NUMBER are raised to it, so each
                            // resource returns a larger batch than one page. Size 0 stays 0, and
                            // larger sizes stay as given.
                            threadParameters.put(DBScheduler.RECORD_NUMBER, recordNumber > 0 && recordNumber < Parameter.getIntItem("systematism", "conf", "parameter.properties", "BATCH_NUMBER") ? Parameter.getIntItem("systematism", "conf", "parameter.properties", "BATCH_NUMBER") : recordNumber);
                            threadParameters.put(DBScheduler.SECRET, secret);
                            threadParameters.put(DBScheduler.SECRECY, secrecy);
                            threadParameters.put(DBScheduler.SEARCH_STATEMENT, searchStatement);
                            threadParameters.put(DBScheduler.EXPRESSION, expression);
                            threadParameters.put(DBScheduler.SECRET_EXPRESSION, secretExpression);
                            threadParameters.put(DBScheduler.ORDER, orders);
                            threadParameters.put(DBScheduler.IS_DESCEND, Boolean.valueOf(isDescend));
                            threadParameters.put(DBScheduler.IS_HISTORY, checkHistory((String[]) resourceDefinition[3]));
                            threadParameters.put(DBScheduler.IS_PERMIT, Boolean.valueOf(isPermit));
                            threadParameters.put(DBScheduler.ROOT, DataBase.getIdentifier(new String[] { resourceId, resourceName }));
                            threadParameters.put(DBScheduler.CONNECTIONS, connections);
                            threadParameters.put("SESSION_ID", sessionId);
                            // PAGE_NUMBER carries the distribution page, which counts the batches
                            // already taken from each resource, not the caller's page.
                            threadParameters.put(DBScheduler.PAGE_NUMBER, searchDistributeNumber);
                            threadParameters.put("CONNECTION_CODE", connectionResource.get("CONNECTION_CODE"));
                            // 取各连接配置中最大的超时时间
                            Object[] resourceConnection = DispersedBasis.resourceConnectionsByCode.get(connectionResource.get("CONNECTION_CODE"));
                            // Slot [22] of the connection record holds its timeout; the largest
                            // value seen across the dispatched resources, in this and earlier
                            // rounds, is kept.
                            if (Integer.parseInt(String.valueOf(resourceConnection[22])) > timeout) {
                                timeout = Integer.parseInt(String.valueOf(resourceConnection[22]));
                            }
                            // Processor.receive takes the request; its answer is collected from
                            // threadSearchResults, not returned here.
                            Processor.receive(threadParameters);
                            threadNumber++;
                        }
                    }
                }
                testTime = System.currentTimeMillis() - start;
                if (threadNumber > 0) {
                    // Waits up to twice the largest timeout for all threadNumber answers; an
                    // answer that misses the wait is not merged in this round.
                    waitDatabaseSearcher(threadNumber, searchIdentifier, timeout * 2);
                    DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "DBScheduler search's [" + searchIdentifier + "]: 耗时：[testTime:" + testTime + ", " + (System.currentTimeMillis() - start) + ", threadNumber: " + threadNumber);
                } else {
                    // If no request was sent, no resource has more rows, so the loop ends without
                    // merging.
                    break;
                }
                int index = 0;
                int maxNumber = 0;
                int totalNumber = 0;
                List<Object[]> threadSearchResult = new ArrayList<Object[]>();
                // The round's answers are taken and the entry removed under the lock. An answer
                // arriving later creates a new list, which the next round overwrites or the
                // finally block removes.
                synchronized (threadSearchResults) {
                    threadSearchResult = threadSearchResults.get(searchIdentifier) != null ? threadSearchResults.get(searchIdentifier) : new ArrayList<Object[]>();
                    threadSearchResults.remove(searchIdentifier);
                }
                for (Object[] searchResults : threadSearchResult) {
                    // Each answer follows the search result layout, with [8] the connection code
                    // and [9] the resource name, which together key the per-resource answer sizes.
                    List<Object[]> searchCurrent = (List<Object[]>) searchResults[0];
                    if (searchCurrent.size() > 0) {
                    	// A size is recorded only for answers with rows, so a resource that
                    	// returns nothing keeps the size of its earlier answer.
                    	sessionSearchDistributes.get(searchIdentifier).put(DispersedBasis.getConnectionResourceCode((String) searchResults[8], (String) searchResults[9]), searchCurrent.size());
                        if (searchCurrent.size() > maxNumber) {
                            maxNumber = searchCurrent.size();
                        }
                        // totalNumber adds up the totals that answers with rows report in slot
                        // [6].
                        totalNumber += Integer.parseInt(String.valueOf(searchResults[6]));
                        // The first answer with rows on a fresh cache fills in the data set name,
                        // node, fields, field remarks and page, and sets DATA_INDEX_NUMBER to 0.
                        if (index == 0 && sessionSearchIndexes.get(searchIdentifier).size() <= 0) {
                            sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_SET, searchResults[1]);
                            sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_NODE, searchResults[2]);
                            sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_FIELD, searchResults[3]);
                            sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_PAGE_NUMBER, String.valueOf(pageNumber));
                            sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_FIELD_NAME, searchResults[7]);
                            sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_INDEX_NUMBER, 0);
                        }
                        index++;
                    }
                }
                // The total is recorded only while no row has been counted yet, so it comes from
                // the first round that returned rows.
                if (totalNumber > 0 && checkRecordNumber <= 0) {
                    sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_TOTAL_NUMBER, totalNumber);
                }
                // maxNumber is the largest batch of this round; a value of 0 ends the loop further
                // down.
                sessionSearchIndexes.get(searchIdentifier).put(DBScheduler.DATA_MAX_NUMBER, maxNumber);
                List<Object[]> searchResultList = new ArrayList<Object[]>();
                for (Object[] searchResults : threadSearchResult) {
                    for (int k = 0; k < ((List<Object[]>) searchResults[0]).size(); k++) {
                        searchResultList.add(((List<Object[]>) searchResults[0]).get(k));
                    }
                }
                // Unless the expression contains ORDER BY or GROUP BY in any case, the merged
                // batch is first sorted by column 0 in the requested direction.
                if ((expression == null) || (expression.toUpperCase().indexOf("ORDER BY") < 0 && expression.toUpperCase().indexOf("GROUP BY") < 0)) {
                    // 进行内部排序
                    UniversalComparator sortComparator = UniversalComparator.getInstance();
                    sortComparator.setPosition(new int[1]);
                    sortComparator.setReverse(isDescend);
                    Collections.sort(searchResultList, sortComparator);
                }
                // Every merged row advances checkRecordNumber. A row is kept when the search is
                // single-table or unpaged, or when its count is past the earlier pages. With page
                // 2 and size 10, rows 1 to 20 are counted and skipped, and row 21 is the first
                // kept.
                for (Object[] searchResult : searchResultList) {
                    checkRecordNumber++;
                    if (isSingleTable || pageNumber <= 0 || recordNumber <= 0 || checkRecordNumber > pageNumber * recordNumber) {
                        // 在分页情况下出现排列失序，可能出现处理后的结果前面已经发现处理
                        sessionSearchIndexes.get(searchIdentifier).put(CHECK_RECORD_NUMBER, checkRecordNumber);
                        sessionSearchResults.get(searchIdentifier).add(searchResult);
                    }
                }
                // 有必要进行全部排序
                if ((expression == null) || (expression.toUpperCase().indexOf("ORDER BY") < 0 && expression.toUpperCase().indexOf("GROUP BY") < 0)) {
                    // The whole cache is then sorted again by the order columns, once more only
                    // when the expression has no ORDER BY or GROUP BY.
                    if (sessionSearchResults.get(searchIdentifier).size() > 0 && sortIndex != null && sortIndex.length > 0) {
                        // 进行排序
                        UniversalComparator comparator = UniversalComparator.getInstance();
                        comparator.setPosition(sortIndex);
                        Collections.sort(sessionSearchResults.get(searchIdentifier), comparator);
                    }
                }
                // 此处必须覆盖掉该索引字段
                sessionSearchIndexes.get(searchIdentifier).put(SEARCH_DISTRIBUTE_NUMBER, searchDistributeNumber);
                // A round in which no resource returned rows ends the loop even when the page is
                // not full.
                if (sessionSearchIndexes.get(searchIdentifier).get(DATA_MAX_NUMBER) == null || Integer.parseInt(String.valueOf(sessionSearchIndexes.get(searchIdentifier).get(DATA_MAX_NUMBER))) == 0) {
                    break;
                }
                // The next round asks each remaining resource for its following batch.
                searchDistributeNumber++;
            }
        } finally {
            // The thread result entry is removed on every exit, including one caused by an
            // exception during dispatch or sorting.
            synchronized (threadSearchResults) {
                threadSearchResults.remove(searchIdentifier);
            }
        }
        // 刷新情况下处理dataIndexNumber
        if (isRefresh == true) {
            // On a rebuilt cache, up to dataIndexNumber rows (pageNumber*recordNumber, because the
            // rebuilt index map holds no DATA_INDEX_NUMBER yet) come off the head; once the cache
            // is empty the remaining passes do nothing.
            for (int i = 0; i < dataIndexNumber; i++) {
                if (sessionSearchResults.get(searchIdentifier) != null && sessionSearchResults.get(searchIdentifier).size() > 0) {
                    sessionSearchResults.get(searchIdentifier).remove(0);
                }
            }
        }
        // 将会话结果返回，采用分步缓存策略
        List<Object[]> current = new ArrayList<Object[]>();
        if (recordNumber > 0) {
            // A paged call moves up to recordNumber rows out of the cache into the answer and
            // advances DATA_INDEX_NUMBER by one per row, so the next page continues where this one
            // stopped.
            for (int i = 0; i < recordNumber; i++) {
                if (sessionSearchResults.get(searchIdentifier).size() > 0) {
                    // 按照原始顺序返回，不进行数据的排序操作
                    current.add(sessionSearchResults.get(searchIdentifier).remove(0));
                    // 迭代dataIndexNumber
                    dataIndexNumber++;
                    sessionSearchIndexes.get(searchIdentifier).put(DATA_INDEX_NUMBER, dataIndexNumber);
                } else {
                    break;
                }
            }
        } else {
            // When unpaged, the answer is the cached list object itself, which is then dropped
            // from the map below.
            current = sessionSearchResults.get(searchIdentifier);
        }
        // The answer uses the search result layout. If the cache saw no rows, the name, fields and
        // remarks fall back to the definition and the total to "0".
        Object[] result = new Object[8];
        result[0] = current;
        // 采用统一的机构模式
        result[1] = sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_SET) != null ? sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_SET) : DataBase.getIdentifier(new String[] { resourceId, resourceName });
        result[2] = "record.crest";
        result[3] = sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_FIELD) != null ? sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_FIELD) : (String[]) resourceDefinition[3];
        result[4] = String.valueOf(pageNumber);
        result[5] = String.valueOf(recordNumber);
        result[6] = sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_TOTAL_NUMBER) != null ? sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_TOTAL_NUMBER) : "0";
        result[7] = sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_FIELD_NAME) != null ? sessionSearchIndexes.get(searchIdentifier).get(DBScheduler.DATA_FIELD_NAME) : (String[]) resourceDefinition[7];
        if (isOwnSession || recordNumber <= 0 || current.size() < recordNumber) {
            // A search under a session id of its own is not paged again, nor is one that has come to its end, so its entries go.
            sessionSearchIndexes.remove(searchIdentifier);
            sessionSearchResults.remove(searchIdentifier);
            sessionSearchDistributes.remove(searchIdentifier);
        }
        return result;
    }
    
    /**
     * Search Data from DataBase
     */
    @SuppressWarnings("unchecked")
    public void search(Map<String, Object> parameters) {
        long start = System.currentTimeMillis();
        long testTime = 0;
        // The connections map arrives in the request under CONNECTIONS and is handed in full to
        // closeConnections when this request finishes.
        Map<String, Connection> connections = (Map<String, Connection>) parameters.get(CONNECTIONS);
        try {
            // The connection is opened from the connection record keyed by CONNECTION_CODE. If
            // none is obtained, the request returns without an answer, and the waiting search, one
            // answer short, waits out its timeout.
            Connection connection = DBSource.getInstance().getConnection(connections, DispersedBasis.resourceConnectionsByCode.get(parameters.get("CONNECTION_CODE")));
            if (connection == null) {
                return;
            }
            testTime = System.currentTimeMillis() - start;
            // Runs the inherited single-connection search with the request's filters; CONDITION is
            // read from the request map and is null when the request lacks it, as those built by
            // the main search do.
            Object[] result = search((String) parameters.get(BUDDLE_ID), (String) parameters.get(CATALOG_ID), (String) parameters.get(RESOURCE_ID), connection, (String) parameters.get("CONNECTION_CODE"), (String) parameters.get(RESOURCE_NAME), 
                    (Map<String, Object>) parameters.get(RESOURCE_PARAMETER), ((Integer) parameters.get(PAGE_NUMBER)).intValue(), ((Integer) parameters.get(RECORD_NUMBER)).intValue(), 
                    (String) parameters.get(SECRET), (String) parameters.get(SECRECY), (String) parameters.get(SEARCH_STATEMENT), (Map<String, Object>) parameters.get(CONDITION), (String) parameters.get(EXPRESSION), (String) parameters.get(SECRET_EXPRESSION), 
                    (String[]) parameters.get(ORDER), Boolean.parseBoolean(String.valueOf(parameters.get(IS_DESCEND))), Boolean.parseBoolean(String.valueOf(parameters.get(IS_HISTORY))), Boolean.parseBoolean(String.valueOf(parameters.get(IS_PERMIT))), 
                    (String) parameters.get(ROOT));
            // Answers are appended under the lock on threadSearchResults. A missing entry means
            // the waiting search has already collected or given up on this round. A list is
            // created so the answer is still stored, and the search's next round or finally block
            // discards it.
            synchronized (threadSearchResults) {
                if (threadSearchResults.get(parameters.get(SEARCH_IDENTIFIER)) == null) {
                    DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, parameters.get(PAGE_NUMBER) + ", " + parameters.get(RECORD_NUMBER) + " : " + parameters.get(SEARCH_IDENTIFIER) + " thread search result is null.");
                    threadSearchResults.put(String.valueOf(parameters.get(SEARCH_IDENTIFIER)), new ArrayList<Object[]>());
                }
                threadSearchResults.get(parameters.get(SEARCH_IDENTIFIER)).add(result);
            }
            DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "DBScheduler search's [" + parameters.get(SEARCH_IDENTIFIER) + "]: 耗时：[testTime:" + testTime + ", " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // A failed request is logged and leaves no answer, so the waiting search waits out its
            // timeout for it.
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
            if (threadSearchResults.get(parameters.get(SEARCH_IDENTIFIER)) == null) {
                DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, parameters.get(SEARCH_IDENTIFIER) + " thread search result is null.");
            }
        } finally {
            // closeConnections receives the whole map handed in with the request, on every exit.
            DBSource.getInstance().closeConnections(connections);
        }
    }
    
    /**
     * Wait DatabaseSearcher Return the Current Search Result
     * 
     * @param threadNumber Thread Number
     * @param searchIdentifier Search Identifier
     * @param timeout Search Time Out
     */
    private void waitDatabaseSearcher(int threadNumber, String searchIdentifier, int timeout) {
        try {
            // Polls every 5 ms until the number of answers equals threadNumber, the entry
            // disappears, or more than timeout milliseconds pass. It never throws, and an
            // interrupt is only logged.
            long startTime = System.currentTimeMillis();
            while (threadSearchResults.get(searchIdentifier) != null && threadNumber != threadSearchResults.get(searchIdentifier).size() && (System.currentTimeMillis() - startTime) <= timeout) {
                Thread.sleep(5);
            }
        } catch (Exception e) {
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
        }
    }
    
    /**
     * Get Data Structure of DataBase
     */
    @Override
    public String structure(String requestBuddle, String connectionId, String resourceName, Map<String, Object> parameters, 
            int pageNumber, int recordNumber) throws Exception {
        // Definitions of every resource on the connection, keyed by resource name; when this is
        // null the answer is empty with a total of 0.
        Map<String, Object[]> resourceDefinitions = DBSource.getInstance().getResourceDefinitions(connectionId);
        // A null resource name means that all resources are listed.
        if (resourceName == null) {
            resourceName = new String();
        }
        int totalNumber = 0;
        List<Object[]> current = new ArrayList<Object[]>();
        if (resourceDefinitions != null) {
            // In listing mode the names are sorted and paged after adjustPageNumber. With page 1
            // and size 10, the first 10 names are skipped and the next 10 listed; size 0 lists all
            // of them from the start. Each record holds the name and the definition's slot [1]
            // twice.
            if (resourceName.length() <= 0) {
                Object[] resourceDefinition;
                Object[] simpleRecord;
                int startPosition;
                Object[] keys = resourceDefinitions.keySet().toArray();
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < keys.length; i++) {
                	list.add(String.valueOf(keys[i]));
                }
                // 对列表进行排序
                Collections.sort(list);
                // 进行二次分页
                totalNumber = list.size();
                // adjustPageNumber may move the requested page to fit the list size; the resulting
                // start position is clamped at 0.
                pageNumber = DBData.adjustPageNumber(pageNumber, recordNumber, list.size());
                startPosition = pageNumber * recordNumber;
                if (startPosition < 0) {
                    startPosition = 0;
                }
                int indexNumber = 0;
                int addedNumber = 0;
                for (int i = 0; i < list.size(); i++) {
                	indexNumber++;
                    // indexNumber counts from 1, so names whose position is at most startPosition
                    // are skipped.
                    if (startPosition > 0 && indexNumber <= startPosition) {
                    	continue;
                    }
                	resourceDefinition = resourceDefinitions.get(list.get(i));
                    simpleRecord = new Object[METADATA_FIELDS.length];
                    simpleRecord[0] = String.valueOf(list.get(i));
                    simpleRecord[1] = String.valueOf(resourceDefinition[1]);
                    simpleRecord[2] = String.valueOf(resourceDefinition[1]);
                    current.add(simpleRecord);
                    addedNumber++;
                    if (recordNumber > 0 && addedNumber >= recordNumber) {
                    	break;
                    }
                }
            } else {
                // In detail mode there is one record per field, holding its name, remark and
                // numeric type code. The name must exist among the definitions, and totalNumber
                // stays 0.
                Object[] resourceDefinition = resourceDefinitions.get(resourceName);
                String[] fields = (String[]) resourceDefinition[3];
                String[] remarks = (String[]) resourceDefinition[7];
                int[] types = (int[]) resourceDefinition[4];
                for (int i = 0; i < fields.length; i++) {
                    Object[] simpleRecord = new Object[METADATA_FIELDS.length];
                    simpleRecord[0] = String.valueOf(fields[i]);
                    simpleRecord[1] = String.valueOf(remarks[i]);
                    simpleRecord[2] = String.valueOf(types[i]);
                    current.add(simpleRecord);
                }
            }
        }
        // Both modes use the METADATA layout, with METADATA_FIELDS serving as both field names and
        // remarks.
        return assemble(current, "METADATA", "record.crest", METADATA_FIELDS, METADATA_FIELDS, null, pageNumber, recordNumber, totalNumber, Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono"))));
    }
    
    /**
     * Upload Data Files to Target Path of Server
     */
    @Override
    public String upload(String requestBuddle, Map<String, Object> parameters, int pageNumber, int recordNumber, String account, String secret, 
            String secrecy, Attachment bindingFile, List<Attachment> attachmentFiles, String context, String language, String buddleId, String catalogId, Object[] data, Map<String, Connection> connections) throws Exception {
        Map<String, Object> operationParameters = getResourceParameters(parameters);
        int yearId = operationParameters.get("YEAR_ID") != null && String.valueOf(operationParameters.get("YEAR_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("YEAR_ID"))) : 0;
        int monthId = operationParameters.get("MONTH_ID") != null && String.valueOf(operationParameters.get("MONTH_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("MONTH_ID"))) : 0;
        int dayId = operationParameters.get("DAY_ID") != null && String.valueOf(operationParameters.get("DAY_ID")).length() > 0 ? Integer.parseInt(String.valueOf(operationParameters.get("DAY_ID"))) : 0;
        String connectionId = data[15] + "_" + yearId + "." + monthId + "." + dayId;
        String resourceName = String.valueOf(data[16]) + (operationParameters.get("TIME_ID") != null && String.valueOf(operationParameters.get("TIME_ID")).length() > 0 ? "_" + operationParameters.get("TIME_ID") : "");
        // Upload only builds the resource parameters and passes them, with the attachments, to
        // convertResourceParameters, then answers with an empty string.
        Map<String, Object> resourceParameters = getResourceParameters(operationParameters, operationParameters, connectionId, resourceName, (String) data[0], buddleId, bindingFile, attachmentFiles);
        convertResourceParameters(requestBuddle, operationParameters, connectionId, resourceName, (String) data[0], buddleId, bindingFile, attachmentFiles, resourceParameters);
        return new String();
    }
    
    /**
     * Get Resource Parameters
     */
    private Map<String, Object> getResourceParameters(Map<String, Object> parameters, Map<String, Object> value,
    		String connectionId, String resourceName, String dataCode, String buddleId, Attachment bindingFile, List<Attachment> attachmentFiles) throws Exception {
        // A new map is built on every call; later puts overwrite earlier ones, so the order below
        // decides precedence.
        Map<String, Object> resourceParameters = new HashMap<String, Object>();
        Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resourceName);
        // Bookkeeping keys are carried over only for history-kept resources and only when present,
        // keeping their object types.
        if (checkHistory((String[]) resourceDefinition[3])) {
        	if (parameters.get("CODE") != null) {
        		resourceParameters.put("CODE", parameters.get("CODE"));
        	}
        	if (parameters.get("IS_ACTIVE") != null) {
        		resourceParameters.put("IS_ACTIVE", parameters.get("IS_ACTIVE"));
        	}
        	if (parameters.get("CHANGE_FROM") != null) {
        		resourceParameters.put("CHANGE_FROM", parameters.get("CHANGE_FROM"));
        	}
        	if (parameters.get("CHANGE_INDEX") != null) {
        		resourceParameters.put("CHANGE_INDEX", parameters.get("CHANGE_INDEX"));
        	}
        	if (parameters.get("CHANGE_NUMBER") != null) {
        		resourceParameters.put("CHANGE_NUMBER", parameters.get("CHANGE_NUMBER"));
        	}
        	if (parameters.get("SECRET") != null) {
        		resourceParameters.put("SECRET", parameters.get("SECRET"));
        	}
            if (parameters.get("SECRECY") != null) {
            	resourceParameters.put("SECRECY", parameters.get("SECRECY"));
            }
        	if (parameters.get("BUILDER") != null) {
        		resourceParameters.put("BUILDER", parameters.get("BUILDER"));
        	}
        	if (parameters.get("OWNER") != null) {
        		resourceParameters.put("OWNER", parameters.get("OWNER"));
        	}
        	if (parameters.get("START_DATE") != null) {
        		resourceParameters.put("START_DATE", parameters.get("START_DATE"));
        	}
        	if (parameters.get("END_DATE") != null) {
        		resourceParameters.put("END_DATE", parameters.get("END_DATE"));
        	}
        }
        // Logic symbols and the ISILLEGIBILITY flag are carried over for every resource.
        if (parameters.get("LOGICSYMBOLINNER") != null) {
            resourceParameters.put("LOGICSYMBOLINNER", parameters.get("LOGICSYMBOLINNER"));
        }
        if (parameters.get("LOGICSYMBOLOUTER") != null) {
            resourceParameters.put("LOGICSYMBOLOUTER", parameters.get("LOGICSYMBOLOUTER"));
        }
        if (parameters.get("ISILLEGIBILITY") != null) {
            resourceParameters.put("ISILLEGIBILITY", parameters.get("ISILLEGIBILITY"));
        }
        // Only parameters named like a field of the resource are copied, as strings; other request
        // entries are left out at this step.
        String[] fields = (String[]) resourceDefinition[3];
        for (int i = 0; i < fields.length; i++) {
            if (parameters.get(fields[i]) != null) {
                resourceParameters.put(fields[i], String.valueOf(parameters.get(fields[i])));
            }
        }
        // Every entry of the value map is then copied as a string, overriding everything above.
        // With NAME "a" in the parameters and "b" in the value map, the result holds "b", and a
        // null value becomes "null".
        Object[] keys = value.keySet().toArray();
        for (Object key : keys) {
            resourceParameters.put(String.valueOf(key), String.valueOf(value.get(key)));
        }
        return resourceParameters;
    }
    
    /**
     * Check Value Resource Parameters
     */
    private List<Map<String, Object>> checkValues(String requestBuddle, String connectionId, String connectionCode,
            String resourceName, Map<String, Object> parameters, Attachment bindingFile, List<Attachment> attachmentFiles,
            String context, String language, String buddleId, String catalogId, String dataCode, String position, String operation) throws Exception {
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> valueList = new ArrayList<Map<String, Object>>();
        // The value style file is looked up as
        // home/requestBuddle/styleSetting/language/style/prefix/catalogId.position.value.xsl,
        // where the prefix is the catalog id before its first dot. Catalog "order.list" at
        // position 3 gives folder order and file order.list.3.value.xsl. The folder is made
        // canonical so .. segments resolve before the home check.
        File file = new File(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).append(requestBuddle).append(File.separator).append(parameters.get("styleSetting.norvono")).append(File.separator).append(language).append(File.separator).append("STYLE".toLowerCase()).append(File.separator).append(catalogId.indexOf(".") > 0 ? catalogId.substring(0, catalogId.indexOf(".")) : catalogId).toString()).getCanonicalFile(), new StringBuffer(catalogId).append(".").append(position).append(".").append("value").append(".").append("xsl").toString());
        // With a style file inside the application home, its output lists the rows to write;
        // without one, the request's map is the single row.
        if (file != null && file.exists() && isWithinApplicationHome(file)) {
            // 如果定义了统一的数据视角标记文件，则必须按照其要求的字段进行传递
            DatasetParameter parametersBase = DatasetParameter.getInstance();
            // This conversion passes the context as given and names the stream after catalogId,
            // whereas the other style lookups pass Unicode.loadConvert(context) and name the
            // stream after the data code.
            parametersBase.parse(DataBase.convert(context, file.getName(), 
                    DataBase.getStyleStream(new StringBuffer(catalogId).append(".").append(position).append(".").append("value").toString(), file), false));
            valueList = parametersBase.getValues();
        } else {
        	valueList.add(parameters);
        }
        for (int i = 0; i < valueList.size(); i++) {
            // Each row merges the request with its own values and is then converted by the
            // inherited convertResourceParameters. Because of the casts, both the style output and
            // the request map must be HashMap instances.
            Map<String, Object> resourceParameters = getResourceParameters(parameters, (HashMap<String, Object>) valueList.get(i), connectionId, resourceName, dataCode, buddleId, bindingFile, attachmentFiles);
            convertResourceParameters(requestBuddle, (HashMap<String, Object>) valueList.get(i), connectionId, resourceName, dataCode, buddleId, bindingFile, attachmentFiles, resourceParameters);
            // In build mode the given code always wins; in other modes only rows without a
            // non-blank code of their own take it.
            if ("build".equals(operation) || resourceParameters.get("CONNECTION_CODE") == null || String.valueOf(resourceParameters.get("CONNECTION_CODE")).trim().length() <= 0) {
                resourceParameters.put("CONNECTION_CODE", connectionCode);
            }
            values.add(resourceParameters);
        }
        return values;
    }

    /**
     * Check Condition Resource Parameters
     */
    private List<Map<String, Object>> checkConditions(String requestBuddle, Map<String, Object> parameters, String account, String context,
    		String language, String catalogId, String dataCode, String position, String unique) throws Exception {
        List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
        // The style folder is the catalog id up to its first dot.
        String resourceName = catalogId;
        if (resourceName.indexOf(".") > 0) {
            resourceName = resourceName.substring(0, resourceName.indexOf("."));
        }
        File file = new File(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).append(requestBuddle).append(File.separator).append(parameters.get("styleSetting.norvono")).append(File.separator).append(language).append(File.separator).append("STYLE".toLowerCase()).append(File.separator).append(resourceName).toString()).getCanonicalFile(), new StringBuffer(catalogId).append(".").append(position).append(".").append("condition").append(".").append("xsl").toString());
        // A condition style file, when present, yields the condition list directly.
        if (file != null && file.exists() && isWithinApplicationHome(file)) {
            DatasetParameter parametersBase = DatasetParameter.getInstance();
            parametersBase.parse(DataBase.convert(Unicode.loadConvert(context), file.getName(), 
                    DataBase.getStyleStream(new StringBuffer(dataCode).append(".").append("condition").toString(), file), false));
            conditions = parametersBase.getValues();
        } else {
            // Without a style file, conditions come from the unique key's request value. Each
            // comma-separated value gives one condition, and a dotted key pairs its parts with the
            // value's dotted parts. Key ORG.CODE with value 7.A1,7.B2 gives {ORG=7, CODE=A1} and
            // {ORG=7, CODE=B2}, each with the account. Pairing stops at the shorter list, and a
            // missing key or value leaves the list empty.
            if (unique != null && unique.length() > 0 && parameters.get(unique) != null) {
                String[] uniqueParameters = null;
                if (String.valueOf(parameters.get(unique)).indexOf(",") > 0) {
                    uniqueParameters = String.valueOf(parameters.get(unique)).split(",");
                } else {
                    uniqueParameters = new String[] { String.valueOf(parameters.get(unique)) };
                }
                for (int i = 0; i < uniqueParameters.length; i++) {
                    Map<String, Object> conditionParameters = new HashMap<String, Object>();
                    StringTokenizer uniqueST = new StringTokenizer(unique, ".");
                    StringTokenizer uniqueParameterST = new StringTokenizer(uniqueParameters[i], ".");
                    while (uniqueST.hasMoreTokens() && uniqueParameterST.hasMoreTokens()) {
                        conditionParameters.put(uniqueST.nextToken(), uniqueParameterST.nextToken());
                    }
                    conditionParameters.put("account.norvono", account);
                    conditions.add(conditionParameters);
                }
                return conditions;
            }
        }
        return conditions;
    }

    /**
     * Check Search Statement Resource Parameters
     */
    private String checkSearchStatement(String requestBuddle, Map<String, Object> parameters, String context,
    		String language, String catalogId, String dataCode, String position, String unique) throws Exception {
        // The statement is the converted text of catalogId.position.statement.xsl in the catalog's
        // style folder, or an empty string when that file is missing or outside the application
        // home.
        String searchStatement = new String();
        String resourceName = catalogId;
        if (resourceName.indexOf(".") > 0) {
            resourceName = resourceName.substring(0, resourceName.indexOf("."));
        }
        File file = new File(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).append(requestBuddle).append(File.separator).append(parameters.get("styleSetting.norvono")).append(File.separator).append(language).append(File.separator).append("STYLE".toLowerCase()).append(File.separator).append(resourceName).toString()).getCanonicalFile(), new StringBuffer(catalogId).append(".").append(position).append(".").append("statement").append(".").append("xsl").toString());
        if (file != null && file.exists() && isWithinApplicationHome(file)) {
        	searchStatement = DataBase.convert(Unicode.loadConvert(context), file.getName(), 
        			DataBase.getStyleStream(new StringBuffer(dataCode).append(".").append("statement").toString(), file), false);
        }
        return searchStatement;
    }
    
    /**
     * Check Expression Resource Parameters
     */
    private String checkExpression(String requestBuddle, Map<String, Object> parameters, String context,
    		String language, String catalogId, String dataCode, String position, String unique) throws Exception {
        // The expression starts empty and takes the converted text of the expression style file
        // when that file exists inside the application home.
        String expression = new String();
        String resourceName = catalogId;
        if (resourceName.indexOf(".") > 0) {
            resourceName = resourceName.substring(0, resourceName.indexOf("."));
        }
        File file = new File(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).append(requestBuddle).append(File.separator).append(parameters.get("styleSetting.norvono")).append(File.separator).append(language).append(File.separator).append("STYLE".toLowerCase()).append(File.separator).append(resourceName).toString()).getCanonicalFile(), new StringBuffer(catalogId).append(".").append(position).append(".").append("expression").append(".").append("xsl").toString());
        if (file != null && file.exists() && isWithinApplicationHome(file)) {
        	expression = DataBase.convert(Unicode.loadConvert(context), file.getName(), 
        			DataBase.getStyleStream(new StringBuffer(dataCode).append(".").append("expression").toString(), file), false);
        }
        // 验证SQL的合法性
        String[] expressionToken = expression.toLowerCase().split(" ");
        // Any space-separated word equal, ignoring case, to union, select, from or where replaces
        // the whole expression with "Illegal Expression". "a = 1 union b" is replaced and "a = 1
        // and b = 2" passes; an empty expression stays empty.
        for (int i = 0; i < SQL_TOKEN.length; i++) {
            for (int j = 0; j < expressionToken.length; j++) {
                if (expressionToken[j].equals(SQL_TOKEN[i])) {
                	expression = "Illegal Expression";
                	break;
                }
            }
        }
        return expression;
    }
    
    /**
     * Check Orders Resource Parameters
     */
    @SuppressWarnings("unchecked")
	private String[] checkOrders(String requestBuddle, Map<String, Object> parameters, String context,
    		String language, String catalogId, String dataCode, String position) throws Exception {
        // Null means no order was given, which leaves the definition's default orders in force in
        // the main search.
        String[] orders = null;
        String resourceName = catalogId;
        if (resourceName.indexOf(".") > 0) {
            resourceName = resourceName.substring(0, resourceName.indexOf("."));
        }
        File file = new File(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).append(requestBuddle).append(File.separator).append(parameters.get("styleSetting.norvono")).append(File.separator).append(language).append(File.separator).append("STYLE".toLowerCase()).append(File.separator).append(resourceName).toString()).getCanonicalFile(), new StringBuffer(catalogId).append(".").append(position).append(".").append("order").append(".").append("xsl").toString());
        if (file != null && file.exists() && isWithinApplicationHome(file)) {
            DatasetParameter parametersBase = DatasetParameter.getInstance();
            parametersBase.parse(DataBase.convert(Unicode.loadConvert(context), file.getName(), 
                    DataBase.getStyleStream(new StringBuffer(dataCode).append(".").append("order").toString(), file), false));
            // The orders are the parameter values of the order style output, in the order its
            // parameter map yields them.
            Object[] values = parametersBase.getParameters().values().toArray();
            orders = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                orders[i] = String.valueOf(values[i]);
            }
        } else {
            // Without a style file, SORTKEY is split into items by DataBase.getItemList; if there
            // are no items, orders stays null.
            if (parameters.get("SORTKEY") != null) {
                List<String> sortList = DataBase.getItemList(String.valueOf(parameters.get("SORTKEY")));
                if (sortList.size() > 0) {
                    orders = new String[sortList.size()];
                    for (int i = 0; i < orders.length; i++) {
                        orders[i] = String.valueOf(sortList.get(i));
                    }
                }
            }
        }
        return orders;
    }
    
    /**
     * Get Location Parameters
     */
    private Map<String, Object> getLocationParameters(String unique, String[] uniques, List<Map<String, Object>> values, String account, String proprietary) throws Exception {
        // Builds the filter that finds the rows just written, from their key values.
        Map<String, Object> locationParameters = new HashMap<String, Object>();
        Map<String, Object> value;
        // With unique fields defined, each field gets the comma-joined values of all rows, such as
        // CODE "a,b" for two rows; a row lacking the key contributes "null", and no rows at all
        // give an empty join.
        if (uniques != null && uniques.length > 0) {
            for (int i = 0; i < uniques.length; i++) {
                StringBuffer locationCondition = new StringBuffer();
                for (int j = 0; j < values.size(); j++) {
                    value = values.get(j);
                    if (j > 0) {
                        locationCondition.append(",");
                    }
                    locationCondition.append(value.get(uniques[i]));
                }
                // 没有取到值时以六个空格作为条件，使检索结果为空
                locationParameters.put(uniques[i], "".equals(locationCondition.toString()) ? "      " : locationCondition.toString());
            }
        } else {
            // Without unique fields, the single key is joined the same way; a null key adds
            // nothing here.
            if (unique != null) {
                StringBuffer locationCondition = new StringBuffer();
                for (int i = 0; i < values.size(); i++) {
                    value = (HashMap<String, Object>) values.get(i);
                    if (i > 0) {
                        locationCondition.append(",");
                    }
                    locationCondition.append(value.get(unique));
                }
                locationParameters.put(unique, "".equals(locationCondition.toString()) ? "      " : locationCondition.toString());
            }
        }
        // A map that is still empty gets six spaces under unique, which may be null here because
        // HashMap accepts a null key.
        if (locationParameters.size() == 0) {
            locationParameters.put(unique, "      ");
        }
        // The parts are combined with AND, and the caller's account and the proprietary.norvono
        // value are passed along.
        locationParameters.put("LOGICSYMBOLINNER", " AND ");
        locationParameters.put("account.norvono", account);
        locationParameters.put("proprietary.norvono", proprietary);
        return locationParameters;
    }
    
    /**
     * Check Whether the Style File Lies Inside the Application Home
     */
    private static boolean isWithinApplicationHome(File file) throws IOException {
        // The home is made canonical as well, so symbolic links and .. segments are resolved on
        // both sides before comparing.
        File base = new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).toString()).getCanonicalFile();
        // Path.startsWith compares whole name elements: with home /srv/app, /srv/app/x.xsl is
        // inside, while /srv/apple/x.xsl is not.
        return file.getCanonicalFile().toPath().startsWith(base.toPath());
    }
}
