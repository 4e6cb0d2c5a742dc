/*
 * Sets up Log4j 2 from XML unless the log4j2.configurationFile system property is already set. A
 * readable log4j2.xml in the external configuration folder takes precedence over the copy bundled
 * on the classpath; the chosen stream is wrapped in a ConfigurationSource, parsed into an
 * XmlConfiguration with its own LoggerContext and passed to Configurator.initialize. Failures are
 * printed to standard error and do not propagate.
 */
package com.sap.businessone.log.impl;

import com.sap.businessone.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

public class DefaultLog4jInitializer implements Log4jInitializer {
	public static final String LOG4J_CFG_FILE = "log4j2.configurationFile";

	@Override
	public void initialize() {
		// An explicitly configured file is located by Log4j itself, so this setup is skipped.
		if (System.getProperty(LOG4J_CFG_FILE) != null) {
			System.out
					.println("There is log4j 2x configration file setting in system properties, ignore init");
			return;
		}

		initLog4j2x();
	}

	private static void initLog4j2x() {
		System.err.println("[INFO] Initializing log4j 2x ....");
		InputStream is = null;
		try {
			ConfigurationSource source = null;
			File configFile = configFileInExtConfFolder();
			if (configFile != null) {
				System.err.println("[INFO] find config file for log4j 2x: "
						+ configFile);
				is = new FileInputStream(configFile);
				source = new ConfigurationSource(is, configFile);
			} else {
				System.err.println("[INFO] find config file for log4j 2x: "
						+ "/com/sap/businessone/log/log4j2.xml");
				is = Log4JLogger.class
						.getResourceAsStream("/com/sap/businessone/log/log4j2.xml");
				source = new ConfigurationSource(is);
			}

			if (source != null) {
				LoggerContext loggerCtx = new LoggerContext("log4j-b1a");
				XmlConfiguration xmlCfg = new XmlConfiguration(loggerCtx,
						source);
				Configurator.initialize(xmlCfg);
			}
		} catch (IOException e) {
			System.err.println("[Error] Initializing log4j 2x fail");
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			t.printStackTrace(new PrintStream(bos));
			System.err.println("DefaultLog4jInitializer Err: "
					+ new String(bos.toByteArray()));
		} finally {
			// The stream is closed only after the configuration has been built from it.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static File configFileInExtConfFolder() {
		// The folder path is concatenated without a separator, so it must already end with one;
		// null for a missing or unreadable file selects the bundled resource.
		String configFile = FileUtil.getAbsolutePath4ConfigurationFiles()
				+ "log4j2.xml";
		File file = new File(configFile);
		if (file.exists() && file.canRead()) {
			return file;
		} else {
			return null;
		}
	}
}
