package com.norvono.dirigible.gear.datatype.converter;

/**
 * Unicode escapes: text to and from the \\uXXXX form.
 */
public class Unicode {

	/**
	 * Decodes every well-formed \\uXXXX escape; a malformed one is kept as it stands.
	 */
	public static String loadConvert(String text) {
		// Null, or text with no backslash-u, is returned unchanged.
		if (text == null || text.indexOf("\\u") < 0) {
			return text;
		}
		StringBuilder buffer = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char current = text.charAt(i);
			if (current == '\\' && text.startsWith("u", i + 1) && isHex(text, i + 2)) {
				buffer.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				buffer.append(current);
				i++;
			}
		}
		return buffer.toString();
	}

	/**
	 * Writes each character outside printable ASCII as \\uXXXX, and a space too when escapeSpace
	 * is set; markup and line breaks stay as they are, so XML passes through valid.
	 */
	public static String saveConvert(String text, boolean escapeSpace) {
		// Returns null for null.
		if (text == null) {
			return text;
		}
		StringBuilder buffer = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			if (current > 0x7e || (current < 0x20 && current != '\r' && current != '\n' && current != '\t') || (escapeSpace && current == ' ')) {
				buffer.append(String.format("\\u%04X", (int) current));
			} else {
				buffer.append(current);
			}
		}
		return buffer.toString();
	}

	private static boolean isHex(String text, int start) {
		// With fewer than four characters left there is no escape.
		if (start + 4 > text.length()) {
			return false;
		}
		for (int i = start; i < start + 4; i++) {
			if (Character.digit(text.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
