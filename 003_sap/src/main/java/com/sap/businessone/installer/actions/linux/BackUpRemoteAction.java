/*
 * Prepares each remote HANA server in the BackupHanaServers parameter to mount this machine's
 * backup folders over NFS. For each server whose address is not local, one bash script creates the
 * target and working folders and sets their mode and owner. It replaces their /etc/fstab entries
 * with NFS entries from the local network address, restarts the NFS client and mounts both
 * folders. The first connection failure or non-zero exit ends the action with FAIL. During a
 * backup service upgrade, the work runs only if the installed version falls in an older patch
 * range.
 */
package com.sap.businessone.installer.actions.linux;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.exceptions.MissingRPMPackageException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseEntryStep;

import java.util.logging.Level;

public final class BackUpRemoteAction extends AbstractInstallerAction {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(BackUpRemoteAction.class);

    /**
     * shouldRunOnlyOnce is passed to the base class; the no-argument constructor uses false.
     */
    public BackUpRemoteAction(boolean shouldRunOnlyOnce) {
        super(shouldRunOnlyOnce);
        addRequirement(new HanaDatabaseEntryStep.CredentialsRequirement());
    }

    public BackUpRemoteAction() {
        this(false);
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        LOGGER.info(context, "Executing action: Preparation of components for uninstall");

        ParameterAccess parameters = context.parameters();
        BackupHanaServers servers = parameters.unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);

        // Without a stored server list there is nothing to prepare.
        if (servers == null) {
            return ActionProcessingStatus.SKIPPED;
        }

        if (FeatureKey.BCK_BackupService.hasPurpose(context.configuration(), Purpose.UPGRADE)) {
            if (!isOlderPatchInstalled(context.configuration())) {
                return ActionProcessingStatus.SKIPPED;
            }
        }

