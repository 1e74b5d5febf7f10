/*
 * Defines the contract for a catalog's own code: Assembly runs an implementation for a CLASS data
 * row, passing the response, session, parameters, files and the catalog row in a single transform
 * call.
 */
package com.norvono.dirigible.hold;

import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A catalog's own processor, run by Assembly for a CLASS data row.
 */
public interface CatalogProcessor {

	public Object transform(HttpServletResponse response, String buddle, String account, String secret, String secrecy, String sessionId,
			Map<String, Object> parameters, Map<String, Object> variants, String[] codes, Attachment bindingFile,
			List<Attachment> attachmentFiles, String context, String language, Object[] catalogResource) throws Exception;
}
