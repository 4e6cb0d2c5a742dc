/*
 * Defines the fixed set of installer configuration parameters as enum constants, each pairing a
 * string identifier with a human-readable description. Private runtime marker annotations on the
 * constants classify them, and the public is* methods find those markers by reflecting on the enum
 * field that has the constant's name. isExported combines two markers: an internal constant is
 * exported only if it is also marked Exported. Static helpers expose the constants as a stream, as
 * a list ordered by identifier, or as an Optional lookup by identifier, which is also the text
 * toString returns.
 */
package com.sap.businessone.installer.configuration.parameters;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Enumeration of known parameters.
 */
public enum Parameter {

  // -- Hana client: [HD][XE]
  @Internal
  HanaClient64Path("HDB_CLIENT_PATH", "Path to installed 64bit HANA client"),
  @Internal
  HanaClient64SQL("HDB_CLIENT_SQL", "Location of 64bit hdbsql tool"),
  @Internal
  HanaClient64Version("HDB_CLIENT_VERSION", "Version of 64bit hdbsql tool"),
  /**
   * Declared with only an identifier, so the one-argument constructor gives it the description
   * "N/A"; the same holds for every constant here that passes a single string.
   */
  @Internal
  HanaInstancePath("HDB_INSTANCE_PATH"), // '/usr/sap/H01'
  @Internal
  HanaLinuxUser("HDB_LINUX_USER"), // 'h01adm'
  @Internal
  HanaLinuxGroup("HDB_LINUX_GROUP"), // 'sapsys'

  /**
   * Internal with no Exported marker, so isInternal is true and isExported is false for this
   * constant.
   */
  @Internal
  BoxScenario("BOX_SCENARIO"), // BoxScenarioType as String
  @Internal
  ProblemsToRepair("REPAIR_PROBLEMS"),

  // -- General: [ALL]
  InstallationFolder("INSTALLATION_FOLDER", "Installation folder"),
  InstallationFolderCorrectPermissions("INST_FOLDER_CORRECT_PERMISSIONS", "Correct Permissions on installation folder"),
  @Internal
  InstallationPropertiesFile("INSTALLATION_PROPERTIES_FILE"),
  ServicePort("SERVICE_PORT", "Service Port"),

  // -- Network settings: [PDB]
  LocalNetworkAddress("LOCAL_ADDRESS", "Network address of local machine"),
  /**
   * Unlike LocalNetworkAddress above, this one is Internal, so isExported returns false for it
   * while LocalNetworkAddress reports true.
   */
  @Internal
  LocalNetworkAddressOptions("LOCAL_ADDRESS_OPTIONS", "List of local IP addresses"),

  // -- MFW WS server: [SLD]
  @Internal
  @Sensitive
  Landscape("LANDSCAPE_DATA"),
  /**
   * Stacked markers combine independently: this constant answers true to both isInternal and
   * isSensitive, and false to isExported.
   */
  LandscapeServerAddress("SLD_SERVER_ADDR", "Landscape Server Address"),
  LandscapeServerPort("SLD_SERVER_PORT", "Landscape Server Port"),
  LandscapeServerProtocol("SLD_SERVER_PROTOCOL", "Landscape Server Protocol"),
  LandscapeServerType("SLD_SERVER_TYPE", "Landscape Server Type Ondemand/OnPremise"),
  @Internal
  LandscapeServerVersion("SLD_SERVER_VERSION"), //"SLD_NEW|SLD_UPDATE|SLD_UPGRADE|";
  LandscapeServiceUrl("SLD_SERVICE_URL", "URL of the System Landscape Directory service"),
  CloudUapPublicUrl("CLOUD_UAP_EXTERNAL_URL", "Public external access URL of the UAP service"),
  // -- Site user: [CC]
  @Sensitive
  SiteUserID("SITE_USER_ID", "Site User ID"),
  @Sensitive
  SiteUserPassword("SITE_USER_PASSWORD", "Site User Password"),
  // -- Temporary variables: [CC]
  @Internal
  @Sensitive
  SiteUserPassword1("SITE_USER_PASSWORD_1", "Internal Parameter for validation of password"),
  @Internal
  @Sensitive
  SiteUserPassword2("SITE_USER_PASSWORD_2", "Internal Parameter for validation of password"),