        for (BackupHanaServer server : servers.getServers()) {
            // A server whose address is local to the target machine gets no script.
            if (context.targetMachine().accessSystem().isAddressLocal(server.getSystem().getAddress())) {
                continue;
            }

            // SIDADM is the last space-separated field of the sapservices line that contains the
            // HDB marker, cut to six characters. It owns both folders, with group sapsys. Any exit
            // 1 gives a non-zero code, which the switch below treats as FAIL; a failed umount
            // after the NFS restart only prints a message. The grep -v copy and mv drop an earlier
            // fstab line for the same export before the new line is appended, so a rerun keeps one
            // entry per folder.
            String commands =
                    "SIDADM=$(cat /usr/sap/sapservices | grep HDBSYSID | grep -oE \"[^ ]+$\" | head -c6); "
                            + "umount \"${BCKFOLDER}\"; if [ ! -d \"${BCKFOLDER}\" ]; then mkdir -p \"${BCKFOLDER}\"; fi; "
                            + "if [ ! -d \"${BCKFOLDER}\" ]; then echo \"Could not create backup path ${BCKFOLDER}\"; exit 1; fi; "
                            + "chmod 0770 \"${BCKFOLDER}\"; chown ${SIDADM}:sapsys \"${BCKFOLDER}\"; "
                            + "if [ $? != 0 ]; then echo \"Could not change owner of backup path ${BCKFOLDER}.\"; exit 1; fi; "
                            + "grep -v \"${SERVER}:${BCKFOLDER}\" /etc/fstab >> /etc/tempFstab && mv /etc/tempFstab /etc/fstab; "
                            + "echo \"${SERVER}:${BCKFOLDER} ${BCKFOLDER} nfs rw 0 0\" >> /etc/fstab; "
                            + "rcnfs try-restart; if [ $? != 0 ]; then echo \"Could not restart nfs-client\"; exit 1; fi; "
                            + "umount \"${BCKFOLDER}\"; if [[ $? != 0 ]]; then echo \"Could not unmount remote folder previously mounted in ${BCKFOLDER} on hana machine.\"; fi; "
                            + "mount \"${SERVER}:${BCKFOLDER}\"; if [[ $? != 0 ]]; then echo \"Could not mount ${SERVER}:${BCKFOLDER}.\"; exit 1; fi; "
                            + "umount \"${TMPFOLDER}\"; if [ ! -d \"${TMPFOLDER}\" ]; then mkdir -p \"${TMPFOLDER}\"; fi; "
                            + "if [ ! -d \"${TMPFOLDER}\" ]; then echo \"Could not create temporary path ${TMPFOLDER}\"; exit 1; fi; "
                            + "chmod 0770 \"${TMPFOLDER}\"; chown ${SIDADM}:sapsys \"${TMPFOLDER}\"; "
                            + "if [ $? != 0 ]; then echo \"Could not change owner of temporary path ${TMPFOLDER}.\"; exit 1; fi; "
                            + "grep -v \"${SERVER}:${TMPFOLDER}\" /etc/fstab >> /etc/tempFstab; "
                            + "mv /etc/tempFstab /etc/fstab; "
                            + "echo \"${SERVER}:${TMPFOLDER} ${TMPFOLDER} nfs rw 0 0\" >> /etc/fstab; "
                            + "rcnfs try-restart; if [ $? != 0 ]; then echo \"Could not restart nfs-client\"; exit 1; fi; "
                            + "umount \"${TMPFOLDER}\"; if [[ $? != 0 ]]; then echo \"Could not unmount remote folder previously mounted in ${TMPFOLDER} on hana machine.\"; fi; "
                            + "mount \"${SERVER}:${TMPFOLDER}\"; if [[ $? != 0 ]]; then echo \"Could not mount ${SERVER}:${TMPFOLDER}.\"; exit 1; fi";
            // SYSID in HDBSYSID becomes the second character of the database port, so port "30215"
            // gives "2" and the grep looks for HDB2. The port needs at least two characters, or
            // substring throws.
            commands = commands.replaceAll("SYSID", server.getDatabase().getPort().substring(1, 2));
            // The assignments go first because the script body only reads ${BCKFOLDER},
            // ${TMPFOLDER} and ${SERVER}. Each value is single-quoted, so spaces or shell
            // characters stay literal.
            commands = "BCKFOLDER=" + shellQuote(parameters.getValue(Parameter.BackupServicePathTarget)) + "; "
                    + "TMPFOLDER=" + shellQuote(parameters.getValue(Parameter.BackupServicePathWorking)) + "; "
                    + "SERVER=" + shellQuote(parameters.getValue(Parameter.LocalNetworkAddress)) + "; "
                    + commands;

            // The lambda builds a RemoteLinuxMachine for the server's system when the registry has
            // to create one.
            Machine executionMachine = context.machines().getOrCreate(server.getSystem(), x -> {
                return new RemoteLinuxMachine(context.getWizard(), x);
            });

            ReturnValue result = executionMachine.accessShell().execute("/bin/bash", "-c", commands);

            // Returning from inside the loop stops processing, so servers after a failed one are
            // not prepared.
            switch (result.getCode()) {
            case 0:
                break;
            case Constants.ERROR_CONNECTION_FAILED:
                LOGGER.log(context, Level.SEVERE, "Connection to " + server.getSystem() + " has failed.");
                LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.FAIL + " (" + this + ")");
                return ActionProcessingStatus.FAIL;
            default:
                LOGGER.log(context, Level.SEVERE, "Remote command has failed on " + server.getSystem());
                LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.FAIL + " (" + this + ")");
                return ActionProcessingStatus.FAIL;
            }
        }

        LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.SUCCESS + " (" + this + ")");
        return ActionProcessingStatus.SUCCESS;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''; for example a'b
     * becomes 'a'\''b'. A null value throws NullPointerException.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true for versions below 9.10.200.11.0, and for versions from 9.20.0.0.0 up to but
     * not including 9.20.120.2.0, as ordered by FeatureVersion.compareTo. A version between
     * 9.10.200.11.0 and 9.20.0.0.0 returns false. A missing package also returns false, which
     * makes the upgrade path skip the action.
     */
    private boolean isOlderPatchInstalled(Configuration configuration) {

        try {
            FeatureVersion version = FeatureKey.BCK_BackupService.getObject(configuration).getVersionInstalled();

            if (version.compareTo(new FeatureVersion(9, 10, 200, 11, 0)) < 0) {
                return true;
            }

            if (version.compareTo(new FeatureVersion(9, 20, 0, 0, 0)) < 0) {
                return false;
            }

            if (version.compareTo(new FeatureVersion(9, 20, 120, 2, 0)) < 0) {
                return true;
            }

            return false;
        } catch (MissingRPMPackageException e) {
            // No installed package: treat as no older patch installed
            return false;
        }
    }

    @Override
    public String toString() {
        return "BackUpRemoteAction";
    }
}
