/*
 * Describes what wizard steps can reach: the configuration, the repository manager, the machines
 * and, as deprecated accessors, the wizard and its scenario. The default methods are shortcuts
 * through configuration() or machines(). An implementation therefore only supplies the abstract
 * methods, and features() returns the same as configuration().features().
 */
package com.sap.businessone.installer.wizard.context;

import com.sap.businessone.installer.InstallationScenario;
import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.WizardMachines;

public interface WizardContext extends LoggingContext {

    @Deprecated
    InstallWizard getWizard();

    @Deprecated
    InstallationScenario getInstallationScenario();

    RepositoryManager getRepositoryManager();

    Configuration configuration();

    default FeatureAccess features() {
        return configuration().features();
    }

    default OptionsAccess options() {
        return configuration().options();
    }

    default ParameterAccess parameters() {
        return configuration().parameters();
    }

    WizardMachines machines();

    /**
     * Returns the machine that machines() reports as the target.
     */
    default Machine targetMachine() {
        return machines().getTarget();
    }
}
