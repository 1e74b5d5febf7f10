/*
 * Drives the started server's background jobs directly against the live system database. Each test
 * calls CompassServer.start, prepares rows with SQL, and runs one synchronizer, the Inspector or
 * the ResourceEquilibrater. It then asserts on database rows or on the in-memory caches of
 * DispersedBasis and DispersedResource. Work that finishes on other threads is awaited by polling
 * for about ten seconds. The split helper spreads one identifier over two connections, and the
 * last three tests share it.
 */
package com.norvono.compass.buddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvono.compass.processor.thread.DistributionBaisisSynchronizer;
import com.norvono.compass.processor.thread.DistributionResourceSynchronizer;
import com.norvono.compass.processor.thread.ResourceEquilibrater;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.ThreadProcessor;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.instrument.loader.Pitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The background work of Switcher and Inspector in the started program.
 */
public class BackgroundTest {

	/**
	 * Combined with a table name by getConnectionResourceId to form the keys under which the
	 * caches hold each table.
	 */
	private static final String COMPASS = DispersedBasis.getConnectionDefaultIdentifier("compass");

	/** the codes of the schedule rows that fired */
	static final List<Object> fired = new ArrayList<Object>();

	/**
	 * The CATALOG rows below name this class in THREAD_PROCESS_CLASS, so a fired row adds its CODE
	 * to the static list fired. The list is static because the rows name only the class, not an
	 * instance.
	 */
	public static class Recorder implements ThreadProcessor {
		public void process(Map<String, Object> variableMap) {
			fired.add(variableMap.get("CODE"));
		}
	}

