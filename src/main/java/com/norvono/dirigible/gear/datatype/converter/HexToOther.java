package com.norvono.dirigible.gear.datatype.converter;

/**
 * Hex to Other Types
 */
public class HexToOther {
	/**
	 * hex text to int, e.g. "41" gives 65.
	 */
	public static int HexToInt(String hexData) {
		// Surrounding spaces are trimmed, and non-hex text throws NumberFormatException.
		return Integer.parseInt(hexData.trim(), 16);
	}
}