  // -- SLD certificates: [CC]
  SldSecurityCertificateAction("SLD_CERTIFICATE_ACTION", "SLD Certificate Action"),
  SldSecurityCertificateFile("SLD_CERTIFICATE_FILE_PATH", "Path to SLD Certificate file"),
  /**
   * The only constant carrying Exported. Because isExported checks Exported before Internal, it
   * reports true even though isInternal is also true.
   */
  @Internal
  @Exported
  SldSecurityCertificateChecksum("SLD_CERTIFICATE_CHECKSUM", "MD5 checksum of Certificate file"),
  @Sensitive
  SldSecurityCertificatePassword("SLD_CERTIFICATE_PASSWORD", "Password to SLD Certificate file"),

  // -- deprecated XApp certificates: [CC]
  @Obsolete
  XAppSecurityCertificateAction("XAPP_CERTIFICATE_ACTION", "XAPPs Certificate Action"),
  @Obsolete
  XAppSecurityCertificateFile("XAPP_CERTIFICATE_FILE_PATH", "XAPPs Certificate File Path"),
  @Obsolete
  @Sensitive
  XAppSecurityCertificatePassword("XAPP_CERTIFICATE_PASSWORD", "Password to XAPPs Certificate file"),
  // -- Temporary variables: [CC]
  @Obsolete @Internal
  XAppSecurityCertificateFileReused("XAPP_CERTIFICATE_FILE_PATH_REUSED", "XAPPs Certificate File Path reused from SLD"),
  /**
   * Several markers may share one line; reflection sees them the same as stacked ones, so
   * isObsolete, isInternal and isSensitive are all true here.
   */
  @Obsolete @Internal @Sensitive
  XAppSecurityCertificatePasswordReused("XAPP_CERTIFICATE_PASSWORD_REUSED", "Password to XAPPs Certificate file reused from SLD"),

  // -- Common database: [CDB]
  @Internal
  @Sensitive
  HanaDatabaseConnection("HANA_DATABASE_CONNECTION_OBJECT"),
  @Internal
  HanaSystemID("HANA_SYSTEM_ID"),
  @Internal
  HanaDatabaseVersion("HANA_DATABASE_VERSION"),
  HanaDatabaseServer("HANA_DATABASE_SERVER", "HANA DB Server name or IP"),
  HanaDatabaseServerPort("HANA_DATABASE_SERVER_PORT", "HANA DB Server Port"),
  @Internal
  HanaDatabaseURL("HANA_DATABASE_URL"),
  @Internal
  HanaDatabaseInstanceNumber("HANA_DATABASE_INSTANCE_NO"),
  @Internal
  AvailableDatabases("AVAILABLE_DATABASES"),
  SldDatabaseAction("SLD_DATABASE_ACTION", "SLD Database Name"),
  SldDatabaseName("SLD_DATABASE_NAME", "SLD Database Name"),
  @Internal
  SldDatabaseVersion("SLD_DATABASE_VERSION"),
  @Internal
  SldDatabaseType("SLD_DATABASE_TYPE"),

  /**
   * Deprecated is the standard Java annotation, not one of the private markers below, and no
   * method here queries it, so isObsolete returns false for this constant.
   */
  @Deprecated
  HanaSldDatabaseName("HANA_SLD_DATABASE_NAME", "SLD Database Name"),
  @Sensitive
  HanaDatabaseUserID("HANA_DATABASE_USER_ID", "HANA DB User ID"),
  @Sensitive
  HanaDatabasePassword("HANA_DATABASE_USER_PASSWORD", "HANA DB Password"),
  @Sensitive
  @Internal
  HanaSystemUserID("HANA_SYSTEM_USER_ID", "User ID of system with HANA"),
  @Sensitive
  @Internal
  HanaSystemPassword("HANA_SYSTEM_USER_PASSWORD", "User Password os system with HANA"),
  @Internal
  HanaDatabaseLocation("HANA_DATABASE_LOCATION", "remote/Local location of hana"),

