package com.norvono.dirigible.module;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.hinge.HingeSource;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Dispatch the object business logic to the remote hinge over http.
 * 
 */
public class HingeScheduler extends HingeModule {
	/**
	 * Max total connection number of http client.
	 */
	public static final String HTTP_CLIENT_MAX_TOTAL = "HTTP_CLIENT_MAX_TOTAL";

	/**
	 * Max per route connection number of http client.
	 */
	public static final String HTTP_MAX_PER_ROUTE = "HTTP_MAX_PER_ROUTE";

	/**
	 * Construction with an empty attachment list.
	 * 
	 */
	private HingeScheduler() {
		// Every instance begins with its own empty attachment list, since getInstance returns a
		// new object on each call.
		attachments = new ArrayList<Attachment>();
	}

	/**
	 * return A new HingeScheduler object.
	 * 
	 */
	public static HingeScheduler getInstance() {
		// A new object is created on each call, so state is never shared between requests.
		return new HingeScheduler();
	}

	/**
	 * Forward the build request to the hinge.
	 */
	@Override
	public String build(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		Attachment current,
		List<Attachment> attachments,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		// Element 15 of the old record gives the link whose hinge receives the request; a null
		// oldRecord throws.
		return integrate(parameters, current, String.valueOf(oldRecord[15]));
	}

	/**
	 * Forward the castback request to the hinge.
	 */
	@Override
	public String castback(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		// No attachment is sent for castback, so only the parameters are posted.
		return integrate(parameters, null, String.valueOf(oldRecord[15]));
	}

	/**
	 * Forward the modify request to the hinge.
	 */
	@Override
	public String modify(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		Attachment current,
		List<Attachment> attachments,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		return integrate(parameters, current, String.valueOf(oldRecord[15]));
	}

	/**
	 * Forward the remove request to the hinge.
	 */
	@Override
	public String remove(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		return integrate(parameters, null, String.valueOf(oldRecord[15]));
	}

	/**
	 * Forward the delete request to the hinge.
	 */
	@Override
	public String delete(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		return integrate(parameters, null, String.valueOf(oldRecord[15]));
	}

	/**
	 * Forward the search request to the hinge.
	 */
	@Override
	public String search(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		Attachment current,
		List<Attachment> attachments,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		return integrate(parameters, current, String.valueOf(oldRecord[15]));
	}

	/**
	 * Forward the structure request to the hinge.
	 * @param payload The request buddle.
	 * @param link The connection id.
	 * @param connection The resource name.
	 * @param parameters The request parameters.
	 * @param pageNumber The page number.
	 * @param recordNumber The record count each page.
	 * @throws Exception The exception that has occurred.
	 */
	@Override
	public String structure(
		String payload,
		String link,
		String connection,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber
	) throws Exception {
		// Here the link comes straight from the caller instead of from a record.
		return integrate(parameters, null, link);
	}

	/**
	 * Forward the upload request to the hinge.
	 * 
	 */
	@Override
	public String upload(
		String payload,
		Map<String, Object> parameters, 
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String context,
		Attachment current,
		List<Attachment> attachments,
		String code,
		String parent,
		String resource,
		String resourceId,
		Object[] oldRecord,
		Map<String, Connection> substituteConnections
	) throws Exception {
		return integrate(parameters, current, String.valueOf(oldRecord[15]));
	}

	/**
	 * Post the parameters and the attachment to the hinge address of the connection and return the response.
	 * 
	 */
	private String integrate(Map<String, Object> parameters, Attachment attachment, String link) throws Exception {
		// With neither parameters nor an attachment there is nothing to send, so an empty string
		// is returned without any request.
		if (parameters == null && attachment == null)
			return new String();

		// The link's resource identifier selects the decomposing entry; element 15 of that entry
		// is the address the POST goes to.
		Object[] resourceDecomposing = DispersedBasis.resourceDecomposings.get(
			DispersedBasis.getResourceIdentifier(link)
		);

		CloseableHttpClient httpclient = HingeSource.getInstance().getHttpClient();
		
		// Configure the request parameters.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(Parameter.getIntItem(
								"systematism","conf","parameter.properties","HTTP_CONNECTION_REQUEST_TIMEOUT"))
				.setConnectTimeout(Parameter.getIntItem(
					"systematism","conf","parameter.properties","HTTP_CONNECT_TIMEOUT"))
				.setSocketTimeout(Parameter.getIntItem(
					"systematism","conf","parameter.properties","HTTP_SOCKET_TIMEOUT")).build();
		HttpPost httpPost = new HttpPost(String.valueOf(resourceDecomposing[15]));
		httpPost.setConfig(requestConfig);
		httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en;q=0.6");
		
		// Add the file and the parameters to the post object.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		if (attachment != null) {
			// The attachment content is held as Base64 text and is decoded to raw bytes for the
			// body. The file name is sent Base64-encoded in UTF-8.
			builder.addBinaryBody(
				"ATTACHMENT", 
				Base64.decodeBase64(attachment.getContent().getBytes("UTF-8")), 
				ContentType.DEFAULT_BINARY, 
				new String(
					Base64.encodeBase64(attachment.getDisplayName().getBytes("UTF-8")), "UTF-8")
			);
		}
		if (parameters != null) {
			Object[] keys = parameters.keySet().toArray();
			for (Object key: keys) {
				String value = String.valueOf(parameters.get(key));
				// A value ending in "base64" is cut at its first ":" and only the part before it
				// is sent, Base64-encoded. A value with no ":" makes indexOf return -1 and
				// substring throw.
				if (value.endsWith("base64")) {
					value = value.substring(0, value.indexOf(":"));
					value = new String(Base64.encodeBase64(value.getBytes("UTF-8")), "UTF-8");
				}
				builder.addTextBody(String.valueOf(key), value, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
			}
		}
		httpPost.setEntity(builder.build());
		
		// Send the post request and get the response.
		CloseableHttpResponse response = httpclient.execute(httpPost);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			// The response body is copied in chunks of 1048576 bytes, which is 1 MiB.
			IOBase.write(baos, is, 1048576);
			
			// The reply is decoded as GBK, so the hinge must answer in that charset.
			return new String(baos.toByteArray(), "GBK");
		} finally {
			baos.close();
			if (is != null) 
				is.close();
			response.close();
			httpPost.abort();
		}
	}
}
