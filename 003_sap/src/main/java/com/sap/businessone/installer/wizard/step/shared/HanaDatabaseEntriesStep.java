/*
 * Defines the wizard step where the user maintains the list of servers stored in
 * Parameter.BackupHanaServers, and validates each entry in it. On initialization, an empty list is
 * seeded with one entry built from the single HanaDatabaseServer parameters. Validation runs in
 * order. The list is first checked to be non-empty. Then each per-entry check from
 * HanaDatabaseEntryStep runs once for every server. Finally, the id of the SAPSYS_GROUP group is
 * compared across the machines, with different rules for install and for upgrade or reconfigure.
 * Per-entry checks read the entry under test from Parameter.BackupHanaServerCreated, so each loop
 * writes the current server there before checking it.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.configuration.parameters.xml.DatabaseCredentials;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.HanaDatabaseEntriesPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.Validator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.Objects;

public final class HanaDatabaseEntriesStep extends DefaultInstallWizardStep {

    public HanaDatabaseEntriesStep(final InstallWizard wizard) {
        super(wizard, "installer-step-hana-database-entries");

        // The step applies only when the BCK_BackupService feature is being installed, upgraded or
        // reconfigured.
        setRequirement(
                new PurposeRequirement(FeatureKey.BCK_BackupService)
                        .allowing(Purpose.INSTALL, Purpose.UPGRADE, Purpose.RECONFIGURE));

        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new HanaDatabaseEntriesPanel(wizard));

        addValidator(new HanaDatabaseValidator());

        // Each per-entry validator is wrapped so it runs once per listed server rather than once
        // for the step.
        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.EntryCredentialsValidator()));

        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.HanaResponseValidator()));

        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.HanaSboCommonValidator()));

        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.MandatoryHanaVersionValidator()));

        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.RecommendedHanaVersionValidator()));

        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.RemoteConnectionValidator()));

        addValidator(new DatabaseEntryValidator(
                new HanaDatabaseEntryStep.NfsClientValidator()));

        // Both group validators are added, but their purpose requirements are disjoint, so at most
        // one of them applies for a given purpose.
        addValidator(new DatabaseEntryUserGroupInstallValidator());
        addValidator(new DatabaseEntryUserGroupUpgReconValidator());
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        final FeatureAccess features = wizard.configuration().features();

        // The list is seeded only when it is empty and a single server is known, so a list the
        // user already edited is never overwritten.
        if (parameters.isEmpty(Parameter.BackupHanaServers) && parameters.hasValue(Parameter.HanaDatabaseServer)) {
            BackupHanaServers servers = new BackupHanaServers();
            servers.getServers().add(createDefaultBackupServer());

            parameters.marshal(Parameter.BackupHanaServers, servers);
        }

        // On upgrade the state set elsewhere is left untouched.
        if (features.hasPurpose(FeatureKey.BCK_BackupService, Purpose.INSTALL, Purpose.RECONFIGURE)) {
            // On installation and reconfigure the parameter is only assumed and must be confirmed by the user.
            parameters.setState(Parameter.BackupHanaServers, Parameter.ParameterState.ASSUMED);
        }
    }

    /**
     * Copies the address, port, user and password of the single-server parameters into one list
     * entry; the two other system credential fields are passed as empty strings.
     */
    private BackupHanaServer createDefaultBackupServer() {
        final ParameterAccess parameters = wizard.configuration().parameters();

        final SystemCredentials sCred = new SystemCredentials(
                parameters.getValue(Parameter.HanaDatabaseServer),
                "", "");
        final DatabaseCredentials dCred = new DatabaseCredentials(
                parameters.getValue(Parameter.HanaDatabaseServerPort),
                parameters.getValue(Parameter.HanaDatabaseUserID),
                parameters.getValue(Parameter.HanaDatabasePassword));
        return new BackupHanaServer(sCred, dCred);
    }

    /**
     * Rejects a missing list and also a list that is present but unmarshals to zero servers.
     */
    final static class HanaDatabaseValidator extends DefaultValidator {

        private static final TString MSG_EMPTY = Translation.of("HanaDatabaseEntries.check.servers.empty");

        HanaDatabaseValidator() {
            // This check covers a parameter with no value at all; onValidate additionally catches
            // a stored value that holds an empty server list.
            addValidator(ParameterValidator.expectingAnyValue(Parameter.BackupHanaServers, MSG_EMPTY));
        }

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {
            final BackupHanaServers servers = context.parameters().unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);
            if (servers == null || servers.getServers().isEmpty()) {
                throw new ValidationException(MSG_EMPTY);
            }
        }
    }

    /**
     * Adapts a validator that checks one entry into one that checks every entry in the list.
     */
    static class DatabaseEntryValidator extends DefaultValidator {
        private final Validator validator;

        DatabaseEntryValidator(final Validator validator) {
            this.validator = Objects.requireNonNull(validator);
        }

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {
            final BackupHanaServers servers = context.parameters().unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);
            for (BackupHanaServer server : servers.getServers()) {
                // Publishes the current entry so the wrapped validator, which reads
                // BackupHanaServerCreated, checks this server and not a previous one.
                context.parameters().marshal(Parameter.BackupHanaServerCreated, server);
                try {
                    validator.validate(context);
                } catch (final ValidationException ex) {
                    // INFO results are dropped and the next server is checked, so only warnings
                    // and errors stop the loop.
                    if (ex.getSeverity() == ValidationException.Severity.INFO) {
                        continue;
                    }

                    final String address = String.format("%s:%s",
                            server.getSystem().getAddress(),
                            server.getDatabase().getPort());
                    final String msg = String.format("Server %s%n%s",
                            address,
                            ex.getMessage());
                    throw new ValidationException(ex.getSeverity(), msg);
                }
            }
        }
    }

    /**
     * Shared base for the group-id checks. Its credentials requirement is added before the purpose
     * requirement each subclass adds.
     */
    abstract static class DatabaseEntryUserGroupValidator extends DefaultValidator {
        static final WizardLogger LOGGER = LoggerFactory.getLogger(DatabaseEntryUserGroupInstallValidator.class);
        static final String SAPSYS_GROUP = "sapsys";

        /**
         * grep -P with \K prints only the digits after "name:...:" on the matching line of
         * /etc/group, which is the numeric id field of that group.
         */
        private static final String GET_GROUP_ID = "cat /etc/group | grep -Po '\\b%s\\:.+\\:\\K[0-9]+'";
        private static final TString GROUP_ID_REMOTE_CHECK_INFO = Translation.of("HanaDatabaseEntries.check.groupid.checking.warning");

        DatabaseEntryUserGroupValidator() {
            addRequirement(new HanaDatabaseEntryStep.CredentialsRequirement());
        }

        /**
         * Runs the lookup on the given machine, local or remote, and maps its exit code to a
         * result.
         */
        protected final int getGroupID(Machine machine) throws ValidationException {
            final String command = String.format(GET_GROUP_ID, SAPSYS_GROUP);
            final ReturnValue result = machine.accessShell().execute("/bin/bash", "-c", command);
            switch (result.getCode()) {
                case 0:
                    return Integer.parseInt(result.getOutput());
                // When grep selects no lines, the group does not exist on that machine, and -1 is
                // returned as the "absent" marker that callers test for.
                case Constants.GREP_NO_LINES_SELECTED:
                    return -1;
                // Any other exit code means the lookup itself failed. It is reported at INFO
                // severity with the machine's IP address rather than as a mismatch.
                default:
                    throw new ValidationException(ValidationException.Severity.INFO,
                            String.format(GROUP_ID_REMOTE_CHECK_INFO.toString(),
                                    machine.accessSystem().getIpAddress()));
            }
        }
    }

    /**
     * For upgrade and reconfigure, each remote server must carry the same group id as the target
     * machine.
     */
    final static class DatabaseEntryUserGroupUpgReconValidator extends DatabaseEntryUserGroupValidator {
        private static final TString GROUP_ID_UPGRADE_WARN = Translation.of("HanaDatabaseEntries.check.upgrade.servers.groupid.error");

        DatabaseEntryUserGroupUpgReconValidator() {
            addRequirement(new PurposeRequirement(FeatureKey.BCK_BackupService).allowing(Purpose.UPGRADE, Purpose.RECONFIGURE));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            final BackupHanaServers servers = context.parameters().unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);
            // The local id may be -1, in which case a remote server without the group also
            // matches, because -1 equals -1.
            final int localGroupId = getGroupID(context.targetMachine());

            LOGGER.finest(context, String.format("Group %s on local machine detected: %d", SAPSYS_GROUP, localGroupId));
            // Check if remote groups are present and compare them with the local one
            for (BackupHanaServer server : servers.getServers()) {
                context.parameters().marshal(Parameter.BackupHanaServerCreated, server);
                // Servers that resolve to the target machine itself are skipped, since they would
                // only compare the local id with itself.
                if (context.targetMachine().accessSystem().isAddressLocal(server.getSystem().getAddress())) {
                    continue;
                }

                // Remote machines are taken from the context's registry keyed by the entry's
                // system credentials, so a machine created earlier for the same entry is reused.
                final Machine executionMachine = context.machines().getOrCreate(server.getSystem(), cred -> new RemoteLinuxMachine(context.getWizard(), cred));
                final int remoteGroupId = getGroupID(executionMachine);

                LOGGER.finest(context, String.format("Group %s on machine %s detected: %d", SAPSYS_GROUP, server.getSystem().getAddress(), remoteGroupId));
                // The first mismatch throws, so servers after it are not checked in this pass.
                if (remoteGroupId != localGroupId) {
                    throw new ValidationException(ValidationException.Severity.WARNING,
                            String.format(GROUP_ID_UPGRADE_WARN.toString(),
                                    server.getSystem().getAddress(), remoteGroupId, localGroupId));
                }
            }
        }
    }

    /**
     * For install, the group must either be absent or carry id 79, first on the target machine and
     * then on each remote server.
     */
    final static class DatabaseEntryUserGroupInstallValidator extends DatabaseEntryUserGroupValidator {
        private static final TString GROUP_ID_INSTALL_WARN = Translation.of("HanaDatabaseEntries.check.install.servers.groupid.error");

        DatabaseEntryUserGroupInstallValidator() {
            addRequirement(new PurposeRequirement(FeatureKey.BCK_BackupService).allowing(Purpose.INSTALL));
        }

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {
            final SystemAccess localSystem = context.targetMachine().accessSystem();
            final BackupHanaServers servers = context.parameters().unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);

            // Local machine
            final int localGroupId = getGroupID(context.targetMachine());
            LOGGER.finest(context, String.format("Group %s on local machine detected: %d", SAPSYS_GROUP, localGroupId));
            // The target machine is checked before any server, and a local mismatch stops
            // validation before any remote connection is made.
            if (localGroupId != -1 && localGroupId != 79) {
                throw new ValidationException(ValidationException.Severity.WARNING,
                        GROUP_ID_INSTALL_WARN.format(localSystem.getIpAddress(), localGroupId));
            }

            for (final BackupHanaServer server : servers.getServers()) {
                context.parameters().marshal(Parameter.BackupHanaServerCreated, server);
                // Entries that point at the target machine were already covered by the local check
                // above.
                if (localSystem.isAddressLocal(server.getSystem().getAddress())) {
                    continue;
                }

                final Machine executionMachine = context.machines().getOrCreate(server.getSystem(), cred -> new RemoteLinuxMachine(context.getWizard(), cred));
                final int groupId = getGroupID(executionMachine);

                LOGGER.finest(context, String.format("Group %s on machine %s detected: %d", SAPSYS_GROUP, server.getSystem().getAddress(), groupId));
                // The same rule as for the local machine applies. An absent group (-1) passes, and
                // the first other id besides 79 raises a warning naming that server.
                if (groupId != -1 && groupId != 79) {
                    throw new ValidationException(ValidationException.Severity.WARNING,
                            GROUP_ID_INSTALL_WARN.format(server.getSystem().getAddress(), groupId));
                }
            }
        }
    }
}
