/*
 * Drives catalogs end to end over HTTP. Most tests create their tables, files or catalog rows
 * through CompassServer and reload what the server caches. They then call /start, or /s for the
 * peer catalogs, and check both the returned page and the stored data. The helpers start and page
 * build each request from a buddle id, a catalog id and an extra query string; page also demands
 * status 200. The helper code pulls a record code out of a page so later calls can target that
 * record. Tests that change shared settings, such as conf/parameter.properties or the register
 * file, put them back in finally blocks.
 */
package com.norvono.compass.buddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.bridge.PermissionValidator;
import com.norvono.dirigible.bridge.SecrecyValidator;
import com.norvono.dirigible.bridge.SecretValidator;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.security.Mechanism;
import com.norvono.dirigible.module.DBScheduler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The data catalogs through the running web application, over rows and tables the test makes.
 */
public class DataCatalogTest {

	/**
	 * The query argument is appended as it is, so it must be empty or begin with "&"; callers read
	 * the status code at index 0 of the returned array and pass the array to CompassServer.text
	 * for the body.
	 */
	private static Object[] start(String buddle, String catalog, String query) throws Exception {
		return CompassServer.get("/start?buddle.norvono=" + buddle + "&catalog.norvono=" + catalog + query, null);
	}

	/**
	 * The body text is the assertion message, so a wrong status shows what the server answered and
	 * not only the number.
	 */
	private static String page(String buddle, String catalog, String query) throws Exception {
		Object[] response = start(buddle, catalog, query);
		String text = CompassServer.text(response, "UTF-8");
		assertEquals(text, 200, response[0]);
		return text;
	}

