/*
 * Gives access to a wizard's log path, repository manager, configuration and machines. Through
 * deprecated accessors it also exposes the wizard itself and its installation scenario. Every call
 * is passed straight to the wrapped wizard and nothing is cached, so each result reflects the
 * wizard's current state.
 */
package com.sap.businessone.installer.wizard.context;

import com.sap.businessone.installer.InstallationScenario;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.WizardMachines;

public final class DefaultWizardContext implements WizardContext {

    private final InstallWizard wizard;

    public DefaultWizardContext(final InstallWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public String getLogPath() {
        return wizard.getLogPath();
    }

    @Override
    @Deprecated
    public InstallWizard getWizard() {
        return wizard;
    }

    @Override
    @Deprecated
    public InstallationScenario getInstallationScenario() {
        return wizard.getInstallationScenario();
    }

    @Override
    public RepositoryManager getRepositoryManager() {
        return wizard.getRepositoryManager();
    }

    @Override
    public Configuration configuration() {
        return wizard.configuration();
    }

    @Override
    public WizardMachines machines() {
        // Maps the context's machines() onto the wizard's getMachines().
        return wizard.getMachines();
    }
}
