/*
 * Builds the XML text of a response. Small writers wrap the application flag, permission records,
 * parameters, variants, a success marker and faults in tags. The public assembleData appends
 * parameter and variant XML to the caller's context, fetches the catalog's data entries through
 * Detecter and handles each one. A named class has its transform method invoked by reflection,
 * METADATA goes to checkResourceStructure, and the rest pass through private overloads that settle
 * paging and pick the DB, Hinge or XML scheduler. One connection map spans the call: it is
 * committed once all entries succeed, rolled back on an exception and always closed.
 */
package com.norvono.dirigible.bridge;

import com.norvono.dirigible.gear.datatype.converter.StringFilter;
import com.norvono.dirigible.gear.datatype.converter.Unicode;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.DatasetParameter;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.loader.Pitcher;
import com.norvono.dirigible.instrument.protocol.body.Attachment;
import com.norvono.dirigible.module.DBScheduler;
import com.norvono.dirigible.module.HingeScheduler;
import com.norvono.dirigible.module.XMLScheduler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 组装
 * 
 */
public class Assembly
{

    /**
     * 组装系统信息
     * 
     * @param parameters 参数集
     * 
     * @return 系统信息
     * @throws Exception 系统异常
     */
    public static String assembleApplication (Map<String, Object> parameters)
        throws Exception
    {
        StringBuffer contextBuffer = new StringBuffer();

        // An absent key leaves the flag false; otherwise the value's string form is parsed, so
        // only a case-insensitive true gives true, e.g. TRUE gives true and yes gives false.
        boolean isInactive = false;
        if (parameters.get("isInactive.norvono") != null) {
            isInactive = Boolean.parseBoolean(String.valueOf(parameters.get("isInactive.norvono")));
        }

        // The wrapper tag name comes from DataBase.APPLICATION, and the single isInactive.norvono
        // child always holds the text true or false.
        contextBuffer.append("<").append(DataBase.APPLICATION).append(">");
        contextBuffer.append("<").append("isInactive.norvono").append(">");
        contextBuffer.append(isInactive);
        contextBuffer.append("</").append("isInactive.norvono").append(">");
        contextBuffer.append("</").append(DataBase.APPLICATION).append(">");

        return contextBuffer.toString();
    }

    /**
     * 组装账号权限设置
     * 
     * @param permissionSettingRecords 账号权限设置列表
     * 
     * @return 账号权限设置XML
     * @throws Exception 系统异常
     */
    public static String assembleAccountPermissionControl (List<Object[]> permissionSettingRecords)
        throws Exception
    {
        StringBuffer contextBuffer = new StringBuffer();

        // The root element is written even when the list is null or empty, so callers get an empty
        // wrapper rather than an empty string.
        contextBuffer.append("<").append("norvono.spruce.lock.cd_permission_control").append(">");

        if (permissionSettingRecords != null) {
            // Each record is read by position: indexes 0 to 6 map to code, owner_type, owner_code,
            // buddle_id, catalog_id, operation and connection_code, so every array needs at least
            // seven elements or an ArrayIndexOutOfBoundsException is thrown.
            for (Object[] permissionSettingRecord : permissionSettingRecords) {
                contextBuffer.append("<").append("record.crest").append(">");
                contextBuffer.append("<").append("CODE".toLowerCase()).append(">");
                // Values go through StringBuffer.append(Object), so a null element is written as
                // the text null.
                contextBuffer.append(permissionSettingRecord[0]);
                contextBuffer.append("</").append("CODE".toLowerCase()).append(">");
                contextBuffer.append("<").append("OWNER_TYPE".toLowerCase()).append(">");
                contextBuffer.append(permissionSettingRecord[1]);
                contextBuffer.append("</").append("OWNER_TYPE".toLowerCase()).append(">");
                contextBuffer.append("<").append("OWNER_CODE".toLowerCase()).append(">");
                contextBuffer.append(permissionSettingRecord[2]);
                contextBuffer.append("</").append("OWNER_CODE".toLowerCase()).append(">");
                contextBuffer.append("<").append("BUDDLE_ID".toLowerCase()).append(">");
                contextBuffer.append(permissionSettingRecord[3]);
                contextBuffer.append("</").append("BUDDLE_ID".toLowerCase()).append(">");
                contextBuffer.append("<").append("CATALOG_ID".toLowerCase()).append(">");
                contextBuffer.append(permissionSettingRecord[4]);
                contextBuffer.append("</").append("CATALOG_ID".toLowerCase()).append(">");
                contextBuffer.append("<").append("OPERATION".toLowerCase()).append(">");
                contextBuffer.append(permissionSettingRecord[5]);
                contextBuffer.append("</").append("OPERATION".toLowerCase()).append(">");
                contextBuffer.append("<").append("CONNECTION_CODE".toLowerCase()).append(">");
                contextBuffer.append(permissionSettingRecord[6]);
                contextBuffer.append("</").append("CONNECTION_CODE".toLowerCase()).append(">");
                contextBuffer.append("</").append("record.crest").append(">");
            }
        }

        contextBuffer.append("</").append("norvono.spruce.lock.cd_permission_control").append(">");

        return contextBuffer.toString();
    }