  MssqlDatabaseServer("MSSQL_DATABASE_SERVER", "MS SQL Server name or IP"),
  @Sensitive
  MssqlDatabaseUserID("MSSQL_DATABASE_USER_ID", "MS SQL User ID"),
  @Sensitive
  MssqlDatabasePassword("MSSQL_DATABASE_USER_PASSWORD", "MS SQL User Password"),
  MssqlDatabaseTrustedConnection("MSSQL_DATABASE_TRUSTED_CONNECTION", "MS SQL authentication by the domain"),
  // -- database aspects: [CDB]
  DatabaseBackupOption("DB_BACKUP_OPTION", "Option for location of backup files"),
  DatabaseBackupLocation("DB_BACKUP_LOCATION", "Location of database backup files"),

  // -- database operations: [CDB]
  HanaShouldRestart("HANA_OPTION_RESTART", "HANA DB server will be restarted after installation/uninstallation"),
  //Boolean
  @Internal
  HanaSupportsAFL("HANA_AFL"),
  //Boolean
  @Internal
  HanaSupportsWebDispatcher("HANA_WEB_DISPATCHER", ""),
  //Boolean
  @Internal
  HanaSupportsScriptServer("HANA_SCRIPT_SERVER"),

  // -- windows domain: [SLD]
  WindowsDomainAction("SLD_WINDOWS_DOMAIN_ACTION", "Windows Domain Action"),
  WindowsDomainName("SLD_WINDOWS_DOMAIN_NAME", "Windows Domain Name"),
  WindowsDomainController("SLD_WINDOWS_DOMAIN_CONTROLLER", "Windows Domain Controller"),
  @Sensitive
  WindowsDomainUserID("SLD_WINDOWS_DOMAIN_USER_ID", "Windows Domain User ID"),
  @Sensitive
  WindowsDomainUserPassword("SLD_WINDOWS_DOMAIN_USER_PASSWORD", "Windows Domain Password"),

  // -- Old B1 Analytics configuration(s): [B1A]
  @Internal
  AnalyticsInstallFolderB1AOld("INSTALLATION_FOLDER_B1A_OLD", "Installation folder of older B1 Analytics"),

  // -- B1 Server configuration(s): [B1S]
  B1ServerSharedFolderOverwrite("B1S_SHARED_FOLDER_OVERWRITE", "Overwrite the existing B1 Shared folder?"),
  B1SetAutostartForSamba("B1S_SAMBA_AUTOSTART", "Set AutoStart for SAMBA service?"), //false
  // -- B1 Shared files: [ALL]
  DeleteB1SHR("DELETE_B1_SHR", "Delete Shared Folder during uninstall"),
  // -- B1 Server Shared folder info: [B1S]/[CFG]
  @Internal
  DoAccessibilityCheck("DO_ACCESS_CHECK", "Do shared folder accessibility check on Shared Folder Info panel"), //false
  @Internal
  SHRInfoLocalPath("SHR_INFO_LOCAL_PATH", "Local path to SHR folder"),
  @Internal
  SHRInfoLocalPathCheck("SHR_INFO_LOCAL_PATH_CHECK", "Accessibility of local SHR path"),
  @Internal
  SHRInfoNetworkPath("SHR_INFO_NETWORK_PATH", "Network path to SHR folder"),
  @Internal
  SHRInfoNetworkPathCheck("SHR_INFO_NETWORK_PATH_CHECK", "Accessibility of network SHR path"),
  @Internal
  SHRInfoCommonPath("SHR_INFO_COMMON_PATH", "Common DB path to SHR folder"),
  @Internal
  SHRInfoCommonPathCheck("SHR_INFO_COMMON_PATH_CHECK", "Accessibility of path retreived from Common DB"),
  @Internal
  SHRInfoLocalLogPath("SHR_INFO_LOCAL_LOG_PATH", "Local path to Log folder"),
  @Internal
  SHRInfoLocalLogPathCheck("SHR_INFO_LOCAL_LOG_PATH_CHECK", "Accessibility of local Log path"),
  @Internal
  SHRInfoNetworkLogPath("SHR_INFO_NETWORK_LOG_PATH", "Network path to Log folder"),
  @Internal
  SHRInfoNetworkLogPathCheck("SHR_INFO_NETWORK_LOG_PATH_CHECK", "Accessibility of network Log path"),

