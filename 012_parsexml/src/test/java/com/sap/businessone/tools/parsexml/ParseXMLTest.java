/*
 * Calls ParseXML.main in this JVM, capturing System.out, and checks its modes against small XML
 * files in a temporary directory. It covers -store, -parse and -find on attributes, plus
 * -addchild, -createorstore, -createxmlchild and -storexmlchild, reading results either from the
 * printed output or from the rewritten file.
 */
package com.sap.businessone.tools.parsexml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseXMLTest {

	@TempDir
	Path dir;

	/**
	 * System.out is swapped for a UTF-8 buffer and restored in finally, even when main throws;
	 * trim drops the line ending after the printed value.
	 */
	private static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			ParseXML.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8").trim();
	}

	@Test
	void storesAttributeThenReadsItBack() throws Exception {
		Path file = dir.resolve("params.xml");
		Files.write(file, "<root><server name=\"a\" port=\"1\"/></root>".getBytes(StandardCharsets.UTF_8));

		run("-store", "-file", file.toString(), "-tag", "server", "-attribute", "port", "-value", "8443");

		assertEquals("8443", run("-parse", "-file", file.toString(), "-tag", "server", "-attribute", "port"));
		// -find takes a name|value pair; true is expected for name|a, which the element carries,
		// and false for name|b.
		assertEquals("true", run("-find", "-file", file.toString(), "-tag", "server", "-attribute", "name|a"));
		assertEquals("false", run("-find", "-file", file.toString(), "-tag", "server", "-attribute", "name|b"));
	}

	@Test
	void addChildCreatesTextElementUnderEveryParent() throws Exception {
		Path file = dir.resolve("tree.xml");
		Files.write(file, "<root><p/><p><c/></p></root>".getBytes(StandardCharsets.UTF_8));

		run("-addchild", "-file", file.toString(), "-parenttag", "p", "-tag", "c", "-value", "x");

		String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
		// counts occurrences: exactly two <c>x</c> and no empty <c/> must remain.
		assertEquals(2, xml.split("<c>x</c>", -1).length - 1, xml);
		assertTrue(xml.contains("<root>") && !xml.contains("<c/>"), xml);
	}

	@Test
	void createOrStoreAddsTheElementUnderTheRootWhenAbsent() throws Exception {
		Path file = dir.resolve("conf.xml");
		Files.write(file, "<root><a port=\"1\"/><a/></root>".getBytes(StandardCharsets.UTF_8));

		run("-createorstore", "-file", file.toString(), "-tag", "b", "-attribute", "port", "-value", "2");
		// b is absent, so it is created under the root with port 2; a exists twice, and the count
		// of 2 shows both get port 3.
		run("-createorstore", "-file", file.toString(), "-tag", "a", "-attribute", "port", "-value", "3");

		String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		assertEquals("2", run("-parse", "-file", file.toString(), "-tag", "b", "-attribute", "port"));
		assertEquals(2, xml.split("<a port=\"3\"/>", -1).length - 1, xml);
	}

	@Test
	void createXmlChildAddsUnderTheFirstParentWhoseAttributesMatch() throws Exception {
		Path file = dir.resolve("features.xml");
		Files.write(file, "<root><f id=\"1\" on=\"y\"/><f id=\"2\" on=\"y\"/></root>".getBytes(StandardCharsets.UTF_8));

		// Only the second f matches both on|y and id|2, so the p child goes there and the first f
		// stays empty.
		run("-createxmlchild", "-file", file.toString(), "-parenttag", "f", "-parentattribute", "on|y||id|2",
				"-tag", "p", "-attribute", "k|v", "-value", "text");

		// Whitespace between tags is removed because the written file may be indented.
		String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
		assertTrue(xml.contains("<f id=\"1\" on=\"y\"/><f id=\"2\" on=\"y\"><p k=\"v\">text</p></f>"), xml);
	}

	@Test
	void storeXmlChildFillsAnEmptyChild() throws Exception {
		Path file = dir.resolve("child.xml");
		Files.write(file, "<root><f id=\"1\"><c/></f></root>".getBytes(StandardCharsets.UTF_8));

		run("-storexmlchild", "-file", file.toString(), "-parenttag", "f", "-parentattribute", "1", "-tag", "c", "-value", "v");

		String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
		// The existing empty c under f receives the text v; no second c is added.
		assertTrue(xml.contains("<f id=\"1\"><c>v</c></f>"), xml);
	}
}