	@Test
	public void dbCatalogBuildsSearchesModifiesCastsBackAndRemoves() throws Exception {
		// GOODS_H is created LIKE GOODS so it has the same columns; the modify step below finds
		// the old row there.
		CompassServer.sql("DROP TABLE IF EXISTS GOODS, GOODS_H",
				"CREATE TABLE GOODS (" + CompassServer.SYSTEM_COLUMNS + ", NAME VARCHAR(64) NOT NULL, AMOUNT INT NULL)",
				"CREATE TABLE GOODS_H LIKE GOODS");
		// One catalog per operation, all on the GOODS table of connection compass, each named
		// goods.<operation>.process.
		for (String operation : new String[] { "build", "search", "modify", "castback", "remove", "delete" }) {
			CompassServer.catalog("shop", "goods." + operation + ".process", "DB", "compass", "GOODS", operation);
		}
		// Two rows are built so that the paged search below has more matches than fit on one page.
		String apple = code(page("shop", "goods.build.process", "&NAME=apple&AMOUNT=3"));
		String pear = code(page("shop", "goods.build.process", "&NAME=pear&AMOUNT=5"));
		// Page 0 with one record per page: totalNumber counts every match (2), while only one
		// record.crest element comes back. Splitting on the tag yields one piece more than its
		// occurrences, so one record gives two pieces and 2 - 1 = 1.
		String firstPage = page("shop", "goods.search.process", "&pageNumber.norvono=0&recordNumber.norvono=1");
		assertTrue(firstPage, firstPage.contains("<totalNumber.norvono>2</totalNumber.norvono>"));
		assertEquals(1, firstPage.split("<record.crest>").length - 1);
		// Searching on NAME filters the rows: the pear code is listed and the apple code is not.
		String pears = page("shop", "goods.search.process", "&NAME=pear");
		assertTrue(pears.contains("<code>" + pear + "</code>") && !pears.contains("<code>" + apple + "</code>"));

		// Without CONNECTION_CODE the modify is refused with 417 and the message below; the same
		// request with CONNECTION_CODE then succeeds.
		Object[] missing = start("shop", "goods.modify.process", "&CODE=" + pear + "&NAME=plum");
		assertEquals(417, missing[0]);
		assertEquals("The data source is not supported.", CompassServer.text(missing, "UTF-8"));
		// AMOUNT is not sent, so it keeps its value 5 while NAME changes to plum.
		String modified = page("shop", "goods.modify.process", "&CONNECTION_CODE=CON0001&CODE=" + pear + "&NAME=plum");
		assertTrue(modified.contains("<name>plum</name><amount>5</amount>"));
		// The previous version, still named pear, sits in GOODS_H with IS_ACTIVE false, and its
		// code is what the modified row names in change_from.
		String history = CompassServer.query("SELECT CODE FROM GOODS_H WHERE NAME = 'pear' AND IS_ACTIVE = 'false'");
		assertTrue(modified.contains("<change_from>" + history + "</change_from>"));
		// Casting back to that history code brings the name pear back.
		assertTrue(page("shop", "goods.castback.process", "&CHANGE_FROM=" + history).contains("<name>pear</name>"));

		// remove only marks the row: it stays in GOODS with IS_ACTIVE false and drops out of
		// searches.
		page("shop", "goods.remove.process", "&CODE=" + pear);
		assertEquals("false", CompassServer.query("SELECT IS_ACTIVE FROM GOODS WHERE CODE = '" + pear + "'"));
		assertFalse(page("shop", "goods.search.process", "").contains("<code>" + pear + "</code>"));
		// delete takes the row out of the table, so the query finds nothing and returns null.
		page("shop", "goods.delete.process", "&CODE=" + apple);
		assertEquals(null, CompassServer.query("SELECT CODE FROM GOODS WHERE CODE = '" + apple + "'"));

		// the searches of one request without a session id, and a paged session past its last page, keep nothing
		CompassServer.catalog("shop", "goods.twice.view", "DB", "compass", "GOODS", "search");
		// An extra paged data entry at DATA_SEQUENCE 1 is written straight into CATALOG_DATA, so
		// one request to goods.twice.view runs two searches. The delete first lets the insert run
		// again on a later pass.
		CompassServer.sql("DELETE FROM CATALOG_DATA WHERE CODE = 'shop.goods.twice'", "INSERT INTO CATALOG_DATA (CODE, BUDDLE_ID, CATALOG_ID,"
				+ " DATA_SEQUENCE, DATA_TYPE, CONNECTION_ID, RESOURCE, OPERATION, IS_PAGED) VALUES ('shop.goods.twice', 'shop', 'goods.twice.view',"
				+ " 1, 'DB', 'compass', 'GOODS', 'search', 'true')");
		// The catalogs are reloaded so that the server works from the rows just written by SQL.
		CompassServer.reloadCatalogs();
		// fig is the only active row left, because apple was deleted and pear removed, so one
		// record per page gives a single page.
		page("shop", "goods.build.process", "&NAME=fig");
		// No SESSION_ID is sent here, so the two searches of this request have no session to be
		// kept under.
		page("shop", "goods.twice.view", "&pageNumber.norvono=0&recordNumber.norvono=1");
		// Pages 0, 1 and 2 under session paged: page 0 holds fig, and pages 1 and 2 lie past the
		// last page.
		for (int number = 0; number < 3; number++) {
			page("shop", "goods.search.process", "&SESSION_ID=paged&pageNumber.norvono=" + number + "&recordNumber.norvono=1");
		}
		// An empty string means none of the three session maps holds a key for this buddle.
		assertEquals("", sessionSearches());
	}

	/**
	 * Reads three private static maps of DBScheduler by reflection, passing null to get because
	 * the fields are static, and joins every key whose text contains ":shop:"; keys of other
	 * buddles add nothing.
	 */
	private static String sessionSearches() throws Exception {
		StringBuilder identifiers = new StringBuilder();
		for (String name : new String[] { "sessionSearchResults", "sessionSearchIndexes", "sessionSearchDistributes" }) {
			Field field = DBScheduler.class.getDeclaredField(name);
			field.setAccessible(true);
			for (Object identifier : ((Map<?, ?>) field.get(null)).keySet()) {
				identifiers.append(String.valueOf(identifier).contains(":shop:") ? identifier : "");
			}
		}
		return identifiers.toString();
	}

