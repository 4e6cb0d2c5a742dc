/*
 * Builds the wizard in this JVM with the default Linux configuration and the detection purpose. It
 * marks three features as installed instead of reading a package database, then captures what
 * FeatureDetectionCollector.activate prints. The output is compared as exact text, so element
 * order, empty Status elements and line ends all matter.
 */
package com.sap.businessone.installer.wizard.collector.silent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.configurations.DefaultLinuxConfiguration;
import com.sap.businessone.installer.wizard.InstallWizard;

/**
 * Component detection prints one XML element per installed feature, sorted by key, leaving out
 * system features (here: on a machine where the package database reports SLD, the license server
 * and the Java runtime).
 */
class FeatureDetectionCollectorTest {

	@Test
	void printsInstalledNonSystemFeaturesSortedByKey() throws Exception {
		final InstallWizard wizard = new InstallWizard();
		wizard.loadConfiguration(new DefaultLinuxConfiguration(wizard));
		wizard.configuration().options().set(InstallWizard.WizardPurpose.COMPONENT_DETECTION);
		// One version is set on all three features, so every printed line carries the same
		// ConfigParam text.
		final FeatureVersion installed = FeatureVersion.readFromFileName("10.0100000-1");
		// Of these three, only JAVA64 is absent from the expected output: it is the system feature
		// that detection leaves out.
		for (final FeatureKey key : new FeatureKey[] { FeatureKey.SLD, FeatureKey.JAVA64, FeatureKey.LICENSE }) {
			wizard.configuration().features().find(key).get().setVersionInstalled(installed);
		}

		// System.out is swapped because the collector prints there. finally restores it even when
		// activate throws, so later tests print normally.
		final PrintStream old = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush and UTF-8 here match the UTF-8 decoding of the captured bytes below.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new FeatureDetectionCollector(wizard).activate();
		} finally {
			System.setOut(old);
		}

		// Carriage returns are removed, so the comparison holds whatever line separator the
		// platform prints. The License Server line comes before the SLD line.
		assertEquals("<Component><Id>B1ServerToolsLicense</Id><Name>License Server</Name><ConfigParam>10.01.000 PL00 HF01</ConfigParam><Status></Status></Component>\n"
				+ "<Component><Id>B1ServerToolsSLD</Id><Name>System Landscape Directory</Name><ConfigParam>10.01.000 PL00 HF01</ConfigParam><Status></Status></Component>\n",
				new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", ""));
	}
}
