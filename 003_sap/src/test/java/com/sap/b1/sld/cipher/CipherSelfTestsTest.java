/*
 * Runs each library main method with System.out redirected into a buffer, splits what it printed
 * into lines and checks them.
 */
package com.sap.b1.sld.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sap.b1.sld.cipher.adapter.JdpapiCipherAdapter;
import com.sap.businessone.sld.cipher.util.CipherUtils;

/**
 * The cipher library's own self-tests (their main methods): each encrypts a sample value, prints
 * the cipher text and then the value decrypted from it.
 */
class CipherSelfTestsTest {

	/**
	 * Lets a lambda that throws checked exceptions be passed as the code to run.
	 */
	private interface Main {
		void run() throws Exception;
	}

	private static String[] run(final Main main) throws Exception {
		// The old stream is put back in finally, so output after a failing main still reaches the
		// console. The new stream flushes automatically and writes UTF-8, matching the decoding
		// below.
		final PrintStream old = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		// Splitting on an optional CR before LF handles both Windows and Unix line ends.
		return new String(out.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n");
	}

	@Test
	void machineBoundAdapterDecryptsWhatItEncrypted() throws Exception {
		final String[] lines = run(() -> JdpapiCipherAdapter.main(new String[0]));

		// The first line is "encode:" followed by Base64 characters with optional padding.
		assertTrue(lines[0].matches("encode:[A-Za-z0-9+/]+=*"), lines[0]);
		assertEquals("1233456", lines[1]);
	}

	@Test
	void staticKeyCipherDecryptsWhatItEncrypted() throws Exception {
		final String[] lines = run(() -> CipherUtils.main(new String[0]));

		// Encrypting the same input again gives exactly the printed text, so this cipher's output
		// for a given input does not change between calls.
		assertEquals(CipherUtils.staticEncrypt("sampleuser"), lines[0]);
		assertEquals("sampleuser", lines[1]);
	}

	@Test
	void algorithmListNamesTheSecurityProviders() throws Exception {
		// Lines are joined with LF, so the checks below can match text that spans line boundaries.
		final String text = String.join("\n", run(() -> AlgorithmEnum.main(new String[0])));

		assertTrue(text.contains("Provider: SunJCE\n  Algorithm: "), text);
		assertTrue(text.contains("  Algorithm: DESede\n"), text);
	}
}
