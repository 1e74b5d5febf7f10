/*
 * Forwards a request to migrate part of a resource from one connection code to another to
 * DispersedBasis.equilibrateResourceRespond. The connection, resource name, source and target
 * codes and three numeric fields are read from the parameter map. Any failure in reading them or
 * in the call is written to the daily log under the application home and rethrown, so no response
 * text is built. When the call returns normally, a readable message naming the resource, both
 * codes, the sequence and the count is returned.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

//XML参数：<request>
//        <systemCode>系统代码</systemCode>
//        <functionCode>功能代码</functionCode>
//        <operationName>call/(start/completion)</operationName>
//        <connectionId>接收主机的网络地址✙传输端口</connectionId>
//        <resourceName>资源名称</resourceName>
//        <connectionCodeFrom>原来的编号</connectionCodeFrom>
//        <connectionCodeTo>目的编号</connectionCodeTo>
//        <resourceSequence>当前计算序列</resourceSequence>
//        <equilibrateNumber>成功迁移数量</equilibrateNumber>
//        <equilibrateOffset>迁移位置</equilibrateOffset>
//        </request>
public class ResourceEquilibrateCall implements CatalogProcessor {
    public Object transform(HttpServletResponse response, String buddle,
                            String account, String secret,
                            String secrecy, String sessionId,
                            Map<String, Object> allParameters, Map<String, Object> variantParameters,
                            String[] codes,
                            Attachment bindingFile,
                            List<Attachment> attachmentFiles,
                            String context,
                            String language, Object[] catalogResource) throws Exception {
        try {
            // The call takes the count and the offset before the sequence, so reordering these
            // arguments would silently swap their meanings. Each numeric parameter must be a
            // decimal integer string: Integer.parseInt throws NumberFormatException on null, empty
            // or non-numeric text, and the cast throws ClassCastException if a value is not a
            // String.
            DispersedBasis.equilibrateResourceRespond((String)allParameters.get("CONNECTION_ID"),
                    (String)allParameters.get("RESOURCE_NAME"),
                    (String)allParameters.get("CONNECTION_CODE_FROM"),
                    (String)allParameters.get("CONNECTION_CODE_TO"),
                    Integer.parseInt((String)allParameters.get("EQUILIBRATE_NUMBER")),
                    Integer.parseInt((String)allParameters.get("EQUILIBRATE_OFFSET")),
                    Integer.parseInt((String)allParameters.get("RESOURCE_SEQUENCE")));
        } catch (Exception ex) {
            // The log entry is written before the rethrow, so the failure is recorded even if the
            // caller discards the exception.
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
            // The caller is told of the failure, not that the migration has started.
            throw ex;
        }
        // Values are concatenated exactly as stored, so a missing key shows as "null". The message
        // only reflects that the migration call returned without throwing.
        return "<response>" + allParameters.get("CONNECTION_ID")+","+allParameters.get("RESOURCE_NAME")+"从"+allParameters.get("CONNECTION_CODE_FROM")+
                "到"+allParameters.get("CONNECTION_CODE_TO")+"，迁移序列"+allParameters.get("RESOURCE_SEQUENCE")+
                "，迁移数据"+allParameters.get("EQUILIBRATE_NUMBER")+"已开始</response>";
    }
}