	/**
	 * Polls every 100 ms up to 100 times, about ten seconds. It then asserts once more, so a
	 * timeout fails the test instead of passing silently.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startLoadsTheSystemDatabase() throws Exception {
		CompassServer.start();
		// The start must have filled the decomposing, connection and resource-definition caches,
		// and SYNERGY must hold a row for this host's address.
		assertNotNull(DispersedBasis.resourceDecomposings.get("compass"));
		assertNotNull(DispersedBasis.resourceConnectionsByCode.get("CON0001"));
		assertNotNull(DispersedBasis.resourceDefinitions.get(DispersedBasis.getConnectionResourceId(COMPASS, "CATALOG")));
		assertNotNull(CompassServer.query("SELECT CODE FROM SYNERGY WHERE ADDRESS = '" + InetAddress.getLocalHost().getHostAddress() + "'"));
		assertEquals(1, DispersedResource.resourceRecords.get(DispersedBasis.getConnectionResourceId(COMPASS, "CATALOG")).get("hinge.index.search.view")
				.size());

		// Deleting first lets the test rerun without leaving a duplicate VOC-TEST row.
		CompassServer.sql("DELETE FROM VOCABULARY WHERE CODE = 'VOC-TEST'",
				"INSERT INTO VOCABULARY (CODE, IDENTIFIER, VOCABLE_NAME, VOCABLE_VALUE) VALUES ('VOC-TEST', 'systematism', 'GREETING', 'hello')");
		String catalogs = DispersedBasis.getConnectionResourceId(COMPASS, "CATALOG");
		// Removing the cached CATALOG resource makes the later wait see a load done by the
		// synchronizer, not the earlier one from the start.
		DispersedBasis.connectionResources.remove(catalogs);
		new DistributionBaisisSynchronizer().process(new HashMap<String, Object>());
		// The vocabulary value is checked as soon as process returns. The CATALOG reload is
		// awaited instead, because it completes later.
		assertEquals("hello", Parameter.getStringItem("systematism", "conf", "parameter.properties", "GREETING"));
		waitFor(() -> DispersedBasis.connectionResources.containsKey(catalogs));
		// RECORD_NUMBER of the first cached entry must equal the table's row count, which the
		// query returns as text.
		assertEquals(CompassServer.query("SELECT COUNT(*) FROM CATALOG"), DispersedBasis.connectionResources.get(catalogs).get(0).get("RECORD_NUMBER"));
	}

	@Test
	public void inspectorFiresTheRowsOfThisMinute() throws Exception {
		CompassServer.start();
		Calendar now = Calendar.getInstance();
		String minute = String.valueOf(now.get(Calendar.MINUTE));
		// Thirty minutes away from now, so at minute 45 this gives 15, a minute that cannot match
		// the current one.
		String other = String.valueOf((now.get(Calendar.MINUTE) + 30) % 60);
		// Calendar counts Sunday as 1 and Monday as 2. This maps the week to Monday 1 through
		// Sunday 7, so Sunday 1 becomes 7 and Wednesday 4 becomes 3.
		String weekday = "w:" + (now.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1);
		// RUN-NOW matches this weekday, this hour and one of its two minutes. RUN-LATER leaves day
		// and hour empty but lists only the other minute. RUN-NEVER lists no minute, so only
		// RUN-NOW is expected to fire.
		CompassServer.sql("DELETE FROM CATALOG WHERE CODE LIKE 'RUN-%'",
				"INSERT INTO CATALOG (CODE, BUDDLE_ID, CATALOG_ID, IS_RUNNING, THREAD_PROCESS_CLASS, RUN_DAY, RUN_HOUR, RUN_MINUTE) VALUES"
						+ " ('RUN-NOW', 'test', 'now', 'true', '" + Recorder.class.getName() + "', '" + weekday + "', '"
						+ now.get(Calendar.HOUR_OF_DAY) + "', '" + minute + "," + other + "'),"
						+ " ('RUN-LATER', 'test', 'later', 'true', '" + Recorder.class.getName() + "', '', '', '" + other + "'),"
						+ " ('RUN-NEVER', 'test', 'never', 'true', '" + Recorder.class.getName() + "', '', '', '')");
		// Inspector keeps its loaded rows in a private static field. Clearing it by reflection
		// makes run read CATALOG afresh, and the finally clears it again so later tests do not
		// reuse these rows.
		Field records = Inspector.class.getDeclaredField("records");
		records.setAccessible(true);
		try {
			records.set(null, null);
			fired.clear();
			new Inspector().run();
			waitFor(() -> fired.contains("RUN-NOW"));
			assertFalse(fired.contains("RUN-LATER"));
			assertFalse(fired.contains("RUN-NEVER"));
		} finally {
			CompassServer.sql("DELETE FROM CATALOG WHERE CODE LIKE 'RUN-%'");
			records.set(null, null);
		}
	}

	@Test
	public void inspectorInstallsABundle() throws Exception {
		CompassServer.start();
		// Compiles a one-class source with the system compiler and packs the class into
		// bundled.jar, so the bundle carries a real class to load.
		File source = Files.createTempDirectory("bundled").toFile();
		File java = new File(source, "Bundled.java");
		Files.write(java.toPath(), "package bundled; public class Bundled { public String toString() { return \"bundled\"; } }".getBytes("UTF-8"));
		// ToolProvider answers null where no compiler is present, so this test needs a JDK rather
		// than a bare runtime.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", source.getPath(), java.getPath());
		File jar = new File(source, "bundled.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("bundled/Bundled.class"));
			zip.write(Files.readAllBytes(new File(source, "bundled/Bundled.class").toPath()));
		}
		File home = new File(Environment.getApplicationHome());
		// test.buddle holds a library jar, a plain file, and an entry whose name starts with ..
		// and so points above home.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "test.buddle")))) {
			zip.putNextEntry(new ZipEntry("lib/bundled.jar"));
			zip.write(Files.readAllBytes(jar.toPath()));
			zip.putNextEntry(new ZipEntry("notes/readme.txt"));
			zip.write("read me".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.write("out".getBytes("UTF-8"));
		}
		new Inspector().run();
		// After run, the archive is gone and its plain file sits under home. The .. entry must not
		// have been written into home's parent.
		assertFalse(new File(home, "test.buddle").exists());
		assertEquals("read me", new String(Files.readAllBytes(new File(home, "notes/readme.txt").toPath()), "UTF-8"));
		assertFalse(new File(home.getParentFile(), "escaped.txt").exists());
		// lib/.list must hold exactly the one jar line, ending in CRLF.
		assertEquals("lib/bundled.jar\r\n", new String(Files.readAllBytes(new File(home, "lib/.list").toPath()), "UTF-8"));
		// Building Bundled through the crossover loader and calling its toString shows that the
		// installed jar is reachable by that loader.
		assertEquals("bundled", Pitcher.getCrossover().getClass("bundled.Bundled").getConstructor().newInstance().toString());
	}

	@Test
	public void aReleasedRowOfADistributedResourceIsClaimed() throws Exception {
		CompassServer.start();
		String self = InetAddress.getLocalHost().getHostAddress();
		// TICKET is rebuilt with one row T1 whose ADDRESS is empty. RDF-TICKET declares the table
		// for loading in distributed mode.
		CompassServer.sql("DROP TABLE IF EXISTS TICKET", "CREATE TABLE TICKET (" + CompassServer.SYSTEM_COLUMNS + ", ADDRESS VARCHAR(64) NULL)",
				"DELETE FROM RESOURCE_DEFINITION WHERE CODE = 'RDF-TICKET'",
				"INSERT INTO RESOURCE_DEFINITION (CODE, CONNECTION_ID, RESOURCE_NAME, INDEX_FIELD, IS_LOAD, LOAD_MODE) VALUES"
						+ " ('RDF-TICKET', 'compass', 'TICKET', 'CODE', 'true', 'distributed')",
				"INSERT INTO TICKET (CODE, ADDRESS) VALUES ('T1', '')");
		try {
			// Definitions are reloaded so the synchronizer sees RDF-TICKET. The row counts as
			// claimed once its ADDRESS holds this host's address.
			DispersedBasis.loadResourceDefinitions();
			new DistributionResourceSynchronizer().process(new HashMap<String, Object>());
			// Polls like waitFor, about ten seconds at most, comparing ADDRESS with this host's
			// address.
			for (int i = 0; i < 100 && !self.equals(CompassServer.query("SELECT ADDRESS FROM TICKET WHERE CODE = 'T1'")); i++) {
				Thread.sleep(100);
			}
			assertEquals(self, CompassServer.query("SELECT ADDRESS FROM TICKET WHERE CODE = 'T1'"));
		} finally {
			// Only the definition is removed here; the next run's DROP at the start removes
			// TICKET.
			CompassServer.sql("DELETE FROM RESOURCE_DEFINITION WHERE CODE = 'RDF-TICKET'");
		}
	}

	/**
	 * Splits the identifier "split" over the system database (CON-S1) and compass_split (CON-S2),
	 * with a table PIECE in each, and loads it as the start does.
	 */
	static void split(int first, int second) throws Exception {
		CompassServer.start();
		String table = "CREATE TABLE PIECE (" + CompassServer.SYSTEM_COLUMNS + ", CONNECTION_CODE VARCHAR(64) NULL)";
		// CON-S1 and CON-S2 copy driver, host, port, account and template from CON0001 and differ
		// only in instance. Both therefore reach the same server, one in database compass and one
		// in compass_split.
		CompassServer.sql("DROP TABLE IF EXISTS compass.PIECE, compass_split.PIECE", table, table.replace("TABLE PIECE", "TABLE compass_split.PIECE"),
				"DELETE FROM RESOURCE_DECOMPOSING WHERE CODE = 'DCP-SPLIT'", "DELETE FROM RESOURCE_CONNECTION WHERE CODE LIKE 'CON-S_'",
				"INSERT INTO RESOURCE_DECOMPOSING (CODE, CONNECTION_ID) VALUES ('DCP-SPLIT', 'split')",
				"INSERT INTO RESOURCE_CONNECTION (CODE, CONNECTION_ID, DECOMPOSING_CODE, DRIVER, HOST, PORT, INSTANCE, ACCOUNT, ACCOUNT_PASSWORD,"
						+ " TEMPLATE) SELECT 'CON-S1', 'split', 'DCP-SPLIT', DRIVER, HOST, PORT, 'compass', ACCOUNT, ACCOUNT_PASSWORD, TEMPLATE"
						+ " FROM RESOURCE_CONNECTION WHERE CODE = 'CON0001'",
				"INSERT INTO RESOURCE_CONNECTION (CODE, CONNECTION_ID, DECOMPOSING_CODE, DRIVER, HOST, PORT, INSTANCE, ACCOUNT, ACCOUNT_PASSWORD,"
						+ " TEMPLATE) SELECT 'CON-S2', 'split', 'DCP-SPLIT', DRIVER, HOST, PORT, 'compass_split', ACCOUNT, ACCOUNT_PASSWORD, TEMPLATE"
						+ " FROM RESOURCE_CONNECTION WHERE CODE = 'CON0001'");
		// The first rows go to compass tagged CON-S1, and the rest go to compass_split tagged
		// CON-S2. split(2, 3) gives P0 and P1 in compass, and P2 to P4 in compass_split.
		for (int i = 0; i < first + second; i++) {
			CompassServer.sql("INSERT INTO " + (i < first ? "compass" : "compass_split") + ".PIECE (CODE, CONNECTION_CODE) VALUES ('P" + i + "', '"
					+ (i < first ? "CON-S1" : "CON-S2") + "')");
		}
		// Drops any PIECE resource cached under the split key by an earlier test before the
		// decomposings load again.
		DispersedBasis.connectionResources.remove(DispersedBasis.getConnectionResourceId("split_0.0.0", "PIECE"));
		DispersedBasis.loadResourceDecomposings();
	}

