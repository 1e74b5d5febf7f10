/*
 * Decides whether the caller should clean the synergy host at ADDRESS and answers with a leading
 * code. The code is 1 if the address is in the confirmed clean set. It is 2 if the address is in
 * the planned set and this node's own clean rule time is earlier than the caller's synchronize
 * time. Otherwise it is 0, asking the caller to clean. Exceptions are logged and also answered
 * with 0.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

//XML参数：<request>
//      <systemCode>系统代码</systemCode>
//      <functionCode>功能代码</functionCode>
//      <operationName>requires</operationName>
//      <productCode>产品代码</productCode>
//      <address>协同机地址</address>
//      <gatewayIdentifier>计算网关标识</gatewayIdentifier>
//      <synchronizeTime>协调时间</synchronizeTime>
//      </request>
public class SynergyCleanRule implements CatalogProcessor {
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
            // A missing ADDRESS becomes the text "null" and is looked up as that string.
            if ( DispersedSynergy.synergyClean.contains(String.valueOf(allParameters.get("ADDRESS"))) ) {
                return "<response>" + "1,"+allParameters.get("ADDRESS")+",已被确定清理的协同主机地址</response>";
            } else if ( DispersedSynergy.synergyCleanByPlan.contains(String.valueOf(allParameters.get("ADDRESS"))) &&
                    DispersedSynergy.selfRuleCleanTime < Long.parseLong(String.valueOf(allParameters.get("SYNCHRONIZE_TIME"))) ) {
                return "<response>" + "2,"+allParameters.get("ADDRESS")+",已被申请清理的协同主机地址</response>";
            } else {
                return "<response>" + "0,"+allParameters.get("ADDRESS")+",请清理</response>";
            }
        } catch (Exception ex) {
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
            // The failure reply matches the normal code 0 reply word for word.
            return "<response>" + "0,"+allParameters.get("ADDRESS")+",请清理</response>";
        }
    }
}
