/*
 * Configures the backup service paths and checks the target machine before the wizard moves on.
 * The step runs only for installation or reconfiguration, and only when the backup service feature
 * meets its PurposeRequirement. onInitialize fills in default working, target and log paths and a
 * compression default, and derives the target from HanaInstancePath when that is set. The
 * constructor registers validators in this order: empty-path checks, path placement, size limit,
 * cron directory and locale, shell checks from /WizardChecks_backup.sh that get the chosen paths
 * as variables, an SLD registration check and a file system check.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.MissingRPMPackageException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.BackupServiceSettingsPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * Backup service settings step for the {@link InstallWizard installation wizard}
 * is used to configure backup service paths.
 */
public final class BackupServiceSettingsStep extends DefaultInstallWizardStep {

    /**
     * Instantiates the {@link BackupServiceSettingsStep}.
     * 
     * @param wizard Wizard instance.
     */
    public BackupServiceSettingsStep(final InstallWizard wizard) {
        super(wizard, "installer-step-backup-service-settings");

        // Both conditions must hold: the wizard purpose is INSTALLATION or RECONFIGURATION, and
        // BCK_BackupService meets the PurposeRequirement.
        super.setRequirement(Requirements.all(
            WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION,
                InstallWizard.WizardPurpose.RECONFIGURATION),
            new PurposeRequirement(FeatureKey.BCK_BackupService)));

