/*
 * Builds a temporary repository with .pak files at two depths, plus files that must be ignored. It
 * scans the repository twice with one SimpleSolPackExplorer and checks that the second result
 * lists exactly Retail and Chart with their full paths.
 */
package com.sap.businessone.sld.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.sld.businessmodel.SolutionPackageParam;
import com.sap.businessone.sld.businessmodel.SolutionPackagesParam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The solution packages of an implementation repository are the .pak files anywhere in its
 * folder.
 */
class SolutionPackageListTest {

	@TempDir
	Path repository;

	@Test
	void listsEveryPackageFileOnce() throws Exception {
		Files.createFile(repository.resolve("Retail.pak"));
		Path sub = Files.createDirectories(repository.resolve("Localizations").resolve("DE"));
		Files.createFile(sub.resolve("Chart.pak"));
		Files.createFile(sub.resolve("readme.txt"));
		// A file named only .pak has an empty base name and readme.txt has another extension;
		// neither is one of the two expected packages.
		Files.createFile(sub.resolve(".pak"));

		SimpleSolPackExplorer explorer = new SimpleSolPackExplorer();
		// The first result is thrown away. Scanning twice with the same explorer checks that the
		// results of an earlier scan do not carry over.
		explorer.getSolutionPackages(repository.toString());
		SolutionPackagesParam packages = explorer.getSolutionPackages(repository.toString());

		List<SolutionPackageParam> found = packages.getSolutionPackages();
		Map<String, String> pathByName = new TreeMap<String, String>();
		for (SolutionPackageParam pack : found) {
			// Names are stored without their extension, as the lookups by Retail and Chart show. A
			// repeated name would hide an entry in this map, so the count is taken from the list
			// instead.
			pathByName.put(pack.getFileName(), pack.getPath());
		}
		assertEquals(2, found.size(), "a second scan must not list a package twice");
		// Paths are compared as full file paths, not as paths relative to the repository.
		assertEquals(repository.resolve("Retail.pak").toString(), pathByName.get("Retail"));
		assertEquals(sub.resolve("Chart.pak").toString(), pathByName.get("Chart"));
	}
}
