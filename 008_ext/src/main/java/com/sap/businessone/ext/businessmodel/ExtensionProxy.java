/*
 * Holds an extension's attributes for the data service, each field tagged with the column name
 * that layer uses. An instance is filled either from individual package values or by copying an
 * Extension. The copy constructor reads every field except identifier. The value constructor
 * leaves id, type, identifier, path, the directories, the x64 entries, the add-on name and the
 * database type at their defaults. Beyond the constructors the class has only getters, setters and
 * toString, with no checks, so null or empty values pass through unchanged.
 */
package com.sap.businessone.ext.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.Extension;

/**
 * Carries no persistence annotations of its own. Because it declares two constructors, Java
 * supplies no no-argument one, so every instance comes from one of them.
 */
public class ExtensionProxy {

	/**
	 * Null for objects built by the value constructor until setId is called.
	 */
	@DataServiceColumn(name="ID")
	private Integer id;

	@DataServiceColumn(name="Name")
	private String name;

	@DataServiceColumn(name="Namespace")
	private String namespace;

	@DataServiceColumn(name="Version")
	private String version;

	@DataServiceColumn(name="Vendor")
	private String vendor;

	/**
	 * Defaults to AddOn; only the Extension constructor or setType replaces it, so objects from
	 * the value constructor report AddOn until changed.
	 */
	@DataServiceColumn(name="Type")
	private String type = "AddOn";

	@DataServiceColumn(name="Identifier")
	private String identifier;

	/**
	 * Starts true; only the Extension constructor or setStatus can make it false.
	 */
	@DataServiceColumn(name="Status")
	private boolean status = true;

	@DataServiceColumn(name="Group")
	private String group;

	@DataServiceColumn(name="ExecutableFile")
	private String executableFile;

	@DataServiceColumn(name="ExecutableDir")
	private String executableDir;


	@DataServiceColumn(name="Signature")
	private String signature;

	/**
	 * Primitive, so it is false unless given by a constructor or setter; the same holds for
	 * visible, selfUpgrade and forceFlag.
	 */
	@DataServiceColumn(name="AutoAssign")
	private boolean autoAssign;

	@DataServiceColumn(name="ContactInformation")
	private String contactInformation;

	@DataServiceColumn(name="InstallationPackage")
	private String installationPackage;

	@DataServiceColumn(name="InstallationParameters")
	private String installationParameters;

	@DataServiceColumn(name="InstallationParamsFile")
	private String installationParamsFile;

	@DataServiceColumn(name="InstallSignature")
	private String installSignature;

	@DataServiceColumn(name="InstallationParamsFileSignature")
	private String installationParamsFileSignature;

	/**
	 * The three estimated times are Integer objects and can hold null, unlike the primitive
	 * boolean flags.
	 */
	@DataServiceColumn(name="InstallEstimatedTime")
	private Integer installEstimatedTime;

	@DataServiceColumn(name="UpgradePackage")
	private String upgradePackage;

	@DataServiceColumn(name="UpgradeParameters")
	private String upgradeParameters;

	@DataServiceColumn(name="UpgradeParamsFile")
	private String upgradeParamsFile;

	@DataServiceColumn(name="UpgradeSignature")
	private String upgradeSignature;

	@DataServiceColumn(name="UpgradeParamsFileSignature")
	private String upgradeParamsFileSignature;

	@DataServiceColumn(name="UpgradeEstimatedTime")
	private Integer upgradeEstimatedTime;

	@DataServiceColumn(name="Uninstaller")
	private String uninstaller;

	@DataServiceColumn(name="UninstallationParameters")
	private String uninstallationParameters;

	@DataServiceColumn(name="UninstallationParamsFile")
	private String uninstallationParamsFile;

	/**
	 * The data service name is UninstallSignature, while the field and its accessors use
	 * uninstallerSignature.
	 */
	@DataServiceColumn(name="UninstallSignature")
	private String uninstallerSignature;

	@DataServiceColumn(name="UninstallationParamsFileSignature")
	private String uninstallationParamsFileSignature;

	@DataServiceColumn(name="UninstallEstimatedTime")
	private Integer uninstallEstimatedTime;

	@DataServiceColumn(name="SelfUpgrade")
	private boolean selfUpgrade;

	@DataServiceColumn(name="SilentInstall")
	private String silentInstall;

	@DataServiceColumn(name="SilentUpgrade")
	private String silentUpgrade;

	@DataServiceColumn(name="SilentUninstall")
	private String silentUninstall;

	@DataServiceColumn(name="Visible")
	private boolean visible;

	@DataServiceColumn(name="Path")
	private String path;

	@DataServiceColumn(name="X64ExecutableFile")
	private String x64ExecutableFile;

	@DataServiceColumn(name="X64ExecutableDir")
	private String x64ExecutableDir;



	@DataServiceColumn(name="X64Signature")
	private String x64Signature;

	/**
	 * addOnName and databaseType have no accessors in this class and are filled only by the
	 * Extension constructor; otherwise databaseType stays 0 and addOnName null.
	 */
	@DataServiceColumn(name="AddOnName")
	private String addOnName;

	@DataServiceColumn(name="DatabaseType")
	private int databaseType;
	

	/**
	 * The value constructor also sets this to false explicitly, so only the Extension constructor
	 * or setForceFlag can make it true.
	 */
	@DataServiceColumn(name="ForceFlag")
	private boolean forceFlag;
	

