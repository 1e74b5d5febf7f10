package com.norvono.compass.buddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The data catalogs through the running web application, over rows and tables the test makes.
 */
public class DataCatalogTest {

	private static Object[] start(String buddle, String catalog, String query) throws Exception {
		return CompassServer.get("/start?buddle.norvono=" + buddle + "&catalog.norvono=" + catalog + query, null);
	}

	private static String page(String buddle, String catalog, String query) throws Exception {
		Object[] response = start(buddle, catalog, query);
		String text = CompassServer.text(response, "UTF-8");
		assertEquals(text, 200, response[0]);
		return text;
	}

	@Test
	public void dbCatalogBuildsSearchesModifiesCastsBackAndRemoves() throws Exception {
		CompassServer.sql("DROP TABLE IF EXISTS GOODS, GOODS_H",
				"CREATE TABLE GOODS (CODE VARCHAR(64) NOT NULL PRIMARY KEY, IS_ACTIVE VARCHAR(5) NOT NULL DEFAULT 'true',"
						+ " CHANGE_FROM VARCHAR(64) NULL, CHANGE_INDEX INT NOT NULL DEFAULT 0, CHANGE_NUMBER INT NOT NULL DEFAULT 0,"
						+ " SECRET INT NOT NULL DEFAULT 0, SECRECY INT NOT NULL DEFAULT 0, BUILDER VARCHAR(64) NULL, OWNER VARCHAR(64) NULL,"
						+ " START_DATE VARCHAR(32) NOT NULL DEFAULT '0', END_DATE VARCHAR(32) NOT NULL DEFAULT '0',"
						+ " NAME VARCHAR(64) NOT NULL, AMOUNT INT NULL)",
				"CREATE TABLE GOODS_H LIKE GOODS");
		for (String operation : new String[] { "build", "search", "modify", "castback", "remove", "delete" }) {
			CompassServer.catalog("shop", "goods." + operation + ".process", "DB", "compass", "GOODS", operation);
		}
		String apple = code(page("shop", "goods.build.process", "&NAME=apple&AMOUNT=3"));
		String pear = code(page("shop", "goods.build.process", "&NAME=pear&AMOUNT=5"));
		String firstPage = page("shop", "goods.search.process", "&pageNumber.norvono=0&recordNumber.norvono=1");
		assertTrue(firstPage, firstPage.contains("<totalNumber.norvono>2</totalNumber.norvono>"));
		assertEquals(1, firstPage.split("<record.crest>").length - 1);
		String pears = page("shop", "goods.search.process", "&NAME=pear");
		assertTrue(pears.contains("<code>" + pear + "</code>") && !pears.contains("<code>" + apple + "</code>"));

		Object[] missing = start("shop", "goods.modify.process", "&CODE=" + pear + "&NAME=plum");
		assertEquals(417, missing[0]);
		assertEquals("The data source is not supported.", CompassServer.text(missing, "UTF-8"));
		String modified = page("shop", "goods.modify.process", "&CONNECTION_CODE=CON0001&CODE=" + pear + "&NAME=plum");
		assertTrue(modified.contains("<name>plum</name><amount>5</amount>"));
		String history = CompassServer.query("SELECT CODE FROM GOODS_H WHERE NAME = 'pear' AND IS_ACTIVE = 'false'");
		assertTrue(modified.contains("<change_from>" + history + "</change_from>"));
		assertTrue(page("shop", "goods.castback.process", "&CHANGE_FROM=" + history).contains("<name>pear</name>"));

		page("shop", "goods.remove.process", "&CODE=" + pear);
		assertEquals("false", CompassServer.query("SELECT IS_ACTIVE FROM GOODS WHERE CODE = '" + pear + "'"));
		assertFalse(page("shop", "goods.search.process", "").contains("<code>" + pear + "</code>"));
		page("shop", "goods.delete.process", "&CODE=" + apple);
		assertEquals(null, CompassServer.query("SELECT CODE FROM GOODS WHERE CODE = '" + apple + "'"));
	}

	private static String code(String page) {
		return page.substring(page.indexOf("<code>") + 6, page.indexOf("</code>"));
	}
}
