/*
 * Renders numbers as zero-padded lower-case hex for frame length fields.
 */
package com.dralarel.xunbao.util;

public class Hex {
	/** A frame length as four lower-case hex digits, e.g. 217 gives "00d9". */
	public static String formattingH(int length) {
		return String.format("%04x", length);
	}
}
