/*
 * Holds a process-wide, mutable log text in one static field.
 */
package com.dralarel.xunbao.push.example;

public class UtilsPush {
	/** The push messages received so far, one line each. */
	public static String logStringCache = "";
}
