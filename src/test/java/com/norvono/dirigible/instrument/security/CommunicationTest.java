/*
 * Tests Communication's WS-Security header building, and DataBase's SOAP conversion and timestamp
 * helpers, on a small message whose body holds the word confidential. Each test builds its own
 * envelope. signAndEncrypt takes its key alias from crypto.properties under conf.
 */
package com.norvono.dirigible.instrument.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.security.util.XMLUtils;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * WS-Security on SOAP messages, with the key store of the application home.
 */
public class CommunicationTest {

	private static Document envelope() throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		message.getSOAPBody().addChildElement("order", "o", "urn:order").addTextNode("confidential");
		// saveChanges runs before the conversion so that the added body element is part of the
		// message turned into a DOM document.
		message.saveChanges();
		return DataBase.getMessage2Document(message);
	}

	private static String text(Document document, String name) {
		// Matches on local name in any namespace and takes the first hit, so the prefixes in the
		// security header do not matter.
		return document.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}

	@Test
	public void usernameTokenCarriesThePasswordDigest() throws Exception {
		Document document = Communication.setUsernameToken(envelope(), "user", "pw");
		assertEquals("user", text(document, "Username"));
		// The digest is recomputed from the token's own Nonce and Created values. It matches only
		// if the Password element holds that digest rather than "pw".
		assertEquals(DataBase.getPasswordDigest(text(document, "Nonce"), text(document, "Created"), "pw"), text(document, "Password"));
	}

	@Test
	public void signAndEncryptHidesTheBody() throws Exception {
		String alias = Parameter.getStringItem(null, "conf", "crypto.properties", "org.apache.ws.security.crypto.merlin.keystore.alias");
		String secured = XMLUtils.PrettyDocumentToString(Communication.signAndEncrypt(envelope(), alias));
		assertTrue(secured.contains("EncryptedData"));
		assertTrue(secured.contains("SignatureValue"));
		assertFalse(secured.contains("confidential"));
	}

	@Test
	public void soapHelpersConvertMessages() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		DataBase.getDocument2Message(envelope()).writeTo(written);
		assertTrue(written.toString("UTF-8").contains(">confidential</o:order>"));
		// Expects a timestamp with milliseconds, followed by either an offset such as +02:00 or Z.
		assertTrue(DataBase.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}([+-]\\d\\d:\\d\\d|Z)"));
		assertFalse(DataBase.getBareURI().isEmpty());
	}
}
