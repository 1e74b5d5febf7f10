/*
 * Routes a request to one of eight abstract handlers that subclasses implement, choosing by the
 * operation name held in data[17], and supplies static helpers those handlers share. The helpers
 * fill owner, builder and secrecy defaults into a column-to-value context map, recognise history
 * and logical-delete column sets, snapshot a record into a history row, derive resource parameters
 * from detected quotes through expressions or reflectively loaded transform classes, and call
 * validator classes named in a properties file. assemble, getPageContent and getTitleContent
 * together render query rows as tagged text: a root element, a pagination block, a title block,
 * then one element per row.
 */
package com.norvono.dirigible.module;

import com.norvono.dirigible.bridge.Detecter;
import com.norvono.dirigible.bridge.SecrecyValidator;
import com.norvono.dirigible.bridge.SecretValidator;
import com.norvono.dirigible.gear.datatype.converter.Unicode;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.expression.UniversalExpression;
import com.norvono.dirigible.instrument.loader.Pitcher;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * 内容维护功能模块的基类
 *
 */
public abstract class BaseModule {

  public static final String METADATA = "METADATA";
  
  public static final String[] METADATA_FIELDS = new String[]{"name", "remark", "type"};

  /**
   * 约定解析区
   */
  protected List<Attachment> attachments;
  
