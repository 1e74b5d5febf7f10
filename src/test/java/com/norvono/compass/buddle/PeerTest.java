/*
 * Runs this program and a second one, in a JVM of its own on another local address, against one
 * database to check how they share work. Before the class, the SHARE table gets six rows under a
 * distributed resource definition, and only this program's SYNERGY row is kept. The peer is then
 * started and synergy reloaded so both members are known. After the class the peer process is
 * ended and the definition removed. Tests read the static state of DispersedSynergy,
 * DispersedResource and DispersedBasis directly and reach the peer through peerApplication.
 */
package com.norvono.compass.buddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This test's program and a peer started in a JVM of its own on 127.0.0.2, one database.
 */
public class PeerTest {

	private static final String PEER = "127.0.0.2";

	private static Process peer;

	private static String self;

	private static String peerApplication;

	@BeforeClass
	public static void startThePeer() throws Exception {
		CompassServer.start();
		self = InetAddress.getLocalHost().getHostAddress();
		String share = "CREATE TABLE SHARE (" + CompassServer.SYSTEM_COLUMNS + ", ADDRESS VARCHAR(64) NULL)";
		// The DELETE on SYNERGY leaves only this program's row, so the peer is the one other
		// member once it registers.
		CompassServer.sql("DROP TABLE IF EXISTS SHARE", share, "DELETE FROM RESOURCE_DEFINITION WHERE CODE = 'RDF-SHARE'",
				"INSERT INTO RESOURCE_DEFINITION (CODE, CONNECTION_ID, RESOURCE_NAME, INDEX_FIELD, IS_LOAD, LOAD_MODE) VALUES"
						+ " ('RDF-SHARE', 'compass', 'SHARE', 'CODE', 'true', 'distributed')",
				"INSERT INTO SHARE (CODE) VALUES ('S1'), ('S2'), ('S3'), ('S4'), ('S5'), ('S6')",
				"DELETE FROM SYNERGY WHERE ADDRESS NOT IN ('" + self + "')");
		BackgroundTest.split(6, 0);
		peer = CompassServer.startPeer(PEER);
		// The peer serves the same application, so its base address is this one with the host
		// replaced by PEER.
		peerApplication = CompassServer.start().replace(self, PEER);
		// as the synergy schedule does on its next pass
		DispersedSynergy.loadSynergy();
	}

	@AfterClass
	public static void stopThePeer() throws Exception {
		if (peer != null) {
			peer.destroy();
			// waitFor blocks until the process has ended, so the next class does not meet a
			// running peer.
			peer.waitFor();
		}
		CompassServer.sql("DELETE FROM RESOURCE_DEFINITION WHERE CODE = 'RDF-SHARE'");
	}

	private static String peerCatalog(String catalog) throws Exception {
		return CompassServer.text(CompassServer.get(peerApplication, "/s?buddle.norvono=hinge&catalog.norvono=" + catalog, null), "UTF-8");
	}

	@Test
	public void synergyKeepsThePeerThatAnswers() throws Exception {
		assertTrue(CompassServer.query("SELECT CODE FROM SYNERGY WHERE ADDRESS = '" + PEER + "'") != null);
		// A row for an address where no program runs, with an old refresh time.
		CompassServer.sql("INSERT INTO SYNERGY (CODE, ADDRESS, REFRESH_TIME) VALUES ('SYN-GONE', '127.0.0.3', '2026-01-01 00:00:00')");
		// Reloading keeps the peer that answers, drops the silent address from the map and deletes
		// its row.
		DispersedSynergy.loadSynergy();
		assertTrue(DispersedSynergy.synergies.containsKey(PEER));
		assertFalse(DispersedSynergy.synergies.containsKey("127.0.0.3"));
		assertEquals(null, CompassServer.query("SELECT CODE FROM SYNERGY WHERE CODE = 'SYN-GONE'"));
	}

	@Test
	public void aGonePeerIsDroppedAndItsRowsReleased() throws Exception {
		CompassServer.sql("INSERT INTO SHARE (CODE, ADDRESS) VALUES ('T1', '127.0.0.3')");
		DispersedBasis.loadResourceDefinitions();
		// The gone member is put straight into the map, so synchronizeSynergy has it to check.
		DispersedSynergy.synergies.put("127.0.0.3", new Object[] { "SYN-GONE", "127.0.0.3", "2026-01-01 00:00:00" });
		DispersedSynergy.synchronizeSynergy();
		assertFalse(DispersedSynergy.synergies.containsKey("127.0.0.3"));
		assertTrue(DispersedSynergy.synergies.containsKey(PEER));
		// Its rows are released: the ADDRESS of T1 becomes an empty string, not null.
		assertEquals("", CompassServer.query("SELECT ADDRESS FROM SHARE WHERE CODE = 'T1'"));
	}