   /**
    * Sensitive but not Internal, so isSensitive and isExported are both true for it.
    */
   @Sensitive
   B1TechUserPassword("B1S_TECHUSER_PASSWORD", "Password for B1 tech user."),

  // -- dynamic, based on packages: [ALL]
  @Internal
  @Sensitive
  RequiredDiskSpace("REQUIRED_DISK_SPACE", "Required disk space [bytes]"),
  /**
   * Like RequiredDiskSpace, marked both Internal and Sensitive, so isExported is false.
   */
  @Internal
  @Sensitive
  AvailableDiskSpace("AVAILABLE_DISK_SPACE", "Available disk space [bytes]"),
  SelectedFeatures("SELECTED_FEATURES", "Features selected for installation/uninstallation/upgrade"),
  SelectedFeaturesWithDatabasesToRemove("FEATURE_DATABASES_TO_REMOVE", "Remove databases of features during uninstallation"),

  /* This parameter has nothing to do with selected databases to remove.
   * Both parameters have similar purpose but serve different operations:
   *
   *   SELECTED_DATABASES_SERVER_TOOLS contains names of databases,
   *   FEATURE_DATABASES_TO_REMOVE specifies if installer should remove
   *   databases or not.
   *
   *   e.g. SELECTED_DATABASES_SERVER_TOOLS=BCKP
   *        FEATURE_DATABASES_TO_REMOVE=NO
   */
  @Internal
  SelectedDatabasesOfServerTools("SELECTED_DATABASES_SERVER_TOOLS", "CSV of databases associated with SLD"),
  /**
   * Described as CSV. ParameterAccess.setValue with a single String splits the text on commas, so
   * "A,B" is stored as the two values "A" and "B".
   */
  @Internal
  SelectedDatabasesOfB1SSystem("SELECTED_DATABASES_B1S_SYSTEM", "CSV of system databases associated with B1 Server"),
  @Internal
  SelectedDatabasesOfB1SDemo("SELECTED_DATABASES_B1S_DEMO", "CSV of demo databases associated with B1 Server"),
  @Internal
  SelectedDatabasesOfAnalytics("SELECTED_DATABASES_ANALYTICS", "CSV of databases associated with Analytical features"),

  // -- SLD Database backup: [BKP]
  @Internal
  BackupServicePathCRON("BCKP_PATH_CRON", "Path to user CRON"),
  BackupServicePathWorking("BCKP_PATH_WORKING", "Working folder"),
  BackupServicePathTarget("BCKP_PATH_TARGET", "Backup location"),
  BackupServicePathLog("BCKP_PATH_LOG", "Log files location"),
  BackupServiceBackupSizeLimit("BCKP_BACKUP_SIZE_LIMIT", "Limit size of backups (in MBs)"),
  BackupServiceBackupCompression("BCKP_BACKUP_COMPRESS", "Compress backups"),
  /**
   * Compound without Internal, so isCompound and isExported both return true. The two constants
   * that follow are Compound and Internal, so they are not exported.
   */
  @Compound
  BackupHanaServers("BCKP_HANA_SERVERS"), // Triplet
  @Compound
  @Internal
  BackupHanaServerSelected("BCKP_HANA_SERVER_SELECTED"),
  @Compound
  @Internal
  BackupHanaServerCreated("BCKP_HANA_SERVER_CREATED"),

