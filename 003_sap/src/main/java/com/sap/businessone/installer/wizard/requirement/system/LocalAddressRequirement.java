/*
 * Reads the configured parameter's value from the context each time it is evaluated, so later
 * edits to the parameter count. It then asks the target machine's system access whether that
 * address is local.
 */
package com.sap.businessone.installer.wizard.requirement.system;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;

public final class LocalAddressRequirement implements Requirement {
    private final Parameter address;

    public LocalAddressRequirement(Parameter address) {
        this.address = address;
    }

    @Override
    public boolean evaluate(WizardContext context) {
        String value = context.parameters().getValue(address);

        return context.targetMachine().accessSystem().isAddressLocal(value);
    }
}
