/*
 * Keeps a SYNERGY table of peer hosts and in-memory maps of those peers in step. registSynergy
 * replaces this host's row, keyed by its IP address. cleanSynergy deletes rows not refreshed in 26
 * hours. loadSynergy probes each other peer over HTTP, deletes the rows of peers that do not
 * answer and caches the rest in synergies by address. synchronizeSynergy and isMyClean send a
 * request to every cached peer through Processor, then poll the shared responses map under a fresh
 * id via waitSynergySynchronizer until each peer has replied or HTTP_SOCKET_TIMEOUT elapses.
 * Failing peers are dropped and, when the remaining peers agree, queued in synergyClean so their
 * loaded resources are cleaned.
 */
package com.norvono.dirigible.hold.distribution;

import com.norvono.compass.buddle.Processor;
import com.norvono.compass.processor.thread.SynergySynchronizer;
import com.norvono.dirigible.gear.datatype.date.DayTime;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.net.NetAdapter;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 分散协和复合类
 * 
 */
public class DispersedSynergy
{

  /**
   * 缓存所有分散协和的服务
   */
  public static Map<String, Object[]> synergies = new HashMap<String, Object[]>();

  /**
   * 缓存所有分散协和的服务的详细
   */
  public static Map<String, Map<String, String>> responses = new HashMap<String, Map<String, String>>();

  /**
   * 缓存分散协和下线的服务
   */
  public static List<String> synergyClean = new ArrayList<String>();

  /**
   * 缓存分散端规则下线的服务
   */
  public static List<String> synergyCleanByPlan = new ArrayList<String>();

  /**
   * 缓存自身的规则申请时间
   */
  public static long selfRuleCleanTime = 0;

  /**
   * 分散协和同步的表名
   */
  public static final String TABLE_SYNERGY = "SYNERGY";

  /**
   * 分散协和自增同步的地址
   */
  public static final String ADDRESS = "ADDRESS";

  /**
   * 分散协和同步时间
   */
  public static final String REFRESH_TIME = "REFRESH_TIME";

  /**
   * 注册到协和列表
   */
  public static void registSynergy()
  {
		// Every connection opened through DBSource is collected in this map, so the single commit,
		// rollback and close calls below cover both the delete and the insert.
		Map<String, Connection> connections = new HashMap<String, Connection>();
		try {
  		// 更新或自增
  		Calendar refreshTime = Calendar.getInstance(TimeZone.getDefault());
  		// The connection code is looked up once, then used both to open the connection and as the
  		// new row's CONNECTION_CODE value.
  		String connectionCode = DBSource.getInstance().getConnectionCode(
      Parameter.getStringItem(
          "systematism",
          "conf",
          "parameter.properties",
          "COMPASS_IDENTIFIER"),TABLE_SYNERGY);
  		Connection connection = DBSource.getInstance().getConnection(connections, Parameter.getStringItem("systematism", "conf", "parameter.properties","COMPASS_IDENTIFIER"), TABLE_SYNERGY, connectionCode);
  		// 先移除
  		DBSource.getInstance().remove(Parameter.getStringItem("systematism",
          "conf",
          "parameter.properties",
          "COMPASS_IDENTIFIER"), connection
          , TABLE_SYNERGY, new ArrayList(), " AND ", new StringBuffer(ADDRESS).append("='").append(InetAddress.getLocalHost().getHostAddress()).append("'").toString(),connections,false);
  		// The delete of this host's old row is committed before the insert, so a failure while
  		// building the new row leaves no row for this host until the next registration.
  		DBSource.getInstance().commitConnections(connections);
      // 后添加
      List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
      // The new row holds three values used elsewhere: a refresh time in DATEFORMAT_STYLE text,
      // which cleanSynergy compares against its cut-off; a fresh CODE, which loadSynergy uses to
      // delete the row; and the IP address, which becomes the row's key in synergies.
      Map<String, Object> value = new HashMap<String, Object>();
      value.put(REFRESH_TIME,
          new SimpleDateFormat(
              Parameter
                  .getStringItem("systematism",
                      "conf",
                      "parameter.properties",
                      "DATEFORMAT_STYLE"))
              .format(refreshTime.getTime()));
      value.put("CODE", DataBase.generateUnicode());
      value.put(ADDRESS, InetAddress.getLocalHost().getHostAddress());
      value.put("CONNECTION_CODE", connectionCode);
      values.add(value);
      DBSource.getInstance().build(Parameter.getStringItem("systematism",
          "conf",
          "parameter.properties",
          "COMPASS_IDENTIFIER"), TABLE_SYNERGY, connectionCode, connection, values);
      DBSource.getInstance().commitConnections(connections);
		} catch (Exception e) {
			// Any failure rolls back uncommitted work and is only logged, so the caller gets no
			// sign that registration failed.
			DBSource.getInstance().rollbackConnections(connections);
			DailyLogger.logException(new File(Environment.getApplicationHome()),
		        DataBase.APPLICATION_NAME, e);
		} finally {
			DBSource.getInstance().closeConnections(connections);
		}
  }

