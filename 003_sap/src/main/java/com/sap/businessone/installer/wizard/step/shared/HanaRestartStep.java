/*
 * Collects and checks the HANA system user credentials needed when the HANA database server is to
 * be restarted, shown through a graphic panel. The step applies only when the XAPP feature's
 * purpose is install, upgrade, reconfigure or uninstall. On initialization it prefills the user
 * and password from a backup server entry whose address matches the HanaDatabaseServer parameter.
 * The nested validator then, only when a restart is requested for a remote address, requires both
 * values and logs on to that machine to confirm the user's group is root.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.HanaRestartPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.system.RemoteAddressRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.AbstractSystemValidator;

public final class HanaRestartStep extends DefaultInstallWizardStep {

    public HanaRestartStep(final InstallWizard wizard) {
        super(wizard, "installer-step-hana-restart");
        
        // The step is offered only for these four purposes of the XAPP feature; any other purpose
        // skips it.
        setRequirement(new PurposeRequirement(FeatureKey.XAPP).allowing(
                Purpose.INSTALL, Purpose.UPGRADE, Purpose.RECONFIGURE, Purpose.UNINSTALL));
        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new HanaRestartPanel(wizard));
        addValidator(new HanaRestartAvailabilityValidator());
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        // Reads the BackupHanaServers parameter as a typed object; a missing value or an empty
        // server list leaves the credential parameters untouched.
        final BackupHanaServers backupHanaServers = parameters.unmarshal(
                Parameter.BackupHanaServers, BackupHanaServers.class);
        if (backupHanaServers == null || backupHanaServers.getServers().isEmpty()) {
            return;
        }

        // The first server whose address equals the HanaDatabaseServer value exactly, as strings,
        // supplies both user and password, and later matches are ignored. If none matches, nothing
        // is set and the credentials must be entered by hand.
        for (final BackupHanaServer server : backupHanaServers.getServers()) {
            if (server.getSystem().getAddress().equals(
                    parameters.getValue(Parameter.HanaDatabaseServer))) {
                parameters.setValue(Parameter.HanaSystemUserID, server.getSystem().getUser());
                parameters.setValue(Parameter.HanaSystemPassword, server.getSystem().getPassword());
                return;
            }
        }
    }

    /**
     * Runs only when both requirements hold: HanaShouldRestart is the string "true" and
     * HanaDatabaseServer is a remote address. The two expectingAnyValue checks make user and
     * password mandatory before onValidate logs on.
     */
    static class HanaRestartAvailabilityValidator extends AbstractSystemValidator {

        private static final TString MSG_USER_EMPTY =
                Translation.of("HanaDatabaseEntry.check.system.user.empty");
        private static final TString MSG_PASSWORD_EMPTY =
                Translation.of("HanaDatabaseEntry.check.system.password.empty");

        HanaRestartAvailabilityValidator() {
            addRequirement(ParameterRequirement.allowingValue(
                    Parameter.HanaShouldRestart, Boolean.toString(true)));
            addRequirement(new RemoteAddressRequirement(Parameter.HanaDatabaseServer));
            
            addValidator(ParameterValidator.expectingAnyValue(
                    Parameter.HanaSystemUserID, MSG_USER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(
                    Parameter.HanaSystemPassword, MSG_PASSWORD_EMPTY));
        }

        @Override
        protected void onValidate(final WizardContext context)
                throws ValidationException {
            // The machine is looked up by credentials built from the current parameters; the
            // lambda supplies a RemoteLinuxMachine for those credentials when the context has none
            // yet.
            final Machine machine = context.machines().getOrCreate(
                    getCredentials(context.parameters()),
                    (cred) -> new RemoteLinuxMachine(context.getWizard(), cred));
            final String group = getGroupName(machine);
            // Calling equals on the literal means a null group name also fails, with the same
            // root-group message.
            if (!"root".equals(group)) {
                throw new ValidationException(Translation.getString("validation.user.group.root"));
            }
        }
        
        /**
         * Bundles address, user and password, in that order, from the current parameter values.
         */
        private SystemCredentials getCredentials(final ParameterAccess parameters) {
            return new SystemCredentials(parameters.getValue(Parameter.HanaDatabaseServer),
                    parameters.getValue(Parameter.HanaSystemUserID),
                    parameters.getValue(Parameter.HanaSystemPassword));
        }
    }
}