	/**
	 * The timeout fails the test if it does not finish within 60 seconds.
	 */
	@Test(timeout = 60000)
	public void dbCatalogRemovesRowsGroupedByTheirConnection() throws Exception {
		// TAG has no IS_ACTIVE column, and the check below finds the removed rows gone from the
		// table.
		CompassServer.sql("DROP TABLE IF EXISTS TAG", "CREATE TABLE TAG (CODE VARCHAR(64) NOT NULL PRIMARY KEY, NAME VARCHAR(64) NULL)",
				"INSERT INTO TAG VALUES ('t1', 'one'), ('t2', 'two'), ('t3', 'three')");
		CompassServer.catalog("shop", "tag.remove.process", "DB", "compass", "TAG", "remove");
		// With UNIQUE_FIELD CONNECTION_CODE.CODE, each value is a connection code and a row code
		// joined by a dot, and several values are separated by commas. Both rows given share
		// CON0001, so only t3 is left.
		CompassServer.sql("UPDATE CATALOG_DATA SET UNIQUE_FIELD = 'CONNECTION_CODE.CODE' WHERE CATALOG_ID = 'tag.remove.process'");
		CompassServer.reloadCatalogs();
		page("shop", "tag.remove.process", "&CONNECTION_CODE.CODE=CON0001.t1,CON0001.t2");
		assertEquals("t3", CompassServer.query("SELECT GROUP_CONCAT(CODE) FROM TAG"));
	}

	@Test
	public void metadataListsTablesAndColumns() throws Exception {
		CompassServer.catalog("shop", "structure.search.view", "DB", "compass", "METADATA", "structure");
		// Without RESOURCE the structure page lists tables, CATALOG_DATA among them; with
		// RESOURCE=CATALOG it lists that table's columns.
		assertTrue(page("shop", "structure.search.view", "&TYPE=DB&CONNECTION_ID=compass").contains("<name>CATALOG_DATA</name>"));
		assertTrue(page("shop", "structure.search.view", "&TYPE=DB&CONNECTION_ID=compass&RESOURCE=CATALOG").contains("<name>CATALOG_ID</name>"));
	}

	@Test
	public void xmlCatalogBuildsSearchesModifiesAndRemoves() throws Exception {
		// The XML resource is a file under the application home, and mkdirs creates its folders
		// when they do not exist yet.
		File file = new File(Environment.getApplicationHome(), "buddle/resource/shop/note.xml");
		file.getParentFile().mkdirs();
		// Each list in the resource element has eight comma-separated entries, one for each field
		// from CODE to TITLE.
		Files.write(file.toPath(), ("<notes><resource><name>note</name><remark>Notes</remark><type>NATANT</type>"
				+ "<child>CODE,IS_ACTIVE,CHANGE_FROM,CHANGE_INDEX,CHANGE_NUMBER,START_DATE,END_DATE,TITLE</child><childType>s,s,s,s,s,s,s,s</childType>"
				+ "<unique>0</unique><sort>7</sort><description>Code,Active,From,Index,Number,Start,End,Title</description><encoding></encoding>"
				+ "</resource><shop.note></shop.note></notes>").getBytes("UTF-8"));
		for (String operation : new String[] { "build", "search", "modify", "remove" }) {
			CompassServer.catalog("shop", "note." + operation + ".process", "XML", "shop", "note", operation);
		}
		// Every note catalog looks records up by CODE; the modify without CODE at the end fails on
		// this.
		CompassServer.sql("UPDATE CATALOG_DATA SET UNIQUE_FIELD = 'CODE' WHERE CATALOG_ID LIKE 'note.%'");
		CompassServer.reloadCatalogs();
		String note = code(page("shop", "note.build.process", "&TITLE=first"));
		assertTrue(page("shop", "note.search.process", "&TITLE=first").contains("<code>" + note + "</code>"));
		page("shop", "note.modify.process", "&CODE=" + note + "&TITLE=second");
		// The file is read back after the modify: it holds the new TITLE and a record with
		// IS_ACTIVE false.
		String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(stored, stored.contains("<TITLE>second</TITLE>") && stored.contains("<IS_ACTIVE>false</IS_ACTIVE>"));
		// The search for the new title still finds the same code.
		assertTrue(page("shop", "note.search.process", "&TITLE=second").contains("<code>" + note + "</code>"));
		page("shop", "note.remove.process", "&CODE=" + note);
		// removing it again leaves it removed
		start("shop", "note.remove.process", "&CODE=" + note);
		// After the two removes the search reports a total of 0.
		assertTrue(page("shop", "note.search.process", "").contains("<totalNumber.norvono>0</totalNumber.norvono>"));
		// No CODE is sent, so the unique value is empty and the request fails with 417.
		Object[] missing = start("shop", "note.modify.process", "&TITLE=third");
		assertEquals(417, missing[0]);
		assertEquals("The unique value is empty.", CompassServer.text(missing, "UTF-8"));
	}

