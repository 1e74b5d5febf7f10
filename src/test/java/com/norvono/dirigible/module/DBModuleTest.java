/*
 * Checks that DBScheduler.modify keeps a history row and a change count for item I2. Before each
 * test, DBSourceTest.createItems sets up the items and is given the connection map that the
 * after-step closes. rename runs a search, a modify and a commit, then searches again, so each
 * test reads back the committed state.
 */
package com.norvono.dirigible.module;

import static org.junit.Assert.assertEquals;

import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.db.DBSourceTest;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBModuleTest {

	private Map<String, Connection> connections = new HashMap<String, Connection>();

	private DBSource source = DBSource.getInstance();

	private Connection connection;

	@Before
	public void createItems() throws Exception {
		connection = DBSourceTest.createItems(connections);
	}

	@After
	public void closeConnections() {
		source.closeConnections(connections);
	}

	/**
	 * Renames I2 through the scheduler's modify, and returns its record as it then stands.
	 */
	private Object[] rename(String name) throws Exception {
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("CODE", "I2");
		// The record as it stood before the change is what modify receives as its last argument.
		List<Object[]> old = (List<Object[]>) source.search("admin", null, null, DBSourceTest.COMPASS, connection, "CON0001", "ITEM", null,
				condition, false)[0];
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("NAME", name);
		// The empty map and the rows built from value and condition set the new NAME and pick I2
		// by CODE.
		DBScheduler.getInstance().modify(DBSourceTest.COMPASS, "CON0001", connection, "ITEM", "admin", null, null, new HashMap<String, Object>(),
				DBSourceTest.rows(value), DBSourceTest.rows(condition), null, old);
		source.commitConnections(connections);
		return ((List<Object[]>) source.search("admin", null, null, DBSourceTest.COMPASS, connection, "CON0001", "ITEM", null,
				condition, false)[0]).get(0);
	}

	@Test
	public void modifyKeepsTheOldRecordInHistory() throws Exception {
		Object[] current = rename("renamed");
		List<Object[]> history = (List<Object[]>) source.search("admin", null, null, DBSourceTest.COMPASS, connection, "CON0001", "ITEM_H",
				null, false)[0];
		assertEquals(1, history.size());
		assertEquals("name I2", history.get(0)[11]);
		assertEquals("false", history.get(0)[1]);
		assertEquals(history.get(0)[0], current[2]);
		assertEquals(1, current[4]);
		assertEquals("renamed", current[11]);
	}

	@Test
	public void changeNumberCountsWhereverItStands() throws Exception {
		try (Statement statement = connection.createStatement()) {
			for (String table : new String[] { "ITEM", "ITEM_H" }) {
				// Moves CHANGE_NUMBER to follow CHANGE_FROM in both tables, so its column position
				// differs from the one the first test reads.
				statement.execute("ALTER TABLE " + table + " MODIFY CHANGE_NUMBER INT NOT NULL DEFAULT 0 AFTER CHANGE_FROM");
			}
		}
		// flush follows the ALTER so the source does not keep working from the column layout it
		// held before.
		source.flush();
		rename("once");
		// After two modifies the count is 2, read at index 3 instead of index 4, where the first
		// test reads it.
		assertEquals(2, rename("twice")[3]);
	}
}
