/*
 * Checks that the uninstallation parameters file named on an Extension is read from the
 * extension's path by loadFiles. This must hold both when ExtensionInfo is built from the
 * Extension and when an empty one is merged from it.
 */
package com.sap.businessone.extension.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.sap.businessone.sld.model.Extension;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An extension's parameter files are read from its folder when its row is built or merged from
 * the extension.
 */
class ExtensionInfoTest {

	@Test
	void uninstallationParamsFileIsLoaded(@TempDir File folder) throws Exception {
		byte[] params = "/quiet".getBytes(StandardCharsets.UTF_8);
		// The file exists before loadFiles runs, so both objects must hold exactly these bytes,
		// "/quiet" in UTF-8.
		Files.write(new File(folder, "uninstall.txt").toPath(), params);
		Extension extension = new Extension();
		extension.setPath(folder.getPath());
		extension.setUninstallationParamsFile("uninstall.txt");

		ExtensionInfo built = new ExtensionInfo(extension);
		built.loadFiles();
		ExtensionInfo merged = new ExtensionInfo();
		merged.mergeFrom(extension);
		merged.loadFiles();

		assertArrayEquals(params, built.getUninstallationParamsFileStream());
		assertArrayEquals(params, merged.getUninstallationParamsFileStream());
	}
}
