/*
 * Stores one resource pushed by a peer. The keyword and content arrive Base64-encoded and are
 * decoded as UTF-8, and the comma-separated field list is split into names. These are passed, with
 * the connection id, resource name, dataset node and operation name, to
 * DispersedResource.recordResource. Success is answered with 0,<connection>,0. Any failure is
 * logged and answered with code 1 plus the exception message.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

//XML参数：<request>
//        <systemCode>系统代码</systemCode>
//        <functionCode>功能代码</functionCode>
//        <operationName>resource</operationName>
//        <connectionId>连接标识</connectionId>
//      <connectionCode>请求的编程</connectionCode>
//      <identifier>应用的系统代码✙资源类型✙资源标识</identifier>
//      <datasetNode>资源数据结构节点</datasetNode>
//      <datasetField>资源数据结构字段</datasetField>
//      <resourceKeyword>资源标识</resourceKeyword>
//      <resourceName>资源名称</resourceName>
//      <resourceContent>资源正文</resourceContent>
//      </request>
public class ResourceSynchronize implements CatalogProcessor {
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
            // The arguments must follow recordResource's order: connection, name, keyword, node,
            // fields, content and operation.
            DispersedResource.recordResource((String)allParameters.get("CONNECTION_ID"),
                    (String)allParameters.get("RESOURCE_NAME"),
                    new String(Base64.decodeBase64(String.valueOf(allParameters.get("RESOURCE_KEYWORD")).getBytes("UTF-8")), "UTF-8"),
                    (String)allParameters.get("DATASET_NODE"),
                    ((String)allParameters.get("DATASET_FIELD")).split(","),
                    new String(Base64.decodeBase64(String.valueOf(allParameters.get("RESOURCE_CONTENT")).getBytes("UTF-8")), "UTF-8"),
                    (String)allParameters.get("OPERATION_NAME"));
            return "<response>" + "0,"+allParameters.get("CONNECTION_ID")+",0</response>";
        } catch (Exception ex) {
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
            // The exception message is inserted as is, so a message-less exception shows as
            // "null".
            return "<response>" + "1,"+allParameters.get("CONNECTION_ID")+",无法正常保存："+ex.getMessage()+"</response>";
        }
    }
}