  // -- MFW Services: User & group configuration: [CFG]
  B1ServiceUser("B1_SERVICE_USER", "B1 service user"),
  @Sensitive
  B1ServiceUserPassword("B1_SERVICE_USER_PASSWORD", "B1 service user password"),
  @Internal
  B1ServiceGroup("B1_SERVICE_GROUP", "B1 service group"),
 @Internal
  B1ServiceUsersCleanUp("B1_SERVICE_USER_CLEANUP", "B1 service users to be cleaned up"),
  @Internal
  B1ServiceGroupsCleanUp("B1_SERVICE_GROUP_CLEANUP", "B1 service groups to be cleaned up"),
  //Boolean
  @Internal
  B1ServiceUsersGroupsCleanUp("B1_SERVICE_USER_GROUP_CLEANUP", "Should clean remnants"),

  // -- Service Layer configuration: [B1SL]
  ServiceLayerPortNumber("SL_LB_PORT", "Service Layer load balancer port number"),
  ServiceLayerServers("SL_LB_MEMBERS", "Service Layer load balancer member(s)"),
  ServiceLayerMemberOnly("SL_LB_MEMBER_ONLY", "Install Service Layer load balancer member(s) only"), // Boolean
  ServiceLayerThreadPerServer("SL_THREAD_PER_SERVER", "Maximum threads per Service Layer load balancer member"),
  /**
   * Obsolete does not affect exporting: with no Internal marker, isExported still returns true for
   * this constant and the next.
   */
  @Obsolete
  ServiceLayerLicenseServer("SL_LICENSE_SERVER", "Service Layer license server"), // "licservhost"
  @Obsolete
  ServiceLayerLicenseServerPort("SL_LICENSE_SERVER_PORT", "Service Layer license server port number"), // "licservport"
  @Internal
  PathToAdminGuide("PATH_ADMIN_GUIDE"),
  @Internal
  MemoryRequiredByTomcat("MEMORY_REQUIREMENT_TOMCAT", "Amount of memory required by Tomcat"),

  // -- HA License server configuration: [HLS]
  LicenseServerAction("LICENSE_SERVER_ACTION", "N/A"),
  LicenseServerNode("LICENSE_SERVER_NODE", "Node type of License Server"), // "standalone|ha-secondary|ha-primary"
  LicenseServerPrimaryAddress("LICENSE_SERVER_PRIMARY_ADDRESS", "Address of License Server High Availability Primary Node"),
  LicenseServerPrimaryPort("LICENSE_SERVER_PRIMARY_PORT", "Port of License Server High Availability Primary Node"),

  // -- B1 Landscape (SLD) configuration: [SLD]
  LandscapeInstallationType("LANDSCAPE_INSTALL_ACTION", "SLD Landscape Installation Type"),

  // -- SLD Control center configuration: [CC]
  ControlCenterWebRoot("WEB_APPLICATION_ROOT", "SLD web application root"),
  ControlCenterBinding("TOMCAT_BINDING", "Binding to IP addresses on this machine"),
  // -- Control center bootstrap
  @Internal
  BootstrapLogFolder("BS_LOG", "Machine & task specific log folder"),
  @Internal
  BootstrapRemoteMachineType("BS_REMOTE_MACHINE_TYPE", "Remote machine type Windows/Linux"), // "server" | "Windows" | "Linux"
  @Internal
  BootstrapRemoteMachineAddress("BS_REMOTE_MACHINE_ADDRESS", "Remote machine name"),
  @Internal
  BootstrapRemoteMachineDescription("BS_REMOTE_MACHINE_DESCRIPTION", "Remote machine description"),
  @Internal
  BootstrapRemoteMachineUser("BS_REMOTE_USER", "Remote machine user name"),
  @Internal
  @Sensitive
  BootstrapRemoteMachinePassword("BS_REMOTE_PASSWORD", "Remote machine user password"),
  @Internal
  BootstrapRemoteMachineSSL("BS_REMOTE_SECURITY_SSL", "Remote machine security turned on/off"), // "on" | "off"
  @Internal
  BootstrapRemoteMachineSSLCommonName("BS_REMOTE_SECURITY_SSL_CN", "Remote machine security certificate common name"),
  @Internal
  BootstrapRemoteMachineSSLCAFile("BS_REMOTE_SECURITY_SSL_CA_FILE", "Remote machine certificate authority file"),
  @Internal
  BootstrapRestartRemoteMachine("BS_RESTART_REMOTE_MACHINE", "Restart remote machine"),

