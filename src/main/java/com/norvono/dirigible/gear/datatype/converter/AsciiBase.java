/*
 * Maps printable ASCII characters to two-digit uppercase hexadecimal strings and back, using two
 * Hashtables filled once in the constructor. Hex-to-symbol lookups read hexSymbolCollation
 * directly, and symbol-to-hex lookups read symbolHexCollation. The int-based methods convert
 * through OtherToHex.IntToHex or HexToOther.HexToInt to reach those same tables. Each table holds
 * the 95 codes from 20 (space) to 7E (~) and is the exact inverse of the other. A lookup with no
 * match returns null, or -1 for the int form.
 */
package com.norvono.dirigible.gear.datatype.converter;

import java.util.Hashtable;

public class AsciiBase {

	/**
	 * Both fields are public and mutable; keys here are two-character uppercase hex strings and
	 * values are one-character strings. Changing one table does not change the other.
	 */
	public Hashtable<String, String> hexSymbolCollation;
	public Hashtable<String, String> symbolHexCollation;

	/**
	 * Both tables are complete once the constructor returns; nothing is loaded lazily.
	 */
	public AsciiBase() {
		Initialize();
	}

	/**
	 * Keys are case sensitive: "4A" gives "J" but "4a" gives null. Hashtable.get throws
	 * NullPointerException on a null key.
	 */
	public String getAsciiSymbolByHex(String hexKey) throws Exception {
		String asciiSymbol = null;
		if (hexSymbolCollation.get(hexKey) != null) {
			asciiSymbol = "" + hexSymbolCollation.get(hexKey);
		}
		return asciiSymbol;
	}

	/**
	 * The int is converted with OtherToHex.IntToHex, once for the test and once for the fetch. A
	 * symbol is found only when the converted text equals a table key such as "41" exactly.
	 */
	public String getAsciiSymbolByAlgorism(int algorismKey) throws Exception {
		String asciiSymbol = null;
		if (hexSymbolCollation.get(String.valueOf(OtherToHex
				.IntToHex(algorismKey))) != null) {
			asciiSymbol = ""
					+ hexSymbolCollation.get(String.valueOf(OtherToHex
							.IntToHex(algorismKey)));
		}
		return asciiSymbol;
	}

	/**
	 * String.valueOf turns the char into a one-character key, so 'A' gives "41", while a tab or
	 * any character outside 20..7E gives null.
	 */
	public String getHexByAsciiSymbol(char asciiSymbol) throws Exception {
		String hex = null;
		if (symbolHexCollation.get(String.valueOf(asciiSymbol)) != null) {
			hex = ""
					+ symbolHexCollation.get(String.valueOf(asciiSymbol));
		}
		return hex;
	}

	/**
	 * -1 marks an unmapped symbol; for a mapped one the hex text, such as "41" for 'A', is passed
	 * to HexToOther.HexToInt.
	 */
	public int getAlgorismByAsciiSymbol(char asciiSymbol) throws Exception {
		int algorism = -1;
		String hex = getHexByAsciiSymbol(asciiSymbol);
		if (hex != null) {
			algorism = HexToOther.HexToInt(hex);
		}
		return algorism;
	}

	/**
	 * The two tables are built independently, so the order of these calls does not matter.
	 */
	private void Initialize() {
		InitializeHexSymbolCollation();
		InitializeSymbolHexCollation();
	}

