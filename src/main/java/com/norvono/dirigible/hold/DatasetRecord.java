/*
 * Turns a wrapped XML fragment into rows. Each element at any depth that matches the data set name
 * contributes its direct record children, and each record yields the texts of its element children
 * as one Object array. Rows accumulate across parse calls.
 */
package com.norvono.dirigible.hold;

import com.norvono.dirigible.gear.xml.XMLBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an assembled data set back into rows: each record node under the data set node (its
 * name matched without regard to case) gives the texts of its children in document order.
 */
public class DatasetRecord {

	/**
	 * Matched without regard to case; if left unset, nothing matches and parse adds no rows.
	 */
	private String datasetNode;

	/**
	 * Matched case-sensitively, and it must be set whenever a data set node matches.
	 */
	private String datarecordNode;

	private List<Object[]> dataset = new ArrayList<Object[]>();

	public static DatasetRecord getInstance() throws Exception {
		return new DatasetRecord();
	}

	public void setDatasetNode(String datasetNode) {
		this.datasetNode = datasetNode;
	}

	public void setDatarecordNode(String datarecordNode) {
		this.datarecordNode = datarecordNode;
	}

	public void parse(String content) throws Exception {
		Element root = XMLBase.build(new ByteArrayInputStream(new StringBuilder("<dataset>").append(content).append("</dataset>")
				.toString().getBytes("UTF-8"))).getDocumentElement();
		// This covers all descendants of the wrapper in document order, so nested data set nodes
		// each add their own records.
		NodeList sets = root.getElementsByTagName("*");
		for (int i = 0; i < sets.getLength(); i++) {
			if (!sets.item(i).getNodeName().equalsIgnoreCase(datasetNode)) {
				continue;
			}
			NodeList records = sets.item(i).getChildNodes();
			for (int j = 0; j < records.getLength(); j++) {
				if (!datarecordNode.equals(records.item(j).getNodeName())) {
					continue;
				}
				List<Object> fields = new ArrayList<Object>();
				NodeList children = records.item(j).getChildNodes();
				for (int k = 0; k < children.getLength(); k++) {
					if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
						fields.add(children.item(k).getTextContent());
					}
				}
				// Row length equals the number of element children, so a record with three fields
				// gives a three-element array and rows may differ in length.
				dataset.add(fields.toArray());
			}
		}
	}

	public List<Object[]> getDataset() {
		return dataset;
	}
}
