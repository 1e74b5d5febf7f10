/*
 * Accepts a synergy host only if its address is found in the SYNERGY table. The table is read
 * through DBSource on a connection chosen by COMPASS_IDENTIFIER from parameter.properties, and the
 * connections are closed before the result is examined. If at least one row matches, the first row
 * is cached in DispersedSynergy.synergies under the address and 0 is returned. No rows gives 1.
 * Any exception is logged and answered with 2 plus its message.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

//XML参数：<request>
//        <systemCode>系统代码</systemCode>
//        <functionCode>功能代码</functionCode>
//        <operationName>setting</operationName>
//        <address>协同机地址 程序地址</address>
//        </request>
public class SynergySynchronize implements CatalogProcessor {
    public Object transform(HttpServletResponse response, String buddle,
                            String account, String secret,
                            String secrecy, String sessionId,
                            Map<String, Object> allParameters, Map<String, Object> variantParameters,
                            String[] codes,
                            Attachment bindingFile,
                            List<Attachment> attachmentFiles,
                            String context,
                            String language, Object[] catalogResource) throws Exception {
        // The address is declared outside the try so the catch reply can name it. If the failure
        // happens before it is assigned, the reply shows null.
        String address = null;
        try {
            // The address is taken from REMOTE_ADDR, not from the request's address element, and a
            // missing value becomes the text "null".
            address = String.valueOf(allParameters.get("REMOTE_ADDR"));
            List<Object[]> records = null;
            // The map gathers the connections opened by getConnection, so the finally block can
            // close them together.
            Map<String, Connection> connections = new HashMap<String, Connection>();
            try {
                // quotes are doubled so the address stays a single SQL literal
                Object[] tableResult = DBSource.getInstance().search("admin",null,null,
                        Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"),
                        DBSource.getInstance().getConnection(connections,
                                Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"),
                                "SYNERGY",
                                null),
                        new String(), "SYNERGY",
                        new String(), new String("ADDRESS='"+address.replace("'", "''")+"'"),
                        0,0,true);
                // The result array's first element is expected to hold the row list. Any other
                // type throws ClassCastException and leads to the code 2 reply.
                records = (ArrayList<Object[]>)tableResult[0];
            } finally {
                // Closing runs even when the search throws, before the rows are inspected.
                DBSource.getInstance().closeConnections(connections);
            }
            if ( records!=null && records.size()>0 ) {
                // Only the first matching row is cached, and put replaces any entry already held
                // for the same address.
                DispersedSynergy.synergies.put(address, records.get(0));
                return "<response>" + "0,"+address+",0</response>";
            } else {
                return "<response>" + "1,"+address+",非法主机</response>";
            }
        } catch (Exception ex) {
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
            return "<response>" + "2,"+address+",无法正常工作："+ex.getMessage()+"</response>";
        }
    }
}