  /**
   * 清除刷新时间早于当前时间26小时前的协和记录
   */
  public static void cleanSynergy()
  {
        Map<String, Connection> connections = new HashMap<String, Connection>();
        Statement statement = null;
		try 
		{
	  		// 移除
		  	Calendar cleanTime = Calendar.getInstance(TimeZone.getDefault());
		  	// Cut-off is 26 hours before now.
		  	cleanTime.setTimeInMillis(System.currentTimeMillis() - DayTime.oneHour * 26);
		
		  	// REFRESH_TIME is compared as text in the same DATEFORMAT_STYLE format, so rows drop
		  	// out in time order only when that format sorts chronologically as text. For example,
		  	// at 12:00 the cut-off is 10:00 on the previous day.
		  	StringBuilder sql = new StringBuilder(
		        "DELETE FROM ").append(TABLE_SYNERGY).append(" WHERE ").append(REFRESH_TIME).append(" < '").append(
		        new SimpleDateFormat(Parameter
		            .getStringItem(
		                "systematism",
		                "conf",
		                "parameter.properties",
		                "DATEFORMAT_STYLE")).format(cleanTime.getTime())).append("'");
		    // The statement is held in a variable declared before the try so the finally block can
		    // close it. The connection is requested with a null connection code, unlike in
		    // registSynergy.
		    statement = DBSource.getInstance().getConnection(connections,Parameter.getStringItem(
		        "systematism",
		        "conf",
		        "parameter.properties",
		        "COMPASS_IDENTIFIER"), TABLE_SYNERGY, null).createStatement();
		    statement.execute(sql.toString());
		    DBSource.getInstance().commitConnections(connections);
		} catch(Exception e)
		{
			DBSource.getInstance().rollbackConnections(connections);
			DailyLogger.logException(new File(Environment.getApplicationHome()),
		        DataBase.APPLICATION_NAME, e);
		}finally
		{
			// The statement is closed before the connections, and a failure to close it is logged
			// without stopping the connection cleanup.
			if(statement!=null)
			{
				try {
					statement.close();
				} catch (SQLException e) {
					 DailyLogger.logException(new File(Environment.getApplicationHome()),
			        DataBase.APPLICATION_NAME, e);
				}
			}
			DBSource.getInstance().closeConnections(connections);
		}
    	
  }

