/*
 * Lets the user choose the installation folder and checks its permissions on Linux installations.
 * On initialization the machine's INSTALL_DIR environment variable, when set, overrides the
 * InstallationFolder parameter, and the permissions flag is proposed as false. Validation needs a
 * non-empty folder, and PermissionsValidator then runs a filesystem permission check on the target
 * machine while that flag stays "false".
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.InstallationFolderPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.system.OsRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

public final class InstallFolderStep extends DefaultInstallWizardStep {
    
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(InstallFolderStep.class);
    
    public InstallFolderStep(final InstallWizard wizard) {
        super(wizard, "installer-step-target-folder");
        
        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new InstallationFolderPanel(wizard));
        
        addValidator(ParameterValidator.expectingAnyValue(
                Parameter.InstallationFolder,
                Translation.of("InstallationFolderPanel.txt.installpath.check.empty")));
        addValidator(new PermissionsValidator());
    }
    
    @Override
    protected void onInitialize() {
        initializeTargetFolder();
        initializeTargetFolderPermissions();
    }

    private void initializeTargetFolder() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        // An empty INSTALL_DIR means no detected path, so the parameter file value, or what the
        // user enters later, is kept.
        final String envInstallDir = getMachine().accessShell().getEnv("INSTALL_DIR");
        if (envInstallDir.isEmpty()) {
            return;
        }
        
        // With no folder in the parameter file the detected path is taken; the comparison below
        // then finds both paths equal and logs nothing more.
        if (parameters.isEmpty(Parameter.InstallationFolder)) {
            LOGGER.log(wizard, Level.INFO, "Installation folder is not defined in parameter file.");
            LOGGER.log(wizard, Level.INFO, "Detected installation path will be used.");
            parameters.setValue(Parameter.InstallationFolder, envInstallDir);
        }
        
        // The two paths are compared as Path objects rather than raw strings; any difference makes
        // the detected path win over the parameter file value.
        final Path pathEnv = Paths.get(envInstallDir);
        final Path pathParam = Paths.get(parameters.getValue(Parameter.InstallationFolder));
        if (!pathParam.equals(pathEnv)) {
            LOGGER.log(wizard, Level.INFO, "Installation path defined in parameter file differs"
                    + " from detected installation path.");
            LOGGER.log(wizard, Level.INFO, "Detected installation path will be used.");
            parameters.setValue(Parameter.InstallationFolder, envInstallDir);
        }
    }
    
    private void initializeTargetFolderPermissions() {
        // Offers false as the starting flag value; a value of "false" is what lets
        // PermissionsValidator run.
        wizard.configuration().parameters().propose(
                Parameter.InstallationFolderCorrectPermissions, false);
    }
    
    /**
     * Runs only for the INSTALLATION wizard purpose, on Linux, and while
     * InstallationFolderCorrectPermissions equals "false"; with any other value of that parameter
     * the check is skipped.
     */
    static final class PermissionsValidator extends DefaultValidator {
        
        PermissionsValidator() {
            addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
            addRequirement(OsRequirement.allowingLinux());
            addRequirement(ParameterRequirement.allowingValue(Parameter.InstallationFolderCorrectPermissions, "false"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            final String folder = context.parameters().getValue(Parameter.InstallationFolder);
            // A false result from permissionsCheck for the folder path fails validation with a
            // translated message.
            final boolean problem = !context.targetMachine().accessFilesystem().permissionsCheck(folder);
            if (problem) {
                throw new ValidationException(Translation.of(
                        "validation.installation.folder.permissions"));
            }
        }
    }
}
