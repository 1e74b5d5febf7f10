package com.norvono.dirigible.gear.datatype.converter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnicodeTest {

	@Test
	public void escapesNonAsciiAndKeepsMarkup() {
		String escaped = Unicode.saveConvert("<a><![CDATA[中文 x]]></a>", false);
		assertEquals("<a><![CDATA[\\u4E2D\\u6587 x]]></a>", escaped);
		assertEquals("<a><![CDATA[中文 x]]></a>", Unicode.loadConvert(escaped));
		assertEquals("a\\u0020b", Unicode.saveConvert("a b", true));
	}

	@Test
	public void leavesMalformedEscapes() {
		// Non-hex, short and unknown escapes stay as written, while lower-case hex still decodes.
		assertEquals("\\u12G4 \\u12 \\x 中", Unicode.loadConvert("\\u12G4 \\u12 \\x \\u4e2d"));
	}
}