  /**
   * 处理过程：按 data[17] 中的操作名分派到对应的处理方法
   * @return String
   * @throws Exception
   */
  public String getData(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      Attachment bindingFile,
      List<Attachment> attachmentFiles,
      String context,
      String language,
      String[] codes,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception {
    
    // data[17] must exist and be a String, otherwise a shorter array throws
    // ArrayIndexOutOfBoundsException and a non-String throws ClassCastException. Matching is exact
    // and case-sensitive, and a null or unknown name falls through every branch to the
    // BaseException that names the operation.
    if ("build".equals((String)data[17])) {
      return this.build(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else if ("castback".equals((String)data[17])) {
      // castback, remove and delete receive no binding file or attachment list, unlike build,
      // modify, search and upload.
      return this.castback(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, context, language, buddleId, catalogId, data, connections);
    }
    else if ("check".equals((String)data[17])) {
      // check, search, select and show all reach search with identical arguments, so a search
      // implementation that must tell them apart has to read data[17] itself.
      return this.search(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else if ("modify".equals((String)data[17])) {
      return this.modify(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else if ("remove".equals((String)data[17])) {
      // remove and delete are separate abstract handlers with identical signatures, and each
      // subclass decides how they differ.
      return this.remove(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, context, language, buddleId, catalogId, data, connections);
    }
    else if ("delete".equals((String)data[17])) {
      return this.delete(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, context, language, buddleId, catalogId, data, connections);
    }
    else if ("search".equals((String)data[17])) {
      return this.search(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else if ("select".equals((String)data[17])) {
      return this.search(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else if ("show".equals((String)data[17])) {
      return this.search(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else if ("structure".equals((String)data[17])) {
      // structure gets only the request, two values taken from parameters, and the paging numbers.
      // parameters must be non-null and both values must be Strings or the cast fails.
      // CONNECTION_ID becomes the connectionId argument and RESOURCE the resource argument, the
      // reverse of the order in which they are read here.
      String resources = (String)parameters.get("RESOURCE");
      String sources = (String)parameters.get("CONNECTION_ID");
      return this.structure(requestBuddle, sources, resources, parameters, pageNumber, recordNumber);
    }
    else if ("upload".equals((String)data[17])) {
      return this.upload(requestBuddle, parameters, pageNumber, recordNumber, account, secret, secrecy, bindingFile, attachmentFiles, context, language, buddleId, catalogId, data, connections);
    }
    else throw new BaseException((String)data[17], "com.norvono.dirigible.module.BaseModule.OperationNotSupport");

  }
  /**
   * 配置加工处理
   * @return String
   * @throws Exception
   */
  public abstract String build(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      Attachment bindingFile,
      List<Attachment> attachmentFiles,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;
  /**
   * 加工回滚
   * @return String
   * @throws Exception
   */
  public abstract String castback(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;

  /**
   * 信息修改处理
   * @return String
   * @throws Exception
   */
  public abstract String modify(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      Attachment bindingFile,
      List<Attachment> attachmentFiles,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;

  /**
   * 数据删除处理
   * @return String
   * @throws Exception
   */
  public abstract String remove(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;

  /**
   * 数据删除处理
   * @return String
   * @throws Exception
   */
  public abstract String delete(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;
  /**
   * 数据查询处理
   * @return String
   * @throws Exception
   */
  public abstract String search(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      Attachment bindingFile,
      List<Attachment> attachmentFiles,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;
  /**
   * 资源结构类处理方法
   * @return String
   * @throws Exception
   */
  public abstract String structure(
      String requestBuddle, 
      String connectionId,
      String resource,
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber)
  throws Exception;
  /**
   * 内容更新处理
   * @return String
   * @throws Exception
   */
  public abstract String upload(
      String requestBuddle, 
      Map<String, Object> parameters,
      int pageNumber, 
      int recordNumber, 
      String account,
      String secret,
      String secrecy,
      Attachment bindingFile,
      List<Attachment> attachmentFiles,
      String context,
      String language,
      String buddleId,
      String catalogId,
      Object[] data,
      Map<String, Connection> connections)
  throws Exception;
  
  /**
   * Builds a new HashMap holding the same key and value references as context, so adding or
   * removing keys on the result leaves context untouched while mutable values stay shared. A null
   * context yields an empty map, never null, and every key must be a String or the cast throws
   * ClassCastException.
   */
  protected Map<String, Object> getResourceParameters(Map<String, Object> context)
  throws Exception {

    Map<String, Object> parameters = new HashMap<String, Object>();
    if (context != null) {
      Object[] keys = context.keySet().toArray();
      for (Object key : keys) parameters.put((String)key, context.get(key));
      return parameters;
    }
    else return parameters;

  }
 
  /**
   * Rejects a context whose unique column is absent, null or renders as an empty string, throwing
   * BaseException with the column name; a value made only of spaces passes. A null context or null
   * unique skips the check entirely.
   */
  protected static void checkUnique(Map<String, Object> context, String unique)
  throws Exception {
    
    if (context != null && unique != null)
      if (context.get(unique) == null || String.valueOf(context.get(unique)).length() <= 0) 
      throw new BaseException(unique, "com.norvono.UniqueIsNull");
      
  }
  
  /**
   * Joins the three names with dots in reverse argument order, child first, so ("db1", "users",
   * "NAME") gives "NAME.users.db1". A null child throws NullPointerException from the StringBuffer
   * constructor, while a null resource or connection is appended as "null".
   */
  public static String getParameterName(String connection, String resource, String child)
  throws Exception {

    return new StringBuffer(child).append(".").append(resource).append(".").append(connection).toString();

  }
  
  /**
   * Linear membership test that tells assemble whether column index child is listed as
   * Base64-encoded; a null or empty array means no column is encoded.
   */
  protected static boolean isEncoding(int[] encoding, int child)
  throws Exception {
    
    if (encoding != null) {
      for (int i=0; i<encoding.length; i++) {
        if (child == encoding[i]) return true;
      }
    }
    return false;
    
  }
  
  /**
   * Fills resourceParameters from the quotes Detecter finds in child, handling in list order only
   * the entries whose flag quote[1] parses as true, case-insensitively. The map is written in
   * place and is also handed to each transform, so a later transform can read values stored for
   * earlier quotes.
   */
  protected static void convertResourceParameters(String buddle, Map<String, Object> parameters, String connection, String resource, String child, String catalog, Attachment resourceFile, List<Attachment> attachments, Map<String, Object> resourceParameters)
  throws Exception {
  
    // A null child, or a null quote list from Detecter, returns with resourceParameters unchanged.
    if (child == null) return;
    List<Object[]> quotes = Detecter.getInstance().detectQuote(child);
    if (quotes == null) return;
    for (int i=0; i<quotes.size(); i++) {
      Object[] quote = quotes.get(i);
      if (Boolean.parseBoolean(String.valueOf(quote[1]))) {
        if (quote[13] != null && String.valueOf(quote[13]).length() > 0) {
          // An expression in quote[13] takes precedence over a class name in quote[14]; its
          // result, evaluated against parameters with the argument 3, is stored under the key in
          // quote[12].
          resourceParameters.put(String.valueOf(quote[12]), new UniversalExpression().getResult(String.valueOf(quote[13]), parameters, 3));
        }
        else if (quote[14] != null && String.valueOf(quote[14]).length() > 0) {
          Class transformationClass = Pitcher.getCrossover().getClass(String.valueOf(String.valueOf(quote[14])));
          // A class name that Pitcher resolves to null is skipped without error.
          if (transformationClass != null) {
            Constructor transformationConstructor = transformationClass.getConstructor();
            // The transform class needs a public no-argument constructor and a public transform
            // method with exactly these eight parameter types, otherwise reflection throws
            // NoSuchMethodException. A fresh instance is created for each quote.
            Method transformationMethod = transformationClass.getMethod("transform", new Class[]{String.class, Map.class, String.class, String.class, String.class, Map.class, Attachment.class, List.class});
            Object[] parameter = new Object[]{catalog, parameters, child, connection, resource, resourceParameters, resourceFile, attachments};
            Object value = transformationMethod.invoke(transformationConstructor.newInstance(), parameter);
            // For the key password the transform still runs but its return value is not stored;
            // for any other key the value is stored even when it is null.
            if (!"password".equals(quote[12])) resourceParameters.put(String.valueOf(quote[12]), value);
          }
        }
      }
    }
  
  }
  
  public static boolean isMatchSecret(String resource, Map<String, Object> parameters, String account, List<String> owners, Object[] record)
  throws Exception {
    
    // The validator class name is read from parameter.properties on every call and a new instance
    // is built each time. When the entry is missing or empty, every record matches and true is
    // returned.
    String secretValidation = Parameter.getStringItem("systematism", "conf", "parameter.properties", "SECRET_VALIDATION_CLASS");
    if (secretValidation == null || "".equals(secretValidation)) return true;
    Class validationClass = Pitcher.getCrossover().getClass(secretValidation);
    // A configured name that Pitcher resolves to null throws a plain Exception, and a resolved
    // class that does not implement SecretValidator fails the cast with ClassCastException.
    if (validationClass != null) {
      Constructor validationConstructor = validationClass.getConstructor();
      SecretValidator validator = (SecretValidator)validationConstructor.newInstance();
      return validator.validate(resource, parameters, account, owners, record);
    }
    else throw new Exception("The validator is not defined.");

  }
  
  public static int getSecrecy(String buddleId, String catalogId, String account, String resource, Map<String, Object> parameters, Object[] record, int organizationCodeFieldIndex)
  throws Exception {
    
    String secrecyValidation = Parameter.getStringItem("systematism", "conf", "parameter.properties", "SECRECY_VALIDATION_CLASS");
    // Without a configured SECRECY_VALIDATION_CLASS every record gets secrecy level 1; otherwise
    // the level comes from the validator, resolved and instantiated per call exactly as in
    // isMatchSecret.
    if (secrecyValidation == null || "".equals(secrecyValidation)) return 1;
    Class validationClass = Pitcher.getCrossover().getClass(secrecyValidation);
    if (validationClass != null) {
      Constructor validationConstructor = validationClass.getConstructor();
      SecrecyValidator validator = (SecrecyValidator)validationConstructor.newInstance();
      return validator.validate(buddleId, catalogId, account, resource, parameters, record, organizationCodeFieldIndex);
    }
    else throw new Exception("The validator is not defined.");

  }
  
  protected static String[] getFileItemList(Object[] parameter)
  throws Exception{
    
    // parameter[0] must be an ArrayList of Object[] rows, since the cast is to ArrayList itself,
    // and each row needs at least two elements.
    List<Object[]> current = (ArrayList<Object[]>)parameter[0];
    List<String> itemList = new ArrayList<String>();
    for (int i=0; i<current.size(); i++) {
      Object[] simpleRecord = current.get(i);
      StringBuffer itemDefinition = new StringBuffer();
      // Each row becomes its first two elements joined by one space, so {"NAME", "VARCHAR(20)"}
      // gives "NAME VARCHAR(20)"; a null element is appended as the text null.
      itemDefinition.append(simpleRecord[0]);
      itemDefinition.append(" ");
      itemDefinition.append(simpleRecord[1]);
      itemList.add(itemDefinition.toString());
    }
    return itemList.toArray(new String[0]);
    
  }
  
  protected static void checkBuilder(Map<String, Object> context, String account, String secret, String secretFlag)
  throws Exception {
    
    // context must be non-null. A non-empty account always overwrites BUILDER but fills OWNER only
    // when OWNER is missing or empty, so an owner already in the context survives. OWNER must be a
    // String or the cast throws ClassCastException.
    if (account != null && account.length() > 0) {
      context.put("BUILDER", account);
      if (context.get("OWNER") == null || ((String)context.get("OWNER")).length() <= 0) {
        context.put("OWNER", account);
      }
    }
    
    // SECRET and SECRECY are filled only when absent or rendering as empty text, so values
    // supplied by the caller win; the filled value is itself null when secret or secretFlag is
    // null.
    if (context.get("SECRET") == null || String.valueOf(context.get("SECRET")).length() <= 0) {
      context.put("SECRET", secret);
    }
    
    if (context.get("SECRECY") == null || String.valueOf(context.get("SECRECY")).length() <= 0) {
      context.put("SECRECY", secretFlag);
    }
    
  }
  
  protected static void checkOwner(Map<String, Object> context, String account, String secret, String query)
  throws Exception {
    
    // Only OWNER is defaulted here; unlike checkBuilder, BUILDER, SECRET and SECRECY are left as
    // they are.
    if (account != null && account.length() > 0) {
      if (context.get("OWNER") == null || ((String)context.get("OWNER")).length() <= 0) {
        context.put("OWNER", account);
      }
    }

  }
  
  public static boolean checkHistory(String[] child)
  throws Exception {

    List<String> childList = new ArrayList<String>();
    for (int i=0; i<child.length; i++) {
      childList.add(child[i]);
    }
    // Column names are matched exactly and case-sensitively, and a null array throws
    // NullPointerException. Any column set that passes this check also passes checkLogicDelete.
    if (childList.contains("CODE") && childList.contains("IS_ACTIVE") && childList.contains("CHANGE_FROM")) return true;
    return false;

  }
  
  public static boolean checkLogicDelete(String[] child)
  throws Exception {

    List<String> childList = new ArrayList<String>();
    for (int i=0; i<child.length; i++) {
      childList.add(child[i]);
    }
    // Requires only CODE and IS_ACTIVE, so CHANGE_FROM need not be present here.
    if (childList.contains("CODE") && childList.contains("IS_ACTIVE")) return true;
    return false;

  }
  
  protected static Map<String, Object> buildHistory(String buddle, String resource, String[] child, Object[] record)
  throws Exception {

    // record must line up with child index by index, since every column without special handling
    // copies record[i]. If CHANGE_INDEX is among the columns but CHANGE_NUMBER is not, indexOf
    // returns -1 and the lookup throws ArrayIndexOutOfBoundsException, and a non-numeric
    // CHANGE_NUMBER throws NumberFormatException.
    Map<String, Object> context = new HashMap<String, Object>();
    for (int i=0; i<child.length; i++) {
      if ("CODE".equals(child[i])) {
        // The snapshot gets a freshly generated CODE and is stored inactive as the text "false",
        // so it never keeps the source record's CODE or IS_ACTIVE.
        context.put(child[i], DataBase.generateUnicode());
      }
      else if ("IS_ACTIVE".equals(child[i])) {
        context.put(child[i], Boolean.FALSE.toString());
      }
      else if ("CHANGE_INDEX".equals(child[i])) {
        // The history's index is the record's CHANGE_NUMBER plus one, wherever that column stands.
        context.put(child[i], String.valueOf(Integer.parseInt(String.valueOf(record[Arrays.asList(child).indexOf("CHANGE_NUMBER")])) + 1));
      }
      else if ("END_DATE".equals(child[i])) {
        // END_DATE is stamped with the current time as epoch milliseconds in text form instead of
        // being copied from record.
        context.put(child[i], String.valueOf(System.currentTimeMillis()));
      }
      else context.put(child[i], record[i]);
    }
    return context;

  }
  
  public static String assemble(
      List<Object[]> data, 
      String datas, 
      String unit, 
      String[] child, 
      String[] name, 
      int[] encoding, 
      int pageSerial, 
      int pageSize,
      int recordTotal,
      boolean englishWit) 
  throws Exception {
    
    StringBuffer contextBuffer = new StringBuffer();

    // Only the root name datas and the column tags are lower-cased; unit is written as given, and
    // its opening and closing tags use the same spelling.
    contextBuffer.append("<");
    contextBuffer.append(datas.toLowerCase());
    contextBuffer.append(">");

    //添加<分页参数段>
    contextBuffer.append(BaseModule.getPageContent(pageSerial, pageSize, recordTotal));
    //添加<标题段>
    contextBuffer.append(BaseModule.getTitleContent(child, name, englishWit));
    //逐个添加数据单元段
    for (int i=0; i<data.size(); i++) {
      contextBuffer.append("<");
      contextBuffer.append(unit);
      contextBuffer.append(">");

      // Each row must hold at least child.length values in column order. A null cell becomes an
      // empty string, which the plain branch writes as an empty CDATA section rather than omitting
      // the element.
      Object[] unitObject = data.get(i);
      for (int j=0; j<child.length; j++) {
        String value = new String();
        if (unitObject[j] != null) value = String.valueOf(unitObject[j]);
        if (value != null) {
          contextBuffer.append("<");
          contextBuffer.append(child[j].toLowerCase());
          contextBuffer.append(">");
          //编码条过滤
          if (BaseModule.isEncoding(encoding, j)) {
            // Encoded columns are Base64-decoded as UTF-8, passed through DataBase.replaceAll with
            // "0A" and an empty replacement, and appended without CDATA or escaping, so the
            // decoded text lands in the output as markup.
            String content = new String(Base64.decodeBase64(value.getBytes("UTF-8")), "UTF-8");
            content = DataBase.replaceAll(content, "0A", "");
            contextBuffer.append(content);
          }
          else {
            // With englishWit, & becomes &amp; before Unicode.loadConvert and then
            // saveConvert(false), so the text goes out escaped rather than inside CDATA.
            if (englishWit) contextBuffer.append(Unicode.saveConvert(Unicode.loadConvert(DataBase.replaceAll(value, "&", "&amp;")), false));
            else {
              value = Unicode.loadConvert(value);
              // Text is wrapped in CDATA unless it contains both "<" and "</": "a<b" is wrapped,
              // while "<p>x</p>" is appended raw as nested markup. The same test guards the
              // closing "]]>", so opening and closing always pair up.
              if (value.indexOf("<") < 0 || value.indexOf("</") < 0) contextBuffer.append("<![CDATA[");
              contextBuffer.append(value);
              if (value.indexOf("<") < 0 || value.indexOf("</") < 0) contextBuffer.append("]]>");
            }
          }
          contextBuffer.append("</");
          contextBuffer.append(child[j].toLowerCase());
          contextBuffer.append(">");
        }
        else {
          contextBuffer.append("<");
          contextBuffer.append(child[j].toLowerCase());
          contextBuffer.append("/>");
        }
      }

      contextBuffer.append("</");
      contextBuffer.append(unit);
      contextBuffer.append(">");

    }

    contextBuffer.append("</");
    contextBuffer.append(datas.toLowerCase());
    contextBuffer.append(">");

    return contextBuffer.toString();
    
  }

  public static String getPageContent(int pageSerial, int pageSize, int recordTotal)
  throws Exception {

    //计算输出页页数
    int pageTotal = 0;
    // totalPage is recordTotal divided by pageSize, rounded up: 25 records at 10 per page give 3,
    // and 20 give 2. A pageSize of zero or less means one page when any record exists and zero
    // otherwise, which also avoids dividing by zero.
    if (pageSize > 0) {
      if (recordTotal%pageSize == 0) pageTotal = recordTotal/pageSize;
      else pageTotal = recordTotal/pageSize+1;
    }
    else {
      if (recordTotal > 0) pageTotal++;
    }
    // 开始出口
    StringBuffer contextBuffer = new StringBuffer();
    contextBuffer.append("<");
    contextBuffer.append("pagination.norvono");
    contextBuffer.append(">");
    contextBuffer.append("<");
    contextBuffer.append("pageNumber.norvono");
    contextBuffer.append(">");
    contextBuffer.append(pageSerial);
    contextBuffer.append("</");
    contextBuffer.append("pageNumber.norvono");
    contextBuffer.append(">");
    contextBuffer.append("<");
    contextBuffer.append("totalNumber.norvono");
    contextBuffer.append(">");
    contextBuffer.append(recordTotal);
    contextBuffer.append("</");
    contextBuffer.append("totalNumber.norvono");
    contextBuffer.append(">");
    contextBuffer.append("<");
    contextBuffer.append("recordNumber.norvono");
    contextBuffer.append(">");
    // The recordNumber element carries the page size, not a count of records.
    contextBuffer.append(pageSize);
    contextBuffer.append("</");
    contextBuffer.append("recordNumber.norvono");
    contextBuffer.append(">");
    contextBuffer.append("<");
    contextBuffer.append("totalPage.norvono");
    contextBuffer.append(">");
    contextBuffer.append(pageTotal);
    contextBuffer.append("</");
    contextBuffer.append("totalPage.norvono");
    contextBuffer.append(">");
    contextBuffer.append("</");
    contextBuffer.append("pagination.norvono");
    contextBuffer.append(">");

    return contextBuffer.toString();

  }

  public static String getTitleContent(String[] child, String[] name, boolean englishWit)
  throws Exception {
    
    // Any null, empty or length-mismatched input yields an empty string, so assemble's output then
    // has no title block at all rather than failing.
    if (child == null || child.length <= 0) return new String();
    if (name == null || name.length <= 0) return new String();
    if (child.length != name.length) return new String();

    StringBuffer contextBuffer = new StringBuffer();
    contextBuffer.append("<");
    contextBuffer.append("title");
    contextBuffer.append(">");

    //组装各标题段定义
    for (int i=0; i<child.length; i++) {
      contextBuffer.append("<");
      contextBuffer.append("field");
      contextBuffer.append(">");
      contextBuffer.append("<");
      contextBuffer.append("tag");
      contextBuffer.append(">");
      contextBuffer.append("<![CDATA[");
      // Each field pairs the lower-cased column tag, always in CDATA, with the display name at the
      // same index of name.
      contextBuffer.append(child[i].toLowerCase());
      contextBuffer.append("]]>");
      contextBuffer.append("</");
      contextBuffer.append("tag");
      contextBuffer.append(">");
      contextBuffer.append("<");
      contextBuffer.append("name");
      contextBuffer.append(">");
      // With englishWit the display name is escaped through Unicode.saveConvert instead of being
      // wrapped in CDATA, matching the value handling in assemble.
      if (englishWit) contextBuffer.append(Unicode.saveConvert(name[i],false));
      else {
        contextBuffer.append("<![CDATA[");
        contextBuffer.append(name[i]);
        contextBuffer.append("]]>");
      }
      contextBuffer.append("</");
      contextBuffer.append("name");
      contextBuffer.append(">");
      contextBuffer.append("</");
      contextBuffer.append("field");
      contextBuffer.append(">");
    }

    //输出标题段结束标志符号
    contextBuffer.append("</");
    contextBuffer.append("title");
    contextBuffer.append(">");

    return contextBuffer.toString();
    
  }
  
  /**
   * Lists the context values of the business columns as "COLUMN::value" pairs joined by ", ",
   * skipping bookkeeping columns such as IS_ACTIVE, OWNER and the dates, and any column whose
   * value is null. For child {"CODE", "NAME", "OWNER"} with all three set, the result is "CODE::7,
   * NAME::x". A null context gives an empty string; with a non-null context, a null child throws
   * NullPointerException.
   */
  protected static String getParameterErrorDefinition(String[] child, Map<String, Object> context)
  throws Exception {

    StringBuffer definition = new StringBuffer();
    if (context == null) return definition.toString();

    for (int i=0; i<child.length; i++) {
      if ("IS_ACTIVE".equals(child[i]) || "CHANGE_FROM".equals(child[i]) ||
          "SECRET".equals(child[i]) || "SECRECY".equals(child[i]) ||
          "BUILDER".equals(child[i]) || "OWNER".equals(child[i]) ||
          "START_DATE".equals(child[i]) || "END_DATE".equals(child[i])) {
      }
      else {
        if (context.get(child[i]) != null) {
          // The separator is added only before the second and later pairs, so the text never
          // starts or ends with a comma.
          if (definition.length() > 0) {
            definition.append(",");
            definition.append(" ");
          }
          definition.append(child[i]);
          definition.append(":");
          definition.append(":");
          definition.append(context.get(child[i]));
        }
      }

    }
    
    return definition.toString();

  }
  
  /**
   * Returns the field itself, not a copy, so a caller changing the list changes the module's
   * state; it is null unless assigned.
   */
  protected List<Attachment> getAttachments() {
    
    return attachments;
    
  }
  
}
