/*
 * Arbitrates which node claims a resource loading sequence, using the shared state in
 * DispersedResource. Each call first raises maxResourceSequence to the caller's sequence under a
 * class lock. It then compares the caller's sequence, load count and synchronize time with this
 * node's state and answers with a code: -1 if loading has already begun here, 1 for a confirmed
 * matching sequence, 2 when the caller reports more load programs, 3 when this node planned the
 * same sequence before the caller's time, and 0 otherwise. Every call, including a failed one,
 * stamps lastRuleSequenceTime.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

//XML参数：<request>
//      <systemCode>系统代码</systemCode>
//      <functionCode>功能代码</functionCode>
//      <operationName>require / start / complete / defaultFreestyle</operationName>
//      <productCode>产品代码</productCode>
//      <connectionId>程序地址✙端口</connectionId>
//      <connectionCode>请求的编程</connectionCode>
//      <resourceSequence>当前计算序列</resourceSequence>
//      <distributedLoadNumber>需要分布加载程序数量</distributedLoadNumber>
//      <synchronizeTime>协调时间</synchronizeTime>
//      </request>
public class ResourceSequenceRule implements CatalogProcessor {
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
            // Holding the class lock makes the compare-and-raise a single step for concurrent
            // calls of this method, so one request cannot overwrite a larger maximum with a
            // smaller one.
            synchronized (DispersedResource.class) {
                // Example: with a maximum of 4, a request for 7 raises it to 7, and a request for
                // 3 leaves it at 4. A non-numeric sequence throws here before any branch and ends
                // in the code 0 reply.
                if ( DispersedResource.maxResourceSequence < Integer.parseInt(String.valueOf(allParameters.get("RESOURCE_SEQUENCE"))) ) {
                    DispersedResource.maxResourceSequence = Integer.parseInt(String.valueOf(allParameters.get("RESOURCE_SEQUENCE")));
                }
            }
            if ( DispersedResource.isLoadResource ) {
                // Once loading has started, the reply carries this host's address instead of the
                // sequence, whatever the request contains.
                return "<response>"+"-1,"+InetAddress.getLocalHost().getHostAddress() +",分布加载已经开始</response>";
            } else if ( DispersedResource.resourceSequence > 0 &&
                    DispersedResource.resourceSequence == Integer.parseInt(String.valueOf(allParameters.get("RESOURCE_SEQUENCE"))) ) {
                return "<response>"+"1,"+allParameters.get("RESOURCE_SEQUENCE")+",已被确定的资源加载序列</response>";
            } else if ( ( DispersedResource.distributedLoadNumber > 0 || Integer.parseInt(String.valueOf(allParameters.get("DISTRIBUTED_LOAD_NUMBER"))) > 0 ) &&
                    DispersedResource.distributedLoadNumber < Integer.parseInt(String.valueOf(allParameters.get("DISTRIBUTED_LOAD_NUMBER")))) {
                return "<response>"+"2,"+allParameters.get("RESOURCE_SEQUENCE")+",加载资源更少</response>";
            } else if ( DispersedResource.resourceSequenceByPlan > 0 &&
                    DispersedResource.resourceSequenceByPlan == Integer.parseInt(String.valueOf(allParameters.get("RESOURCE_SEQUENCE"))) &&
                    DispersedResource.selfRuleSequenceTime < Long.parseLong(String.valueOf(allParameters.get("SYNCHRONIZE_TIME"))) ) {
                return "<response>"+"3,"+allParameters.get("RESOURCE_SEQUENCE")+",已被申请的资源加载序列</response>";
            } else {
                return "<response>"+"0,"+allParameters.get("RESOURCE_SEQUENCE")+",请分配</response>";
            }
        } catch (Exception ex) {
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
            return "<response>"+"0,"+allParameters.get("RESOURCE_SEQUENCE")+",请分配</response>";
        } finally {
            // Because this runs in finally, the timestamp is updated on every path, including the
            // exception reply.
            DispersedResource.lastRuleSequenceTime = System.currentTimeMillis();
        }
    }
}