  // -- Network repository configuration: [ALL]
  NetworkRepositoryPath("NETWORK_REPOSITORY_PATH", "Path to repository where DVD is copied."),
  RepositoryPath("REPOSITORY_PATH", "Path to repository where DVD is copied."),
  RepositoryUser("REPOSITORY_USER", "Repository username under which is shared."),
  @Sensitive
  RepositoryPassword("REPOSITORY_PASSWORD", "Repository username password."),

  // -- Central Log network repository configuration: [ALL]
  NetworkCentralLogPath("NETWORK_CENTRAL_LOG_PATH", "Path to central log repository."),
  CentralLogPath("CENTRAL_LOG_PATH", "Path to central log repository."),
  CentralLogUser("CENTRAL_LOG_USER", "Central log repository username under which is shared."),
  @Sensitive
  CentralLogPassword("CENTRAL_LOG_PASSWORD", "Central log repository user password."),

  @Internal
  RegistryKeyRegisteredOwner("WIN_REGISTEREFD_OWNER", "Windows registry key registered owner"),
  @Internal
  RegistryKeyRegisteredOrganization("WIN_REGISTEREFD_ORGANIZATION", "Windows registry key registered organization"),

  // --Dynamically discovered dependecies
  @Internal
  DynamicDependeciesMissing("DYNAMIC_DEPENDENCIES_MISSING", "Missing dynamic dependecies"),
  // -- Default Central Dance repository
  CdRepositaryAction("CD_REPOSITARY_ACTION", "Create default CD Repository"),
  // -- Central Log Repositary
  CentralLogAction("CENTRAL_LOG_ACTION", "Create Central Log Repository");

  /** Retention definitions */
  @Retention(RetentionPolicy.RUNTIME)
  private @interface Exported {
  }

  /**
   * Runtime retention is required because getAnnotation reads these markers through reflection at
   * run time. With the default class retention, Field.getAnnotation would return null and every
   * is* check would report false.
   */
  @Retention(RetentionPolicy.RUNTIME)
  private @interface Compound {
  }

  /**
   * Read only by isObsolete; no other method here consults it.
   */
  @Retention(RetentionPolicy.RUNTIME)
  private @interface Obsolete {
  }

  /**
   * Read only by isSensitive; it does not affect isExported.
   */
  @Retention(RetentionPolicy.RUNTIME)
  private @interface Sensitive {
  }

  /**
   * Read by isInternal and, through it, by isExported, where its absence makes a constant
   * exported.
   */
  @Retention(RetentionPolicy.RUNTIME)
  private @interface Internal {
  }

  /**
   * Key used by toString, parse and asSortedList. It is separate from name(): ServicePort has name
   * "ServicePort" and identifier "SERVICE_PORT". Changing an identifier string changes which text
   * parse accepts.
   */
  private final String identifier;
  /**
   * Filled with "N/A" when the single-argument constructor is used.
   */
  private final String description;

  /**
   * Creates parameter with {@code parameterID} identificator and with
   * {@code description} purpose description.
   */
  Parameter(final String parameterID, final String description) {
    this.identifier = parameterID;
    this.description = description;
  }

  /**
   * Delegates to the two-argument constructor, so these constants still get a non-null
   * description.
   */
  Parameter(final String parameterID) {
    this(parameterID, "N/A");
  }

  /**
   * Used by the hasAnnotation and is* chain. Each call repeats the reflective lookup, because
   * nothing caches the result.
   */
  private <T extends Annotation> Optional<T> getAnnotation(final Class<T> annotationClass) {
    try {
      // An enum constant is a public static field named after the constant, so getField(name())
      // returns the field that carries that constant's annotations.
      final Field field = Parameter.class.getField(this.name());
      final T annotation = field.getAnnotation(annotationClass);
      // Field.getAnnotation yields null when the marker is absent; this converts that null into an
      // empty Optional.
      return annotation == null ? Optional.empty() : Optional.of(annotation);
    } catch (final NoSuchFieldException | SecurityException e) {
      // no handling needed
    }
    // Reached only when the field lookup throws. The caller then sees empty, so every is* check
    // reports false instead of failing.
    return Optional.empty();
  }

