/*
 * Holds one HttpClient for the whole process, built lazily by getInstance on a pooling connection
 * manager whose total and per-route connection limits come from parameter.properties.
 */
package com.norvono.dirigible.hold.hinge;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.module.HingeScheduler;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The Hinge data source: one pooled HTTP client shared by every Hinge request.
 */
public class HingeSource {

	private static HingeSource source;

	private CloseableHttpClient httpClient;

	private HingeSource() {
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
		manager.setMaxTotal(Parameter.getIntItem("systematism", "conf", "parameter.properties", HingeScheduler.HTTP_CLIENT_MAX_TOTAL));
		manager.setDefaultMaxPerRoute(Parameter.getIntItem("systematism", "conf", "parameter.properties", HingeScheduler.HTTP_MAX_PER_ROUTE));
		httpClient = HttpClients.custom().setConnectionManager(manager).build();
	}

	/**
	 * Synchronized so two first callers cannot both build a pool. The limits are read only during
	 * this first construction, so later edits to the properties do not resize the pool.
	 */
	public static synchronized HingeSource getInstance() {
		if (source == null) {
			source = new HingeSource();
		}
		return source;
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
}
