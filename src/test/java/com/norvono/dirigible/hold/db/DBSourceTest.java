/*
 * Each test starts from ITEM holding I1, I2 and I3, built and committed through DBSource on the
 * connection kept in the test's map, and the map is closed after every test. The search helper
 * fixes every argument of DBSource.search except conditions, relation, page and size, and it
 * returns the record list. Fields come back in column order, so NAME is read at 11, AMOUNT at 12
 * and PICTURE at 13.
 */
package com.norvono.dirigible.hold.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.resource.database.connection.BaseConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DBSource on the running MariaDB, on a table ITEM of the system database (CODE, IS_ACTIVE,
 * CHANGE_FROM, CHANGE_INDEX, CHANGE_NUMBER, ..., END_DATE, NAME, AMOUNT, PICTURE) and its
 * history ITEM_H, made anew for each test.
 */
public class DBSourceTest {

	public static final String COMPASS = "compass";

	/**
	 * Holds the connections DBSource hands out for one test; closeConnections empties it.
	 */
	private Map<String, Connection> connections = new HashMap<String, Connection>();

	private DBSource source = DBSource.getInstance();

	private Connection connection;

	@Before
	public void createItems() throws Exception {
		connection = createItems(connections);
	}

	/**
	 * Makes ITEM and ITEM_H anew, with the items I1, I2 and I3, on the connection it returns.
	 */
	public static Connection createItems(Map<String, Connection> connections) throws Exception {
		DBSource source = DBSource.getInstance();
		Connection connection = source.getConnection(connections, COMPASS, "ITEM", null);
		try (Statement statement = connection.createStatement()) {
			// Both tables are dropped first, so every test sees the same three rows whatever an
			// earlier test changed.
			statement.execute("DROP TABLE IF EXISTS ITEM, ITEM_H");
			statement.execute("CREATE TABLE ITEM (CODE VARCHAR(64) NOT NULL PRIMARY KEY, IS_ACTIVE VARCHAR(5) NOT NULL DEFAULT 'true',"
					+ " CHANGE_FROM VARCHAR(64) NULL, CHANGE_INDEX INT NOT NULL DEFAULT 0, CHANGE_NUMBER INT NOT NULL DEFAULT 0,"
					+ " SECRET INT NOT NULL DEFAULT 0, SECRECY INT NOT NULL DEFAULT 0, BUILDER VARCHAR(64) NULL, OWNER VARCHAR(64) NULL,"
					+ " START_DATE VARCHAR(32) NOT NULL DEFAULT '0', END_DATE VARCHAR(32) NOT NULL DEFAULT '0',"
					+ " NAME VARCHAR(64) NULL, AMOUNT INT NULL, PICTURE BLOB NULL)");
			statement.execute("CREATE TABLE ITEM_H LIKE ITEM");
		}
		source.flush();
		for (String code : new String[] { "I1", "I2", "I3" }) {
			// Each call builds one row with CODE, NAME and AMOUNT; the other columns take their
			// defaults.
			source.build(COMPASS, "ITEM", "CON0001", connection, rows(item(code, "name " + code)));
		}
		source.commitConnections(connections);
		return connection;
	}

	@After
	public void closeConnections() {
		source.closeConnections(connections);
	}