	@Test
	public void searchGathersTheRowsOfBothConnections() throws Exception {
		split(2, 3);
		// Registers catalog piece.search.view of buddle shop, which reads PIECE through identifier
		// split with the search operation.
		CompassServer.catalog("shop", "piece.search.view", "DB", "split", "PIECE", "search");
		String found = CompassServer.text(CompassServer.get("/start?buddle.norvono=shop&catalog.norvono=piece.search.view", null), "UTF-8");
		// All five codes must appear: two stored through CON-S1 and three through CON-S2.
		for (int i = 0; i < 5; i++) {
			assertTrue(found, found.contains("<code>P" + i + "</code>"));
		}
	}

	@Test
	public void aConditionWithItsOwnConnectionIsRemovedThereAlone() throws Exception {
		split(0, 1);
		// split(0, 1) put P0 in compass_split. This second P0 in compass also says CON-S2, so the
		// condition names CON-S2 while remove is handed the CON-S1 connection.
		CompassServer.sql("INSERT INTO compass.PIECE (CODE, CONNECTION_CODE) VALUES ('P0', 'CON-S2')");
		Map<String, Connection> connections = new HashMap<String, Connection>();
		DBSource source = DBSource.getInstance();
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("CODE", "P0");
		condition.put("CONNECTION_CODE", "CON-S2");
		List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
		conditions.add(condition);
		try {
			source.remove("split", source.getConnection(connections, "split", "PIECE", "CON-S1"), "PIECE", conditions, " AND ", null, connections);
			source.commitConnections(connections);
		} finally {
			source.closeConnections(connections);
		}
		// Only the copy in compass_split, on the connection the condition names, is deleted. The
		// copy in compass, reached through CON-S1, stays.
		assertEquals("0", CompassServer.query("SELECT COUNT(*) FROM compass_split.PIECE"));
		assertEquals("1", CompassServer.query("SELECT COUNT(*) FROM compass.PIECE"));
	}

	@Test
	public void equilibraterMovesRowsToTheEmptierConnection() throws Exception {
		// split(6, 0) puts all six rows in compass. Moving EQUILIBRATE_NUMBER 3 of them to CON-S2
		// leaves three in each database.
		split(6, 0);
		Map<String, Object> work = new HashMap<String, Object>();
		work.put("CONNECTION_ID", "split");
		work.put("RESOURCE_NAME", "PIECE");
		work.put("CONNECTION_CODE_FROM", "CON-S1");
		work.put("CONNECTION_CODE_TO", "CON-S2");
		work.put("EQUILIBRATE_NUMBER", "3");
		work.put("EQUILIBRATE_OFFSET", "1");
		work.put("RESOURCE_SEQUENCE", "1");
		work.put("THREAD_PROCESS_NUMBER", "1");
		work.put("THREAD_PROCESS_SEQUENCE", "1");
		new ResourceEquilibrater().process(work);
		assertEquals("3", CompassServer.query("SELECT COUNT(*) FROM compass_split.PIECE"));
		assertEquals("3", CompassServer.query("SELECT COUNT(*) FROM compass.PIECE"));
	}
}
