/*
 * Parses a parameter XSL's output, a fragment that may have several top-level elements, by
 * wrapping it in a dataset root. Plain elements become named parameters in document order, and
 * record elements become maps of their children. An instance keeps collecting across parse calls.
 */
package com.norvono.dirigible.hold;

import com.norvono.dirigible.gear.xml.XMLBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the output of a parameter XSL: each element is a parameter named by its tag, in order,
 * and each record element is one row of values, named by its children's tags.
 */
public class DatasetParameter {

	private static final String RECORD = "record";

	/**
	 * Keeps insertion order; a tag seen twice keeps its first position but takes its last text.
	 */
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	private List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

	public static DatasetParameter getInstance() throws Exception {
		return new DatasetParameter();
	}

	public void parse(String content) throws Exception {
		// The UTF-8 bytes match the parser's default for input that has no encoding declaration.
		String dataset = new StringBuilder("<dataset>").append(content).append("</dataset>").toString();
		NodeList nodes = XMLBase.build(new ByteArrayInputStream(dataset.getBytes("UTF-8"))).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (RECORD.equals(node.getNodeName())) {
				Map<String, Object> value = new HashMap<String, Object>();
				NodeList fields = node.getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					if (fields.item(j).getNodeType() == Node.ELEMENT_NODE) {
						// When a record has duplicate child tags the last text wins;
						// getTextContent joins all nested text of the child.
						value.put(fields.item(j).getNodeName(), fields.item(j).getTextContent());
					}
				}
				values.add(value);
			} else {
				parameters.put(node.getNodeName(), node.getTextContent());
			}
		}
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public List<Map<String, Object>> getValues() {
		return values;
	}
}
