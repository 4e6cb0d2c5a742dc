/*
 * Registers a remote machine for bootstrap during a web-mode installation. The panel writes the
 * trimmed host name and description into parameters. onProcessData reads them, detects the host's
 * OS through the current machine's system access, and starts an AGENT_BOOTSTRAP job with the
 * landscape execution. It then stores the job's log folder, the address as LocalNetworkAddress,
 * and the detected type. BootstrapLocationValidator checks those same parameters: the address, the
 * type that onProcessData fills in, whether the address is local, and OS compatibility.
 * onInitialize makes the local machine the wizard's target.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.sld.model.ILandscapeExecution;

/**
 * Adds logical machine to SLD.
 * 
 */
public final class AddLogicalMachineStep extends DefaultInstallWizardStep {

    /**
     * Landscape execution that receives the job start and, for an undetected OS, the job-done
     * call; it is fixed for the step's lifetime.
     */
    private final ILandscapeExecution execution;

    public AddLogicalMachineStep(InstallWizard wizard, ILandscapeExecution execution) {
        super(wizard, "bootstrap-logical-machine-create");
        this.execution = execution;
        // Requirements.all means the step applies only when the purpose is INSTALLATION and the
        // mode is WEB at the same time.
        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                WizardRequirement.allowing(InstallWizard.WizardMode.WEB)));
        // The panel is built through a supplier, so no panel exists until the web collector asks
        // for it.
        setCollector(InstallWizard.WizardMode.WEB, () -> new AddMachinePanel(wizard));
        addValidator(new BootstrapLocationValidator());
    }

    @Override
    protected void onInitialize() {
        // Resets the target to the local machine. CredentialsLinuxStep later swaps in a remote
        // Linux machine as the target.
        wizard.getMachines().setTarget(wizard.getMachines().getLocal());
    }

    @Override
    protected void onProcessData() {
        ParameterAccess parameters = wizard.configuration().parameters();
        String machineName = parameters.getValue(Parameter.BootstrapRemoteMachineAddress);
        String machineDescription = parameters.getValue(Parameter.BootstrapRemoteMachineDescription);
        // Yields "Linux", "Windows" or an empty string. The empty string is kept in
        // BootstrapRemoteMachineType, where the validator reports it as unreachable.
        String machineType = determineType(getMachine().accessSystem(), machineName);
        // The returned task id becomes part of the log folder name built below.
        int taskId = execution.jobStart("AGENT_BOOTSTRAP",
                Properties.of("JobType", "AGENT_BOOTSTRAP", "Hostname", machineName,
                              "Hostdescription", machineDescription, "Hosttype", machineType));
        // With no detected OS, the job is immediately reported done with DeleteMachine set to "1",
        // under the key MachineName rather than Hostname.
        if (machineType.isEmpty()) {
            execution.jobDone("AGENT_BOOTSTRAP",
                Properties.of("JobType", "AGENT_BOOTSTRAP", "MachineName", machineName, "DeleteMachine", "1"));
        }
        // Builds a relative path from the filesystem separator. For example, host "srv01", task 42
        // and "/" give "MACHINE_srv01/Task_42_Bootstrap".
        String taskFolderLogs = String.join(getMachine().accessFilesystem().separator(),
                "MACHINE_" + machineName, "Task_" + taskId + "_Bootstrap");
        parameters.setValue(Parameter.BootstrapLogFolder, taskFolderLogs);
        parameters.setValue(Parameter.LocalNetworkAddress, machineName);
        parameters.setValue(Parameter.BootstrapRemoteMachineType, machineType);
    }

    /**
     * Any operating system other than Linux or Windows maps to the empty string, which callers
     * treat as an unknown type.
     */
    private static String determineType(SystemAccess system, String host) {
        switch (system.getOperatingSystem(host)) {
        case Linux:
            return "Linux";
        case Windows:
            return "Windows";
        default:
            return "";
        }
    }

    /**
     * Runs the two non-empty checks added in its constructor, plus the local-address and
     * OS-compatibility rules in onValidate.
     */
    static final class BootstrapLocationValidator extends DefaultValidator {

        private static final TString MSG_EMPTY = Translation.of("validation.bootstrap.target.empty");
        private static final TString MSG_UNREACHABLE = Translation.of("validation.bootstrap.target.unreachable");
        private static final TString MSG_LOCAL = Translation.of("validation.bootstrap.target.local");
        private static final TString MSG_INCOMPATIBLE = Translation.of("validation.bootstrap.target.compatible.os.windows");

        BootstrapLocationValidator() {
            // An empty address gives the "empty" message. An empty type, as produced by
            // determineType for an unknown OS, gives the "unreachable" message.
            addValidator(ParameterValidator.expectingAnyValue(Parameter.BootstrapRemoteMachineAddress, MSG_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.BootstrapRemoteMachineType, MSG_UNREACHABLE));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            String targetAddress = context.parameters().getValue(Parameter.BootstrapRemoteMachineAddress);
            String targetOs = context.parameters().getValue(Parameter.BootstrapRemoteMachineType);
            SystemAccess system = context.targetMachine().accessSystem();
            // The local-address check comes first. Because of the else-if, the OS rule applies
            // only to non-local addresses: a Windows host accepts only a target typed "Windows",
            // ignoring case, so a "Linux" or empty type fails.
            if (system.isAddressLocal(targetAddress)) {
                throw new ValidationException(MSG_LOCAL);
            } else if (system.hasOperatingSystem(SystemAccess.OS.Windows) &&
                       !"Windows".equalsIgnoreCase(targetOs)) {
                throw new ValidationException(MSG_INCOMPATIBLE);
            }
        }
    }
    
    static final class AddMachinePanel extends AbstractWebPanel {

        private static final TString TXT_TITLE = Translation.of("Bootstrap.AddLogicalMachine.title");
        private static final TString TXT_INFO = Translation.of("Bootstrap.AddLogicalMachine.info");
        private static final TString TXT_INFO_LIMIT_WINDOWS = Translation.of("Bootstrap.AddLogicalMachine.info.limit.windows");
        private static final TString TXT_NAME = Translation.of("Bootstrap.AddLogicalMachine.machine.name");
        private static final TString TXT_DESCRIPTION = Translation.of("Bootstrap.AddLogicalMachine.machine.description");
        
        private final WebTextbox txtName = new WebTextbox();
        private final WebTextbox txtDescription = new WebTextbox();

        AddMachinePanel(InstallWizard wizard) {
            super(wizard);
            setTitle(TXT_TITLE.toString());
            txtName.setName("name");
            txtDescription.setName("description");
            WebLabel lblInfoWindows = new WebLabel(TXT_INFO_LIMIT_WINDOWS);
            // Two-column layout. Integer.MAX_VALUE lets the info labels span the whole row, while
            // the name and description rows pair a label with a textbox.
            addLayout(new WebTableLayout(2))
                .addEmptyRow()
                .addRow((row) -> row.add(new WebLabel(TXT_INFO), Integer.MAX_VALUE))
                .addEmptyRow()
                .addRow((row) -> {
                    row.add(new WebLabel(TXT_NAME));
                    row.add(txtName);
                })
                .addRow((row) -> {
                    row.add(new WebLabel(TXT_DESCRIPTION));
                    row.add(txtDescription);
                })
                .addEmptyRow()
                .addRow((row) -> row.add(lblInfoWindows, Integer.MAX_VALUE));
            // Visibility is recomputed each time the label is displayed, from the installer's own
            // OS rather than the target's.
            lblInfoWindows.addDisplayListener((e) -> lblInfoWindows.setVisible(InstallerUtils.isOs(SystemAccess.OS.Windows)));
        }

        @Override
        protected void onDisplay() {
            setupButtons();
        }

        private void setupButtons() {
            // The Previous button is hidden on every display of this panel.
            setupButton(ButtonAccess.ButtonKey.PREVIOUS, (button) -> button.setVisible(false));
        }

        @Override
        public void collectData() {
            configuration().parameters((config) -> {
                // Both values are trimmed, so an input of only spaces becomes an empty string.
                config.setValue(Parameter.BootstrapRemoteMachineAddress, txtName.getText().trim());
                config.setValue(Parameter.BootstrapRemoteMachineDescription, txtDescription.getText().trim());
            });
        }
    }
}