  /**
   * Returns true if given parameter is annotated with {@code annotationClass}.
   */
  private <T extends Annotation> boolean hasAnnotation(final Class<T> annotationClass) {
    // Only presence matters; the markers have no members, so the annotation instance itself is
    // never used.
    return getAnnotation(annotationClass).isPresent();
  }

  /**
   * Returns true if this parameter is annotated with Compound annotation.
   */
  public boolean isCompound() {
    // True for BackupHanaServers, BackupHanaServerSelected and BackupHanaServerCreated, the three
    // constants marked Compound.
    return hasAnnotation(Compound.class);
  }

  /**
   * Returns true if this parameter is annotated with Sensitive annotation.
   */
  public boolean isSensitive() {
    return hasAnnotation(Sensitive.class);
  }

  /**
   * Returns true if this parameter is annotated with Internal annotation.
   */
  public boolean isInternal() {
    return hasAnnotation(Internal.class);
  }

  /**
   * Returns true if this parameter is annotated with Obsolete annotation.
   */
  public boolean isObsolete() {
    return hasAnnotation(Obsolete.class);
  }

  /**
   * Returns true if parameter is annotated with Exported annotation or is
   * not annotated with Internal annotation.
   */
  public boolean isExported() {
    // Evaluates Exported first, then negates Internal. Examples: ServicePort (no markers) gives
    // true; HanaSystemID (Internal) gives false; SldSecurityCertificateChecksum (Internal and
    // Exported) gives true.
    return hasAnnotation(Exported.class) || !this.isInternal();
  }

  /**
   * Returns the description of the parameter.
   */
  public final String getDescription() {
    // Never null for the constants shown, because each one passes a literal or gets "N/A".
    // HanaSupportsWebDispatcher, however, returns an empty string.
    return this.description;
  }

  /**
   * Returns the identificator of the parameter.
   */
  @Override
  public String toString() {
    // Returns the identifier, not the constant name, so string concatenation and logging show for
    // example "SERVICE_PORT" instead of "ServicePort". parse reverses this mapping.
    return this.identifier;
  }

  /**
   * Returns stream of all constants.
   *
   * @return stream of all parameters
   */
  public static Stream<Parameter> stream() {
    // values() returns a new array on each call, so the stream runs in declaration order and
    // callers cannot alter the enum's internal array.
    return Arrays.stream(Parameter.values());
  }

  /**
   * Returns list of all parameters sorted by theirs identifiers.
   *
   * @return list of all parameters sorted by theirs identifiers
   */
  public static List<Parameter> asSortedList() {
    // Orders by String.compareTo on the identifiers, which compares case-sensitively, character by
    // character. For example "SLD_SERVER_ADDR" precedes "SLD_SERVER_PORT" because 'A' precedes
    // 'P'. The list is new on each call, and declaration order no longer applies.
    return stream().sorted((first, second) -> first.identifier.compareTo(second.identifier))
        .collect(Collectors.toList());
  }

  /**
   * Parses {@code value} to parameter representation.
   *
   * @param value
   *          string representation of parameter
   * @return parameter which is represented by {@code value}
   */
  public static Optional<Parameter> parse(final String value) {
    // A linear scan with an exact, case-sensitive match. parse("SERVICE_PORT") gives ServicePort,
    // while parse("service_port") or a null argument gives an empty Optional, since equals(null)
    // is false. If two identifiers were equal, findFirst would return the earlier declared
    // constant.
    return Parameter.stream().filter(parameter -> parameter.identifier.equals(value)).findFirst();
  }

  /**
   * Possible states of parameters (values).
   */
  public enum ParameterState {
    /**
     * ParameterAccess uses these as defaults: setValue without a state records CONFIRMED, and
     * propose without a state records ASSUMED.
     */
    CONFIRMED, ASSUMED;
  }
}