	/**
	 * Entries run without gaps from 20 to 7E; control codes and 7F are absent, so lookups for them
	 * return null.
	 */
	private void InitializeHexSymbolCollation() {
		hexSymbolCollation = new Hashtable<String, String>();
		hexSymbolCollation.put("20", " ");
		hexSymbolCollation.put("21", "!");
		// The escaped quote is the single character ", not two characters.
		hexSymbolCollation.put("22", "\"");
		hexSymbolCollation.put("23", "#");
		hexSymbolCollation.put("24", "$");
		hexSymbolCollation.put("25", "%");
		hexSymbolCollation.put("26", "&");
		hexSymbolCollation.put("27", "'");
		hexSymbolCollation.put("28", "(");
		hexSymbolCollation.put("29", ")");
		hexSymbolCollation.put("2A", "*");
		hexSymbolCollation.put("2B", "+");
		hexSymbolCollation.put("2C", ",");
		hexSymbolCollation.put("2D", "-");
		hexSymbolCollation.put("2E", ".");
		hexSymbolCollation.put("2F", "/");
		hexSymbolCollation.put("30", "0");
		hexSymbolCollation.put("31", "1");
		hexSymbolCollation.put("32", "2");
		hexSymbolCollation.put("33", "3");
		hexSymbolCollation.put("34", "4");
		hexSymbolCollation.put("35", "5");
		hexSymbolCollation.put("36", "6");
		hexSymbolCollation.put("37", "7");
		hexSymbolCollation.put("38", "8");
		hexSymbolCollation.put("39", "9");
		hexSymbolCollation.put("3A", ":");
		hexSymbolCollation.put("3B", ";");
		hexSymbolCollation.put("3C", "<");
		hexSymbolCollation.put("3D", "=");
		hexSymbolCollation.put("3E", ">");
		hexSymbolCollation.put("3F", "?");
		hexSymbolCollation.put("40", "@");
		// Uppercase letters occupy 41 to 5A, and their lowercase forms at 61 to 7A sit exactly 20
		// hex higher.
		hexSymbolCollation.put("41", "A");
		hexSymbolCollation.put("42", "B");
		hexSymbolCollation.put("43", "C");
		hexSymbolCollation.put("44", "D");
		hexSymbolCollation.put("45", "E");
		hexSymbolCollation.put("46", "F");
		hexSymbolCollation.put("47", "G");
		hexSymbolCollation.put("48", "H");
		hexSymbolCollation.put("49", "I");
		hexSymbolCollation.put("4A", "J");
		hexSymbolCollation.put("4B", "K");
		hexSymbolCollation.put("4C", "L");
		hexSymbolCollation.put("4D", "M");
		hexSymbolCollation.put("4E", "N");
		hexSymbolCollation.put("4F", "O");
		hexSymbolCollation.put("50", "P");
		hexSymbolCollation.put("51", "Q");
		hexSymbolCollation.put("52", "R");
		hexSymbolCollation.put("53", "S");
		hexSymbolCollation.put("54", "T");
		hexSymbolCollation.put("55", "U");
		hexSymbolCollation.put("56", "V");
		hexSymbolCollation.put("57", "W");
		hexSymbolCollation.put("58", "X");
		hexSymbolCollation.put("59", "Y");
		hexSymbolCollation.put("5A", "Z");
		hexSymbolCollation.put("5B", "[");
		// "\\" is a single backslash character, so the stored value has length 1.
		hexSymbolCollation.put("5C", "\\");
		hexSymbolCollation.put("5D", "]");
		hexSymbolCollation.put("5E", "^");
		hexSymbolCollation.put("5F", "_");
		hexSymbolCollation.put("60", "`");
		hexSymbolCollation.put("61", "a");
		hexSymbolCollation.put("62", "b");
		hexSymbolCollation.put("63", "c");
		hexSymbolCollation.put("64", "d");
		hexSymbolCollation.put("65", "e");
		hexSymbolCollation.put("66", "f");
		hexSymbolCollation.put("67", "g");
		hexSymbolCollation.put("68", "h");
		hexSymbolCollation.put("69", "i");
		hexSymbolCollation.put("6A", "j");
		hexSymbolCollation.put("6B", "k");
		hexSymbolCollation.put("6C", "l");
		hexSymbolCollation.put("6D", "m");
		hexSymbolCollation.put("6E", "n");
		hexSymbolCollation.put("6F", "o");
		hexSymbolCollation.put("70", "p");
		hexSymbolCollation.put("71", "q");
		hexSymbolCollation.put("72", "r");
		hexSymbolCollation.put("73", "s");
		hexSymbolCollation.put("74", "t");
		hexSymbolCollation.put("75", "u");
		hexSymbolCollation.put("76", "v");
		hexSymbolCollation.put("77", "w");
		hexSymbolCollation.put("78", "x");
		hexSymbolCollation.put("79", "y");
		hexSymbolCollation.put("7A", "z");
		hexSymbolCollation.put("7B", "{");
		hexSymbolCollation.put("7C", "|");
		hexSymbolCollation.put("7D", "}");
		hexSymbolCollation.put("7E", "~");
	}

