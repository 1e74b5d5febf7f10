/*
 * Loads localized error messages from a configuration file named error.<language>.xml with a SAX
 * parser and answers lookups by language and identifier. getDefinition(language, identifier) calls
 * check, which reparses the file when nothing is loaded, when that language is absent, or when the
 * file is newer than the last load. The parse drives this object's handler methods, which build
 * the identifier-to-content map that check then stores under the language. The loaded map is
 * static and the handler state belongs to the instance from getInstance, so the callers of that
 * instance share them.
 */
package com.norvono.dirigible.gear.file;

import com.norvono.dirigible.gear.file.properties.Parameter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ErrorManager extends DefaultHandler implements ContentHandler {
	public static final String CONFIGURATION_ERROR = "error";
	public static final String CONFIGURATION_IDENTIFIER = "identifier";
	public static final String CONFIGURATION_CONTENT = "content";

	private ErrorManager() {
	}

	private static ErrorManager definition = null;

	public static ErrorManager getInstance() {
		if (definition == null) {
			definition = new ErrorManager();
		}
		return definition;
	}

	private static Map<String, Map<String, String>> errors = null;
	private static long lastModifyTime = 0l;

	public Map<String, Map<String, String>> getDefinition() throws Exception {
		// Returns the loaded map without loading anything, so it is null before the first lookup.
		return errors;
	}

	public String getDefinition(String language, String identifier) throws Exception {
		check(language);
		// Missing languages and identifiers produce an explanatory text instead of null or an
		// exception.
		if (errors.get(language) == null) {
			return new StringBuffer("The error definition of ").append(language).append(" is null.").toString();
		}
		Map<String, String> definition = (HashMap<String, String>) errors.get(language);
		if (definition.get(identifier) == null) {
			return new StringBuffer("The error content of ").append(identifier).append(" hasn't been defined in the error definition of ").append(language)
					.append(".").toString();
		}
		return String.valueOf(definition.get(identifier));
	}

	private void check(String language) throws Exception {
		File file = Parameter.getConfigurationFile("conf", new StringBuffer(CONFIGURATION_ERROR).append(".").append(language).append(".")
				.append("xml").toString());
		// Each reload starts a new map that holds only this language, so languages loaded earlier
		// are dropped and reparsed when asked for again; lastModifyTime is one value for all
		// language files.
		if (errors == null || (file.exists() && (!errors.containsKey(language) || file.lastModified() > lastModifyTime))) {
			errors = new HashMap<String, Map<String, String>>();
			XMLReader parser = null;
			FileInputStream fis = null;
			try {
				try {
					// Asks for the Xerces parser by class name and builds one directly if the
					// factory lookup fails.
					parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				} catch (Exception e) {
					parser = new SAXParser();
				}
				setParser(parser);

				// If the file is missing on the first call, opening it throws after errors was
				// already set to an empty map, and later calls then return the "definition ... is
				// null" text.
				fis = new FileInputStream(file);
				parser.parse(new InputSource(new BufferedInputStream(fis)));
				errors.put(language, error);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			lastModifyTime = file.lastModified();
		}
	}

	private void setParser(XMLReader parser) throws Exception {
		// Namespace processing stays on because endElement matches on localName, which SAX fills
		// only when namespaces are processed.
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
		parser.setFeature("http://xml.org/sax/features/validation", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
		parser.setFeature("http://apache.org/xml/features/validation/schema", false);
		parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", false);
		parser.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", false);
		parser.setFeature("http://apache.org/xml/features/validate-annotations", false);
		parser.setFeature("http://apache.org/xml/features/validation/dynamic", false);

		parser.setFeature("http://apache.org/xml/features/xinclude", false);
		parser.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", true);
		parser.setFeature("http://apache.org/xml/features/xinclude/fixup-language", true);

		// This object receives the parse events, so the parse works through the handler fields
		// below.
		parser.setDTDHandler(this);
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
	}

	private Map<String, String> error = null;
	private String identifier;
	private StringBuffer content;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh map for each document; check stores it under the language after the parse.
		error = new HashMap<String, String>();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		char[] ca = new char[length];
		for (int i = 0; i < length; i++) {
			ca[i] = ch[start + i];
		}
		// The text of one element may arrive in several calls, so each part is appended to the
		// buffer that startElement reset.
		content.append(new String(ca));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		content = new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// An identifier element must come before its content element: the content is stored under
		// the most recent identifier text, or under null if none came yet.
		if (CONFIGURATION_IDENTIFIER.equals(localName)) {
			identifier = content.toString();
		} else if (CONFIGURATION_CONTENT.equals(localName)) {
			error.put(identifier, content.toString());
		}
	}
}
