/*
 * Reads settings from files under the application home, which the tests expect at target/home.
 * Parameter looks a key up in the named property file and, when the file lacks it, in the
 * properties registered under the first argument in DispersedBasis.vocabularies. That map is
 * static, so an entry put here stays for later tests.
 */
package com.norvono.dirigible.gear.file.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvono.dirigible.gear.xml.XMLBase;
import com.norvono.dirigible.hold.distribution.DispersedBasis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Settings: the application home, property files and their database fallback, XML nodes.
 */
public class SettingsTest {

	@Test
	public void parametersComeFromTheFileThenTheVocabulary() throws Exception {
		assertEquals(new File("target/home").getCanonicalPath(), new File(Environment.getApplicationHome()).getCanonicalPath());
		assertEquals("compass", Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"));
		assertEquals(20, Parameter.getIntItem("systematism", "conf", "parameter.properties", "RECORD_NUMBER"));
		assertEquals(1, Parameter.getIntItem("systematism", "conf", "parameter.properties", "MISSING_NUMBER"));
		// The result is the file's value, not the default 1048576 passed in.
		assertEquals(10485760, Parameter.getIntItem("systematism", "conf", "parameter.properties", "FILE_SIZE", 1048576));

		Properties vocables = new Properties();
		vocables.setProperty("SETTINGS_FALLBACK", "7");
		DispersedBasis.vocabularies.put("settings", vocables);
		assertEquals(7, Parameter.getIntItem("settings", "conf", "parameter.properties", "SETTINGS_FALLBACK"));
		// No vocabulary is registered under "other", so the missing key gives an empty string.
		assertEquals("", Parameter.getStringItem("other", "conf", "parameter.properties", "SETTINGS_FALLBACK"));

		File directory = Files.createTempDirectory("settings").toFile();
		Files.write(new File(directory, "test.properties").toPath(), "A=1\n".getBytes("UTF-8"));
		assertEquals("1", PropertiesLoader.load(directory.getPath(), "test.properties").getProperty("A"));
		// A null folder gives empty properties rather than an error.
		assertEquals(0, PropertiesLoader.load((String) null, "test.properties").size());

		File changed = new File(Environment.getApplicationHome(), "conf/settings.properties");
		Files.write(changed.toPath(), "B=1\n".getBytes("UTF-8"));
		// changeItem writes the new value into the file, and both PropertiesLoader and Parameter
		// read it back at once.
		Configuration.changeItem("conf", "settings.properties", "B", "2", "test");
		assertEquals("2", PropertiesLoader.load(changed.getParent(), "settings.properties").getProperty("B"));
		assertEquals("2", Parameter.getStringItem(null, "conf", "settings.properties", "B"));
	}

	@Test
	public void configReadsNodes() throws Exception {
		Document document = XMLBase.build(new ByteArrayInputStream(
				"<r><name>n</name><empty/><item><k>1</k></item><item><k>2</k></item></r>".getBytes("UTF-8")));
		Object[] simple = Config.loadSimpleNode(document.getDocumentElement(), new String[] { "name", "empty", "none" });
		assertEquals("n", simple[0]);
		// An empty element gives an empty string and an absent one gives null, in the order the
		// names are asked for.
		assertEquals("", simple[1]);
		assertNull(simple[2]);
		Map<String, String[]> children = new HashMap<String, String[]>();
		children.put("item", new String[] { "k" });
		Object[] complex = Config.loadComplexNode(document.getDocumentElement(), new String[] { "item", "name" }, children);
		// complex[0] holds the item elements; its entry 1 is the second item, whose value for "k"
		// is "2".
		assertEquals("2", ((Object[]) ((Object[]) complex[0])[1])[0]);
	}
}
