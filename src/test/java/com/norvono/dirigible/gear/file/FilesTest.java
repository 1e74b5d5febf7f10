/*
 * Each test drives one helper on temporary folders or on the application home and checks only its
 * visible result, such as entry names in the archive or converted text.
 */
package com.norvono.dirigible.gear.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.file.properties.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.tools.zip.ZipFile;
import org.junit.Test;

/**
 * Archives, paths, filters, error messages and the simplified-traditional table.
 */
public class FilesTest {

	@Test
	public void zipBaseCompressesInFileOrderAndDecompresses() throws Exception {
		File source = Files.createTempDirectory("zipped").toFile();
		// b.txt is written first, yet the archive must list a.txt before it, so entry order cannot
		// follow creation order.
		Files.write(new File(source, "b.txt").toPath(), "bee".getBytes("UTF-8"));
		Files.write(new File(source, "a.txt").toPath(), "ay".getBytes("UTF-8"));
		File archive = new File(Files.createTempDirectory("archive").toFile(), "files.zip");
		new ZipBase(archive).compress(source.getPath());

		ZipFile zip = new ZipFile(archive);
		StringBuilder names = new StringBuilder();
		// Entries are read with the Ant zip reader and joined by spaces so their positions can be
		// compared.
		for (Enumeration<?> entries = zip.getEntries(); entries.hasMoreElements();) {
			names.append(((org.apache.tools.zip.ZipEntry) entries.nextElement()).getName()).append(" ");
		}
		zip.close();
		assertTrue(names.toString(), names.indexOf("a.txt") < names.indexOf("b.txt"));

		File target = Files.createTempDirectory("unzipped").toFile();
		new ZipBase(archive).decompress(target.getPath());
		// Extraction recreates the source folder by name inside the target, so b.txt sits one
		// level down.
		assertEquals("bee", new String(Files.readAllBytes(new File(target, source.getName() + "/b.txt").toPath()), "UTF-8"));
	}

	@Test
	public void pathsAndFilters() throws Exception {
		assertEquals(new File(".").getCanonicalPath(), PathParser.getCurrentPath());
		assertEquals(new File(".").getCanonicalFile(), PathParser.getCurrentFile());
		// The extension "xml" matches "a.XML" regardless of case; the folder passes, and a null
		// list accepts the text file too.
		BaseFilter filter = new BaseFilter(new ArrayList<String>(Arrays.asList("xml")));
		File directory = Files.createTempDirectory("filtered").toFile();
		File xml = new File(directory, "a.XML");
		File text = new File(directory, "b.txt");
		Files.write(xml.toPath(), new byte[0]);
		Files.write(text.toPath(), new byte[0]);
		assertTrue(filter.accept(xml));
		assertFalse(filter.accept(text));
		assertTrue(filter.accept(directory));
		assertTrue(new BaseFilter(null).accept(text));
	}

	@Test
	public void errorMessagesFollowTheLanguage() throws Exception {
		// The text is chosen by language code and message key.
		assertEquals("The table is not found.", ErrorManager.getInstance().getDefinition("en", "com.norvono.TableNotFound"));
		assertEquals("系统正在更新，请稍后再试。", ErrorManager.getInstance().getDefinition("zh", "com.norvono.SystemIsUpdating"));
	}

	@Test
	public void s2tConvertsBothWays() throws Exception {
		assertTrue(S2TConverter.getS2TFile().getPath().startsWith(new File(Environment.getApplicationHome()).getCanonicalPath()));
		assertEquals("中國發展", S2TConverter.convertToTraditional("test", "中国发展"));
		assertEquals("中国发展", S2TConverter.convertToSimplified("test", "中國發展"));
		// Both 髮 here and 發 above become 发, so simplifying merges characters that the traditional
		// form keeps apart; Latin text passes unchanged.
		assertEquals("头发", S2TConverter.convertToSimplified("test", "頭髮"));
		assertEquals("abc", S2TConverter.convertToTraditional("test", "abc"));
	}
}