	@Test
	public void sequencesShareTheDistributedRows() throws Exception {
		// This program is the first of two members.
		assertEquals(1, DispersedResource.resourceSequence);
		assertEquals(2, DispersedResource.maxResourceSequence);
		DispersedBasis.loadResourceDefinitions();
		DispersedResource.loadResource("distributed", "CODE", "", "compass", "SHARE", 1, 1, false);
		// With two members, rows alternate by CODE: S1, S3 and S5 go to this program, and S2, S4
		// and S6 go to the peer.
		assertEquals(self + " " + PEER + " " + self + " " + PEER + " " + self + " " + PEER,
				CompassServer.query("SELECT GROUP_CONCAT(ADDRESS ORDER BY CODE SEPARATOR ' ') FROM SHARE WHERE CODE LIKE 'S%'"));
	}

	@Test
	public void aWriteReachesThePeersRecords() throws Exception {
		CompassServer.catalog("peer", "language.build.process", "DB", "compass", "LANGUAGE", "build");
		CompassServer.sql("DELETE FROM LANGUAGE WHERE LANGUAGE_TAG = 'fr'");
		CompassServer.get("/start?buddle.norvono=peer&catalog.norvono=language.build.process&LANGUAGE_TAG=fr&ENCODING=ISO-8859-1&LANGUAGE=en", null);
		String charset = null;
		// Polls the peer up to 50 times, 100 ms apart (about five seconds), until its page for
		// language fr comes in ISO-8859-1. The regex drops everything up to charset=.
		for (int i = 0; i < 50 && !"iso-8859-1".equals(charset); i++) {
			Thread.sleep(100);
			Object[] page = CompassServer.get(peerApplication, "/start?buddle.norvono=hinge&catalog.norvono=index.search.view", "fr");
			charset = String.valueOf(page[1]).toLowerCase().replaceAll(".*charset=", "");
		}
		assertEquals("iso-8859-1", charset);
	}

	@Test
	public void equilibrateCallStartsThePeersWork() throws Exception {
		DispersedBasis.equilibrateResourceCall("split", "PIECE", "CON-S1", "CON-S2", 6, 3);
		// Waits for up to 100 polls of 100 ms until the first rows reach compass_split.PIECE.
		for (int i = 0; i < 100 && "0".equals(CompassServer.query("SELECT COUNT(*) FROM compass_split.PIECE")); i++) {
			Thread.sleep(100);
		}
		assertTrue(Integer.parseInt(CompassServer.query("SELECT COUNT(*) FROM compass_split.PIECE")) > 0);
		// Rows move without being lost or doubled: the two schemas together still hold 6.
		assertEquals("6", CompassServer.query("SELECT (SELECT COUNT(*) FROM compass.PIECE) + (SELECT COUNT(*) FROM compass_split.PIECE)"));
	}

	@Test
	public void registryOfThePeerIsSearchedAndDeregistered() throws Exception {
		String logon = "/start?buddle.norvono=hinge&catalog.norvono=logon.build.process&account.norvono=admin&password.norvono=universal";
		assertEquals(200, CompassServer.get(peerApplication, logon, null)[0]);
		String session = null;
		// The last cookie for the peer wins. The regex cuts its final dot and what follows,
		// leaving the session id.
		for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(new URI(peerApplication))) {
			session = cookie.getValue().replaceAll("\\.[^.]*$", "");
		}
		// The search answer is Base64 and decodes to text holding the account of the logged-on
		// session.
		String content = new String(Base64.decodeBase64(peerCatalog("registry.synchronize.process&OPERATION_NAME=search&sessionId.norvono=" + session)), "UTF-8");
		assertTrue(content, content.contains("account.norvono=admin"));
		assertEquals("0," + session + ",0", peerCatalog("registry.synchronize.process&OPERATION_NAME=remove&sessionId.norvono=" + session));
		// Once the session is removed, the peer refuses a backup, which it allows a logged-on
		// manager.
		assertEquals(417, CompassServer.get(peerApplication, "/start?buddle.norvono=hinge&catalog.norvono=backup.build.process", null)[0]);
	}
}
