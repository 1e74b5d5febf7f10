package com.norvono.compass.buddle;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty on src/main/webapp, started once for all tests, with
 * a cookie store that keeps one session.
 */
public class CompassServer {

	private static String address;

	/** the system columns that the program reads first in each row, CODE .. END_DATE */
	static final String SYSTEM_COLUMNS = "CODE VARCHAR(64) NOT NULL PRIMARY KEY, IS_ACTIVE VARCHAR(5) NOT NULL DEFAULT 'true',"
			+ " CHANGE_FROM VARCHAR(64) NULL, CHANGE_INDEX INT NOT NULL DEFAULT 0, CHANGE_NUMBER INT NOT NULL DEFAULT 0,"
			+ " SECRET INT NOT NULL DEFAULT 0, SECRECY INT NOT NULL DEFAULT 0, BUILDER VARCHAR(64) NULL, OWNER VARCHAR(64) NULL,"
			+ " START_DATE VARCHAR(32) NOT NULL DEFAULT '0', END_DATE VARCHAR(32) NOT NULL DEFAULT '0'";

	private static final String COMPASS = DispersedBasis.getConnectionDefaultIdentifier("compass");

	public static synchronized String start() throws Exception {
		// Runs only once, since address stays set after the first call. Later calls just return
		// it.
		if (address == null) {
			address = serve(InetAddress.getLocalHost().getHostAddress());
			// A shared cookie store makes every HttpURLConnection in the tests reuse one session.
			CookieHandler.setDefault(new CookieManager());
			for (String table : new String[] { "LANGUAGE", "CATALOG", "CATALOG_DATA" }) {
				// Waits up to 30 seconds for each of the three tables to be loaded before any test
				// starts using the catalogs.
				for (int i = 0; i < 300 && !DispersedResource.resourceRecords.containsKey(DispersedBasis.getConnectionResourceId(COMPASS, table)); i++) {
					Thread.sleep(100);
				}
			}
		}
		return address;
	}

	/**
	 * Serves the web application on the host at the port and path of SERVICE_PREFIX, as a peer
	 * calls it, and answers the address of the application.
	 */
	private static String serve(String host) throws Exception {
		String prefix = Parameter.getStringItem("systematism", "conf", "parameter.properties", "SERVICE_PREFIX");
		// SERVICE_PREFIX is taken as ":port/path". For example, ":8080/compass" listens on port
		// 8080 with context path "/compass".
		Server server = new Server(new InetSocketAddress(host, Integer.parseInt(prefix.substring(1, prefix.indexOf("/")))));
		WebAppContext context = new WebAppContext("src/main/webapp", prefix.substring(prefix.indexOf("/")));
		// The web application takes classes from the test class path first, so it shares the
		// static maps that the tests read and change directly.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		return "http://" + host + prefix;
	}

	/**
	 * A peer: this program in a JVM of its own whose host name stands for the address given.
	 */
	public static void main(String[] arguments) throws Exception {
		serve(arguments[0]);
	}

	/**
	 * Starts a peer on the address, its host name mapped to it by a hosts file of its own, and
	 * waits until it answers.
	 */
	public static Process startPeer(String peer) throws Exception {
		start();
		File hosts = new File("target/hosts." + peer);
		// The peer's own hosts file maps this machine's host name to the peer address, so
		// getLocalHost() in the peer reports that address.
		Files.write(hosts.toPath(), (peer + " " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n").getBytes("UTF-8"));
		// Under Surefire the real test class path is in surefire.test.class.path. Otherwise the
		// plain java.class.path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djdk.net.hosts.file=" + hosts.getPath(),
				"-cp", classPath, CompassServer.class.getName(), peer).redirectErrorStream(true).redirectOutput(new File("target/peer." + peer + ".log"))
				.start();
		String console = address.replace(InetAddress.getLocalHost().getHostAddress(), peer) + "/console";
		for (int i = 0; i < 600; i++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(console).openConnection();
				connection.setInstanceFollowRedirects(false);
				// A 302 from /console is taken as the sign that the peer's web application is up.
				if (connection.getResponseCode() == 302) {
					return process;
				}
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new IOException("The peer does not answer: " + peer);
	}

	/**
	 * Sends a GET without following redirects: [0] status, [1] content type, [2] Location, [3]
	 * the body as bytes.
	 */
	public static Object[] get(String path, String acceptLanguage) throws Exception {
		return get(start(), path, acceptLanguage);
	}

	/**
	 * The same against the application at an address.
	 */
	public static Object[] get(String application, String path, String acceptLanguage) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(application + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (acceptLanguage != null) {
			connection.setRequestProperty("Accept-Language", acceptLanguage);
		}
		// The error stream may be null, which the check below allows for. The body is then empty.
		InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (stream != null) {
			stream.transferTo(body);
			stream.close();
		}
		return new Object[] { connection.getResponseCode(), connection.getContentType(), connection.getHeaderField("Location"), body.toByteArray() };
	}

	/**
	 * Runs statements on the system database.
	 */
	public static void sql(String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/compass", "compass", "compass");
				Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * The first column of the first row a query finds, or null.
	 */
	public static String query(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/compass", "compass", "compass");
				Statement statement = connection.createStatement(); ResultSet found = statement.executeQuery(sql)) {
			// Gives null when the query finds no rows.
			return found.next() ? found.getString(1) : null;
		}
	}

	/**
	 * Adds a catalog with one data row and loads CATALOG and CATALOG_DATA anew, as the start does.
	 */
	public static void catalog(String buddle, String catalog, String type, String connection, String resource, String operation)
			throws Exception {
		start();
		String code = buddle + "." + catalog;
		// Deletes before inserting, so the same catalog can be added again in later tests.
		sql("DELETE FROM CATALOG WHERE CODE = '" + code + "'", "DELETE FROM CATALOG_DATA WHERE CODE = '" + code + "'",
				"INSERT INTO CATALOG (CODE, BUDDLE_ID, CATALOG_ID) VALUES ('" + code + "', '" + buddle + "', '" + catalog + "')",
				"INSERT INTO CATALOG_DATA (CODE, BUDDLE_ID, CATALOG_ID, DATA_TYPE, CONNECTION_ID, RESOURCE, OPERATION, IS_PAGED) VALUES ('"
						+ code + "', '" + buddle + "', '" + catalog + "', '" + type + "', '" + connection + "', '" + resource + "', '"
						+ operation + "', 'true')");
		reloadCatalogs();
	}

	public static void reloadCatalogs() {
		reload("CATALOG", "BUDDLE_ID,CATALOG_ID", "");
		reload("CATALOG_DATA", "BUDDLE_ID,CATALOG_ID", "13");
	}

	public static void reload(String table, String indexField, String sortPosition) {
		DispersedResource.resourceRecords.remove(DispersedBasis.getConnectionResourceId(COMPASS, table));
		DispersedResource.loadResource("replica", indexField, sortPosition, COMPASS, table, 1, 1, false);
	}

	/**
	 * Posts one file and plain fields as multipart/form-data: [0] status, [3] the body as bytes.
	 */
	public static Object[] upload(String path, String fileName, byte[] content, String... fields) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=PART");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--PART\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		// The boundary is fixed as "PART", so neither the content nor the field values may contain
		// "--PART".
		body.write(("--PART\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write("\r\n--PART--\r\n".getBytes("UTF-8"));
		connection.getOutputStream().write(body.toByteArray());
		InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new Object[] { connection.getResponseCode(), null, null, stream.readAllBytes() };
	}

	public static String text(Object[] response, String encoding) throws Exception {
		return new String((byte[]) response[3], encoding);
	}
}
