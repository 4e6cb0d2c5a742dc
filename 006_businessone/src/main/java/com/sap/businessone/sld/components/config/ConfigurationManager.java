/*
 * Contract for exporting or importing one component's configuration, chosen by id and scope, with
 * extra values passed as string attributes.
 */
package com.sap.businessone.sld.components.config;

import java.util.Map;

public interface ConfigurationManager {

	public boolean exportConfig(Component component, Integer configID, ConfigurationType type, Map<String, String> attributes);

	public boolean importConfig(Component component, Integer configID, ConfigurationType type, Map<String, String> attributes);
}
