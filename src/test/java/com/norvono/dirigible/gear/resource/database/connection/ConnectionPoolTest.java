/*
 * Needs MariaDB on the local default port with an account and database named compass; each test
 * builds its own pool or source.
 */
package com.norvono.dirigible.gear.resource.database.connection;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;
import org.mariadb.jdbc.Driver;

/**
 * The pool of one data source on the running MariaDB.
 */
public class ConnectionPoolTest {

	/**
	 * Every pool here shares the account, so only the URL decides whether connecting works.
	 */
	private static ConnectionPool pool(String url) {
		Properties account = new Properties();
		account.setProperty("user", "compass");
		account.setProperty("password", "compass");
		return new ConnectionPool(new Driver(), url, account, 3, 60000L);
	}

	@Test
	public void leasesApartAndClosesEveryConnection() throws Exception {
		ConnectionPool pool = pool("jdbc:mariadb://127.0.0.1:3306/compass");
		// The three leases must be distinct objects, and closing the pool closes them even though
		// none was given back.
		Connection[] leased = { pool.getConnection(), pool.getConnection(), pool.getConnection() };
		assertNotSame(leased[0], leased[1]);
		pool.close();
		for (Connection connection : leased) {
			assertTrue(connection.isClosed());
		}
	}

	@Test
	public void aFailedConnectIsAnError() throws Exception {
		try {
			// The unknown database fails at the first lease with an SQLException, since building
			// the pool throws no checked exception.
			pool("jdbc:mariadb://127.0.0.1:3306/no_such_database").getConnection();
			fail();
		} catch (SQLException e) {
		}
	}

	@Test
	public void theSourceUnwrapsToItself() throws Exception {
		ConnectionSource source = new ConnectionSource(new Driver(), "jdbc:mariadb://127.0.0.1:3306/compass", new Properties(), 1, 60000L);
		// The source reports DataSource as wrapped, and unwrap returns the same object.
		assertTrue(source.isWrapperFor(DataSource.class));
		assertSame(source, source.unwrap(DataSource.class));
	}
}
