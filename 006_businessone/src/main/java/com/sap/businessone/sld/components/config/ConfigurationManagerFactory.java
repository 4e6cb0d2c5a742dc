/*
 * Picks the configuration manager for a component and reads per-component export and import
 * timeouts. The timeouts come from a properties file loaded once, when the class loads.
 */
package com.sap.businessone.sld.components.config;

import com.sap.businessone.sld.notification.LifecycleEventNotification;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public final class ConfigurationManagerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManagerFactory.class);

	private static final Properties CONFIG = new Properties();

	static {
		try {
			CONFIG.load(ConfigurationManagerFactory.class.getResourceAsStream("/META-INF/configuration.properties"));
		} catch (Exception e) {
			LOGGER.warn(LogUtils.getCurMethod() + "loading config failed::");
		}
	}

	/**
	 * Mailer, LicenseServer and Extension get a new SampleConfigManagerImpl on each call.
	 * IntegrationComponent gets LifecycleEventNotification.getInstance(), and null gives null.
	 */
	public ConfigurationManager getConfigurationManager(Component component) {
		if (component == null) {
			return null;
		}
		switch (component) {
		case Mailer:
		case LicenseServer:
		case Extension:
			return new SampleConfigManagerImpl();
		case IntegrationComponent:
			return LifecycleEventNotification.getInstance();
		default:
			return null;
		}
	}

	/**
	 * The key is the component name plus ".export.timeout", e.g. "Mailer.export.timeout=5000"
	 * gives 5000. A non-numeric value throws NumberFormatException.
	 */
	public long getExportTimeout(Component component) {
		String out = (String) CONFIG.get(component.name() + ".export.timeout");
		return out == null ? 100000 : Long.parseLong(out);
	}

	public long getImportTimeout(Component component) {
		String out = (String) CONFIG.get(component.name() + ".import.timeout");
		return out == null ? 100000 : Long.parseLong(out);
	}

}