	@Test
	public void hingeCatalogPostsToItsAddressAndPlacesTheAnswer() throws Exception {
		// Collects the bodies the hinge server receives, for the check at the end.
		StringBuilder posted = new StringBuilder();
		// Port 0 lets the system pick a free port; the real port is read back when the address row
		// is written.
		HttpServer hinge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hinge.createContext("/hinge", exchange -> {
			posted.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// The answer is encoded in GBK while the request body is read as UTF-8, so the page
			// check shows the answer came through with its characters intact.
			byte[] answer = "<answer>收到</answer>".getBytes("GBK");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		hinge.start();
		try {
			CompassServer.catalog("shop", "remote.search.view", "Hinge", "remote", "NOTE", "search");
			// The RESOURCE_DECOMPOSING row points connection remote at this server, and
			// loadResourceDecomposings loads it before the request.
			CompassServer.sql("DELETE FROM RESOURCE_DECOMPOSING WHERE CODE = 'DCP-HINGE'",
					"INSERT INTO RESOURCE_DECOMPOSING (CODE, CONNECTION_ID, HINGE_ADDRESS) VALUES ('DCP-HINGE', 'remote', 'http://127.0.0.1:"
							+ hinge.getAddress().getPort() + "/hinge')");
			DispersedBasis.loadResourceDecomposings();
			// GREETING is sent as percent-encoded UTF-8 and must reach the hinge server as the
			// characters checked below, in a form field named GREETING.
			assertTrue(page("shop", "remote.search.view", "&GREETING=hinged%E4%BD%A0").contains("<answer>收到</answer>"));
			assertTrue(posted.toString(), posted.toString().contains("name=\"GREETING\"") && posted.toString().contains("hinged你"));
		} finally {
			// stop(0) closes the server at once, so its port is released even when an assertion
			// failed.
			hinge.stop(0);
		}
	}

	@Test
	public void peerCatalogsAnswerPlainText() throws Exception {
		// Each peer catalog answers with three comma-separated values, the first being 0 in all
		// three cases here.
		assertEquals("0,127.0.0.1,0", peer("synergy.synchronize.process&t=1"));
		assertEquals("0,127.0.0.9,请清理", peer("synergy.clean.rule.process&ADDRESS=127.0.0.9&SYNCHRONIZE_TIME=1"));
		assertEquals("0,none,0", peer("registry.synchronize.process&OPERATION_NAME=remove&sessionId.norvono=none"));
		// an equilibrate call without its numbers is refused, not reported as started
		Object[] refused = CompassServer.get("/s?buddle.norvono=hinge&catalog.norvono=resource.equilibrate.call.process&CONNECTION_ID=split", null);
		assertFalse(CompassServer.text(refused, "UTF-8"), CompassServer.text(refused, "UTF-8").contains("已开始"));
	}

	@Test
	public void quotesFillParametersAndStoreUploads() throws Exception {
		CompassServer.sql("DROP TABLE IF EXISTS PARCEL, PARCEL_H", "CREATE TABLE PARCEL (" + CompassServer.SYSTEM_COLUMNS + ", AMOUNT INT NULL, TOTAL INT NULL,"
				+ " FILE_NAME VARCHAR(255) NULL)", "CREATE TABLE PARCEL_H LIKE PARCEL");
		CompassServer.catalog("shop", "parcel.build.process", "DB", "compass", "PARCEL", "build");
		CompassServer.catalog("shop", "register.upload.process", "DB", "compass", "PARCEL", "upload");
		// Three quotes: Q1 fills TOTAL from the expression AMOUNT*2, Q2 fills FILE_NAME through an
		// upload process class, and Q3 handles the register upload. The delete clears earlier rows
		// of this buddle first.
		CompassServer.sql("DELETE FROM DATA_QUOTE WHERE DATA_CODE LIKE 'shop.%'",
				"INSERT INTO DATA_QUOTE (CODE, DATA_CODE, PARAMETER_NAME, EXPRESSION, PROCESS_CLASS) VALUES"
						+ " ('Q1', 'shop.parcel.build.process', 'TOTAL', 'AMOUNT*2', NULL),"
						+ " ('Q2', 'shop.parcel.build.process', 'FILE_NAME', NULL, 'com.norvono.compass.processor.quote.BuddleUpload'),"
						+ " ('Q3', 'shop.register.upload.process', 'REGISTER', NULL, 'com.norvono.compass.processor.quote.RegisterUpload')");
		// Quotes are reloaded from DATA_QUOTE so that the server uses the rows just inserted.
		CompassServer.reload("DATA_QUOTE", "DATA_CODE", "");

		File buddle = new File(Environment.getApplicationHome(), "parcel.buddle");
		try {
			// A multipart upload: the file parcel.buddle with content packed, plus the field pairs
			// after it. AMOUNT 4 gives TOTAL 4 * 2 = 8.
			Object[] built = CompassServer.upload("/start", "parcel.buddle", "packed".getBytes("UTF-8"), "buddle.norvono", "shop",
					"catalog.norvono", "parcel.build.process", "AMOUNT", "4");
			String page = CompassServer.text(built, "UTF-8");
			assertTrue(page, page.contains("<total>8</total>") && page.contains("<file_name>parcel.buddle</file_name>"));
			// The uploaded bytes land unchanged in parcel.buddle under the application home, and
			// the finally removes that file.
			assertEquals("packed", new String(Files.readAllBytes(buddle.toPath()), "UTF-8"));
		} finally {
			buddle.delete();
		}

		// The register upload writes into the file Mechanism names; the content here is plain
		// text, and isRegisted stays false.
		File register = Mechanism.getRegisterFile();
		CompassServer.upload("/start", "register.key", "not a key".getBytes("UTF-8"), "buddle.norvono", "shop", "catalog.norvono",
				"register.upload.process");
		try {
			assertEquals("not a key", new String(Files.readAllBytes(register.toPath()), "UTF-8"));
			assertFalse(Mechanism.isRegisted());
		} finally {
			register.delete();
		}
	}

	/**
	 * Refuses every operation on the record "closed".
	 */
	public static class ClosedRecordValidator implements PermissionValidator {
		public boolean validate(String buddleId, String catalogId, String account, String resource, String recordCode, String operation) {
			// Any other code is allowed, null included, since equals on the literal returns false
			// for null.
			return !"closed".equals(recordCode);
		}
	}

	/**
	 * Lets nobody change a record.
	 */
	public static class LockedValidator implements SecretValidator {
		public boolean validate(String resource, Map<String, Object> parameters, String account, List<String> owners, Object[] record) {
			return false;
		}
	}

	/**
	 * Gives every record secrecy 3.
	 */
	public static class ThirdSecrecyValidator implements SecrecyValidator {
		public int validate(String buddleId, String catalogId, String account, String resource, Map<String, Object> parameters, Object[] record,
				int organizationCodeFieldIndex) {
			return 3;
		}
	}

	@Test
	public void validatorsRunWhereTheyAreNamed() throws Exception {
		// checked.search.view searches the CATALOG table itself, so it has rows to return without
		// any extra data.
		CompassServer.catalog("shop", "checked.search.view", "DB", "compass", "CATALOG", "search");
		// The permission flag is set on both the CATALOG row and the CATALOG_DATA row of the
		// checked catalog.
		CompassServer.sql("UPDATE CATALOG SET IS_PERMISSION = 'true' WHERE CODE = 'shop.checked.search.view'",
				"UPDATE CATALOG_DATA SET IS_PERMISSION = 'true' WHERE CODE = 'shop.checked.search.view'",
				// an entry with no operation object comes first, and is passed over
				"DELETE FROM CATALOG_DATA WHERE CODE = 'shop.checked.empty'", "INSERT INTO CATALOG_DATA (CODE, BUDDLE_ID, CATALOG_ID, DATA_SEQUENCE,"
						+ " DATA_TYPE) VALUES ('shop.checked.empty', 'shop', 'checked.search.view', -1, 'DB')");
		CompassServer.reloadCatalogs();
		CompassServer.sql("DROP TABLE IF EXISTS MEMO, MEMO_H", "CREATE TABLE MEMO (" + CompassServer.SYSTEM_COLUMNS + ", NAME VARCHAR(64) NULL)",
				"CREATE TABLE MEMO_H LIKE MEMO");
		CompassServer.catalog("shop", "memo.build.process", "DB", "compass", "MEMO", "build");
		CompassServer.catalog("shop", "memo.modify.process", "DB", "compass", "MEMO", "modify");
		CompassServer.catalog("shop", "memo.search.view", "DB", "compass", "MEMO", "search");
		// The memo is built before any validator is configured, so this write goes through.
		String memo = code(page("shop", "memo.build.process", "&NAME=first"));
		// With no validator classes set yet, even the closed record is shown, at secrecy 1.
		String closed = page("shop", "checked.search.view", "&organization_record_code=closed");
		assertTrue(closed.contains("<compass.catalog>") && closed.contains("<secrecy>1</secrecy>"));

		File parameters = new File(Environment.getApplicationHome(), "conf/parameter.properties");
		// The original bytes are kept so the finally can restore the file exactly.
		byte[] original = Files.readAllBytes(parameters.toPath());
		try {
			// Each of the three keys gets its validator class name inserted right after its equals
			// sign.
			Files.write(parameters.toPath(), new String(original, "UTF-8")
					.replace("PERMISSION_VALIDATION_CLASS=", "PERMISSION_VALIDATION_CLASS=" + ClosedRecordValidator.class.getName())
					.replace("SECRET_VALIDATION_CLASS=", "SECRET_VALIDATION_CLASS=" + LockedValidator.class.getName())
					.replace("SECRECY_VALIDATION_CLASS=", "SECRECY_VALIDATION_CLASS=" + ThirdSecrecyValidator.class.getName()).getBytes("UTF-8"));
			// Sets the modification time two seconds ahead of now, so the file counts as newer
			// than any earlier write.
			parameters.setLastModified(System.currentTimeMillis() + 2000);
			// The permission validator now refuses the closed record, and the catalog element is
			// gone from the page.
			assertFalse(page("shop", "checked.search.view", "&organization_record_code=closed").contains("<compass.catalog>"));
			// An open record passes the permission check and the catalog shows, but no
			// record.crest element comes back.
			String open = page("shop", "checked.search.view", "&organization_record_code=open");
			assertTrue(open.contains("<compass.catalog>") && !open.contains("<record.crest>"));
			assertTrue(page("shop", "memo.search.view", "").contains("<secrecy>3</secrecy>"));
			// The modify still answers 200, since page checks that, yet LockedValidator keeps the
			// stored name as first.
			page("shop", "memo.modify.process", "&CONNECTION_CODE=CON0001&CODE=" + memo + "&NAME=second");
			assertEquals("first", CompassServer.query("SELECT NAME FROM MEMO WHERE CODE = '" + memo + "'"));
		} finally {
			Files.write(parameters.toPath(), original);
			// Four seconds ahead is later than the two-second stamp above, so the restored file
			// counts as newer again.
			parameters.setLastModified(System.currentTimeMillis() + 4000);
		}
	}

	private static String peer(String catalog) throws Exception {
		// Peer catalogs are called on /s rather than /start and must answer 200.
		Object[] response = CompassServer.get("/s?buddle.norvono=hinge&catalog.norvono=" + catalog, null);
		assertEquals(200, response[0]);
		return CompassServer.text(response, "UTF-8");
	}

	private static String code(String page) {
		// 6 is the length of "<code>". Only the first element is taken; a page without one makes
		// indexOf return -1, and substring throws.
		return page.substring(page.indexOf("<code>") + 6, page.indexOf("</code>"));
	}
}
