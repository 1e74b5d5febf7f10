/*
 * Round-trips data through the symmetric and RSA encryptors with one shared Bouncy Castle provider
 * and checks the MAC address lookup by platform. It also checks that Mechanism.check leaves behind
 * a key file, a changed keystore password and readable keys.
 */
package com.norvono.dirigible.gear.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.security.Encryptor;
import com.norvono.dirigible.instrument.security.Mechanism;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

/**
 * The encryptors of the framework and the program's key setup.
 */
public class SecurityTest {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	@Test
	public void symmetricRoundTrip() throws Exception {
		// A 128-bit AES key comes from SHA1PRNG; its encoded bytes are what encrypt and decrypt
		// take.
		byte[] key = SymmetryEncryptor.getSecretKey("AES", PROVIDER, 128, "SHA1PRNG").getEncoded();
		byte[] cipher = SymmetryEncryptor.encrypt("secret".getBytes("UTF-8"), key, PROVIDER, "AES", 128, "AES/ECB/PKCS5Padding", "SHA1PRNG");
		assertFalse(Arrays.equals("secret".getBytes("UTF-8"), cipher));
		assertEquals("secret", new String(SymmetryEncryptor.decrypt(cipher, key, PROVIDER, "AES", 128, "AES/ECB/PKCS5Padding", "SHA1PRNG"), "UTF-8"));
	}

	@Test
	public void asymmetricRoundTripAndSignature() throws Exception {
		// generateKey stores the key pair in the instance, which the getters then read.
		NonsymmetryEncryptor encryptor = NonsymmetryEncryptor.getInstance();
		encryptor.generateKey("RSA", PROVIDER, 1024, SecureRandom.getInstance("SHA1PRNG"));
		byte[] cipher = encryptor.encrypt("secret".getBytes("UTF-8"), encryptor.getPublicKey(), PROVIDER, "RSA", 1024, "RSA/ECB/PKCS1Padding", "SHA1PRNG");
		assertEquals("secret", new String(encryptor.decrypt(cipher, encryptor.getPrivateKey(), PROVIDER, "RSA", 1024, "RSA/ECB/PKCS1Padding", "SHA1PRNG"), "UTF-8"));
		// Signing uses the private key, and signIn with the public key must give back the original
		// bytes rather than a yes or no.
		byte[] signed = encryptor.signFor("note".getBytes("UTF-8"), encryptor.getPrivateKey(), PROVIDER, "RSA", 1024, "RSA/ECB/PKCS1Padding", "SHA1PRNG");
		assertArrayEquals("note".getBytes("UTF-8"), encryptor.signIn(signed, encryptor.getPublicKey(), PROVIDER, "RSA", 1024, "RSA/ECB/PKCS1Padding", "SHA1PRNG"));
	}

	@Test
	public void macAddressIsRefusedOffWindows() throws Exception {
		// Either the lookup succeeds and the platform is Windows, or it throws BaseException whose
		// appended message is the unsupported-platform key.
		try {
			MACAddress.getMACAddress();
			assertTrue(System.getProperty("os.name").toLowerCase().contains("windows"));
		} catch (BaseException e) {
			assertEquals("com.norvono.dirigible.gear.security.MACAddress.OSNotSupport", e.getAppendMessage());
		}
	}

	@Test
	public void mechanismSetsUpTheKeysOnce() throws Exception {
		Mechanism.check();
		// The key file sits beside the manager file.
		assertTrue(new File(Mechanism.getManagerFile().getParentFile(), ".key").exists());
		assertEquals("text", Mechanism.decrypt(Mechanism.encrypt("text")));
		char[] keystorePassword = Parameter.getStringItem(null, "conf", "crypto.properties",
				"org.apache.ws.security.crypto.merlin.keystore.password").toCharArray();
		// The keystore password in crypto.properties must no longer be "changeit".
		assertFalse(Arrays.equals("changeit".toCharArray(), keystorePassword));
		String alias = Parameter.getStringItem(null, "conf", "crypto.properties", "org.apache.ws.security.crypto.merlin.keystore.alias");
		assertNotNull(Encryptor.getPublicKey(keystorePassword, alias));
		// Besides the keystore password, the private key needs a second password from Mechanism.
		assertNotNull(Encryptor.getPrivateKey(keystorePassword, alias, Mechanism.getProtectionAliasPassword().toCharArray()));
		// Setup alone does not mark the program registered.
		assertFalse(Mechanism.isRegisted());
	}
}
