/*
 * Prepares the shell environment for a Linux installer script before it runs. beforeExecute copies
 * values from the wizard's configuration and parameters into named script variables. These cover
 * HANA, landscape server, domain, service user, backup, repository and logging settings, then a
 * few variables that depend on which feature is handled. It ends by calling the abstract
 * setExecutionVariables, so each subclass adds or repeats variables for its kind of run after
 * every shared variable is set.
 */
package com.sap.businessone.installer.actions.linux.script;

import com.sap.businessone.installer.actions.ScriptAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Subclasses add their own variables only through setExecutionVariables; beforeExecute is final,
 * so they cannot change the shared set or the order it is set in.
 */
public abstract class LinuxScriptAction extends ScriptAction {
    /**
     * Hands the script path and the run-once flag unchanged to ScriptAction, which decides what
     * the flag does.
     */
    public LinuxScriptAction(final String scriptPath, final boolean runOnlyOnce) {
        super(scriptPath, runOnlyOnce);
    }

    /**
     * The order of steps is fixed: shared variables first, then feature-specific ones, then the
     * subclass's. A subclass that sets a name again, such as B1_VERSION or HANA_AFL, does so after
     * the shared value was set.
     */
    @Override
    final protected void beforeExecute(final WizardContext context, final ShellScript script, final Feature feature) {
        final Configuration configuration = context.configuration();
        final ParameterAccess parameterAccess = context.parameters();

        script.setVariable("USER_INSTALL_DIR", configuration, Parameter.InstallationFolder);

        // Setting both LANG and LC_ALL to the C locale gives the script's commands a fixed
        // language and number format, whatever locale the target machine uses.
        script.setVariable("LANG", "C").setVariable("LC_ALL", "C");

        // The parameter is divided by 1024 * 1024 with integer division, so any fraction is
        // dropped: 536870912 becomes 512 and 3000000 becomes 2.
        final long memoryRequirementMB = parameterAccess.asLong(Parameter.MemoryRequiredByTomcat) / (1024 * 1024);
        script.setVariable("MEMORY_REQUIREMENT_TOMCAT", String.valueOf(memoryRequirementMB));

        // The instance number is read from the parameters, not the configuration, with a single
        // space passed as the default, and is set below as HANA_INSTANCE_NUMBER.
        final String instance = parameterAccess.getValue(Parameter.HanaDatabaseInstanceNumber, " ");
        script.setVariable("HDB_CLIENT_PATH", configuration, Parameter.HanaClient64Path)
            .setVariable("HDB_CLIENT_SQL", configuration, Parameter.HanaClient64SQL)
            .setVariable("HDB_CLIENT_VERSION", configuration, Parameter.HanaClient64Version);

        // Each HANA server value here passes a single space as an extra argument, unlike the
        // client variables just above, which pass none.
        script.setVariable("HANA_SERVER_ADDRESS", configuration, Parameter.HanaDatabaseServer, " ")
            .setVariable("HANA_SERVER_PORT", configuration, Parameter.HanaDatabaseServerPort, " ")
            .setVariable("HANA_SERVER_USER", configuration, Parameter.HanaDatabaseUserID, " ")
            .setVariable("HANA_SERVER_PASSWD", configuration, Parameter.HanaDatabasePassword, " ")
            .setVariable("HANA_SYS_ID", configuration, Parameter.HanaSystemID, " ")
            .setVariable("HANA_DATABASE_VERSION", configuration, Parameter.HanaDatabaseVersion, " ")
            .setVariable("HANA_INSTANCE_NUMBER", instance);

        // HANA_LINUX_USER and HANA_INSTANCE_SIDADM are filled from the same parameter, so the
        // script sees one value under both names.
        script.setVariable("HANA_LINUX_USER", configuration, Parameter.HanaLinuxUser, " ")
            .setVariable("HANA_INSTANCE_SIDADM", configuration, Parameter.HanaLinuxUser, " ")
            .setVariable("HANA_LINUX_GROUP", configuration, Parameter.HanaLinuxGroup, " ");

        final boolean supportsAfl = parameterAccess.asBoolean(Parameter.HanaSupportsAFL);
        final boolean supportsScriptServer = parameterAccess.asBoolean(Parameter.HanaSupportsScriptServer);
        // HANA_AFL is true only when both flags are true; AFL support true with script server
        // support false gives the text false.
        script.setVariable("HANA_AFL", String.valueOf(supportsAfl && supportsScriptServer));

        //xSLD
        script.setVariable("BOX_SCENARIO", configuration, Parameter.BoxScenario)
            .setVariable("SLD_SERVER_PROTOCOL", configuration, Parameter.LandscapeServerProtocol)
            .setVariable("LANDSCAPE_SERVER_TYPE", configuration, Parameter.LandscapeServerType)
            .setVariable("LANDSCAPE_SERVER_PROTOCOL", configuration, Parameter.LandscapeServerProtocol)
            .setVariable("LANDSCAPE_SERVER_ADDRESS", configuration, Parameter.LandscapeServerAddress, " ")
            .setVariable("LANDSCAPE_SERVER_PORT", configuration, Parameter.LandscapeServerPort, " ")
            .setVariable("LANDSCAPE_INSTALL_ACTION", configuration, Parameter.LandscapeInstallationType, " ")
            .setVariable("SITE_USER", configuration, Parameter.SiteUserID, " ")
            .setVariable("SITE_PASSWD", configuration, Parameter.SiteUserPassword, " ")
            .setVariable("SLD_DATABASE", configuration, Parameter.SldDatabaseName, " ")
            .setVariable("TOMCAT_PORT", configuration, Parameter.ServicePort, " ")
            .setVariable("SLD_DATABASE_ACTION", configuration, Parameter.SldDatabaseAction, " ")
            .setVariable("SLD_DATABASE_VERSION", configuration, Parameter.SldDatabaseVersion, "-1")
            .setVariable("LICENSE_SERVER_ACTION", configuration, Parameter.LicenseServerAction, "")
            .setVariable("LICENSE_SERVER_NODE", configuration, Parameter.LicenseServerNode, "")
            .setVariable("LICENSE_SERVER_PRIMARY_ADDRESS", configuration, Parameter.LicenseServerPrimaryAddress, "")
            .setVariable("LICENSE_SERVER_PRIMARY_PORT", configuration, Parameter.LicenseServerPrimaryPort, "")
            .setVariable("XAPP_SSL", configuration, Parameter.XAppSecurityCertificateAction, "none")
            .setVariable("XAPP_CERTIFICATE_FILE_PATH", configuration, Parameter.XAppSecurityCertificateFile, " ")
            .setVariable("XAPP_CERTIFICATE_PASSWORD", configuration, Parameter.XAppSecurityCertificatePassword, " ");

        //AD
        script.setVariable("DOMAIN_NAME", configuration, Parameter.WindowsDomainName, " ")
            .setVariable("DOMAIN_CONTROLLER", configuration, Parameter.WindowsDomainController, " ")
            .setVariable("DOMAIN_USER", configuration, Parameter.WindowsDomainUserID, " ")
            .setVariable("DOMAIN_PASSWD", configuration, Parameter.WindowsDomainUserPassword, " ");

        //Service User and Group
        script.setVariable("B1_SERVICE_USER", configuration, Parameter.B1ServiceUser)
            .setVariable("B1_SERVICE_GROUP", configuration, Parameter.B1ServiceGroup)
            .setVariable("B1_SERVICE_USER_GROUP_CLEANUP", configuration, Parameter.B1ServiceUsersGroupsCleanUp)
            .setVariable("B1_SERVICE_USER_CLEANUP", configuration, Parameter.B1ServiceUsersCleanUp)
            .setVariable("B1_SERVICE_GROUP_CLEANUP", configuration, Parameter.B1ServiceGroupsCleanUp);

        //B1S
        script.setVariable("B1S_USER_ID", configuration, Parameter.HanaDatabaseUserID)
            .setVariable("B1S_USER_PASSWORD", configuration, Parameter.HanaDatabasePassword)
            .setVariable("B1S_SHARED_FOLDER_OVERWRITE", configuration, Parameter.B1ServerSharedFolderOverwrite)
            .setVariable("B1S_SAMBA_AUTOSTART", configuration, Parameter.B1SetAutostartForSamba)
            .setVariable("B1S_TECHUSER_PASSWORD", configuration, Parameter.B1TechUserPassword, " ");

        //Backup
        script.setVariable("BCKP_PATH_CRON", configuration, Parameter.BackupServicePathCRON)
            .setVariable("BCKP_PATH_WORKING", configuration, Parameter.BackupServicePathWorking)
            .setVariable("BCKP_PATH_TARGET", configuration, Parameter.BackupServicePathTarget)
            .setVariable("BCKP_PATH_LOG", configuration, Parameter.BackupServicePathLog)
            .setVariable("BCKP_BACKUP_SIZE_LIMIT", configuration, Parameter.BackupServiceBackupSizeLimit)
            .setVariable("BCKP_BACKUP_COMPRESS", configuration, Parameter.BackupServiceBackupCompression);

        //Central repository
        script.setVariable("CD_REPOSITORY_ACTION", configuration, Parameter.CdRepositaryAction)
            .setVariable("REPOSITORY_NAME", RepositoryManager.ShareType.SOFTWARE.getDefaultName())
            .setVariable("REPOSITORY_PATH", configuration, Parameter.RepositoryPath)
            .setVariable("REPOSITORY_USER", configuration, Parameter.RepositoryUser)
            .setVariable("REPOSITORY_PASSWORD", configuration, Parameter.RepositoryPassword);

        //Central logging
        script.setVariable("CENTRAL_LOG_ACTION", configuration, Parameter.CentralLogAction)
                .setVariable("CENTRAL_LOG_NAME", RepositoryManager.ShareType.LOGS.getDefaultName())
                .setVariable("CENTRAL_LOG_PATH", configuration, Parameter.CentralLogPath)
                .setVariable("CENTRAL_LOG_USER", configuration, Parameter.CentralLogUser)
                .setVariable("CENTRAL_LOG_PASSWORD", configuration, Parameter.CentralLogPassword);

        // Backup-Hana-Addresses
        final BackupHanaServers servers = parameterAccess.unmarshalOrNew(Parameter.BackupHanaServers, BackupHanaServers.class);
        // Each backup HANA server becomes one string through toShellData, and the strings are
        // joined with commas. Two servers give their two strings with one comma between them, and
        // an empty server list gives the empty string.
        final List<String> bckpHanaAddresses = servers.getServers().stream()
                .map(BackupHanaServer::toShellData)
                .collect(Collectors.toList());
        script.setVariable("BCKP_HANA_ADDRESSES", String.join(",", bckpHanaAddresses));

        //Others
        script.setVariable("FEATURE", feature.getKey());
        // Uses the feature's new version in RPM form; the configure action later sets B1_VERSION
        // again from the installed version.
        script.setVariable("B1_VERSION", feature.getVersionNew().toRPMString());
        // The upgrade action reuses this same LocalNetworkAddress parameter as
        // LANDSCAPE_SERVER_ADDRESS when the SLD feature is selected.
        script.setVariable("LOCAL_ADDRESS", configuration, Parameter.LocalNetworkAddress);
        script.setVariable("SECURITY_CERTIFICATE_ACTION", configuration, Parameter.SldSecurityCertificateAction, " ");
        script.setVariable("SECURITY_CERTIFICATE_FILE", configuration, Parameter.SldSecurityCertificateFile, " ");
        script.setVariable("SECURITY_CERTIFICATE_PASSWD", configuration, Parameter.SldSecurityCertificatePassword, " ");
        script.setVariable("SECURITY_CERTIFICATE_CHECKSUM", configuration, Parameter.SldSecurityCertificateChecksum, " ");

        //Individual feature properties
        final FeatureKey key = FeatureKey.parse(feature.getKey()).get();
        // The key string is parsed and unwrapped with get() without a check, so this step relies
        // on every feature passed in having a key that parse recognizes.
        switch (key) {
            // Both service layer keys fall through to one branch and get the same four SL_
            // variables from the configuration.
            case B1_SERVICE_LAYER_COMPONENT:
            case B1_SERVICE_LAYER_APACHE:
                script.setVariable("SL_LB_PORT", configuration, Parameter.ServiceLayerPortNumber)
                    .setVariable("SL_LB_MEMBER_ONLY", configuration, Parameter.ServiceLayerMemberOnly)
                    .setVariable("SL_LB_MEMBERS", configuration, Parameter.ServiceLayerServers)
                    .setVariable("SL_THREAD_PER_SERVER", configuration, Parameter.ServiceLayerThreadPerServer);
                break;
            case LICENSE:
                // TOMCAT_PORT_REGISTERED comes from the feature's own REGISTERED_SERVER_PORT
                // property rather than from the configuration.
                script.setVariable("TOMCAT_PORT_REGISTERED", feature.getProperty("REGISTERED_SERVER_PORT"));
                break;
            case XAPP:
                // REGI_HOST joins server and port with a colon, so hana1 and 30015 give
                // hana1:30015. User and password are read from the parameters with no default
                // passed.
                script.setVariable("REGI_HOST", parameterAccess.toString("%s:%s", Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort))
                    .setVariable("REGI_USER", parameterAccess.getValue(Parameter.HanaDatabaseUserID))
                    .setVariable("REGI_PASSWD", parameterAccess.getValue(Parameter.HanaDatabasePassword));
                break;
            // Any other key adds no feature-specific variables.
            default: break;
        }

        // Called last, after every shared and feature-specific variable is set, so the subclass
        // sees the full base environment.
        setExecutionVariables(context, script, feature);
    }

    /**
     * Hook for subclasses; it receives the same context, script and feature as beforeExecute and
     * is called once, at the end of each beforeExecute.
     */
    abstract protected void setExecutionVariables(final WizardContext context, final ShellScript script, final Feature feature);
}
