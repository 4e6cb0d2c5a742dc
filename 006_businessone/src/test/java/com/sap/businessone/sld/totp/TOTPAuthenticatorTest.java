/*
 * Checks TOTPAuthenticator and its Base32 helpers. The steps are: decode an authenticator-style
 * secret, compute a code for a given counter, validate the current code and reject a changed or
 * non-numeric one, and generate secrets that decode back to keys.
 */
package com.sap.businessone.sld.totp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TOTPAuthenticatorTest {

	/** The RFC 6238 test key "12345678901234567890" as an authenticator app shows it. */
	private static final String SECRET = "GEZD GNBV GY3T QOJQ GEZD GNBV GY3T QOJQ";

	@Test
	void validatesCodeOfBase32SecretAndRejectsOthers() throws Exception {
		// The secret contains spaces in groups of four, and decoding still yields the expected
		// bytes.
		byte[] key = Base32String.decode(SECRET);
		assertArrayEquals("12345678901234567890".getBytes(StandardCharsets.US_ASCII), key);

		TOTPAuthenticator authenticator = new TOTPAuthenticator();
		// RFC 6238, T = 59 s: 94287082, of which the last six digits
		assertEquals("287082", authenticator.calculateTOTP(key, 1));

		// The code comes from the current time and is checked at once, so it falls in the window
		// being validated.
		String current = authenticator.generateTOTP(key);
		// A lowercase copy of the secret is accepted too.
		assertTrue(authenticator.validateTOTPUsingBase32Decoder(SECRET.toLowerCase(), current));
		// Adding one modulo 1,000,000 always changes the code and keeps it six digits: "999999"
		// becomes "000000".
		String wrong = String.format("%06d", (Integer.parseInt(current) + 1) % 1000000);
		assertFalse(authenticator.validateTOTPUsingBase32Decoder(SECRET, wrong));
		// A non-digit code is rejected with false rather than an exception.
		assertFalse(authenticator.validateTOTPUsingBase32Decoder(SECRET, "12a456"));
	}

	@Test
	void generatedSecretKeysDecode() throws Exception {
		String secret = new SecretKeyGenerator(Base32String.getBase32Alphabet()).run(16);
		assertEquals(16, secret.length());
		// Each Base32 character carries 5 bits, so 16 characters give 80 bits, which is 10 bytes.
		assertEquals(10, Base32String.decode(secret).length);
		// "1" is not among the Base32 letters A to Z and digits 2 to 7, so decoding fails.
		assertThrows(Base32String.DecodingException.class, () -> Base32String.decode("ABC1"));
	}
}
