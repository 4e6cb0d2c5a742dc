package com.sap.businessone.installer.wizard.step;

import com.sap.businessone.installer.wizard.InstallWizard;

/**
 * {@code Step} is an entity used by the {@code InstallWizard} to execute
 * a sequence of tasks. Use {@link InstallWizardStep} as a base class for your own {@code Step}
 * when possible.
 */
public interface Step {
    boolean evaluateRequirements();
    void initialize(InstallWizard.WizardMode mode);
    void collectData(InstallWizard.WizardMode mode);
    void processData();
    /**
     * InstallWizardStep receives the second flag as collect. When it is set, INFO problems are
     * shown even without report.
     */
    boolean validateData(boolean report, boolean optional);
    void preInitialize();
}
