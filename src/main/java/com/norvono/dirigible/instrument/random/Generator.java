/*
 * Builds a random string of a set length, each character drawn uniformly from charset by a
 * SecureRandom of the named algorithm. All three setters must run before generateRandomObject, and
 * getRandom answers null until it has run.
 */
package com.norvono.dirigible.instrument.random;

import java.security.SecureRandom;

/**
 * Random text: each generateRandomObject() draws a new string of the set length from the set
 * charset.
 */
public class Generator {

	private String charset;
	private String algorithm;
	private int length;
	private String random;

	public static Generator getInstance() {
		return new Generator();
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setLength(String length) {
		// Trims before parsing, so " 8 " gives 8; non-numeric text throws NumberFormatException.
		this.length = Integer.parseInt(length.trim());
	}

	public void generateRandomObject() throws Exception {
		SecureRandom secureRandom = SecureRandom.getInstance(algorithm);
		StringBuilder buffer = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			buffer.append(charset.charAt(secureRandom.nextInt(charset.length())));
		}
		random = buffer.toString();
	}

	public String getRandom() {
		return random;
	}
}