	/**
	 * Mirrors hexSymbolCollation entry for entry; any addition to one table must also be made in
	 * the other, or the two directions disagree.
	 */
	private void InitializeSymbolHexCollation() {
		symbolHexCollation = new Hashtable<String, String>();
		symbolHexCollation.put(" ", "20");
		symbolHexCollation.put("!", "21");
		symbolHexCollation.put("\"", "22");
		symbolHexCollation.put("#", "23");
		symbolHexCollation.put("$", "24");
		symbolHexCollation.put("%", "25");
		symbolHexCollation.put("&", "26");
		symbolHexCollation.put("'", "27");
		symbolHexCollation.put("(", "28");
		symbolHexCollation.put(")", "29");
		symbolHexCollation.put("*", "2A");
		symbolHexCollation.put("+", "2B");
		symbolHexCollation.put(",", "2C");
		symbolHexCollation.put("-", "2D");
		symbolHexCollation.put(".", "2E");
		symbolHexCollation.put("/", "2F");
		symbolHexCollation.put("0", "30");
		symbolHexCollation.put("1", "31");
		symbolHexCollation.put("2", "32");
		symbolHexCollation.put("3", "33");
		symbolHexCollation.put("4", "34");
		symbolHexCollation.put("5", "35");
		symbolHexCollation.put("6", "36");
		symbolHexCollation.put("7", "37");
		symbolHexCollation.put("8", "38");
		symbolHexCollation.put("9", "39");
		symbolHexCollation.put(":", "3A");
		symbolHexCollation.put(";", "3B");
		symbolHexCollation.put("<", "3C");
		symbolHexCollation.put("=", "3D");
		symbolHexCollation.put(">", "3E");
		symbolHexCollation.put("?", "3F");
		symbolHexCollation.put("@", "40");
		symbolHexCollation.put("A", "41");
		symbolHexCollation.put("B", "42");
		symbolHexCollation.put("C", "43");
		symbolHexCollation.put("D", "44");
		symbolHexCollation.put("E", "45");
		symbolHexCollation.put("F", "46");
		symbolHexCollation.put("G", "47");
		symbolHexCollation.put("H", "48");
		symbolHexCollation.put("I", "49");
		symbolHexCollation.put("J", "4A");
		symbolHexCollation.put("K", "4B");
		symbolHexCollation.put("L", "4C");
		symbolHexCollation.put("M", "4D");
		symbolHexCollation.put("N", "4E");
		symbolHexCollation.put("O", "4F");
		symbolHexCollation.put("P", "50");
		symbolHexCollation.put("Q", "51");
		symbolHexCollation.put("R", "52");
		symbolHexCollation.put("S", "53");
		symbolHexCollation.put("T", "54");
		symbolHexCollation.put("U", "55");
		symbolHexCollation.put("V", "56");
		symbolHexCollation.put("W", "57");
		symbolHexCollation.put("X", "58");
		symbolHexCollation.put("Y", "59");
		symbolHexCollation.put("Z", "5A");
		symbolHexCollation.put("[", "5B");
		// The key is a one-character backslash string, matching String.valueOf('\\') in
		// getHexByAsciiSymbol.
		symbolHexCollation.put("\\", "5C");
		symbolHexCollation.put("]", "5D");
		symbolHexCollation.put("^", "5E");
		symbolHexCollation.put("_", "5F");
		symbolHexCollation.put("`", "60");
		symbolHexCollation.put("a", "61");
		symbolHexCollation.put("b", "62");
		symbolHexCollation.put("c", "63");
		symbolHexCollation.put("d", "64");
		symbolHexCollation.put("e", "65");
		symbolHexCollation.put("f", "66");
		symbolHexCollation.put("g", "67");
		symbolHexCollation.put("h", "68");
		symbolHexCollation.put("i", "69");
		symbolHexCollation.put("j", "6A");
		symbolHexCollation.put("k", "6B");
		symbolHexCollation.put("l", "6C");
		symbolHexCollation.put("m", "6D");
		symbolHexCollation.put("n", "6E");
		symbolHexCollation.put("o", "6F");
		symbolHexCollation.put("p", "70");
		symbolHexCollation.put("q", "71");
		symbolHexCollation.put("r", "72");
		symbolHexCollation.put("s", "73");
		symbolHexCollation.put("t", "74");
		symbolHexCollation.put("u", "75");
		symbolHexCollation.put("v", "76");
		symbolHexCollation.put("w", "77");
		symbolHexCollation.put("x", "78");
		symbolHexCollation.put("y", "79");
		symbolHexCollation.put("z", "7A");
		symbolHexCollation.put("{", "7B");
		symbolHexCollation.put("|", "7C");
		symbolHexCollation.put("}", "7D");
		// ~ at 7E is the last entry; any character beyond it has no mapping and yields null.
		symbolHexCollation.put("~", "7E");
	}

}
