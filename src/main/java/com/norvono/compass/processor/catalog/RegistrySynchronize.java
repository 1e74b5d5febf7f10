/*
 * Answers a registry request for one session. For the search operation it returns that session's
 * registry content for the account, Base64-encoded inside a response element. Any other operation
 * value, including a missing one, removes the session's registration and returns a fixed
 * acknowledgement that carries the session identifier.
 */
package com.norvono.compass.processor.catalog;

import com.norvono.dirigible.bridge.Register;
import com.norvono.dirigible.hold.CatalogProcessor;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

//XML参数：<request>
//        <systemCode>系统代码</systemCode>
//        <functionCode>功能代码</functionCode>
//        <operationName>search/unserch</operationName>
//        <sessionId>会话编号</sessionId>
//        </request>
public class RegistrySynchronize implements CatalogProcessor {
    public Object transform(HttpServletResponse response, String buddle,
                            String account, String secret,
                            String secrecy, String sessionId,
                            Map<String, Object> allParameters, Map<String, Object> variantParameters,
                            String[] codes,
                            Attachment bindingFile,
                            List<Attachment> attachmentFiles,
                            String context,
                            String language, Object[] catalogResource) throws Exception {
        // String.valueOf turns a missing OPERATION_NAME into the text "null", so this comparison
        // cannot throw, and anything other than exactly "search" falls through to deregistration.
        if ( "search".equals(String.valueOf(allParameters.get("OPERATION_NAME"))) ) {
            // The registry text is turned into UTF-8 bytes and Base64-encoded, so markup
            // characters in the content cannot break the surrounding response element.
            return "<response>" +
                    new String(Base64.encodeBase64(Register.getInstance().getRegistryContent(account, String.valueOf(allParameters.get("sessionId.norvono"))).getBytes("UTF-8")),"UTF-8") +
                    "</response>";
        } else {
            // The session comes from the sessionId.norvono parameter, not from the sessionId
            // argument, and a missing value is passed on as the text "null".
            Register.getInstance().deregister(null, String.valueOf(allParameters.get("sessionId.norvono")));
            // The acknowledgement has the form 0,<session>,0, for example 0,abc,0 for session abc.
            return "<response>" + "0," + String.valueOf(allParameters.get("sessionId.norvono")) + ",0</response>";
        }
    }
}