    /**
     * 组装参数
     * 
     * @param parameters 参数集
     * 
     * @return 参数XML
     * @throws Exception 系统异常
     */
    public static String assembleParameter (Map<String, Object> parameters)
        throws Exception
    {
        StringBuffer contextBuffer = new StringBuffer();

        contextBuffer.append("<").append("parameter.norvono").append(">");

        // Keys are copied to an array before the loop, so element order in the output follows the
        // key-set order of the map implementation passed in.
        Object[] keys = parameters.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            // 排除密码
            if (!"password.norvono".equals(keys[i])
                && !"applicationHome.norvono".equals(keys[i])) {
                // Only password.norvono and applicationHome.norvono are skipped by the test above;
                // each other key yields exactly one element, with CDATA content for a non-null
                // value and a self-closing tag otherwise.
                if (parameters.get(keys[i]) != null) {
                    contextBuffer.append("<");
                    // A key with a dot after its first character keeps its case; any other key is
                    // lower-cased. Example: pageNumber.norvono stays as written, BUDDLE_ID becomes
                    // buddle_id, and .Abc (dot at index 0) becomes .abc.
                    if (String.valueOf(keys[i]).indexOf(".") > 0) {
                        contextBuffer.append(keys[i]);
                    }
                    else {
                        contextBuffer.append(String.valueOf(keys[i]).toLowerCase());
                    }
                    contextBuffer.append("><![CDATA[");

                    // isEncode.norvono is read from the same map for every key. When it is absent,
                    // String.valueOf gives null, which parses as false, so the value only passes
                    // through Unicode.loadConvert. When it is true, that result also goes back
                    // through Unicode.saveConvert with false as the second argument.
                    if (Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))) {
                        contextBuffer.append(Unicode.saveConvert(Unicode.loadConvert(String.valueOf(parameters.get(keys[i]))), false));
                    }
                    else {
                        contextBuffer.append(Unicode.loadConvert(String.valueOf(parameters.get(keys[i]))));
                    }

                    contextBuffer.append("]]></");
                    if (String.valueOf(keys[i]).indexOf(".") > 0) {
                        contextBuffer.append(keys[i]);
                    }
                    else {
                        contextBuffer.append(String.valueOf(keys[i]).toLowerCase());
                    }
                    contextBuffer.append(">");
                }
                else {
                    // A null value still produces an element, self-closing and named by the same
                    // dot rule, e.g. <buddle_id/>.
                    contextBuffer.append("<");
                    if (String.valueOf(keys[i]).indexOf(".") > 0) {
                        contextBuffer.append(keys[i]);
                    }
                    else {
                        contextBuffer.append(String.valueOf(keys[i]).toLowerCase());
                    }
                    contextBuffer.append("/>");
                }
            }
        }

        contextBuffer.append("</").append("parameter.norvono").append(">");

        return contextBuffer.toString();
    }

    /**
     * 组装变量
     * 
     * @param parameters 参数集
     * @param variants 变量集
     * 
     * @return 变量XML
     * @throws Exception 系统异常
     */
    public static String assembleVariant (Map<String, Object> parameters,
        Map<String, Object> variants)
        throws Exception
    {
        StringBuffer contextBuffer = new StringBuffer();

        contextBuffer.append("<").append("variants.norvono").append(">");

        // Names come from variants, but the encoding switch is read from parameters, so an
        // isEncode.norvono entry inside variants does not change encoding.
        Object[] keys = variants.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            // 排除密码
            if (!"password.norvono".equals(keys[i])
                && !"applicationHome.norvono".equals(keys[i])
                && !"buddle.norvono".equals(keys[i])
                && !"catalog.norvono".equals(keys[i])) {
                // Besides the password, applicationHome, buddle and catalog keys (all with the
                // .norvono suffix) are excluded; each other variant becomes a variant.norvono
                // element with a name child and a value child.
                contextBuffer.append("<").append("variant.norvono").append(">");
                contextBuffer.append("<name>");
                // The name follows the same dot rule as assembleParameter: it keeps its case when
                // a dot follows the first character and is lower-cased otherwise.
                if (String.valueOf(keys[i]).indexOf(".") > 0) {
                    contextBuffer.append(keys[i]);
                }
                else {
                    contextBuffer.append(String.valueOf(keys[i]).toLowerCase());
                }
                contextBuffer.append("</name>");

                if (variants.get(keys[i]) != null) {
                    contextBuffer.append("<value><![CDATA[");

                    if (Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))) {
                        contextBuffer.append(Unicode.saveConvert(Unicode.loadConvert(String.valueOf(variants.get(keys[i]))), false));
                    }
                    else {
                        contextBuffer.append(Unicode.loadConvert(String.valueOf(variants.get(keys[i]))));
                    }

                    contextBuffer.append("]]></value>");
                }
                else {
                    // A null variant value gives an empty value element rather than dropping the
                    // variant.
                    contextBuffer.append("<value/>");
                }

                contextBuffer.append("</").append("variant.norvono").append(">");
            }
        }

        contextBuffer.append("</").append("variants.norvono").append(">");

        return contextBuffer.toString();
    }

    /**
     * 组装数据
     * 
     * @param response 响应
     * @param requestBuddle 请求拼块
     * @param account 账号
     * @param secret 密码
     * @param secrecy 密匙
     * @param sessionID 会话编号
     * @param parameters 参数集
     * @param variants 变量集
     * @param codes 色块编号集合
     * @param bindingFile 绑定文件
     * @param attachmentFiles 附件列表
     * @param context 数据
     * @param language 语言
     * @param catalogResource 目录资源
     * 
     * @return 数据
     * @throws Exception 系统异常
     */
    public static String assembleData (HttpServletResponse response,
        String requestBuddle, String account, String secret, String secrecy,
        String sessionID, Map<String, Object> parameters,
        Map<String, Object> variants, String[] codes,
        Attachment bindingFile, List<Attachment> attachmentFiles,
        String context, String language, Object[] catalogResource)
        throws Exception
    {
        // assembledContext starts as the caller's context plus parameter and variant XML; it is
        // the text later entries receive as their context, not the final response.
        StringBuffer assembledContext = new StringBuffer(context);

        assembledContext.append(assembleParameter(parameters));
        assembledContext.append(assembleVariant(parameters, variants));

        // Without a catalog resource nothing is fetched and no connection map exists yet, so this
        // return needs no commit or cleanup.
        if (catalogResource == null) {
            return assembledContext.toString();
        }

        // 组装子目录数据
        StringBuffer dataBuffer = new StringBuffer();
        // One connection map is shared by every entry of this call and handed down to the
        // schedulers, so all entries of one catalog take part in the single commit or rollback
        // below.
        Map<String, Connection> connections = new HashMap<String, Connection>();
        try {
            // Entries are looked up by catalogResource[11] and [12], the same pair that identifies
            // the catalog in every log line of this method.
            List<Object[]> datas = Detecter.getInstance().detectData(String.valueOf(catalogResource[11]), String.valueOf(catalogResource[12]));
            // When no entries came back and catalogResource[16] is true, an info line is logged
            // only if catalogResource[20] is blank after trimming; processing then goes on with
            // the null or empty list.
            if ((datas == null || datas.size() == 0)
                && Boolean.parseBoolean(String.valueOf(catalogResource[16]))) {
                // 未分配权限
                if (String.valueOf(catalogResource[20]).trim().length() <= 0) {
                    DailyLogger.log(DailyLogger.TYPE_INFO_LEVEL, new StringBuffer("Not assign permissions：").append(catalogResource[11]).append(":").append(catalogResource[12]).append(":").append(catalogResource[13]).toString());
                }
            }

            if (datas != null) {
                // The permission check runs on the first entry that is processed.
                boolean isFirst = true;
                for (int i = 0; i < datas.size(); i++) {
                    Object[] data = datas.get(i);

                    // DB entries with a null data[16] are skipped with a debug log before isFirst
                    // is touched.
                    if ("DB".equals((String)data[14])
                        && data[16] == null) {
                        DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("Assembly's[").append(String.valueOf(catalogResource[11])).append(", ").append(String.valueOf(catalogResource[12])).append(", ").append(data[19]).append("]: 操作对象为空。").toString());
                        continue;
                    }

                    if (isFirst
                        && Boolean.parseBoolean(String.valueOf(catalogResource[16]))) {
                        // The record code prefers ORGANIZATION_RECORD_CODE; PARENT_CODE is used
                        // only when data[16] contains organization in any letter case. With
                        // neither key, recordCode stays null and the permission test is skipped.
                        String recordCode = null;
                        if (parameters.containsKey("ORGANIZATION_RECORD_CODE")) {
                            recordCode = (String)parameters.get("ORGANIZATION_RECORD_CODE");
                        }
                        else if (String.valueOf(data[16]).toLowerCase().indexOf("organization") >= 0
                            && parameters.containsKey("PARENT_CODE")) {
                            recordCode = (String)parameters.get("PARENT_CODE");
                        }

                        // 检查权限
                        if (recordCode != null
                            && Boolean.parseBoolean(String.valueOf(data[20]))
                            && !checkPermission((String)catalogResource[11], (String)catalogResource[12], account, (String)data[16], recordCode, (String)data[17])) {
                            // A denial needs a record code, a true data[20] and a false validator
                            // result. It returns the context built so far without this catalog's
                            // data, and it returns before the commit, so finally closes the
                            // connections without committing them.
                            DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("Assembly's[").append(String.valueOf(catalogResource[11])).append(", ").append(String.valueOf(catalogResource[12])).append(", ").append(data[16]).append(", ").append(data[17]).append("]: 没有权限。").toString());
                            return assembledContext.toString();
                        }
                    }
                    // Cleared once the first unskipped entry gets here, whether or not the check
                    // ran, so later entries are never permission-checked.
                    isFirst = false;

                    // 检查参数
                    Map<String, Object> checkParameters = checkParameters(requestBuddle, parameters, new StringBuffer(assembledContext.toString()).append(dataBuffer).toString(), language, data);

                    // checkParameters above returns null when no parameter stylesheet exists, and
                    // its context is assembledContext plus all data produced so far. A CLASS entry
                    // is handled here only when data[16] names a class; with an empty name it
                    // falls to the last branch, where, unless data[17] is structure, the
                    // dispatcher throws BaseException for the CLASS type.
                    if ("CLASS".equals((String)data[14])
                        && data[16] != null
                        && String.valueOf(data[16]).length() > 0) {
                        // 类
                        Class conversionClass = Pitcher.getCrossover().getClass(String.valueOf(String.valueOf(data[16])));
                        // Pitcher.getCrossover() resolves the name; a null result is only logged,
                        // so a missing class adds nothing and the loop continues.
                        if (conversionClass != null) {
                            // The class needs a public no-argument constructor, or getConstructor
                            // throws NoSuchMethodException; a new instance is created for each
                            // entry.
                            Constructor constructor = conversionClass.getConstructor();
                            if (checkParameters == null) {
                                checkParameters = new HashMap<String, Object>();
                            }
                            // 拷贝
                            for (Object key : parameters.keySet().toArray()) {
                                // Every original parameter is copied over the stylesheet results,
                                // so a key present in both keeps the original value, while keys
                                // produced only by the stylesheet survive.
                                checkParameters.put(String.valueOf(key), parameters.get(key));
                            }

                            // getMethod requires a public transform with exactly these fourteen
                            // parameter types in this order, the same list as the public
                            // assembleData.
                            Method method = conversionClass.getMethod("transform", new Class[] {
                                HttpServletResponse.class, String.class, String.class, String.class, String.class, String.class, Map.class, Map.class, String[].class, Attachment.class, List.class, String.class, String.class, Object[].class
                            });
                            // Unlike the other branches, the context argument here is only the
                            // data collected so far in this call, without the parameter and
                            // variant XML.
                            Object[] args = new Object[] {
                                response, requestBuddle, account, secret, secrecy, sessionID, checkParameters, variants, codes, bindingFile, attachmentFiles, dataBuffer.toString(), language, catalogResource
                            };

                            // The result is added with append(Object), so a null return adds the
                            // text null; an exception inside transform arrives wrapped in
                            // InvocationTargetException and reaches the rollback in the catch
                            // block.
                            dataBuffer.append(method.invoke(constructor.newInstance(), args));
                        }
                        else {
                            DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("Assembly's[").append(String.valueOf(catalogResource[11])).append(", ").append(String.valueOf(catalogResource[12])).append(", ").append(data[16]).append(", ").append(data[14]).append("]: 处理类不存在。").toString());
                        }
                    }
                    else if ("METADATA".equals(data[16])) {
                        // 检查资源本身
                        dataBuffer.append(checkResourceStructure(requestBuddle, checkParameters == null ? parameters
                                                                                                        : checkParameters, language));
                        // The data collected so far is also folded into assembledContext, which
                        // feeds the context of later entries; the final response is rebuilt below
                        // from the original context and is not affected.
                        assembledContext.append(dataBuffer.toString());
                    }
                    else {
                        // Full parameters are passed for the build, modify, remove, delete and
                        // upload operations and whenever data[21] is not true; otherwise only two
                        // keys are forwarded. Example: data[17] = list with data[21] = true takes
                        // the reduced map.
                        if ("build".equals(String.valueOf(data[17]))
                            || "modify".equals(String.valueOf(data[17]))
                            || "remove".equals(String.valueOf(data[17]))
                            || "delete".equals(String.valueOf(data[17]))
                            || "upload".equals(String.valueOf(data[17]))
                            || !Boolean.parseBoolean(String.valueOf(data[21]))) {
                            // 需要参数
                            dataBuffer.append(assembleData(requestBuddle, account, secret, secrecy, checkParameters == null ? parameters
                                                                                                                           : checkParameters, codes, bindingFile, attachmentFiles, new StringBuffer(assembledContext.toString()).append(dataBuffer).toString(), language, catalogResource, data, connections));
                        }
                        else {
                            // 不需要参数
                            Map<String, Object> isFullParameters = new HashMap<String, Object>();
                            // Missing source keys are stored as null values, so both keys are
                            // always present in the reduced map; every other request parameter is
                            // left out for this entry.
                            isFullParameters.put("styleSetting.norvono", parameters.get("styleSetting.norvono"));
                            isFullParameters.put("isEncode.norvono", parameters.get("isEncode.norvono"));

                            dataBuffer.append(assembleData(requestBuddle, account, secret, secrecy, isFullParameters, codes, bindingFile, attachmentFiles, new StringBuffer(assembledContext.toString()).append(dataBuffer).toString(), language, catalogResource, data, connections));
                        }
                    }
                }
            }
            else {
                // Reached only when detectData returned null; an empty list skips the loop without
                // this log.
                DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("Assembly's[").append(String.valueOf(catalogResource[11])).append(", ").append(String.valueOf(catalogResource[12])).append("]: 未定义目录数据。").toString());
            }

            // The response is rebuilt from the original context rather than from assembledContext,
            // so parameter and variant XML appear once and data folded into assembledContext is
            // not repeated.
            StringBuffer contextBuffer = new StringBuffer(context);

            // 参数
            contextBuffer.append(assembleParameter(parameters));
            // 变量
            contextBuffer.append(assembleVariant(parameters, variants));
            // 数据
            contextBuffer.append(dataBuffer);
            // 成功标识
            if (catalogResource[12] != null
                && String.valueOf(catalogResource[12]).endsWith("process")) {
                // The success marker is added only when catalogResource[12] ends with process,
                // e.g. order.process; any other catalog never gets it.
                contextBuffer.append(assembleSuccess());
            }

            // The commit comes only after every entry and the response text succeeded; an
            // exception from the commit itself lands in the catch block and triggers the rollback.
            DBSource.getInstance().commitConnections(connections);

            return contextBuffer.toString();
        }
        catch (Exception e) {
            // The rollback covers every connection any scheduler put in the shared map; the
            // exception is then logged under the application home and rethrown unchanged.
            DBSource.getInstance().rollbackConnections(connections);

            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
            throw e;
        }
        finally {
            // Runs on every exit from the try block, including the permission-denied return and
            // the rethrow.
            DBSource.getInstance().closeConnections(connections);
        }
    }

    /*
     * 检查权限
     * 
     * @param buddleId 拼块编号
     * @param catalogId 目录编号
     * @param account 账号
     * @param resource 资源
     * @param recordCode 记录编码
     * @param operation 操作
     * 
     * @return 权限检查结果
     * @throws Exception 系统异常
     */
    private static boolean checkPermission (String buddleId, String catalogId,
        String account, String resource, String recordCode,
        String operation)
        throws Exception
    {
        // The validator class name is read from PERMISSION_VALIDATION_CLASS on every call; a null
        // or empty value grants every permission.
        String permissionValidation = Parameter.getStringItem("systematism", "conf", "parameter.properties", "PERMISSION_VALIDATION_CLASS");
        if (permissionValidation != null && !"".equals(permissionValidation)) {
            Class permissionValidationClass = Pitcher.getCrossover().getClass(permissionValidation);
            if (permissionValidationClass != null) {
                Constructor constructor = permissionValidationClass.getConstructor();
                // The loaded class must implement PermissionValidator and offer a public
                // no-argument constructor, or the cast or getConstructor throws; a fresh validator
                // is built for each check.
                PermissionValidator permissionValidator = (PermissionValidator)constructor.newInstance();
                return permissionValidator.validate(buddleId, catalogId, account, resource, recordCode, operation);
            }
            else {
                // A configured name that Pitcher cannot resolve is an error rather than a grant,
                // so the whole catalog assembly rolls back.
                throw new Exception("The validator is not defined.");
            }
        }
        else {
            return true;
        }
    }

    /*
     * 检验参数
     * 
     * @param requestBuddle 请求拼块
     * @param parameters 参数集
     * @param context 数据
     * @param language 语言
     * @param data 目录数据
     * 
     * @return 参数集
     * @throws Exception 系统异常
     */
    private static Map<String, Object> checkParameters (String requestBuddle,
        Map<String, Object> parameters, String context, String language,
        Object[] data)
        throws Exception
    {
        // The directory uses data[12] up to its first dot, while the file name keeps all of
        // data[12]. Example: data[12] = order.list and data[19] = query give directory
        // .../style/order and file order.list.query.parameter.xsl. A dot at index 0 is not treated
        // as a separator.
        String resourceName = String.valueOf(data[12]);
        if (resourceName.indexOf(".") > 0) {
            resourceName = resourceName.substring(0, resourceName.indexOf("."));
        }

        // The path runs application home, requestBuddle, styleSetting.norvono, language, style,
        // resource directory; that directory is canonicalized before the file name is joined to
        // it.
        File file = new File(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).append(requestBuddle).append(File.separator).append(parameters.get("styleSetting.norvono")).append(File.separator).append(language).append(File.separator).append("STYLE".toLowerCase()).append(File.separator).append(resourceName).toString()).getCanonicalFile(), new StringBuffer(String.valueOf(data[12])).append(".").append(data[19]).append(".").append("parameter").append(".")
                                                                                                                                                                                                                                                                                             .append("xsl")
                                                                                                                                                                                                                                                                                             .toString());
        // The canonical-path test rejects a stylesheet that resolves outside the application home,
        // for example through .. segments in requestBuddle or language; such a file, or one that
        // does not exist, makes the method return null, so callers use the original parameters.
        if (file != null
            && isWithin(new File(new StringBuffer(Environment.getApplicationHome()).append(File.separator).toString()), file)
            && file.exists()) {
            // 参数转换
            DatasetParameter parametersBase = DatasetParameter.getInstance();
            // The current context and the stylesheet stream go to DataBase.convert,
            // DatasetParameter parses the output, and its parameters become the entry's parameter
            // map.
            parametersBase.parse(DataBase.convert(context, file.getName(), DataBase.getStyleStream(new StringBuffer(String.valueOf(data[12])).append(".").append(data[19]).append(".").append("parameter").toString(), file), false));
            return parametersBase.getParameters();
        }
        return null;
    }

    private static boolean isWithin (File base, File file)
        throws IOException
    {
        // Both paths are canonical, so .. segments are resolved before the prefix comparison.
        String basePath = base.getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching: with base /app the prefix
        // tested is /app/, so /application/x fails, and so does the base directory itself.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /*
     * 组装数据
     * 
     * @param requestBuddle 请求拼块
     * @param account 账号
     * @param secret 密码
     * @param secrecy 密匙
     * @param parameters 参数集
     * @param codes 色块编号集合
     * @param bindingFile 绑定文件
     * @param attachmentFiles 附件列表
     * @param context 数据
     * @param language 语言
     * @param catalogResource 目录资源
     * @param data 目录数据定义
     * @param connections 连接集
     * 
     * @return 数据
     * @throws Exception 系统异常
     */
    private static String assembleData (String requestBuddle, String account,
        String secret, String secrecy, Map<String, Object> parameters,
        String[] codes, Attachment bindingFile,
        List<Attachment> attachmentFiles, String context, String language,
        Object[] catalogResource, Object[] data,
        Map<String, Connection> connections)
        throws Exception
    {
        DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("Assembly's[").append(String.valueOf(catalogResource[11])).append(", ").append(String.valueOf(catalogResource[12])).append(", ").append(data[16]).append(", ").append(data[14]).append("]: 开始处理。").toString());

        // 分页信息
        int pageNumber = 0;
        // Only positive page numbers replace the default 0; zero and negatives are ignored, and a
        // non-numeric value throws NumberFormatException.
        if (parameters.get("pageNumber.norvono") != null
            && String.valueOf(parameters.get("pageNumber.norvono")).length() > 0) {
            if (Integer.parseInt(String.valueOf(parameters.get("pageNumber.norvono"))) > 0) {
                pageNumber = Integer.parseInt(String.valueOf(parameters.get("pageNumber.norvono")));
            }
        }

        // The configured RECORD_NUMBER is the default page size, overridden in this order: paging
        // disabled, then data[22], then recordNumber.norvono.
        int recordNumber = Parameter.getIntItem("systematism", "conf", "parameter.properties", "RECORD_NUMBER");
        // 不分页
        if (!Boolean.valueOf(String.valueOf(data[18]))) {
            // When data[18] is not true, both page and size become 0, whatever the request asked
            // for.
            pageNumber = 0;
            recordNumber = 0;
        }
        // 数据源分页记录数
        else if (data[22] != null
            && String.valueOf(data[22]).length() > 0
            && Integer.parseInt(String.valueOf(data[22])) >= 0) {
            // A non-negative data[22] wins over the request parameter; a negative one falls
            // through to recordNumber.norvono.
            recordNumber = Integer.parseInt(String.valueOf(data[22]));
        }
        else if (parameters.get("recordNumber.norvono") != null
            && String.valueOf(parameters.get("recordNumber.norvono")).length() > 0) {
            if (Integer.parseInt(String.valueOf(parameters.get("recordNumber.norvono"))) >= 0) {
                recordNumber = Integer.parseInt(String.valueOf(parameters.get("recordNumber.norvono")));
            }
        }

        // 最多查询5倍记录数
        if (Boolean.valueOf(String.valueOf(data[18]))
            && recordNumber > Parameter.getIntItem("systematism", "conf", "parameter.properties", "RECORD_NUMBER") * 5) {
            // Sizes above five times the default are reset to the default, not to that limit.
            // Example: with RECORD_NUMBER 20, a request for 90 stays 90 while 150 becomes 20. The
            // test runs only with paging on, so the zero set above is kept.
            recordNumber = Parameter.getIntItem("systematism", "conf", "parameter.properties", "RECORD_NUMBER");
        }

        // 拼块
        String buddleId = String.valueOf(data[11]);
        if (parameters.get("BUDDLE_ID") != null
            && ((String)parameters.get("BUDDLE_ID")).length() > 0) {
            // A non-empty BUDDLE_ID parameter overrides data[11]; the cast needs that value to be
            // a String.
            buddleId = (String)parameters.get("BUDDLE_ID");
        }

        if ("structure".equals(String.valueOf(data[17]))) {
            // For the structure operation data[14] is replaced by the TYPE parameter; data is the
            // array held in the entry list, so the new type stays in that array and picks the
            // scheduler below.
            data[14] = parameters.get("TYPE");
        }
        // 组装数据
        return assembleData(requestBuddle, account, secret, secrecy, parameters, pageNumber, recordNumber, codes, bindingFile, attachmentFiles, context, language, buddleId, String.valueOf(catalogResource[12]), data, connections);
    }

    /*
     * 组装数据
     * 
     * @param requestBuddle 请求拼块
     * @param account 账号
     * @param secret 密码
     * @param secrecy 密匙
     * @param parameters 参数集
     * @param pageNumber 第几页
     * @param recordNumber 记录数
     * @param codes 色块编号集合
     * @param bindingFile 绑定文件
     * @param attachmentFiles 附件列表
     * @param context 数据
     * @param language 语言
     * @param buddleId 拼块
     * @param catalogId 目录
     * @param data 目录数据
     * @param connections 连接集
     * 
     * @return 数据
     * @throws Exception 系统异常
     */
    private static String assembleData (String requestBuddle, String account,
        String secret, String secrecy, Map<String, Object> parameters,
        int pageNumber, int recordNumber, String[] codes,
        Attachment bindingFile, List<Attachment> attachmentFiles,
        String context, String language, String buddleId, String catalogId,
        Object[] data, Map<String, Connection> connections)
        throws Exception
    {
        // data[14] picks the scheduler, and each one gets the same arguments, including the shared
        // connection map; matching is case-sensitive, so db or hinge count as unsupported.
        if ("DB".equals((String)data[14])) {
            // 数据库
            return DBScheduler.getInstance().getData(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, codes, buddleId, catalogId, data, connections);
        }
        else if ("Hinge".equals((String)data[14])) {
            // 铰链
            return HingeScheduler.getInstance().getData(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, codes, buddleId, catalogId, data, connections);
        }
        else if ("XML".equals((String)data[14])) {
            // XML格式
            return XMLScheduler.getInstance().getData(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, codes, buddleId, catalogId, data, connections);
        }
        else {
            // Any other type, null or CLASS included, raises BaseException with the type as its
            // first argument.
            throw new BaseException((String)data[14], "com.norvono.DataSourceNotSupport");
        }
    }

    /**
     * 检查资源结构
     * 
     * @param requestBuddle 请求拼块
     * @param parameters 参数集
     * @param language 语言
     * 
     * @return 数据
     * @throws Exception 系统异常
     */
    public static String checkResourceStructure (String requestBuddle,
        Map<String, Object> parameters, String language)
        throws Exception
    {
        // 分页信息
        int pageNumber = 0;
        // Same paging rules as the private assembleData, but without a data row: there is no
        // paging flag, no per-source size and no five-times limit.
        if (parameters.get("pageNumber.norvono") != null
            && String.valueOf(parameters.get("pageNumber.norvono")).length() > 0) {
            if (Integer.parseInt(String.valueOf(parameters.get("pageNumber.norvono"))) > 0) {
                pageNumber = Integer.parseInt(String.valueOf(parameters.get("pageNumber.norvono")));
            }
        }

        int recordNumber = Parameter.getIntItem("systematism", "conf", "parameter.properties", "RECORD_NUMBER");
        if (parameters.get("recordNumber.norvono") != null
            && String.valueOf(parameters.get("recordNumber.norvono")).length() > 0) {
            if (Integer.parseInt(String.valueOf(parameters.get("recordNumber.norvono"))) >= 0) {
                recordNumber = Integer.parseInt(String.valueOf(parameters.get("recordNumber.norvono")));
            }
        }

        // TYPE, CONNECTION_ID and RESOURCE come straight from the parameter map; the String casts
        // need those values to be strings or null.
        if ("DB".equals(parameters.get("TYPE"))) {
            // 数据库
            return DBScheduler.getInstance().structure(requestBuddle, (String)parameters.get("CONNECTION_ID"), (String)parameters.get("RESOURCE"), parameters, pageNumber, recordNumber);
        }
        else if ("Hinge".equals(parameters.get("TYPE"))) {
            // 铰链
            return HingeScheduler.getInstance().structure(requestBuddle, (String)parameters.get("CONNECTION_ID"), (String)parameters.get("RESOURCE"), parameters, pageNumber, recordNumber);
        }
        else if ("XML".equals(parameters.get("TYPE"))) {
            // XML格式
            return XMLScheduler.getInstance().structure(requestBuddle, (String)parameters.get("CONNECTION_ID"), (String)parameters.get("RESOURCE"), parameters, pageNumber, recordNumber);
        }
        else {
            // An absent TYPE is reported as the text null.
            throw new BaseException(String.valueOf(parameters.get("TYPE")), "com.norvono.DataSourceNotSupport");
        }
    }

    /**
     * 组装识别
     * 
     * @return 成功标识XML
     * @throws Exception 系统异常
     */
    public static String assembleSuccess ()
        throws Exception
    {
        StringBuffer contextBuffer = new StringBuffer();

        // Always the fixed element <succeed/>.
        contextBuffer.append("<").append("succeed");
        contextBuffer.append("/>");

        return contextBuffer.toString();
    }

    /**
     * 组装异常
     * 
     * @param exception 系统异常
     * 
     * @return 异常信息XML
     * @throws Exception 系统异常
     */
    public static String assembleFault (Exception exception)
        throws Exception
    {
        StringBuffer contextBuffer = new StringBuffer();

        contextBuffer.append("<").append("fault").append(">");
        if (exception != null) {
            contextBuffer.append("<").append("title").append(">");
            // A null exception message becomes the text null through String.valueOf.
            contextBuffer.append(Unicode.loadConvert(String.valueOf(exception.getMessage())));
            contextBuffer.append("</").append("title").append(">");
        }
        else {
            contextBuffer.append("<").append("title");
            contextBuffer.append("/>");
        }

        String faultMessage = null;
        if (exception != null) {
            // The detailed message comes from a BaseException built around the exception, with
            // INFO_LEVEL passed as a string.
            faultMessage = new BaseException(exception).getMessage(String.valueOf(Parameter.getIntItem("systematism", "conf", "parameter.properties", "INFO_LEVEL")));
        }

        if (faultMessage != null) {
            faultMessage = Unicode.loadConvert(faultMessage);
            // Double CRLF is replaced first so a blank line yields one comma: a\r\n\r\nb becomes
            // a,b, whereas replacing single CRLF first would give a,,b.
            faultMessage = StringFilter.replace(faultMessage, "\r\n\r\n", ",");
            faultMessage = StringFilter.replace(faultMessage, "\r\n", ",");

            // The flattened message is split into items by DataBase.getItemList, and each item
            // goes through loadConvert again before it is wrapped.
            List<String> faultList = DataBase.getItemList(faultMessage);
            for (int i = 0; i < faultList.size(); i++) {
                contextBuffer.append("<").append("item").append(">");
                contextBuffer.append(Unicode.loadConvert(String.valueOf(faultList.get(i))));
                contextBuffer.append("</").append("item").append(">");
            }
        }
        else {
            // With no exception, both title and item are written as empty elements, so the fault
            // always has the same two parts.
            contextBuffer.append("<").append("item");
            contextBuffer.append("/>");
        }

        contextBuffer.append("</").append("fault").append(">");

        return contextBuffer.toString();
    }
}
