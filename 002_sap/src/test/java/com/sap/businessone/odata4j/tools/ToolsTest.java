/*
 * Each test runs one tool through runMain and compares the CSV files it leaves in the JUnit
 * temporary folder, which read loads back as UTF-8. The scanner test first writes a Java source
 * under src in that folder for the tool to scan.
 */
package com.sap.businessone.odata4j.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tools run from their main, each in its own JVM started in a folder made here, with the
 * test class path (whose odata.xml, META-INF/odata4j.properties, META-INF/persistence.xml and
 * META-INF/error.properties are their input).
 */
class ToolsTest {

	@TempDir
	Path dir;

	private void runMain(Class<?> tool) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Uses the running JVM's java binary and class path; stderr is merged into stdout so that
		// one stream carries all the output.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), tool.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
		// The "\A" delimiter makes next() return the whole stream; reading it before waitFor keeps
		// a full pipe buffer from blocking the child process.
		String text = output.hasNext() ? output.next() : "";
		// A non-zero exit fails the test, with the tool's output as the message.
		assertEquals(0, process.waitFor(), text);
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
	}

	@Test
	void functionExporterListsTheFunctionImportsOfServiceV2WithTheirParameters() throws Exception {
		runMain(FunctionExporter.class);

		assertEquals("1,Greeting\n,,String Name\n2,ItemsCheaperThan\n,,Integer Price\n", read("functionList.csv"));
	}

	@Test
	void exceptionScannerSortsTheThrownCodesByWhetherTheyHaveAMessage() throws Exception {
		Path source = dir.resolve("src/demo/Demo.java");
		Files.createDirectories(source.getParent());
		Files.write(source, Arrays.asList("package demo;", "public class Demo {",
				"  void a() { throw new ODataServiceException(601, new Object[] { \"Name\" }); }",
				"  void b() { throw new ODataServiceException(7); }", "}"), StandardCharsets.UTF_8);

		runMain(ExceptionScanner.class);

		// As the expected files show, codes are written as "E" plus three digits, so 601 gives
		// E601 and 7 gives E007.
		assertEquals("E601,\"Parameter {0} is required\"\n,,demo.Demo\n", read("all-error.csv"));
		assertEquals("E007,demo.Demo\n", read("invalid-error.csv"));
		assertEquals(4, read("noused-error.csv").split("\n").length);
	}
}
