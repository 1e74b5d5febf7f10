/*
 * Parses XML files and streams into DOM documents with a namespace-aware parser, and writes a
 * document to a file in UTF-8.
 */
package com.norvono.dirigible.gear.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * DOM documents: parsing from a file or stream, and writing back to a file.
 */
public class XMLBase {

	public static Document build(File file) throws Exception {
		// Each call gets a new factory and builder, so concurrent callers share no parser state.
		return getFactory().newDocumentBuilder().parse(file);
	}

	public static Document build(InputStream stream) throws Exception {
		return getFactory().newDocumentBuilder().parse(stream);
	}

	/**
	 * Namespace aware, as the SOAP and WS-Security documents need.
	 */
	private static DocumentBuilderFactory getFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	public static void write(Document document, File file) throws Exception {
		// This is an identity transform: the document is copied unchanged, with UTF-8 declared and
		// used for the output file.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}
}
