/*
 * Exercises XMLSource on item files written into the application home, where item A3 names A1 in
 * CHANGE_FROM. load writes a data file holding a resource definition and the items, then reads it
 * back through getResourceDefinition and getResource. The tests check the lists and maps in the
 * returned array. Both tests use the same ITEMS text and file layout, changing only the bundle
 * name and the type element.
 */
package com.norvono.dirigible.hold.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * XMLSource on resource files of the application home: A3 replaces A1.
 */
public class XMLSourceTest {

	/**
	 * Each item's fields run CODE, CHANGE_FROM, NAME. Only A3 has a CHANGE_FROM value, which makes
	 * A1 the replaced item.
	 */
	private static final String ITEMS = "<item><CODE>A1</CODE><CHANGE_FROM></CHANGE_FROM><NAME>zeta</NAME></item>"
			+ "<item><CODE>A2</CODE><CHANGE_FROM></CHANGE_FROM><NAME>alpha</NAME></item>"
			+ "<item><CODE>A3</CODE><CHANGE_FROM>A1</CHANGE_FROM><NAME>beta</NAME></item>";

	private static Object[] load(String bundle, String type, String items) throws Exception {
		XMLSource source = XMLSource.getInstance();
		File file = source.getDataResource(bundle, "item");
		file.getParentFile().mkdirs();
		// The items sit in an element named after the bundle plus ".item". Before it comes a
		// resource block declaring three string columns in the same order as the item fields.
		Files.write(file.toPath(), ("<items><resource><name>item</name><remark>Items</remark><type>" + type + "</type>"
				+ "<child>CODE,CHANGE_FROM,NAME</child><childType>s,s,s</childType><unique>0</unique><sort>2</sort>"
				+ "<description>Code,From,Name</description><encoding></encoding></resource><" + bundle + ".item>" + items + "</" + bundle
				+ ".item></items>").getBytes("UTF-8"));
		return source.getResource(bundle, "item", source.getResourceDefinition(bundle, "item"));
	}

	private static String codes(List<Object[]> records) {
		StringBuilder codes = new StringBuilder();
		for (Object[] record : records) {
			// Column 0 is CODE, given the child order load writes, so the result is codes joined
			// by single spaces, e.g. "A2 A3".
			codes.append(record[0]).append(" ");
		}
		return codes.toString().trim();
	}

	@Test
	public void settledResourceFollowsItsChanges() throws Exception {
		Object[] data = load("settled", XMLSource.TYPE_SETTLED, ITEMS);
		assertEquals("A2 A3", codes((List<Object[]>) data[2]));
		assertEquals("A1", ((Map<String, String>) data[0]).get("A3"));
		assertEquals("A1 A2 A3", codes((List<Object[]>) data[4]));
		assertEquals("A2 A3", codes((List<Object[]>) data[5]));
		// getCurrent follows A1 on to A3, whose column 2, NAME, holds beta.
		assertEquals("beta", XMLSource.getInstance().getCurrent("A1", (List<Object[]>) data[4], (Map<String, String>) data[1])[2]);
	}

	@Test
	public void natantResourceStaysInMemoryUntilItsFileChanges() throws Exception {
		Object[] data = load("natant", XMLSource.TYPE_NATANT, ITEMS);
		assertNotNull(data[3]);
		assertEquals("A2 A3", codes((List<Object[]>) data[2]));
		XMLSource source = XMLSource.getInstance();
		assertSame(data, source.getResource("natant", "item", source.getResourceDefinition("natant", "item")));
		File file = source.getDataResource("natant", "item");
		// Moving the modified time two seconds ahead is what makes getResource build a new array
		// instead of returning the held one.
		file.setLastModified(file.lastModified() + 2000);
		assertNotSame(data, source.getResource("natant", "item", source.getResourceDefinition("natant", "item")));
	}
}
