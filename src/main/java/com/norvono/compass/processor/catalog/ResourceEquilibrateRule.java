/*
 * Decides whether the caller may balance the table named by IDENTIFIER and answers with a leading
 * code. The code is 1 if the identifier is already in the confirmed balancing set. It is 2 if the
 * caller's ADDRESS is in the planned clean set and this node's own rule time is earlier than the
 * caller's synchronize time. Otherwise it is 0, asking the caller to balance. Any exception is
 * logged and also answered with 0.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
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
//      <address>协同机地址✙端口</address>
//      <identifier>对应机地址✙连接标识</identifier>
//      <synchronizeTime>协调时间</synchronizeTime>
//      </request>
public class ResourceEquilibrateRule implements CatalogProcessor {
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
            // The checks run in order, so a confirmed identifier answers 1 even when the
            // address-and-time test below would also hold.
            if ( DispersedBasis.resourceEquilibrate.contains(String.valueOf(allParameters.get("IDENTIFIER"))) ) {
                return "<response>" + "1,"+allParameters.get("IDENTIFIER")+",已被确定平衡的库表</response>";
            } else if ( DispersedSynergy.synergyCleanByPlan.contains(String.valueOf(allParameters.get("ADDRESS"))) &&
                    DispersedSynergy.selfRuleCleanTime < Long.parseLong(String.valueOf(allParameters.get("SYNCHRONIZE_TIME"))) ) {
                return "<response>" + "2,"+allParameters.get("IDENTIFIER")+",已被申请平衡的库表</response>";
            } else {
                return "<response>" + "0,"+allParameters.get("IDENTIFIER")+",请平衡</response>";
            }
        } catch (Exception ex) {
            DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
            // The failure reply is the same text as the normal code 0 reply, so the caller cannot
            // tell the two apart.
            return "<response>" + "0,"+allParameters.get("IDENTIFIER")+",请平衡</response>";
        }
    }
}