        super.setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new BackupServiceSettingsPanel(wizard));

        // Check for empty paths
        super.addValidator(ParameterValidator.expectingAnyValue(Parameter.BackupServicePathWorking,
            Translation.of("BackupServiceSettingsPanel.txt.path.working.check.empty")));
        super.addValidator(ParameterValidator.expectingAnyValue(Parameter.BackupServicePathTarget,
            Translation.of("BackupServiceSettingsPanel.txt.path.target.check.empty")));
        super.addValidator(ParameterValidator.expectingAnyValue(Parameter.BackupServicePathLog,
            Translation.of("BackupServiceSettingsPanel.txt.path.log.check.empty")));

        // Registered after the three empty-value checks; it reads all three path values and builds
        // Path objects from them.
        super.addValidator(new BackupLocationValidator());
        // Checks the optional size limit parameter, and does so only when that parameter has a
        // value.
        super.addValidator(new BackupSizeLimitValidator());

        // Besides checking, DefaultCronDirValidator writes BackupServicePathCRON, so that
        // parameter is set only once this validator has passed.
        super.addValidator(new DefaultCronDirValidator());
        super.addValidator(new DefaultEncodingValidator());

        // Each validator from here on except BackupRegistrationValidator runs a function from
        // /WizardChecks_backup.sh, which gets its inputs only through the variables set in that
        // class's beforeValidate, if it has one.
        super.addValidator(new InodesValidator());
        super.addValidator(new SpaceValidator());
        super.addValidator(new SudoersValidator());
        super.addValidator(new CronValidator());
        super.addValidator(new BackupSudoPermissionsValidator());
        // Compares against the SLD registry rather than the local file system, and reports an
        // existing registration at INFO severity.
        super.addValidator(new BackupRegistrationValidator());
        super.addValidator(new TempFileSystemValidator());
    }

    /**
     * Fills in defaults before the panel shows them. Only the working path is written directly,
     * only when empty, and marked ASSUMED; the target, log and compression defaults go through
     * propose. Paths are built on the target machine's file system and made absolute, so /tmp with
     * backup_service gives /tmp/backup_service.
     */
    @Override
    protected void onInitialize() {
        FilesystemAccess filesystem = super.getMachine().accessFilesystem();
        ParameterAccess parameters = super.wizard.configuration().parameters();
        // Working directory default path
        if (parameters.isEmpty(Parameter.BackupServicePathWorking)) {
            Path workingPath = filesystem.getPath("/tmp", "backup_service");
            parameters.setValue(Parameter.BackupServicePathWorking, workingPath.toAbsolutePath().toString());
            parameters.setState(Parameter.BackupServicePathWorking, Parameter.ParameterState.ASSUMED);
        }
        // Target directory default path
        if (parameters.hasValue(Parameter.HanaInstancePath)) {
            // With HanaInstancePath set to /hana/shared, the proposed target is
            // /hana/shared/backup_service/backups, which lies outside the instance-plus-system-ID
            // prefix that BackupLocationValidator rejects.
            String instancePath = parameters.getValue(Parameter.HanaInstancePath);
            parameters.propose(Parameter.BackupServicePathTarget,
                filesystem.getPath(instancePath, "backup_service", "backups").toAbsolutePath().toString());
        } else {
            // Without an instance path, the fixed fallback /hana/shared/backup_service/backups is
            // proposed.
            parameters.propose(Parameter.BackupServicePathTarget,
                filesystem.getPath("/hana", "shared", "backup_service", "backups").toAbsolutePath().toString());
        }
        // Backup log directory default path
        parameters.propose(Parameter.BackupServicePathLog,
            filesystem.getPath("/var", "log", "SAPBusinessOne", "BackupService", "logs").toAbsolutePath().toString());
        // default compression is turned off
        parameters.propose(Parameter.BackupServiceBackupCompression, false);
    }

    /** Evaluates if the chosen source and target partitions have enough of inodes. */
    static final class InodesValidator extends ScriptFunctionValidator {

        InodesValidator() {
            super("/WizardChecks_backup.sh", "check_inodes");
        }

        /**
         * Only the target and working paths are passed; the log path's partition is not checked
         * for inodes.
         */
        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            function.setVariable("BCKP_PATH_TARGET", context.parameters(), Parameter.BackupServicePathTarget)
                .setVariable("BCKP_PATH_WORKING", context.parameters(), Parameter.BackupServicePathWorking);
        }
    }

    /** Evaluates if the chosen source and target partitions have enough space. */
    static final class SpaceValidator extends ScriptFunctionValidator {

        SpaceValidator() {
            super("/WizardChecks_backup.sh", "check_space");
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            // BCKP_INSTALL is "true" when the wizard purpose is INSTALLATION or RECONFIGURATION,
            // and "false" for any other purpose.
            boolean install = Arrays.asList(InstallWizard.WizardPurpose.INSTALLATION,
                    InstallWizard.WizardPurpose.RECONFIGURATION)
                .contains(context.options().wizardPurpose());
            // COMPRESS takes the compression flag, which onInitialize proposes as false, so
            // check_space gets both paths, the compression choice and the purpose flag.
            function.setVariable("BCKP_PATH_TARGET", context.parameters(), Parameter.BackupServicePathTarget)
                .setVariable("BCKP_PATH_WORKING", context.parameters(), Parameter.BackupServicePathWorking)
                .setVariable("COMPRESS", context.parameters(), Parameter.BackupServiceBackupCompression)
                .setVariable("BCKP_INSTALL", Boolean.toString(install));
        }
    }

    /** Evaluates if the backup service's crontab can be updated, asking the check to update it. */
    static final class CronValidator extends ScriptFunctionValidator {

        CronValidator() {
            super("/WizardChecks_backup.sh", "check_crontab");
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            // A fixed literal is the only input; no step parameter reaches check_crontab.
            function.setVariable("CRONTAB_UPDATE_OR_ERROR", "update");
        }
    }

    /** Evaluates the sudoers settings, asking the check to update them. */
    static final class SudoersValidator extends ScriptFunctionValidator {

        SudoersValidator() {
            super("/WizardChecks_backup.sh", "check_sudoers");
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            function.setVariable("ENV_RESET_UPDATE_OR_ERROR", "update");
        }
    }

    /**
     * Evaluates if the backup service's cron directory exists.
     * 
     * <p>
     * If yes, sets the default location to the parameters; otherwise breaks the wizard progress.
     */
    static final class DefaultCronDirValidator extends DefaultValidator {

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            final String cronDir = "/var/spool/cron/";
            // A missing directory stops validation with the path inserted into the message. Only
            // an existing directory is stored, and the trailing slash is kept in the stored value.
            if (!context.targetMachine().accessFilesystem().exists(cronDir)) {
                throw new ValidationException(Translation
                    .of("validation.cron.dir.existence")
                    .format(cronDir));
            } else {
                context.parameters().setValue(Parameter.BackupServicePathCRON, cronDir);
            }
        }
    }

    /** Evaluates the default locale of the target machine. */
    static final class DefaultEncodingValidator extends ScriptFunctionValidator {

        /**
         * There is no beforeValidate override, so check_default_locale runs without any variables
         * from this step.
         */
        DefaultEncodingValidator() {
            super("/WizardChecks_backup.sh", "check_default_locale");
        }
    }

    /**
     * Evaluates if the backup log path lies on a different top-level directory than the target and working paths,
     * and that the target and working paths are outside the HANA system directory.
     * 
     * <p>
     * If so, continue; otherwise break the wizard.
     */
    static final class BackupLocationValidator extends DefaultValidator {

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            ParameterAccess parameters = context.parameters();
            FilesystemAccess filesystem = context.targetMachine().accessFilesystem();
            // normalize drops . and .. segments, so /var/./log/x compares by its first element,
            // var. The later system-directory prefix check uses the raw parameter strings instead.
            Path targetPath = filesystem.getPath(parameters.getValue(Parameter.BackupServicePathTarget)).normalize();
            Path workPath = filesystem.getPath(parameters.getValue(Parameter.BackupServicePathWorking)).normalize();
            Path logPath = filesystem.getPath(parameters.getValue(Parameter.BackupServicePathLog)).normalize();

            // Check if feature is upgraded and if yes, get the installed version
            FeatureVersion versionOld = null;
            // If the installed package cannot be found, MissingRPMPackageException is swallowed
            // and versionOld stays null, which makes olderPatch false and selects the newer
            // messages.
            try {
                if (FeatureKey.BCK_BackupService.hasPurpose(context.configuration(), Purpose.UPGRADE)) {
                    versionOld = FeatureKey.BCK_BackupService
                        .getObject(context.configuration())
                        .getVersionInstalled();
                }
            } catch (MissingRPMPackageException ignore) {
            }

            // Installed versions before 9.10.200 PL11, or 9.20 versions before 9.20.120 PL2, get the older messages
            boolean olderPatch = versionOld != null && (
                versionOld.compareTo(new FeatureVersion(9, 10, 200, 11, 0)) < 0
                || versionOld.compareTo(new FeatureVersion(9, 20, 0, 0, 0)) >= 0
                && versionOld.compareTo(new FeatureVersion(9, 20, 120, 2, 0)) < 0);

            if (logPath.getName(0).equals(targetPath.getName(0))) {
                if (olderPatch) {
                    throw new ValidationException(Translation
                        .getString("BackupServiceSettingsPanel.txt.path.log.check.location.target.pl11"));
                } else {
                    throw new ValidationException(Translation
                        .getString("BackupServiceSettingsPanel.txt.path.log.check.location.target"));
                }
            } else if (logPath.getName(0).equals(workPath.getName(0))) {
                if (olderPatch) {
                    throw new ValidationException(Translation
                        .getString("BackupServiceSettingsPanel.txt.path.log.check.location.working.pl11"));
                } else {
                    throw new ValidationException(Translation
                        .getString("BackupServiceSettingsPanel.txt.path.log.check.location.working"));
                }
            } else if (!parameters.isEmpty(Parameter.HanaInstancePath)
                && !parameters.isEmpty(Parameter.HanaSystemID)) {
                // Reached only when the log placement passed and both HanaInstancePath and
                // HanaSystemID are set. With /hana/shared and NDB the prefix is /hana/shared/NDB.
                // The match is a plain text prefix on raw values, the target is checked before the
                // working path, and the first match ends validation.
                String illegalBackupPath =
                    parameters.getValue(Parameter.HanaInstancePath) + "/" + parameters.getValue(Parameter.HanaSystemID);
                if (parameters.getValue(Parameter.BackupServicePathTarget).startsWith(illegalBackupPath)) {
                    throw new ValidationException(Translation
                        .getString("BackupServiceSettingsPanel.txt.path.target.check.location"));
                }
                if (parameters.getValue(Parameter.BackupServicePathWorking).startsWith(illegalBackupPath)) {
                    throw new ValidationException(Translation
                        .getString("BackupServiceSettingsPanel.txt.path.working.check.location"));
                }
            }
        }
    }

    /**
     * Evaluates whether the backup-service has sufficient privileges to execute all shell scripts used in backup
     * process; findings are reported as information.
     */
    static final class BackupSudoPermissionsValidator extends ScriptFunctionValidator {

        BackupSudoPermissionsValidator() {
            super("/WizardChecks_backup.sh", "check_sudo_perms");
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            // The severity and message key go to check_sudo_perms as variables; no step parameters
            // are passed.
            function.setVariable("TEST_PERM_SEVERITY", "INFO")
                .setVariable("TEST_PERM__MSG_ID", "validation.backup.sudopermission.info");
        }
    }

    /** Evaluates whether the backup-service already registered in SLD or not. */
    static final class BackupRegistrationValidator extends DefaultValidator {

        BackupRegistrationValidator() {
            // The added requirement allows only the INSTALL purpose of BCK_BackupService, on top
            // of the step's own requirement.
            super.addRequirement(new PurposeRequirement(FeatureKey.BCK_BackupService).allowing(Purpose.INSTALL));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            ParameterAccess parameters = context.parameters();
            String address = parameters.getValue(Parameter.LandscapeServerAddress);
            String port = parameters.getValue(Parameter.LandscapeServerPort);
            String user = parameters.getValue(Parameter.SiteUserID);
            String pwd = parameters.getValue(Parameter.SiteUserPassword);
            String sldProt = parameters.getValue(Parameter.LandscapeServerProtocol);
            String backupAddr = parameters.getValue(Parameter.LocalNetworkAddress);
            String backupPort = parameters.getValue(Parameter.ServicePort);
            // The SLD URL takes protocol, address and port from parameters, while the backup
            // service URL always uses https, LocalNetworkAddress, ServicePort and the
            // /BackupService/ path. Both URLs and the site user credentials go to
            // isBackupServiceExist on the target machine.
            String url = String.format("%s://%s:%s", sldProt, address, port);
            String bsUrl = String.format("https://%s:%s/BackupService/", backupAddr, backupPort);
            if (SLDInstallerToolHandler.isBackupServiceExist(context.targetMachine(), url, user, pwd, bsUrl)) {
                throw new ValidationException(ValidationException.Severity.INFO, 
                    Translation.getString("validation.backup.service.registration.exists"));
            }
        }
    }

    /** Evaluates the file systems of the backup target and working paths. */
    final class TempFileSystemValidator extends ScriptFunctionValidator {

        TempFileSystemValidator() {
            super("/WizardChecks_backup.sh", "check_temp_filesystem");

            // Either a BCK_BackupService install, or a RECONFIGURE purpose together with the
            // ParameterRequirement on the target and working paths, lets this check run.
            super.addRequirement(Requirements.any(
                new PurposeRequirement(FeatureKey.BCK_BackupService).allowing(Purpose.INSTALL),
                Requirements.all(
                    new PurposeRequirement(FeatureKey.BCK_BackupService).allowing(Purpose.RECONFIGURE),
                    ParameterRequirement.allowingAnyChange(
                        Parameter.BackupServicePathTarget,
                        Parameter.BackupServicePathWorking))));
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            // LONG_MESSAGE is a fixed "true"; the two paths come from their parameters as in the
            // other shell checks.
            function.setVariable("BCKP_PATH_TARGET", context.parameters(), Parameter.BackupServicePathTarget)
                .setVariable("BCKP_PATH_WORKING", context.parameters(), Parameter.BackupServicePathWorking)
                .setVariable("LONG_MESSAGE", "true");
        }
    }

    /**
     * Runs only when BackupServiceBackupSizeLimit has a value; a nested number check is added
     * beside the range check.
     */
    static final class BackupSizeLimitValidator extends DefaultValidator {

        private static final TString MSG_NUMBER = Translation
            .of("BackupServiceSettingsPanel.txt.backup.limit.check.number");

        private static final TString MSG_RANGE = Translation
            .of("BackupServiceSettingsPanel.txt.backup.limit.check.range");

        BackupSizeLimitValidator() {
            addRequirement(ParameterRequirement.allowingAnyValue(Parameter.BackupServiceBackupSizeLimit));
            addValidator(ParameterValidator.expectingNumber(Parameter.BackupServiceBackupSizeLimit, MSG_NUMBER));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            long limit = context.parameters().asLong(Parameter.BackupServiceBackupSizeLimit);
            // Any value below 1 fails with MSG_RANGE: 0 or -3 are rejected, 500 passes.
            if (limit < 1) {
                throw new ValidationException(MSG_RANGE);
            }
        }
    }
}
