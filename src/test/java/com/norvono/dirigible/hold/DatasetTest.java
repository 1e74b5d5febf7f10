/*
 * Parses small XML texts into parameter maps, value rows and field arrays, and checks what each
 * parser keeps.
 */
package com.norvono.dirigible.hold;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class DatasetTest {

	@Test
	public void parameterOutputGivesParametersInOrderAndValueRows() throws Exception {
		DatasetParameter dataset = DatasetParameter.getInstance();
		// Elements outside record become parameters in document order, NAME then CODE; each record
		// becomes one row map.
		dataset.parse("<NAME>b</NAME><CODE>a</CODE><record><CODE>1</CODE></record><record><CODE>2</CODE></record>");
		assertEquals("[b, a]", dataset.getParameters().values().toString());
		assertEquals(2, dataset.getValues().size());
		assertEquals("2", dataset.getValues().get(1).get("CODE"));
	}

	@Test
	public void assembledDatasetGivesItsRecords() throws Exception {
		DatasetRecord dataset = DatasetRecord.getInstance();
		dataset.setDatasetNode("Compass.ITEM");
		dataset.setDatarecordNode("record.crest");
		// Node names match regardless of case, records outside the dataset node are ignored, CDATA
		// comes back as plain text, and an empty name comes back as an empty string.
		dataset.parse("<other><record.crest><code>x</code></record.crest></other><compass.item><pagination.norvono/><title/>"
				+ "<record.crest><code>1</code><name><![CDATA[a<b]]></name></record.crest><record.crest><code>2</code><name/></record.crest>"
				+ "</compass.item>");
		List<Object[]> records = dataset.getDataset();
		assertEquals(2, records.size());
		assertEquals("a<b", records.get(0)[1]);
		assertEquals("", records.get(1)[1]);
	}
}
