/*
 * Checks the comma-separated ServiceLayerServers list of host:port entries. It registers no
 * requirements, so DefaultValidator always treats it as required. Each entry is checked in order
 * for format, for locality against ServiceLayerMemberOnly, for a free local port when the service
 * layer is being installed, for reachability of remote hosts, and for duplicates; the first
 * failure throws.
 */
package com.sap.businessone.installer.wizard.validator.system;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.HashSet;
import java.util.Set;

public final class ServiceLayerServersValidator extends DefaultValidator {

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
        ParameterAccess parameters = context.parameters();
        SystemAccess system = context.targetMachine().accessSystem();

        boolean localMembersOnly = parameters.asBoolean(Parameter.ServiceLayerMemberOnly);
        String[] allAddresses = parameters.getValue(Parameter.ServiceLayerServers).split(",");
        Set<String> uniqueAddresses = new HashSet<>();

        // An empty or blank value splits into one blank element, and a value made only of commas
        // splits into no elements; both count as an empty list.
        if (allAddresses.length == 0 || (allAddresses.length == 1 && allAddresses[0].trim().isEmpty())) {
            throw new ValidationException(Translation.of("validation.servicelayer.servers.empty"));
        }

        for (String entry : allAddresses) {
            // Empty items between commas, as in "a:1,,b:2", are skipped. Entries are not trimmed,
            // so " " reaches the format check and fails.
            if (entry.isEmpty()) {
                continue;
            }

            String[] address = entry.split(":");

            // Exactly one colon is required: "host:30000" passes, while "host" or "host:1:2"
            // fails.
            if (address.length != 2) {
                throw new ValidationException(
                        Translation.of("validation.servicelayer.servers.format.invalid").format(entry)
                );
            }

            boolean isLocal = system.isAddressLocal(address[0]);
            if (!isLocal && localMembersOnly) {
                throw new ValidationException(
                        Translation.of("validation.servicelayer.servers.loadbalancer.required").format(entry)
                );
            }

            String ip = isLocal ? "127.0.0.1" : address[0];
            String port = address[1];
            boolean serviceLayerForInstallation = FeatureKey.B1_SERVICE_LAYER_COMPONENT
                    .hasPurpose(context.configuration(), Purpose.INSTALL);

            // The port occupancy check applies only to local entries, and only when
            // B1_SERVICE_LAYER_COMPONENT has the INSTALL purpose; remote entries are instead
            // probed for reachability.
            if (serviceLayerForInstallation && isLocal && system.isPortOccupied(port)) {
                throw new ValidationException(
                        Translation.of("validation.servicelayer.servers.port.occupied").format(port)
                );
            }

            if (!isLocal && !system.isAddressReachable(address[0], port)) {
                throw new ValidationException(
                        Translation.of("validation.servicelayer.servers.address.unreachable").format(entry)
                );
            }

            String key = ip + ":" + port;
            if (uniqueAddresses.contains(key)) {
                throw new ValidationException(
                        Translation.of("validation.servicelayer.servers.address.multiple").format(entry)
                );
            }

            uniqueAddresses.add(key);
        }
    }

}
