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
		assertEquals("true", run("-find", "-file", file.toString(), "-tag", "server", "-attribute", "name|a"));
		assertEquals("false", run("-find", "-file", file.toString(), "-tag", "server", "-attribute", "name|b"));
	}

	@Test
	void addChildCreatesTextElementUnderEveryParent() throws Exception {
		Path file = dir.resolve("tree.xml");
		Files.write(file, "<root><p/><p/></root>".getBytes(StandardCharsets.UTF_8));

		run("-addchild", "-file", file.toString(), "-parenttag", "p", "-tag", "c", "-value", "x");

		String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		assertEquals(2, xml.split("<c>x</c>", -1).length - 1, xml);
		assertTrue(xml.contains("<root>"));
	}
}