  /**
   * 加载所有注册到协和的
   */
  @SuppressWarnings("unchecked")
  public static void loadSynergy()
  {
		try {
			ArrayList<Object[]> records = null; 
			Map<String, Connection> connections = new HashMap<String, Connection>();
			// The search connection is closed in its own finally right after the query. Any later
			// delete opens a new connection into the same map, and an exception from the search
			// skips the loop and reaches the outer catch.
			try {
				Object[] result = DBSource.getInstance().search("admin",
				    null, null,
				    Parameter.getStringItem("systematism",
				        "conf",
				        "parameter.properties",
				        "COMPASS_IDENTIFIER"),
				        DBSource.getInstance().getConnection(connections,
				            Parameter.getStringItem("systematism",
				                "conf",
				                "parameter.properties",
				                "COMPASS_IDENTIFIER"), TABLE_SYNERGY, null),
				        "COMPASS_IDENTIFIER", TABLE_SYNERGY, new String(),
				        new String(), 0, 0, true);
				// The first element of the search result is the row list. Index 0 of each row is
				// used as CODE and index 1 as the address, while index 2 is only logged.
				records = (ArrayList<Object[]>) result[0];
			} finally {
				DBSource.getInstance().closeConnections(connections);
			}
			if (records != null) {
				for (Object[] record : records) {
				  String response = null;
				  // This host's own row is cached without a probe. Every other address gets an
				  // HTTP request to the synchronize process, with the current time appended so
				  // each request URL differs.
				  if(!InetAddress.getLocalHost().getHostAddress().equals((String) record[1]))
				  {	  
					  // 检验注册节点是否存在
				    response = NetAdapter.getHttpResponse(new StringBuilder(String.valueOf(Parameter.getStringItem(
				        "systematism", "conf",
				        "parameter.properties",
				        "SECURITY_REQUEST_HEADER"))).append(
				        record[1]).append(Parameter.getStringItem(
				        "systematism", "conf",
				        "parameter.properties", "SERVICE_PREFIX"))
				        .append("/s?buddle.norvono=").append("hinge").append("&")
				        .append("catalog.norvono=")
				        .append("synergy.synchronize.process").append("&")
				        .append("t=").append(System.currentTimeMillis()).toString(),
				        "UTF-8", new String(), 500, 500);
			        // A null response marks the peer as unreachable: its row is deleted by CODE
			        // and it is not put into synergies.
			        if (response == null) {
			          // 删除不可链接的节点
			          DBSource.getInstance().remove(
			              Parameter.getStringItem("systematism",
			                  "conf",
			                  "parameter.properties",
			                  "COMPASS_IDENTIFIER"),
			              DBSource.getInstance().getConnection(connections,
			                  Parameter.getStringItem("systematism",
			                      "conf",
			                      "parameter.properties",
			                      "COMPASS_IDENTIFIER"), TABLE_SYNERGY, null),
			              TABLE_SYNERGY,
			              new ArrayList(),
			              " AND ",
			              new StringBuilder("CODE").append("='").append(
			                  record[0]).append("'").toString(), connections,false);
			          continue;
			        }
				  }
			      // 数据加载到内存
			      DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL,
			          new StringBuilder("SYNERGY LOAD[").append(TABLE_SYNERGY).append("]: ")
			              .append(record[0]).append(", ").append(
			                  record[1]).append(", ").append(
			                  record[2]).toString());

			      // Entries are keyed by address and overwrite earlier ones, but nothing here
			      // removes addresses cached by earlier loads.
			      synergies.put((String) record[1], record);
			    }
				// the rows of the peers that have gone are deleted for good
				DBSource.getInstance().commitConnections(connections);
				DBSource.getInstance().closeConnections(connections);
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
  }

  /**
   * 同步协和中的删除资源剔除决策
   */
  public static void synchronizeSynergy()
  {
	// responseId is declared outside the try so the finally block can remove its reply map even
	// when sending the requests fails.
	String responseId = null;
	try 
	{
		  responseId = DataBase.generateUnicode();
	      // An empty reply map is registered under a fresh id before any request is sent.
	      // waitSynergySynchronizer and the loop below read the replies from it, keyed by peer
	      // address.
	      responses.put(responseId, new HashMap<String, String>());
	      // The addresses are copied into an array, so removals from synergies later in this
	      // method do not disturb the loop.
	      Object[] addresses = synergies.keySet().toArray();
	      long synergyNumber = 0;
	      for (Object address : addresses) {
	        // This host is skipped. synergyNumber counts only the peers actually sent a request,
	        // which is the number of replies the wait expects.
	        if (!InetAddress.getLocalHost().getHostAddress().equals(String
	            .valueOf(address))) {
	          // Each request is handed to Processor with SynergySynchronizer as the process class,
	          // plus the hinge buddle, the synchronize catalog, the response id and the target
	          // address. CODE joins the catalog and address, for example
	          // synergy.synchronize.process:<address>.
	          Map<String, Object> parameters = new HashMap<String, Object>();
	          parameters.put(SynergySynchronizer.RESPONSE_ID, responseId);
	          parameters
	              .put("CODE", new StringBuilder(
	                  "synergy.synchronize.process").append(":")
	                  .append(address).toString());
	          parameters.put("THREAD_PROCESS_CLASS",
	              SynergySynchronizer.class.getName());
	          parameters.put("HTTP_METHOD", "GET");
	          parameters.put("BUDDLE_ID", "hinge");
	          parameters.put("CATALOG_ID",
	              "synergy.synchronize.process");
	          parameters.put("URI_PARAMETER", new String());
	          parameters.put(ADDRESS, (String) address);
	          Processor.receive(parameters);
	          synergyNumber++;
	        }
	      }
	      if (synergyNumber > 0) {
	        // 装配所有的资源异常
	        waitSynergySynchronizer((int) synergyNumber, responseId);
	        // Only peers that replied before the timeout appear here, and a peer that never
	        // replied stays in synergies.
	        Map<String, String> synergyResponse = responses.get(responseId);
	        addresses = synergyResponse.keySet().toArray();
	        for (Object address : addresses) {
	          String response = synergyResponse.get(address);
	          // A key whose value is null counts as unreachable.
	          if (response == null) {
	        	  // The peer is removed from synergies before ruleSynergyClean is called, so
	        	  // isMyClean does not send the clean query to that same peer.
	        	  synergies.remove(String.valueOf(address));
	        	  ruleSynergyClean(String.valueOf(address));
	              DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL,
	                      new StringBuilder("DISPERSED SYNERGY IS UNREACHABLE[").append(address).append("]: ").toString());
	          } else if (response.length() > 0) {
	            // A reply is read as comma-separated fields, where a first field of "0" means
	            // success. For example, "0,..." keeps the peer and "1,..." drops it, and an empty
	            // reply also keeps it.
	            String[] result = response.split(",");
	            if (!"0".equals(result[0])) {
	              synergies.remove(String.valueOf(address));
	              ruleSynergyClean(String.valueOf(address));
	              DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL,
	                      new StringBuilder("DISPERSED SYNERGY IS EXCEPTION[").append(address).append("]: ").append(response).toString());
	            }
	          }
	        }
	      }
	      // 本地资源检验是否使用协和
	      for (String address : synergyClean) {
	    	  // synergyClean holds only the addresses that ruleSynergyClean confirmed with the
	    	  // other peers.
	    	  DispersedResource.cleanLoadedResource(address);
	      }
	} catch (Exception e) 
	{
			DailyLogger.logException(new File(Environment.getApplicationHome()),
                         DataBase.APPLICATION_NAME, e);
	}finally
	{
		// This finally block always drops this call's reply map and empties synergyClean, so
		// cleaned addresses are not processed again on the next run.
		responses.remove(responseId);
    	synergyClean.removeAll(synergyClean);
	}
  }
  
  /**
   * 协和监控地址存在资源跟注册地址不匹配的资源回收申请 
   */
  public static void ruleSynergyClean(String address)
  {
    try {
	      // 填写自身申请时间
		  selfRuleCleanTime = System.currentTimeMillis();
		  // The address stays in synergyCleanByPlan only while this call runs; the finally block
		  // removes it, even if isMyClean throws.
		  synergyCleanByPlan.add(address);
		  Map<String, String> uriParameters = new HashMap<String, String>();
		  uriParameters.put(ADDRESS, address);
		  // SYNCHRONIZE_TIME sends this host's request time, which is also kept in
		  // selfRuleCleanTime, to the peers.
		  uriParameters.put("SYNCHRONIZE_TIME", String.valueOf(selfRuleCleanTime));
		  // isMyClean runs only when the address is not already queued, so a repeated address
		  // triggers no second round of requests.
		  if(!synergyClean.contains(address) && isMyClean(uriParameters))
		  {
			  synergyClean.add(address);
		  }
    }  catch (Exception e)
	{
		// A failure in the query is logged, and the address is left out of synergyClean.
		DailyLogger.logException(new File(Environment.getApplicationHome()),
	                 DataBase.APPLICATION_NAME, e);
	}finally
	{
		synergyCleanByPlan.remove(address);
	}
  }
  
  /**
   * 用于确认自身协和地址是否需要注销
   * 
   * @return boolean
   */
  private static boolean isMyClean(Map<String, String> uriParameters) throws Exception
  {
	// The result starts as true, so having no other peers, no replies, or only empty or null
	// replies all confirm the clean.
	boolean isMyRule = true;
	String responseId = DataBase.generateUnicode();
	try 
	{
		responses.put(responseId, new HashMap<String, String>());
		Object[] addresses = synergies.keySet().toArray();
		long synergyNumber = 0;
		for (Object address : addresses) {
		  if (!InetAddress.getLocalHost().getHostAddress().equals(String
		      .valueOf(address))) {
		    Map<String, Object> parameters = new HashMap<String, Object>();
		    parameters.put(SynergySynchronizer.RESPONSE_ID, responseId);
		    parameters
		        .put("CODE", new StringBuilder(
		            "synergy.clean.rule.process").append(":")
		            .append(address).toString());
		    parameters.put("THREAD_PROCESS_CLASS",
		        SynergySynchronizer.class.getName());
		    parameters.put("HTTP_METHOD", "GET");
		    parameters.put("BUDDLE_ID", "hinge");
		    parameters.put("CATALOG_ID",
		        "synergy.clean.rule.process");
		    // URI_PARAMETER carries the address and request time in the form that
		    // SynergySynchronizer.getUriParameter produces.
		    parameters.put("URI_PARAMETER", SynergySynchronizer.getUriParameter(uriParameters));
		    parameters.put(ADDRESS, (String) address);
		    Processor.receive(parameters);
		    synergyNumber++;
		  }
		}
		if (synergyNumber > 0) {
			// 循环等待,等待所有的资源应答
			waitSynergySynchronizer((int) synergyNumber, responseId);
			Map<String, String> synergyResponse = responses.get(responseId);
			addresses = synergyResponse.keySet().toArray();
			for (Object address : addresses) {
				String response = synergyResponse.get(address);
				if (response != null && response.length() > 0) {
					String[] result = response.split(",");
					// A first field of "0" agrees with the clean. Any other first field makes the
					// result false and stops the scan at that peer.
					if ("0".equals(result[0])) {
						// 确认加载完毕,无需继续等待
					} else {
						isMyRule = false;
						DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL,
								new StringBuilder(
								"DISPERSED RESOURCE IS EXCEPTION[")
								.append(address).append("]: ").append(
										response).toString());
						// 如有一个资源策划需要下线，则本地注销
						break;
					}
				}
			}
		}
	} catch (Exception e) {
		// The exception is rethrown after the finally block removes the reply map, and
		// ruleSynergyClean logs it.
		throw e;
	} finally {
		responses.remove(responseId);
	}
	return isMyRule;
  }

  /**
   * 循环等待所有资源应答
   */
  public static void waitSynergySynchronizer(int synergyNumber, String responseId)
  {
	  try {
		  // HTTP_SOCKET_TIMEOUT is used as a millisecond limit on the whole wait, not on each
		  // peer.
		  int httpSocketTimeout = Parameter.getIntItem("systematism",
						   					  "conf",
									   		  "parameter.properties",
						   					  "HTTP_SOCKET_TIMEOUT");
		  // 循环等待
		  // 当前时间
		  long startTime = System.currentTimeMillis();
		  while (true) {
		    // The wait ends when no peers were asked, the reply map is gone, or one reply per peer
		    // has arrived. For example, with 3 peers and a 2000 ms timeout, if only 2 have replied
		    // by 2001 ms the wait ends with 2 entries.
		    if (synergyNumber == 0 || responses.get(responseId) == null || synergyNumber == responses.get(responseId)
		        .size()) {
		      break;
		    } else if (System.currentTimeMillis() - startTime > httpSocketTimeout) {
		      break;
		    }
		    // The loop sleeps 5 ms between checks, so the wait can run about one sleep past the
		    // timeout.
		    Thread.sleep(5);
		  }
} catch (Exception e) {
	 // Any exception, such as an interrupted sleep, is only logged, and the method returns as
	 // though the wait had ended.
	 DailyLogger.logException(new File(Environment.getApplicationHome()),
                   DataBase.APPLICATION_NAME, e);
 }
}
}
