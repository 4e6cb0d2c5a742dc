/*
 * Sets the lps.dir system property to a temporary folder once, before the test obtains the
 * adapter. The test then round-trips one value and checks that a cipher text with one bit changed
 * is refused.
 */
package com.sap.b1.sld.cipher.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.b1.sld.cipher.CipherException;

/**
 * The adapter the server uses for data kept in the machine's protected storage: Base64 text out,
 * the plain text back, and a CipherException for text that storage did not protect.
 */
class SecureStorageCipherAdapterTest {

	@TempDir
	static Path storage;

	@BeforeAll
	static void keepKeysInTemporaryFolder() {
		System.setProperty("lps.dir", storage.toString());
	}

	@Test
	void decryptsWhatItEncryptedAndRefusesChangedText() {
		// getInstance returns the adapter that both encrypt and decrypt below use.
		final CipherAdapter<String, String> adapter = SecureStorageCipherAdapter.getInstance();

		final String secret = adapter.encrypt("Secret-Pa55");

		// The decoded cipher text must differ from the plain text.
		assertNotEquals("Secret-Pa55", new String(Base64.getDecoder().decode(secret)));
		assertEquals("Secret-Pa55", adapter.decrypt(secret));
		final byte[] changed = Base64.getDecoder().decode(secret);
		// Flips the lowest bit of the last byte; decrypt must then throw CipherException rather
		// than return some other text.
		changed[changed.length - 1] ^= 1;
		assertThrows(CipherException.class, () -> adapter.decrypt(Base64.getEncoder().encodeToString(changed)));
	}
}
