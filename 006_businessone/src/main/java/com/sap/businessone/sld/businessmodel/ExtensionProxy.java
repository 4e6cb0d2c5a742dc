/*
 * Holds one extension's settings as a flat set of fields, each tagged with a DataServiceColumn
 * name, plus plain getters and setters. An instance is built in one of two ways. The long
 * positional constructor takes explicit values and leaves the id, identifier, path, 64-bit,
 * directory, AddOnName and DatabaseType fields unset. The other constructor copies every mapped
 * value except the identifier from an Extension model object. Nothing is validated or derived:
 * setters store what they get, and the constructors only copy, apart from the fixed status and
 * forceFlag values.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.Extension;

public class ExtensionProxy {
    
    /**
     * id is boxed, so it is null for objects from the explicit-value constructor and stays so
     * until setId; only the Extension-copy constructor fills it.
     */
    @DataServiceColumn(name="ID")
    private Integer                id;                 
    @DataServiceColumn(name="Name")
    private String                 name;
    @DataServiceColumn(name="Namespace")
    private String                 namespace;
    @DataServiceColumn(name="Version")
    private String                 version;  
    @DataServiceColumn(name="Vendor")
    private String                 vendor;           
    @DataServiceColumn(name="Type")
    private String                 type      = "AddOn";
    @DataServiceColumn(name="Identifier")
    private String                 identifier;
    @DataServiceColumn(name="Status")
    private boolean                status   = true ;//when create extension, default value is true            
    @DataServiceColumn(name="Group")
    private String                 group;
    @DataServiceColumn(name="ExecutableFile")
    private String                 executableFile;                 
    @DataServiceColumn(name="ExecutableDir")
    private String                 executableDir;       
    @DataServiceColumn(name="Signature")
    private String                 signature;
    /**
     * autoAssign, like the other primitive booleans here, reads false when never assigned rather
     * than null; its getter is named getAutoAssign, not isAutoAssign.
     */
    @DataServiceColumn(name="AutoAssign")
    private boolean                autoAssign;
    @DataServiceColumn(name="ContactInformation")
    private String                 contactInformation;
    @DataServiceColumn(name="InstallationPackage")
    private String                 installationPackage;
    @DataServiceColumn(name="InstallationParameters")
    private String                 installationParameters;
    @DataServiceColumn(name="InstallationParamsFile")
    private String                 installationParamsFile;
    @DataServiceColumn(name="InstallSignature")
    private String                 installSignature;
    @DataServiceColumn(name="InstallationParamsFileSignature")
    private String                 installationParamsFileSignature;
    /**
     * The three estimated-time fields are boxed Integers, so null can be passed through the
     * constructor; unboxing such a value into an int throws NullPointerException.
     */
    @DataServiceColumn(name="InstallEstimatedTime")
    private Integer                installEstimatedTime;
    @DataServiceColumn(name="UpgradePackage")
    private String                 upgradePackage;
    @DataServiceColumn(name="UpgradeParameters")
    private String                 upgradeParameters;
    @DataServiceColumn(name="UpgradeParamsFile")
    private String                 upgradeParamsFile;
    @DataServiceColumn(name="UpgradeSignature")
    private String                 upgradeSignature;
    @DataServiceColumn(name="UpgradeParamsFileSignature")
    private String                 upgradeParamsFileSignature;
    @DataServiceColumn(name="UpgradeEstimatedTime")
    private Integer                upgradeEstimatedTime;
    @DataServiceColumn(name="Uninstaller")
    private String                 uninstaller;          
    @DataServiceColumn(name="UninstallationParameters")
    private String                 uninstallationParameters;
    @DataServiceColumn(name="UninstallationParamsFile")
    private String                 uninstallationParamsFile;
    /**
     * The column name here is "UninstallSignature" while the field and its accessors use
     * uninstallerSignature, so a search by one name will not find the other.
     */
    @DataServiceColumn(name="UninstallSignature")
    private String                 uninstallerSignature;
    @DataServiceColumn(name="UninstallationParamsFileSignature")
    private String                 uninstallationParamsFileSignature;
    @DataServiceColumn(name="UninstallEstimatedTime")
    private Integer                uninstallEstimatedTime;
    @DataServiceColumn(name="SelfUpgrade")
    private boolean                selfUpgrade;
    @DataServiceColumn(name="SilentInstall")
    private String                 silentInstall;
    @DataServiceColumn(name="SilentUpgrade")
    private String                 silentUpgrade;
    @DataServiceColumn(name="SilentUninstall")
    private String                 silentUninstall;
    @DataServiceColumn(name="Visible")
    private boolean                visible;
    /**
     * path and the X64, AddOnName and DatabaseType fields below are filled only by the
     * Extension-copy constructor or by their setters where they exist. The explicit-value
     * constructor leaves them null, and databaseType 0.
     */
    @DataServiceColumn(name="Path")
    private String                 path;
    @DataServiceColumn(name="X64ExecutableFile")
    private String                 x64ExecutableFile;
    @DataServiceColumn(name="X64ExecutableDir")
    private String                 x64ExecutableDir;
    @DataServiceColumn(name="X64Signature")
    private String                 x64Signature;
    @DataServiceColumn(name="AddOnName")
    private String                 addOnName;
    /**
     * databaseType is a primitive int, so it is 0 whenever the explicit-value constructor was
     * used; this class cannot tell that apart from a copied 0.
     */
    @DataServiceColumn(name="DatabaseType")
    private int                    databaseType;
    /**
     * forceFlag is false both by primitive default and by the explicit-value constructor's own
     * assignment; only the copy constructor or setForceFlag can make it true.
     */
    @DataServiceColumn(name="ForceFlag")
    private boolean                forceFlag;
    @DataServiceColumn(name="ClientType")
    private String                 clientType;
    @DataServiceColumn(name="SchemaVersion")
    private String                 schemaVersion;
    @DataServiceColumn(name="Platform")
    private String                 platform;
    
    /**
     * Positional constructor for a new record. Most arguments are Strings in a long run, so the
     * compiler cannot catch two swapped arguments: passing installArgs in the slot of instSign
     * stores the arguments text as installSignature. Within each group the argument order is
     * package, signature, arguments, arguments file, arguments-file signature, time, which differs
     * from the field declaration order.
     */
    public ExtensionProxy(String name, String namespace, String version,
            String vendor, String group, String exeFile, String signature,
            boolean autoAssign, String contactInformation, String ardFileName,
            String installPackage, String instSign, String installArgs,
            String installArgsFile, String instArgsSign, Integer instEstiTime,
            String upgradePackage, String upgradeSign, String upgradeArgs,
            String upgradeArgsFile, String upgradeArgsSign, Integer upgradeEstiTime,
            String uninstaller, String uninstallSign, String uninstallArgs,
            String uninstallArgsFile, String uninstallArgsSign, Integer uninstallEstiTime,
            boolean selfUpgrade, String silentInstall, String silentUpgrade,
            String silentUninstall, boolean visible,String schemaVersion,String clientType,String platform) {
        this.name = name;
        this.namespace = namespace;
        this.version = version;
        this.vendor = vendor;
        this.group = group;
        // Only the plain executable file and its signature come from arguments; executableDir and
        // the X64 fields remain null.
        this.executableFile = exeFile;
        this.signature = signature;
        this.autoAssign = autoAssign;
        this.contactInformation = contactInformation;
        // The install, upgrade and uninstall blocks below share one mapping: package or
        // uninstaller, its signature, arguments, arguments file, that file's signature, then the
        // estimated time, each stored as given, null included.
        this.installationPackage = installPackage;
        this.installSignature = instSign;
        this.installationParameters = installArgs;
        this.installationParamsFile = installArgsFile;
        this.installationParamsFileSignature = instArgsSign;
        this.installEstimatedTime = instEstiTime;
        this.upgradePackage = upgradePackage;
        this.upgradeSignature = upgradeSign;
        this.upgradeParameters = upgradeArgs;
        this.upgradeParamsFile = upgradeArgsFile;
        this.upgradeParamsFileSignature = upgradeArgsSign;
        this.upgradeEstimatedTime = upgradeEstiTime;
        this.uninstaller = uninstaller;
        this.uninstallerSignature = uninstallSign;
        this.uninstallationParameters = uninstallArgs;
        this.uninstallationParamsFile = uninstallArgsFile;
        this.uninstallationParamsFileSignature = uninstallArgsSign;
        this.uninstallEstimatedTime = uninstallEstiTime;
        this.selfUpgrade = selfUpgrade;
        this.silentInstall = silentInstall;
        this.silentUpgrade = silentUpgrade;
        this.silentUninstall = silentUninstall;
        this.visible = visible;
        // status is forced to true whatever the caller wants; call setStatus afterwards to build a
        // record with status false.
        this.status=true;
        // There is no argument for forceFlag, so it always starts false here.
        this.forceFlag=false;
        this.schemaVersion=schemaVersion;
        this.clientType=clientType;
        this.platform=platform;
    }

    /**
     * Copies every mapped field from an Extension except identifier, which stays null. e must be
     * non-null, or the first getter call throws NullPointerException. All copied values are
     * Strings, Integers or primitives, so later changes to e do not reach this copy.
     */
    public ExtensionProxy(Extension e) {
        this.id = e.getId();
        this.name = e.getName();
        this.namespace = e.getNamespace();
        this.version = e.getVersion();
        this.vendor = e.getVendor();
        this.group = e.getGroup();
        // Overwrites the "AddOn" default, so a null type on e becomes null here.
        this.type = e.getType();
        this.executableFile = e.getExecutableFile();
        this.signature = e.getSignature();
        this.autoAssign = e.getAutoAssign();
        this.contactInformation = e.getContactInformation();
        this.installationPackage = e.getInstallationPackage();
        this.installSignature = e.getInstallSignature();
        this.installationParameters = e.getInstallationParameters();
        this.installationParamsFile = e.getInstallationParamsFile();
        this.installationParamsFileSignature = e.getInstallationParamsFileSignature();
        this.installEstimatedTime = e.getInstallEstimatedTime();
        this.upgradePackage = e.getUpgradePackage();
        this.upgradeSignature = e.getUpgradeSignature();
        this.upgradeParameters = e.getUpgradeParameters();
        this.upgradeParamsFile = e.getUpgradeParamsFile();
        this.upgradeParamsFileSignature = e.getUpgradeParamsFileSignature();
        this.upgradeEstimatedTime = e.getUpgradeEstimatedTime();
        this.uninstaller = e.getUninstaller();
        this.uninstallerSignature = e.getUninstallerSignature();
        this.uninstallationParameters = e.getUninstallationParameters();
        this.uninstallationParamsFile = e.getUninstallationParamsFile();
        this.uninstallationParamsFileSignature = e.getUninstallationParamsFileSignature();
        this.uninstallEstimatedTime = e.getUninstallEstimatedTime();
        this.selfUpgrade = e.isSelfUpgrade();
        this.silentInstall = e.getSilentInstall();
        this.silentUpgrade = e.getSilentUpgrade();
        this.silentUninstall = e.getSilentUninstall();
        this.visible = e.isVisible();
        // path is copied here although the positional constructor has no argument for it.
        this.path = e.getPath();
        this.status = e.isStatus();
        // The 64-bit file, signature and directory, addOnName, databaseType and executableDir are
        // copied only here; a proxy built from explicit values never gets addOnName or
        // databaseType, which have no setters.
        this.x64ExecutableFile=e.getX64ExecutableFile();
        this.x64Signature=e.getX64Signature();
        this.addOnName=e.getAddOnName();
        this.databaseType=e.getDatabaseType();
        this.executableDir=e.getExecutableDir();
        this.x64ExecutableDir=e.getX64ExecutableDir();
        this.forceFlag=e.getForceFlag();
        this.schemaVersion=e.getSchemaVersion();
        this.clientType=e.getClientType();
        this.platform=e.getPlatform();
    }

    /**
     * Returns null for objects from the explicit-value constructor until setId is called.
     */
    public Integer getId() {
        return id;
    }


    public void setId(Integer id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getIdentifier() {
        return identifier;
    }


    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }


    public boolean isStatus() {
        return status;
    }


    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getInstallationPackage() {
        return installationPackage;
    }

    /**
     * Prints only id and name under the label "Extension": id 5 and name Foo give "Extension
     * [id=5, name=Foo]", and a freshly built proxy shows id=null.
     */
    @Override
    public String toString() {
        return ("Extension [id=" + id + ", name=" + name + "]");
    }

    public String getExecutableFile() {
        return executableFile;
    }

    public void setExecutableFile(String exefile) {
        this.executableFile = exefile;
    }

    public String getContactInformation() {
        return contactInformation;
    }

    public void setContactInformation(String contactInfo) {
        this.contactInformation = contactInfo;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * The parameter named checksum is stored as signature, the value returned by getSignature and
     * tagged with the "Signature" column.
     */
    public void setSignature(String checksum) {
        this.signature = checksum;
    }

    public Integer getInstallEstimatedTime() {
        return installEstimatedTime;
    }

    public void setInstallEstimatedTime(Integer installEstimatedTime) {
        this.installEstimatedTime = installEstimatedTime;
    }

    public String getInstallSignature() {
        return installSignature;
    }

    public void setInstallSignature(String installSignature) {
        this.installSignature = installSignature;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isSelfUpgrade() {
        return selfUpgrade;
    }

    public void setSelfUpgrade(boolean selfUpgrade) {
        this.selfUpgrade = selfUpgrade;
    }
    
    public String getSilentUpgrade() {
        return silentUpgrade;
    }

    public void setSilentUpgrade(String silentUpgrade) {
        this.silentUpgrade = silentUpgrade;
    }

    public String getSilentUninstall() {
        return silentUninstall;
    }

    public void setSilentUninstall(String silentUninstall) {
        this.silentUninstall = silentUninstall;
    }

    public Integer getUpgradeEstimatedTime() {
        return upgradeEstimatedTime;
    }

    public void setUpgradeEstimatedTime(Integer upgradeEstimatedTime) {
        this.upgradeEstimatedTime = upgradeEstimatedTime;
    }

    public Integer getUninstallEstimatedTime() {
        return uninstallEstimatedTime;
    }

    public void setUninstallEstimatedTime(Integer uninstallEstimatedTime) {
        this.uninstallEstimatedTime = uninstallEstimatedTime;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getUninstaller() {
        return uninstaller;
    }
    
    public String getUninstallerSignature() {
        return uninstallerSignature;
    }
    

    /**
     * Returns false when never assigned, since the field is primitive.
     */
    public boolean getAutoAssign() {
        return autoAssign;
    }

    public void setAutoAssign(boolean autoAssign) {
        this.autoAssign = autoAssign;
    }

    public String getUninstallationParameters() {
        return uninstallationParameters;
    }

    public void setUninstallationParameters(String uninstallationParameters) {
        this.uninstallationParameters = uninstallationParameters;
    }

    public String getUpgradeSignature() {
        return upgradeSignature;
    }

    public void setUpgradeSignature(String upgradeSignature) {
        this.upgradeSignature = upgradeSignature;
    }

    public String getUpgradeParameters() {
        return upgradeParameters;
    }

    public void setUpgradeParameters(String upgradeParameters) {
        this.upgradeParameters = upgradeParameters;
    }

    public String getUpgradePackage() {
        return upgradePackage;
    }

    public void setUpgradePackage(String upgradePackage) {
        this.upgradePackage = upgradePackage;
    }

    public String getSilentInstall() {
        return silentInstall;
    }

    public void setSilentInstall(String silentInstall) {
        this.silentInstall = silentInstall;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getInstallationParamsFileSignature() {
        return installationParamsFileSignature;
    }

    public void setInstallationParamsFileSignature(
            String installationParamsFileSignature) {
        this.installationParamsFileSignature = installationParamsFileSignature;
    }

    public String getInstallationParamsFile() {
        return installationParamsFile;
    }

    public void setInstallationParamsFile(String installationParamsFile) {
        this.installationParamsFile = installationParamsFile;
    }

    public String getUpgradeParamsFile() {
        return upgradeParamsFile;
    }

    public void setUpgradeParamsFile(String upgradeParamsFile) {
        this.upgradeParamsFile = upgradeParamsFile;
    }

    public String getUpgradeParamsFileSignature() {
        return upgradeParamsFileSignature;
    }

    public void setUpgradeParamsFileSignature(String upgradeParamsFileSignature) {
        this.upgradeParamsFileSignature = upgradeParamsFileSignature;
    }

    public String getUninstallationParamsFile() {
        return uninstallationParamsFile;
    }

    public void setUninstallationParamsFile(String uninstallationParamsFile) {
        this.uninstallationParamsFile = uninstallationParamsFile;
    }

    public String getUninstallationParamsFileSignature() {
        return uninstallationParamsFileSignature;
    }

    public void setUninstallationParamsFileSignature(
            String uninstallationParamsFileSignature) {
        this.uninstallationParamsFileSignature = uninstallationParamsFileSignature;
    }

    public String getInstallationParameters() {
        return installationParameters;
    }

    public void setInstallationParameters(String installationParameters) {
        this.installationParameters = installationParameters;
    }

    public void setInstallationPackage(String installationPackage) {
        this.installationPackage = installationPackage;
    }

    /**
     * setUninstaller and setUninstallerSignature sit apart from their getters but act on the same
     * fields the constructors fill in the uninstall block.
     */
    public void setUninstaller(String uninstaller) {
        this.uninstaller = uninstaller;
    }

    public void setUninstallerSignature(String uninstallerSignature) {
        this.uninstallerSignature = uninstallerSignature;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getX64ExecutableFile() {
        return x64ExecutableFile;
    }

    public void setX64ExecutableFile(String x64ExecutableFile) {
        this.x64ExecutableFile = x64ExecutableFile;
    }

    public String getX64Signature() {
        return x64Signature;
    }

    public void setX64Signature(String x64Signature) {
        this.x64Signature = x64Signature;
    }

    public String getExecutableDir() {
        return executableDir;
    }

    public void setExecutableDir(String executableDir) {
        this.executableDir = executableDir;
    }

    public String getX64ExecutableDir() {
        return x64ExecutableDir;
    }
    
    public void setX64ExecutableDir(String x64ExecutableDir) {
        this.x64ExecutableDir = x64ExecutableDir;
    }

    /**
     * Returns false unless the copy constructor took true from an Extension or setForceFlag(true)
     * was called.
     */
    public boolean getForceFlag() {
        return forceFlag;
    }

    public void setForceFlag(boolean forceFlag) {
        this.forceFlag=forceFlag;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion=schemaVersion;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType=clientType;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Like every setter here, stores the value as given, null included, with no check.
     */
    public void setPlatform(String platform) {
        this.platform=platform;
    }
}
