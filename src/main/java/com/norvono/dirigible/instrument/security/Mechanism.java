/*
 * Manages a local symmetric key and the secrets it protects, plus keystore-based tokens and an MD5
 * helper. Public entry points call check(), which creates a Bouncy Castle provider and, when the
 * key file under the security configuration path is missing, runs a one-time setup. Otherwise
 * check() reloads the key bytes from that file and decrypts the alias password. Key bytes,
 * provider and alias password are static state shared by the methods here, so encrypt and decrypt
 * need setup or a load to have filled keyBytes first. Cipher settings are read from
 * parameter.properties and keystore settings from crypto.properties on each call.
 */
package com.norvono.dirigible.instrument.security;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.file.properties.Configuration;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.security.NonsymmetryEncryptor;
import com.norvono.dirigible.gear.security.SymmetryEncryptor;
import com.norvono.dirigible.instrument.random.Generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Mechanism {

	public static final String SECURITY_PATH = "security";

	public static final String KEY_FILE = ".key";

	public static final String SECURITY_KEY_FILE = ".security";

	public static final String SECRECY_KEY_FILE = ".secrecy";

	public static final String PROVIDER = "PROVIDER";

	/**
	 * Keys looked up in parameter.properties: ALGORITHM, DIGIT and PADDING configure the symmetric
	 * cipher, the NON* keys configure the public-key cipher, and RANDOM_ALGORITHIM is passed to
	 * key generation, both ciphers and the random generator.
	 */
	public static final String ALGORITHM = "ALGORITHM";

	public static final String DIGIT = "DIGIT";

	public static final String PADDING = "PADDING";

	public static final String NONALGORITHM = "NONALGORITHM";

	public static final String NONDIGIT = "NONDIGIT";

	public static final String NONPADDING = "NONPADDING";

	public static final String CHARSET = "CHARSET";

	public static final String RANDOM_ALGORITHIM = "RANDOM_ALGORITHIM";

	public static final String RANDOM_LENGTH = "RANDOM_LENGTH";

	public static final String PROTECTION_PASSWORD = "PROTECTION_PASSWORD";

	public static final String BACKUP_FILE = "system.bf";

	public static final String REGISTRY_FILE = "registry.key";

	public static final String REGISTER_FILE = "register.key";

	/**
	 * Created lazily by check() and shared by symmetric encryption and decryption.
	 */
	private static Provider provider;

	/**
	 * Raw symmetric key, filled either by setup from a freshly generated SecretKey or by reading
	 * the key file; null or empty is treated as not loaded by each method that uses it.
	 */
	private static byte[] keyBytes;

	/**
	 * Random password under which setup re-stores the keystore private key; kept encrypted in the
	 * .password file and restored by check().
	 */
	private static String protectionAliasPassword;

	private static boolean isRegisted;

	public static byte[] getKeyBytes() throws Exception {
		check();

		// check() normally loads the key already; this is a fallback when it is still empty
		// afterwards.
		if (keyBytes == null || keyBytes.length <= 0) {
			loadKeyFromFile();
		}

		return keyBytes;
	}

	/**
	 * Encrypts the UTF-8 bytes of content with the public key for the configured keystore alias,
	 * using the NON* asymmetric settings, and returns the ciphertext as Base64 text. The keystore
	 * password is read on each call, so after setup it is the random one written into
	 * crypto.properties.
	 */
	public static String getValidationToken(String content) throws Exception {
		return new String(
				Base64.encodeBase64(NonsymmetryEncryptor.getInstance()
						.encrypt(
								content.getBytes("UTF-8"),
								Encryptor
										.getPublicKey(
												Parameter
														.getStringItem(
																null,
																"conf",
																"crypto.properties",
																"org.apache.ws.security.crypto.merlin.keystore.password")
														.toCharArray(),
												Parameter
														.getStringItem(
																null,
																"conf",
																"crypto.properties",
																"org.apache.ws.security.crypto.merlin.keystore.alias")),
								new BouncyCastleProvider(), Parameter
										.getStringItem("systematism",
												"conf",
												"parameter.properties",
												NONALGORITHM), Integer
										.parseInt(Parameter
												.getStringItem(
														"systematism",
														"conf",
														"parameter.properties",
														NONDIGIT)), Parameter
										.getStringItem("systematism",
												"conf",
												"parameter.properties",
												NONPADDING),
								Parameter
										.getStringItem(
												"systematism",
												"conf",
												"parameter.properties",
												RANDOM_ALGORITHIM))), "UTF-8");
	}

	/**
	 * Reads registry.key from the user's home directory as raw bytes without calling check(); a
	 * missing file surfaces as FileNotFoundException.
	 */
	public static byte[] getRegistryKeyBytes() throws Exception {
		File file = getRegistryKeyFile();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);

			return IOBase.read(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Runs check() first, so on a fresh install the first call performs setup, and later calls
	 * reread the key and password files.
	 */
	public static String getProtectionAliasPassword() throws Exception {
		check();

		return protectionAliasPassword;
	}

	public static boolean isRegisted() throws Exception {
		check();

		return isRegisted;
	}

	/**
	 * Each call with an existing key file reloads keyBytes and decrypts the alias password again;
	 * a failure to read the key file comes back as the generic "insert secret key" exception.
	 */
	public static void check() throws Exception {
		if (provider == null) {
			provider = new BouncyCastleProvider();
		}

		if (provider == null) {
			throw new Exception("The provider is null.");
		}

		if (!initialSecurity()) {
			loadKeyFromFile();

			protectionAliasPassword = decrypt(getAliasProtectionPasswordFile());
		}
	}

	/**
	 * Returns true only after a full first-time setup, false when the key file already exists.
	 */
	private static boolean initialSecurity() throws Exception {
		File keyFile = getKeyFile();

		if (!keyFile.exists()) {
			SecretKey secretKey = SymmetryEncryptor.getSecretKey(Parameter
					.getStringItem("systematism",
							"conf",
							"parameter.properties",
							ALGORITHM), provider, Integer.valueOf(Parameter
					.getStringItem("systematism",
							"conf",
							"parameter.properties",
							DIGIT)), Parameter.getStringItem(
					"systematism", "conf",
					"parameter.properties",
					RANDOM_ALGORITHIM));

			// Must be set before the encrypt calls below: the key file is not written yet, so
			// encrypt would otherwise try to load it and fail.
			keyBytes = secretKey.getEncoded();

			Generator random = Generator.getInstance();
			random.setCharset(Parameter.getStringItem("systematism",
					"conf",
					"parameter.properties", CHARSET));
			random.setAlgorithm(Parameter.getStringItem("systematism",
					"conf",
					"parameter.properties",
					RANDOM_ALGORITHIM));
			random.setLength(Parameter.getStringItem("systematism",
					"conf",
					"parameter.properties",
					RANDOM_LENGTH));

			random.generateRandomObject();
			// The same generator is reused further down for a second, independent value used as
			// the keystore password.
			protectionAliasPassword = random.getRandom();

			PrivateKey localKey = Encryptor
					.getPrivateKey(
							Parameter
									.getStringItem(
											null,
											"conf",
											"crypto.properties",
											"org.apache.ws.security.crypto.merlin.keystore.password")
									.toCharArray(),
							Parameter
									.getStringItem(
											null,
											"conf",
											"crypto.properties",
											"org.apache.ws.security.crypto.merlin.keystore.alias"),
							Parameter
									.getStringItem(
											null,
											"conf",
											"crypto.properties",
											"org.apache.ws.security.crypto.merlin.alias.password")
									.toCharArray());

			// Re-stores the private key under the new alias password while the keystore still has
			// the password read from crypto.properties, before that password is changed below.
			Encryptor
					.setPrivateKey(
							Parameter
									.getStringItem(
											null,
											"conf",
											"crypto.properties",
											"org.apache.ws.security.crypto.merlin.keystore.password")
									.toCharArray(),
							Parameter
									.getStringItem(
											null,
											"conf",
											"crypto.properties",
											"org.apache.ws.security.crypto.merlin.keystore.alias"),
							protectionAliasPassword.toCharArray(), localKey);

			encrypt(getAliasProtectionPasswordFile(), protectionAliasPassword);

			// The manager file receives the encrypted text "universal" as its initial content.
			encrypt(getManagerFile(), "universal");

			random.generateRandomObject();
			String protectionKeyStorePassword = random.getRandom();

			// Changes the keystore password from the configured PROTECTION_PASSWORD value to the
			// new random one; crypto.properties is updated right after so later reads find it.
			Encryptor.setPassword(Parameter.getStringItem("systematism",
					"conf",
					"parameter.properties",
					PROTECTION_PASSWORD).toCharArray(),
					protectionKeyStorePassword.toCharArray());

			Parameter
					.changeItem(
							"conf",
							"crypto.properties",
							"org.apache.ws.security.crypto.merlin.keystore.password",
							protectionKeyStorePassword,
							"Change KEYSTORE's protection password.");

			// The key file is written last, so if any earlier step throws it is still absent and
			// the next check() repeats the whole setup.
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(keyFile);
				fos.write(keyBytes);
			} finally {
				if (fos != null) {
					fos.close();
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Any failure, including a missing key file, is replaced by one generic exception, so the
	 * original cause does not reach the caller.
	 */
	private static void loadKeyFromFile() throws Exception {
		FileInputStream fis = null;

		try {
			File keyFile = getKeyFile();

			fis = new FileInputStream(keyFile);

			keyBytes = IOBase.read(fis);

			fis.close();
		} catch (Exception e) {
			throw new Exception("Please try again after insert secrect key.");
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	private static File getKeyFile() throws Exception {
		return Configuration.getConfigurationFile(SECURITY_PATH, KEY_FILE, true);
	}

	private static File getRegistryKeyFile() throws Exception {
		return new File(new File(System.getProperty("user.home")),
				REGISTRY_FILE);
	}

	private static File getAliasProtectionPasswordFile() throws Exception {
		return Configuration.getConfigurationFile(SECURITY_PATH,
				".password", true);
	}

	public static File getRegisterFile() throws Exception {
		return Configuration.getConfigurationFile(SECURITY_PATH,
				REGISTER_FILE, true);
	}

	public static File getManagerFile() throws Exception {
		return Configuration.getConfigurationFile(SECURITY_PATH,
				SECRECY_KEY_FILE, true);
	}

	/**
	 * Replaces any existing file and creates parent directories first; the key is loaded from disk
	 * only when not already in memory, which lets setup call this before the key file exists.
	 */
	public static void encrypt(File ciphertextFile, String plaintext)
			throws Exception {
		if (keyBytes == null || keyBytes.length <= 0) {
			loadKeyFromFile();
		}

		if (ciphertextFile.exists()) {
			ciphertextFile.delete();
		}

		ciphertextFile.getParentFile().mkdirs();

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(ciphertextFile);

			fos.write(encrypt(plaintext));
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static byte[] encrypt(String plaintext) throws Exception {
		if (keyBytes == null || keyBytes.length <= 0) {
			loadKeyFromFile();
		}

		// The first-time setup encrypts with the provider already made, so it must not start
		// again from here.
		if (provider == null) {
			check();
		}

		// Algorithm, key size, padding and random algorithm are read from parameter.properties on
		// each call and must match those used by decrypt(byte[]).
		return SymmetryEncryptor.encrypt(plaintext.getBytes("UTF-8"),
				keyBytes, provider, Parameter.getStringItem(
						"systematism",
						"conf",
						"parameter.properties",
						ALGORITHM), Integer.valueOf(Parameter.getStringItem(
						"systematism",
						"conf",
						"parameter.properties", DIGIT)),
				Parameter.getStringItem("systematism",
						"conf",
						"parameter.properties",
						PADDING), Parameter.getStringItem(
						"systematism",
						"conf",
						"parameter.properties",
						RANDOM_ALGORITHIM));
	}

	/**
	 * A missing file triggers check(), which on a fresh install may create it through setup; if it
	 * is still missing, opening it throws.
	 */
	public static String decrypt(File ciphertextFile) throws Exception {
		if (!ciphertextFile.exists()) {
			check();
		}

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(ciphertextFile);

			byte[] passwordBytes = IOBase.read(fis);

			return decrypt(passwordBytes);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public static String decrypt(byte[] ciphertextBytes) throws Exception {
		if (keyBytes == null || keyBytes.length <= 0) {
			check();
		}

		// Reached when check() ran but the key still could not be filled.
		if (keyBytes == null || keyBytes.length <= 0) {
			throw new Exception("The secrect key is need on reading password.");
		}

		byte[] plainMessage = SymmetryEncryptor.decrypt(ciphertextBytes,
				keyBytes, provider, Parameter.getStringItem(
						"systematism",
						"conf",
						"parameter.properties",
						ALGORITHM), Integer.valueOf(Parameter.getStringItem(
						"systematism",
						"conf",
						"parameter.properties", DIGIT)),
				Parameter.getStringItem("systematism",
						"conf",
						"parameter.properties",
						PADDING), Parameter.getStringItem(
						"systematism",
						"conf",
						"parameter.properties",
						RANDOM_ALGORITHIM));

		return new String(plainMessage, "UTF-8");
	}

	/**
	 * Input is Base64 of symmetric ciphertext whose plaintext is itself Base64 text of a name and
	 * password, split at the first space. Plaintext "user pass word" gives {"user", "pass word"};
	 * with no space, or a space at index 0, both entries are empty strings.
	 */
	public static String[] dispel(String negativetext) throws Exception {
		String positivetext = new String(Base64.decodeBase64(decrypt(
				Base64.decodeBase64(negativetext.getBytes("UTF-8"))).getBytes(
				"UTF-8")), "UTF-8");

		String[] loginData = new String[2];

		if (positivetext.indexOf(" ") > 0) {
			loginData[0] = positivetext
					.substring(0, positivetext.indexOf(" "));
			loginData[1] = positivetext.substring(positivetext.indexOf(" ") + 1);
		} else {
			loginData[0] = new String();
			loginData[1] = new String();
		}

		return loginData;
	}

	/**
	 * Returns an empty string for null input, otherwise the 32-character lowercase hex MD5 digest
	 * of the UTF-8 bytes.
	 */
	public static String getMD5Value(String plainText) throws Exception
	{
		if(plainText == null)
		{
			return new String();
		}
		else
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes("UTF-8"));
			byte b[] = md.digest();
			StringBuffer buffer = new StringBuffer("");
	        
			for (int offset = 0; offset < b.length; offset++)
			{
				int i = b[offset];
	            
				// Java bytes are signed, so -1 becomes 255 and prints as "ff".
				if (i < 0)
				{
					i += 256;
				}
	            
				// Pads single hex digits so every byte yields two characters, e.g. 5 becomes "05".
				if (i < 16)
				{
					buffer.append("0");
				}
	            
				buffer.append(Integer.toHexString(i));
			}
			
			return buffer.toString();
		}
	}
}
