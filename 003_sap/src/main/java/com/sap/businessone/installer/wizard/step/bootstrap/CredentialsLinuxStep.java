/*
 * Collects a user and password for a Linux bootstrap target and checks them on that machine. The
 * validators require both values to be non-empty, require "ls" to exit with code 0, and require
 * "id --group --name" to print "root". afterValidate fixes the installer properties file name and
 * the Linux installation folder. onProcessData makes a RemoteLinuxMachine built from the address,
 * user and password the wizard's target, then resets feature selection from the root.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebPassword;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

/**
 * Set credentials for target remote machine.
 * 
 */
public final class CredentialsLinuxStep extends DefaultInstallWizardStep {

    public CredentialsLinuxStep(InstallWizard wizard) {
        super(wizard, "bootstrap-credentials-linux");
        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                WizardRequirement.allowing(InstallWizard.WizardMode.WEB),
                ParameterRequirement.allowingValue(Parameter.BootstrapRemoteMachineType, "Linux")));
        setCollector(InstallWizard.WizardMode.WEB, () -> new CredentialsLinuxPanel(wizard));
        // The credential check runs the command "ls" on context.targetMachine(), so it tests
        // whatever machine is the target at validation time.
        addValidator(new CredentialsValidator());
        addValidator(new GroupValidator());
    }

    @Override
    protected void onProcessData() {
        wizard.getMachines().setTarget(createRemoteMachine(wizard, wizard.configuration().parameters()));
        wizard.configuration().features().getRoot().resetSelection(); // reset feature selection
    }

    /**
     * Builds a fresh RemoteLinuxMachine on each call from the current address, user and password
     * parameters.
     */
    private static Machine createRemoteMachine(InstallWizard wizard, ParameterAccess parameters) {
        SystemCredentials credentials = new SystemCredentials(parameters.getValue(Parameter.BootstrapRemoteMachineAddress),
                parameters.getValue(Parameter.BootstrapRemoteMachineUser),
                parameters.getValue(Parameter.BootstrapRemoteMachinePassword));
        return new RemoteLinuxMachine(wizard, credentials);
    }

    @Override
    protected void afterValidate() {
        // Fixed Linux defaults: a relative properties file name and an absolute installation
        // folder.
        wizard.configuration().parameters().setValue(Parameter.InstallationPropertiesFile, ".installer.properties");
        wizard.configuration().parameters().setValue(Parameter.InstallationFolder, "/usr/sap/SAPBusinessOne");
    }

    static final class CredentialsValidator extends DefaultValidator {

        private static final TString MSG_PWD_EMPTY = Translation.of("validation.bootstrap.credentials.password.empty");
        private static final TString MSG_USER_EMPTY = Translation.of("validation.bootstrap.credentials.user.empty");
        private static final TString MSG_CRED_INCORRECT = Translation.of("validation.bootstrap.credentials.incorrect");

        CredentialsValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.BootstrapRemoteMachineUser, MSG_USER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.BootstrapRemoteMachinePassword, MSG_PWD_EMPTY));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // Only the exit code matters. Any non-zero code, whether from a failed login or a
            // failed command, is reported as incorrect credentials.
            ReturnValue result = context.targetMachine().accessShell().execute("ls");
            if (!result.hasCode(0)) {
                throw new ValidationException(MSG_CRED_INCORRECT);
            }
        }
    }

    static final class GroupValidator extends DefaultValidator {

        private static final TString MSG_GROUP_UNKNOWN = Translation.of("validation.bootstrap.credentials.group.unknown");
        private static final TString MSG_GROUP_NOT_ROOT = Translation.of("validation.bootstrap.credentials.group.not_root");

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // Prints the name of the user's effective group. A non-zero exit gives "group
            // unknown".
            ReturnValue result = context.targetMachine().accessShell().execute("/usr/bin/id", "--group", "--name");
            if (!result.hasCode(0)) {
                throw new ValidationException(MSG_GROUP_UNKNOWN);
            }
            // Trimming drops the trailing newline, so "root\n" passes while, for example,
            // "users\n" fails with "not root".
            if (!"root".equals(result.getOutput().trim())) {
                throw new ValidationException(MSG_GROUP_NOT_ROOT);
            }
        }
    }
    
    static final class CredentialsLinuxPanel extends AbstractWebPanel {

        private static final TString TXT_TITLE = Translation.of("Bootstrap.Credentials.linux.title");
        private static final TString TXT_CRED_USER = Translation.of("Bootstrap.Credentials.user.name");
        private static final TString TXT_CRED_PASSWORD = Translation.of("Bootstrap.Credentials.user.password");
        
        private final WebTextbox txtUser = new WebTextbox();
        /**
         * A password widget. Its value is read through getPassword() instead of getText().
         */
        private final WebPassword txtPassword = new WebPassword();
        
        CredentialsLinuxPanel(InstallWizard wizard) {
            super(wizard);
            setTitle(TXT_TITLE.toString());
            txtUser.setName("user");
            txtPassword.setName("password");
            addLayout(new WebTableLayout(2))
                    .addEmptyRow()
                    .addRow((row) -> {
                        row.add(new WebLabel(TXT_CRED_USER));
                        row.add(txtUser);
                    })
                    .addRow((row) -> {
                        row.add(new WebLabel(TXT_CRED_PASSWORD));
                        row.add(txtPassword);
                    });
        }

        @Override
        public void collectData() {
            ParameterAccess parameters = configuration().parameters();
            parameters.setValue(Parameter.BootstrapRemoteMachineUser, txtUser.getText().trim());
            // The password is trimmed as well, so leading or trailing spaces typed into it are not
            // kept.
            parameters.setValue(Parameter.BootstrapRemoteMachinePassword, txtPassword.getPassword().trim());
        }
    }
}