	public static Map<String, Object> item(String code, String name) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("CODE", code);
		item.put("NAME", name);
		// AMOUNT goes in as the text "7" and comes back from the INT column as 7.
		item.put("AMOUNT", "7");
		return item;
	}

	public static List<Map<String, Object>> rows(Map<String, Object> row) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(row);
		return rows;
	}

	private List<Object[]> search(Map<String, Object> conditions, String relation, int page, int size, Object[] result) throws Exception {
		Object[] found = source.search(null, null, "compass_0.0.0", "ITEM", connection, "CON0001", new HashMap<String, Object>(), page, size, "0",
				"0", null, conditions, relation, " AND ", false, "", "", new String[] { "CODE" }, false, false, false, "compass.ITEM");
		// Copies the whole result so a caller can read slots other than 0, such as the total count
		// in slot 6.
		if (result != null) {
			System.arraycopy(found, 0, result, 0, found.length);
		}
		return (List<Object[]>) found[0];
	}

	private static String codes(List<Object[]> records) {
		StringBuilder codes = new StringBuilder();
		for (Object[] record : records) {
			codes.append(record[0]).append(" ");
		}
		return codes.toString().trim();
	}

	@Test
	public void searchesPageByPage() throws Exception {
		Object[] result = new Object[10];
		// Pages start at 0: with size 2, page 1 holds only I3, a page past the end gives the last
		// page, and size 0 returns every row.
		assertEquals("I3", codes(search(null, " AND ", 1, 2, result)));
		assertEquals(3, result[6]);
		assertEquals("I1 I2", codes(search(null, " AND ", 0, 2, null)));
		assertEquals("I3", codes(search(null, " AND ", 9, 2, null)));
		assertEquals("I1 I2 I3", codes(search(null, " AND ", 0, 0, null)));
	}

	@Test(expected = SQLException.class)
	public void aFailingQueryIsAnError() throws Exception {
		// A query given as text replaces the built one, and its failure surfaces as an
		// SQLException.
		source.search(null, null, "compass_0.0.0", "ITEM", connection, "CON0001", new HashMap<String, Object>(), 0, 0, "0", "0",
				"SELECT * FROM NO_SUCH_TABLE", null, " AND ", " AND ", false, "", "", new String[] { "CODE" }, false, false, false, "compass.ITEM");
	}

	@Test
	public void conditionTakesSeveralValues() throws Exception {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("CODE", "I1,I3");
		// A comma-separated value matches any of its codes.
		assertEquals("I1 I3", codes(search(conditions, " OR ", 0, 0, null)));
		conditions.put("NAME", "name I3");
		// Adding NAME narrows the result to I3, so separate fields are joined by the fixed AND
		// while OR joins the listed codes.
		assertEquals("I3", codes(search(conditions, " OR ", 0, 0, null)));
	}

	@Test
	public void modifiesAndRemoves() throws Exception {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("NAME", "renamed");
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("CODE", "I2");
		// The single value row applies where the single condition row matches, renaming I2.
		source.modify(COMPASS, connection, "ITEM", rows(value), rows(condition), " AND ", null);
		source.remove(COMPASS, connection, "ITEM", rows(item("I1", "name I1")), " AND ", null, connections);
		source.commitConnections(connections);
		List<Object[]> records = search(null, " AND ", 0, 0, null);
		assertEquals("I2 I3", codes(records));
		// I2 is now first; index 11 is NAME, after the eleven columns from CODE to END_DATE.
		assertEquals("renamed", records.get(0)[11]);
		assertEquals(7, records.get(0)[12]);
	}

	@Test
	public void keepsBinaryColumns() throws Exception {
		byte[] picture = new byte[] { 0, 1, (byte) 0xff, 'x' };
		Map<String, Object> item = item("I4", "picture");
		// The binary column is given as Base64 text and read back as Base64 text in slot 13; the
		// bytes 0 and 0xff check that nothing is lost.
		item.put("PICTURE", new String(Base64.encodeBase64(picture), "UTF-8"));
		source.build(COMPASS, "ITEM", "CON0001", connection, rows(item));
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("CODE", "I4");
		Object[] record = search(condition, " AND ", 0, 0, null).get(0);
		assertEquals(Arrays.toString(picture), Arrays.toString(Base64.decodeBase64(String.valueOf(record[13]).getBytes("UTF-8"))));
	}

	@Test
	public void poolGivesConnectionsBackAndReusesThem() throws Exception {
		// The same map gives back the connection it already holds.
		assertSame(connection, source.getConnection(connections, COMPASS, "ITEM", null));
		source.closeConnections(connections);
		assertTrue(connections.isEmpty());
		// After closing, the map is empty and the connection can be leased again; once its lease
		// has expired, the pool hands out that same object.
		assertTrue(((BaseConnection) connection).lease());
		((BaseConnection) connection).expireLease();
		assertSame(connection, source.getConnection(connections, COMPASS, "ITEM", null));
	}
}
