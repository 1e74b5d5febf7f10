package com.norvono.dirigible.gear.datatype.converter;

/**
 * Other Types to Hex
 */
public class OtherToHex {
	/**
	 * int to upper-case hex text, e.g. 65 gives "41".
	 */
	public static String IntToHex(int intData) {
		// A negative value gives eight digits, for example -1 gives "FFFFFFFF".
		return Integer.toHexString(intData).toUpperCase();
	}
}
