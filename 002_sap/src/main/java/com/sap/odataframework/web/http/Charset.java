/*
 * Charset names kept as plain string constants in a final class.
 */
package com.sap.odataframework.web.http;

public final class Charset {
	public final static String BIG5 = "big5";
	public final static String ISO_8859_1 = "iso-8859-1";
	public final static String ISO_8859_2 = "iso-8859-2";
	public final static String UTF_8 = "utf-8";
	public final static String GB2312 = "GB2312";
	public final static String GBK = "GBK";
}
