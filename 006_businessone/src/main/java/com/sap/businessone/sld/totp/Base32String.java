/*
 * Decodes Base32 text into bytes by packing five bits per character into an int and taking a byte
 * out whenever eight bits have built up. The class cannot be instantiated; getBase32Alphabet lets
 * callers such as SecretKeyGenerator draw keys from the same alphabet.
 */
package com.sap.businessone.sld.totp;

import java.util.Locale;

/**
 * Base32 (RFC 4648 alphabet) decoding of the TOTP secret keys that authenticator apps are given.
 */
public class Base32String {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private Base32String() {
	}

	public static String getBase32Alphabet() {
		return ALPHABET;
	}

	/**
	 * Case, blanks, dashes and trailing '=' padding are ignored, as authenticator apps show keys in
	 * groups.
	 */
	public static byte[] decode(String encoded) throws DecodingException {
		// A null input throws NullPointerException. Lower-case letters are accepted, since the
		// text is upper-cased before lookup.
		String text = encoded.trim().replace(" ", "").replace("-", "").toUpperCase(Locale.ENGLISH);
		int end = text.length();
		// Only '=' at the end is stripped; an '=' anywhere else fails the alphabet lookup below.
		while (end > 0 && text.charAt(end - 1) == '=') {
			end--;
		}
		// Rounds down: 5 characters give 25 bits, so 3 bytes, and the 1 leftover bit is dropped.
		byte[] result = new byte[end * 5 / 8];
		int buffer = 0;
		int bitsLeft = 0;
		int next = 0;
		for (int i = 0; i < end; i++) {
			int value = ALPHABET.indexOf(text.charAt(i));
			if (value < 0) {
				throw new DecodingException("Illegal character: " + text.charAt(i));
			}
			// Old bits shift off the top of the int. Only the 8 bits just above the bitsLeft
			// leftover bits are read, so the lost high bits never matter.
			buffer = (buffer << 5) | value;
			bitsLeft += 5;
			if (bitsLeft >= 8) {
				bitsLeft -= 8;
				// After two characters (10 bits), bitsLeft falls to 2, and the byte is the top 8
				// of those 10 bits.
				result[next++] = (byte) (buffer >> bitsLeft);
			}
		}
		return result;
	}

	public static class DecodingException extends Exception {
		private static final long serialVersionUID = 1L;

		public DecodingException(String message) {
			super(message);
		}
	}
}
