package com.norvono.compass.processor.thread;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.net.NetAdapter;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SynergySynchronizer implements ThreadProcessor {
	
	public static final String URI_PARAMETER = "URI_PARAMETER";

	/** the key under which the caller waits for the replies of one round */
	public static final String RESPONSE_ID = "RESPONSE_ID";

	public void process(Map<String, Object> variableMap) {
		String message = new String();
		try {
			// Requests are skipped when the target address is this host, leaving an empty message.
			if (!InetAddress.getLocalHost().getHostAddress().equals(variableMap.get("ADDRESS"))) {
				// The URL is header prefix, address, service prefix, then buddle and catalog ids;
				// the millisecond timestamp keeps each URL unique.
				message = NetAdapter.getHttpResponse(new StringBuilder(String.valueOf(Parameter.getStringItem("systematism", 
					"conf", "parameter.properties", "SECURITY_REQUEST_HEADER"))).append(variableMap.get("ADDRESS"))
					.append(Parameter.getStringItem("systematism", "conf", "parameter.properties", "SERVICE_PREFIX"))
					.append("/s?buddle.norvono=").append(variableMap.get("BUDDLE_ID"))
					.append("&catalog.norvono=").append(variableMap.get("CATALOG_ID"))
					.append("&t=").append(System.currentTimeMillis()).toString(),
					"UTF-8", variableMap.get(URI_PARAMETER), 500, 500);
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
		// An empty message is still recorded for the address when the request failed or was
		// skipped, if a response map exists for the round.
		if (DispersedSynergy.responses.get(variableMap.get(RESPONSE_ID)) != null) {
			DispersedSynergy.responses.get(variableMap.get(RESPONSE_ID)).put(String.valueOf(variableMap.get("ADDRESS")), message);
		}
	}
	
	/**
	 * Builds "&key=value" pairs with keys lowercased and values URL-encoded; for {A=1} the result
	 * is "&a=1". Null or empty input gives "".
	 */
	public static String getUriParameter(Map<String,String> parameters) {
		String message = new String();
		if (parameters != null) {
			for (Object key : parameters.keySet().toArray()) {
				message = new StringBuilder(message).append("&").append(String.valueOf(key).toLowerCase())
						.append("=").append(URLEncoder.encode(String.valueOf(parameters.get(key)), StandardCharsets.UTF_8)).toString();
			}
			return message;
		}
		
		return message;
	}
}
