package com.norvono.dirigible.gear.security;

import java.security.SecureRandom;

/**
 * Source of secure randomness for the encryptors.
 */
public class SecurityRandom {

	/**
	 * A new generator of the given algorithm, seeded by the system; a seed that is given only
	 * supplements that seeding.
	 */
	public static SecureRandom getSecureRandom(String algorithm, int digit, byte[] seed) throws Exception {
		// Throws NoSuchAlgorithmException when the platform offers no such algorithm.
		SecureRandom random = SecureRandom.getInstance(algorithm);
		if (seed != null) {
			random.setSeed(seed);
		}
		return random;
	}
}
