/*
 * Produces ASCII-only names in two regex passes over text decomposed to Unicode NFD.
 */
package com.sap.businessone.sld.utils;

import java.text.Normalizer;

public class TextUtils {

	/**
	 * Turns a name into plain ASCII for domain group names: accents are dropped ("é" gives "e")
	 * and any other non-ASCII character becomes "_". Null stays null.
	 */
	public static String convertToASCII(String text) {
		if (text == null) {
			return null;
		}
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		// The order of the passes matters. Removing the combining marks first keeps the base
		// letter, so Zürich gives Zurich; replacing non-ASCII characters first would turn the
		// separated mark into an extra "_".
		return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("[^\\p{ASCII}]", "_");
	}
}
