/*
 * Adds the variables for an uninstall run, all read from the configuration. They are the database
 * selections for server tools, B1S system, B1S demo and analytics, plus the DELETE_B1_SHR choice.
 */
package com.sap.businessone.installer.actions.linux.script;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public final class LinuxScriptUninstallAction extends LinuxScriptAction {
    public LinuxScriptUninstallAction(final String scriptPath, final boolean runOnlyOnce) {
        super(scriptPath, runOnlyOnce);
    }

    /**
     * The single-argument form sets the run-once flag to false.
     */
    public LinuxScriptUninstallAction(final String scriptPath) {
        this(scriptPath, false);
    }

    @Override
    protected void setExecutionVariables(final WizardContext context, final ShellScript script, final Feature feature) {
        final Configuration configuration = context.configuration();
        // These calls pass no extra default argument, unlike many of the base class's settings.
        script.setVariable("SELECTED_DATABASES_SERVER_TOOLS", configuration, Parameter.SelectedDatabasesOfServerTools);
        script.setVariable("SELECTED_DATABASES_B1S_SYSTEM", configuration, Parameter.SelectedDatabasesOfB1SSystem);
        script.setVariable("SELECTED_DATABASES_B1S_DEMO", configuration, Parameter.SelectedDatabasesOfB1SDemo);
        script.setVariable("SELECTED_DATABASES_ANALYTICS", configuration, Parameter.SelectedDatabasesOfAnalytics);
        script.setVariable("DELETE_B1_SHR", configuration, Parameter.DeleteB1SHR);
    }
}
