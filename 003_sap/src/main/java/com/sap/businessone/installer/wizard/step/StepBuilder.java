/*
 * A fluent builder that configures one step instance. The step comes either from a supplier of a
 * DefaultInstallWizardStep subclass or is a bare anonymous step with empty hooks. The with-methods
 * change that instance directly. create returns the same object every time, so later with-calls
 * also change steps already returned. Calling withRequirement twice throws IllegalStateException.
 */
package com.sap.businessone.installer.wizard.step;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ICollector;
import com.sap.businessone.installer.wizard.requirement.Requirement;

import java.util.function.Supplier;

public final class StepBuilder {
    private final DefaultInstallWizardStep step;

    public StepBuilder(Supplier<? extends DefaultInstallWizardStep> supplier) {
        // The supplier is called exactly once, here.
        this.step = supplier.get();
    }

    public StepBuilder(InstallWizard wizard, String id) {
        // The empty anonymous subclass makes a concrete step that only logs during its lifecycle.
        this.step = new DefaultInstallWizardStep(wizard, id){};
    }

    public Step create() {
        return step;
    }

    public StepBuilder withRequirement(Requirement requirement) {
        step.setRequirement(requirement);
        return this;
    }

    public StepBuilder withCollector(InstallWizard.WizardMode mode, Supplier<ICollector> supplier) {
        step.setCollector(mode, supplier);
        return this;
    }
}
