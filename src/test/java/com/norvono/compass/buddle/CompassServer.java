package com.norvono.compass.buddle;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty on src/main/webapp, started once for all tests, with
 * a cookie store that keeps one session.
 */
public class CompassServer {

	private static String address;

	public static synchronized String start() throws Exception {
		if (address == null) {
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/compass");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			address = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/compass";
			CookieHandler.setDefault(new CookieManager());
			String languages = DispersedBasis.getConnectionResourceId(DispersedBasis.getConnectionDefaultIdentifier(
					Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER")), "LANGUAGE");
			for (int i = 0; i < 300 && !DispersedResource.resourceRecords.containsKey(languages); i++) {
				Thread.sleep(100);
			}
		}
		return address;
	}

	/**
	 * Sends a GET without following redirects: [0] status, [1] content type, [2] Location, [3]
	 * the body as bytes.
	 */
	public static Object[] get(String path, String acceptLanguage) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (acceptLanguage != null) {
			connection.setRequestProperty("Accept-Language", acceptLanguage);
		}
		InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (stream != null) {
			stream.transferTo(body);
			stream.close();
		}
		return new Object[] { connection.getResponseCode(), connection.getContentType(), connection.getHeaderField("Location"), body.toByteArray() };
	}

	public static String text(Object[] response, String encoding) throws Exception {
		return new String((byte[]) response[3], encoding);
	}
}
