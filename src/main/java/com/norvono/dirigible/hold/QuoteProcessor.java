package com.norvono.dirigible.hold;

import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.util.List;
import java.util.Map;

/**
 * Turns a quote into a resource parameter, run by BaseModule.
 */
public interface QuoteProcessor {

	/**
	 * Receives the request's and the resource's parameters and files, and returns the transformed
	 * value.
	 */
	public Object transform(String catalog, Map<String, Object> parameters, String child, String connection, String resource,
			Map<String, Object> resourceParameters, Attachment resourceFile, List<Attachment> attachments) throws Exception;
}
