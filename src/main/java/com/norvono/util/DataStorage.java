/*
 * Records remark metadata for tables, fields and field relations into the tables field_remark,
 * relation_remark and table_remark over plain JDBC. Connection settings are read once from a
 * properties entry when the single instance is built. getInstance creates that instance lazily and
 * checks, through INFORMATION_SCHEMA, whether all three remark tables exist, caching the answer
 * for isExistence(). Each add method first queries for a matching row and inserts only when none
 * is found, so repeated calls add no duplicate rows. Each statement opens its own connection from
 * DriverManager.
 */
package com.norvono.util;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DataStorage {
   private static DataStorage ds;
   private String driver;//驱动名称
   private String url;//访问地址
   private String user;//用户名
   private String pwd;//密码
   private String dataBaseName;//数据库名称
   /**
    * Static flag, written only in getInstance when the instance is first created, and true only
    * when all three remark tables were found.
    */
   private static boolean isExistence = false;
   /**
    * Splits the property value on underscores and takes items by fixed position. Item 23 is a URL
    * template whose HOST, PORT and INSTANCE placeholders are replaced by items 15, 16 and 17. Item
    * 17 is also kept as the schema name for the table lookup. A value with fewer than 24 parts
    * throws ArrayIndexOutOfBoundsException.
    */
   private DataStorage() {
      Object[] resourceConnection = Parameter.getStringItem("systematism", "conf", "parameter.properties",
         "COMPASS_CONNECTION_DESCRIPTION").split("_");
      driver = resourceConnection[14].toString();
      user = resourceConnection[19].toString();
      pwd = resourceConnection[20].toString();
      url = resourceConnection[23].toString();
      url = url.replace("HOST",resourceConnection[15].toString()).
      replace("PORT",resourceConnection[16].toString()).
      replace("INSTANCE",resourceConnection[17].toString());
      dataBaseName = resourceConnection[17].toString();
   }
   /**
    * Synchronized so that concurrent first calls build only one instance. The table check runs
    * only on that first creation and is not refreshed later.
    */
   public static synchronized DataStorage getInstance() throws Exception {
      if (ds == null) {
         ds = new DataStorage();
         isExistence = ds.isExistenceTable();
      }
      return ds;
   }
   /**
    * 执行SQL语句
    * @param String sql：SQL语句
    * @param List<Object> list：参数列表
    * @return boolean
    */
   private boolean executeSQL(String sql,List<Object> list) throws Exception{
      Class.forName(driver);
      Connection conn = DriverManager.getConnection(url, user, pwd);
      PreparedStatement pst = conn.prepareStatement(sql);
      for (int i=0;i<list.size();i++) {
         pst.setObject((i+1), list.get(i));
      }
      boolean result = pst.execute();
      conn.close();
      pst.close();
      return result;
   }
   /**
    * 执行带有一个集合的SQL语句
    * @param String sql：SQL语句
    * @param List<Object> list：参数列表
    * @return List<Object[]>：结果集合
    */
   private List<Object[]> executeQuery(String sql,List<Object> list) throws Exception{
      Class.forName(driver);
      Connection conn = DriverManager.getConnection(url, user, pwd);
      PreparedStatement pst = conn.prepareStatement(sql);
      if (list != null) {
         for (int i=0;i<list.size();i++) {
            pst.setObject((i+1), list.get(i));
         }
      }
      ResultSet result = pst.executeQuery();
      List<Object[]> resultList = new ArrayList<Object[]>();
      // The column count comes from the metadata so each row array matches the width of the
      // select. Every column is read with getString, so rows hold Strings or nulls.
      int columnCount = result.getMetaData().getColumnCount();
      while (result.next()) {
         Object[] row = new Object[columnCount];
         for (int i=1;i<=columnCount;i++) {
            row[i-1] = result.getString(i);
         }
         resultList.add(row);
      }
      conn.close();
      pst.close();
      return resultList;
   }
   /**
    * 添加字段
    * @param String identifier：系统标识
    * @param String table_name：表名称
    * @param String[] fields：字段列表
    * @param String[] remarks：备注列表
    */
   public void addField(String identifier,String table_name,String[] fields,String[] remarks) throws Exception{
      for(int i=0;i<fields.length;i++) {
         String querySql = "select * from field_remark where IDENTIFIER=? and TABLE_NAME=? and FIELD_NAME=?";
         List<Object> queryList = new ArrayList<Object>();
         queryList.add(identifier.substring(0, identifier.indexOf("_")));
         queryList.add(table_name);
         queryList.add(fields[i]);
         List<Object[]> resultList = executeQuery(querySql,queryList);
         // A field already recorded for this identifier and table is skipped, and nothing in it is
         // updated.
         if (resultList.size()>0) continue;
         String sql = "insert into field_remark set CODE=?,IS_ACTIVE=?,IDENTIFIER=?,TABLE_NAME=?,FIELD_NAME=?,REMARK=?,IS_REMARK=?,CONNECTION_CODE=?";
         List<Object> list = new ArrayList<Object>();
         list.add(DataBase.generateUnicode());
         list.add("true");
         list.add(identifier.substring(0, identifier.indexOf("_")));
         list.add(table_name);
         list.add(fields[i]);
         list.add(remarks[i]);
         list.add("false");
         list.add("spruce-con-2010001");
         executeSQL(sql,list);
      }
   }
   /**
    * 添加字段关联
    * @param String identifier：系统标识
    * @param List<String[]> list：关联列表
    */
   public void addRelation(String identifier,List<String[]> list) throws Exception{
      for(String[] strs : list) {
         String table_name = strs[6];
         String field_name = strs[7];
         String relation_table = strs[2];
         String relation_field = strs[3];
         String sql = "select * from relation_remark where IDENTIFIER=? and TABLE_NAME=? and FIELD_NAME=? and RELATION_TABLE=? and RELATION_FIELD=?";
         List<Object> queryList = new ArrayList<Object>();
         queryList.add(identifier.substring(0, identifier.indexOf("_")));
         queryList.add(table_name);
         queryList.add(field_name);
         queryList.add(relation_table);
         queryList.add(relation_field);
         List<Object[]> resultList = executeQuery(sql,queryList);
         // A relation counts as existing only when all five columns match.
         if (resultList.size()>0) continue;
         sql = "insert into relation_remark set CODE=?,IS_ACTIVE=?,IDENTIFIER=?,TABLE_NAME=?,FIELD_NAME=?,RELATION_TABLE=?,RELATION_FIELD=?,IS_RELATION=?,CONNECTION_CODE=?";
         List<Object> insertList = new ArrayList<Object>();
         insertList.add(DataBase.generateUnicode());
         insertList.add("true");
         insertList.add(identifier.substring(0, identifier.indexOf("_")));
         insertList.add(table_name);
         insertList.add(field_name);
         insertList.add(relation_table);
         insertList.add(relation_field);
         insertList.add("true");
         insertList.add("spruce-con-2010001");
         executeSQL(sql,insertList);
      }
   }
   /**
    * 添加表备注
    * @param String identifier：系统标识
    * @param String table_name：表名称
    */
   public void addRemark(String identifier,String table_name) throws Exception {
      String sql = "select * from table_remark where IDENTIFIER=? and TABLE_NAME=?";
      List<Object> queryList = new ArrayList<Object>();
      queryList.add(identifier.substring(0, identifier.indexOf("_")));
      queryList.add(table_name);
      List<Object[]> resultList = executeQuery(sql,queryList);
      if (resultList.size()>0) return;
      sql = "insert into table_remark set CODE=?,IS_ACTIVE=?,IDENTIFIER=?,TABLE_NAME=?,CONNECTION_CODE=?";
      List<Object> insertList = new ArrayList<Object>();
      insertList.add(DataBase.generateUnicode());
      insertList.add("true");
      insertList.add(identifier.substring(0, identifier.indexOf("_")));
      insertList.add(table_name);
      insertList.add("spruce-con-2010001");
      executeSQL(sql,insertList);
   }
   /**
    * 查询所有表名称
    */
   private List<Object[]> getAllTableName() throws Exception{
      String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?";
      Class.forName(driver);
      Connection conn = DriverManager.getConnection(url, user, pwd);
      PreparedStatement pst = conn.prepareStatement(sql);
      pst.setObject((1), dataBaseName);
      ResultSet result = pst.executeQuery();
      List<Object[]> resultList = new ArrayList<Object[]>();
      int columnCount = result.getMetaData().getColumnCount();
      while (result.next()) {
         Object[] row = new Object[columnCount];
         for (int i=1;i<=columnCount;i++) {
            row[i-1] = result.getString(i);
         }
         resultList.add(row);
      }
      conn.close();
      pst.close();
      return resultList;
   }
   /**
    * Returns the flag cached at first creation, not a fresh check.
    */
   public boolean isExistence() {
      return isExistence;
   }
   /**
    * 判断备注表是否存在
    */
   private boolean isExistenceTable() throws Exception {
      String[] tableNames = {"field_remark","relation_remark","table_remark"};
      List<Object[]> list = this.getAllTableName();
      int count = 0;
      for (String tableName : tableNames) {
         for (Object[] row : list) {
            if (tableName.equals(row[0].toString().trim())) {
               count++;
            }
         }
      }
      if (count == 3) {
         return true;
      } else {
         return false;
      }
   }
}