	/**
	 * Takes the installation, upgrade and uninstallation values in that order, each as package or
	 * program, signature, arguments, arguments file, arguments-file signature and estimated time.
	 * Most arguments are Strings in fixed positions, so two swapped values still compile and land
	 * in the wrong fields.
	 */
	public ExtensionProxy(String name, String namespace, String version,
			String vendor, String group, String exeFile, String signature,
			boolean autoAssign, String cdata,String ardFileName, 
			String installPackage,String instSign,String installArgs,
			String installArgsFile,
			String instArgsSign,Integer instEstiTime, 
			String upgradePackage,String upgradeSign,String upgradeArgs,
			String upgradeArgsFile,String upgradeArgsSign,
			Integer upgradeEstiTime,String uninstaller,String uninstallSign,
			String uninstallArgs,String uninstallArgsFile,
			String uninstallArgsSign,Integer uninstallEstiTime,
			boolean selfUpgrade,String silentInstall,String silentUpgrade,
			String silentUninstall,boolean visible) {
		super();
		this.name = name;
		this.namespace = namespace;
		this.version = version;
		this.vendor = vendor;
		this.group = group;
		this.executableFile = exeFile;
		this.signature = signature;
		this.autoAssign = autoAssign;
		// The cdata argument is what becomes contactInformation.
		this.contactInformation = cdata;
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
		this.visible= visible;
		// status is forced to true and forceFlag to false, whatever the field initializers say.
		this.status=true;
		this.forceFlag=false;

	}

	/**
	 * Copies each attribute from the given Extension, including id, type and status. Values are
	 * assigned rather than linked, so later setter calls on the proxy do not reach the Extension.
	 * A null argument fails with a NullPointerException at the first getter call.
	 */
	public ExtensionProxy(Extension extension){
		this.id = extension.getId();
		this.name = extension.getName();
		this.namespace = extension.getNamespace();
		this.version = extension.getVersion();
		this.vendor = extension.getVendor();
		this.group = extension.getGroup();
		// Replaces the AddOn default with whatever type the extension holds.
		this.type = extension.getType();
		this.executableFile = extension.getExecutableFile();
		this.signature = extension.getSignature();
		this.autoAssign = extension.getAutoAssign();
		this.contactInformation = extension.getContactInformation();
		this.installationPackage = extension.getInstallationPackage();
		this.installSignature = extension.getInstallSignature();
		this.installationParameters = extension.getInstallationParameters();
		this.installationParamsFile = extension.getInstallationParamsFile();
		this.installationParamsFileSignature = extension.getInstallationParamsFileSignature();
		this.installEstimatedTime = extension.getInstallEstimatedTime();
		this.upgradePackage = extension.getUpgradePackage();
		this.upgradeSignature = extension.getUpgradeSignature();
		this.upgradeParameters = extension.getUpgradeParameters();
		this.upgradeParamsFile = extension.getUpgradeParamsFile();
		this.upgradeParamsFileSignature = extension.getUpgradeParamsFileSignature();
		this.upgradeEstimatedTime = extension.getUpgradeEstimatedTime();
		this.uninstaller = extension.getUninstaller();
		this.uninstallerSignature = extension.getUninstallerSignature();
		this.uninstallationParameters = extension.getUninstallationParameters();
		this.uninstallationParamsFile = extension.getUninstallationParamsFile();
		this.uninstallationParamsFileSignature = extension.getUninstallationParamsFileSignature();
		this.uninstallEstimatedTime = extension.getUninstallEstimatedTime();
		this.selfUpgrade = extension.isSelfUpgrade();
		this.silentInstall = extension.getSilentInstall();
		this.silentUpgrade = extension.getSilentUpgrade();
		this.silentUninstall = extension.getSilentUninstall();
		this.visible= extension.isVisible();
		this.path = extension.getPath();
		// Read from the extension, so unlike the value constructor this path can produce status
		// false.
		this.status=extension.isStatus();
		this.x64ExecutableFile = extension.getX64ExecutableFile();
		this.x64Signature =extension.getX64Signature();
		this.addOnName = extension.getAddOnName();
		this.databaseType = extension.getDatabaseType();
		this.executableDir = extension.getExecutableDir();
		this.x64ExecutableDir = extension.getX64ExecutableDir();
		this.forceFlag = extension.getForceFlag();
	}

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

	/**
	 * Neither constructor sets identifier, so this returns null until setIdentifier has been
	 * called.
	 */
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

	public String getInstallationPackage(){
		return installationPackage;
	}

	/**
	 * Prints only id and name, under the label Extension. An object from the value constructor
	 * named Foo prints Extension [id=null, name=Foo], since its id is still null.
	 */
	@Override
	public String toString() {
		return "Extension [id=" + id
				+ ", name=" + name + "]";
	}

	public String getExecutableFile(){
		return executableFile;
	}

	public void setExecutableFile(String exefile){
		this.executableFile= exefile;
	}

	public String getContactInformation(){
		return contactInformation;
	}

	public void setContactInformation(String contactInfo){
		this.contactInformation=contactInfo;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * The parameter is named checksum, but the value is stored in signature.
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

	public void setUpgradeParamsFileSignature(
			String upgradeParamsFileSignature) {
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

	public void setUninstaller(String uninstaller) {
		this.uninstaller = uninstaller;
	}

	public void setUninstallerSignature(String uninstallerSignature) {
		this.uninstallerSignature = uninstallerSignature;
	}

	/**
	 * path is set only by the Extension constructor or setPath; the value constructor leaves it
	 * null.
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The x64 executable file, directory and signature come only from the Extension constructor or
	 * these setters; the value constructor leaves them null.
	 */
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

	/**
	 * Null for objects from the value constructor until set here.
	 */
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
	 * @return the forceFlag
	 */
	public boolean getForceFlag() {
		return forceFlag;
	}

	/**
	 * @param forceFlag the forceFlag to set
	 */
	public void setForceFlag(boolean forceFlag) {
		this.forceFlag = forceFlag;
	}



}
