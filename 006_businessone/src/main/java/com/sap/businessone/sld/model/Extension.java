/*
 * Maps one extension record to the Extensions table through JPA and publishes it as the Extension
 * entity set through the DataService annotations. The fields hold the identity strings (name,
 * namespace, version, vendor, type), then, for install, upgrade and uninstall, the file names,
 * signatures, parameters, parameter files and estimated times, plus two owned child lists of
 * validities and properties. Several constructors fill different subsets of fields, and update
 * copies a fixed subset from another instance onto this one. The validate methods check the
 * version, vendor, name and type strings by regular expression or enum lookup. The comparison
 * helpers decide whether two extensions share the same files or signatures, while equals looks at
 * the id alone.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.extension.DatabaseType;
import com.sap.businessone.extension.ExtensionPlatform;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "Extensions")
@DataService(entitySetName = "Extensions", entityName = "Extension")
public class Extension extends BaseObject {

	private static final long serialVersionUID = 1400429297475471498L;

	/**
	 * The id comes from the database sequence SEQ_EXTENSIONS_ID. With allocationSize 1 each insert
	 * draws exactly one sequence value, and no block of ids is reserved ahead. Until the entity is
	 * persisted or an id is passed to a constructor, the field stays 0, which matters for equals
	 * at the end of the class.
	 */
	@Id
	@GeneratedValue(generator = "Extensions")
	@SequenceGenerator(name = "Extensions", sequenceName = "SEQ_EXTENSIONS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private int id;

	@Column(name = "Name")
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * The column name is wrapped in escaped double quotes, so the database receives it as a
	 * delimited identifier; Version, Type, Group and Signature are quoted the same way. Unlike
	 * most identity fields, namespace has no DataServiceColumn mapping.
	 */
	@Column(name = "\"Namespace\"")
	private String namespace;

	@Column(name = "\"Version\"")
	@DataServiceColumn(name = "Version")
	private String version;

	@Column(name = "Vendor")
	@DataServiceColumn(name = "Vendor")
	private String vendor;

	//TODO: set to enum
	@Column(name = "\"Type\"")
	@DataServiceColumn(name = "Type")
	private String type;

	/**
	 * Marked transient, so this flag is never written to the table. Only the long constructor,
	 * setSupportOD and update fill it, and it reads false again after the entity is reloaded.
	 */
	@Transient
	private boolean isSupportOD;

	@Column(name = "BindingObject")
	@DataServiceColumn(name = "BindingObject")
	private String bindingObject;
	
	/**
	 * Has no Column annotation but is not transient either, so JPA persists it under its default
	 * mapping. It starts as true, and only the seven-argument constructor, setStatus and update
	 * can make it false; the long constructor forces it back to true.
	 */
	@DataServiceColumn(name = "Status")
	private boolean status = true;
	
	@Column(name = "\"Group\"")
	@DataServiceColumn(name = "Group")
	private String group;

	@Column(name = "ExecutableFile")
	private String executableFile;
	
	@Column(name = "ExecutableDir")
	private String executableDir;

	@Column(name = "\"Signature\"")
	private String signature;

	@Column(name =  "AutoAssign")
	private boolean autoAssign;

	@Column(name = "ContactInformation")
	private String contactInformation;

	@Column(name = "InstallationPackage")
	private String installationPackage;

	@Column(name = "InstallationParameters")
	private String installationParameters;

	@Column(name = "InstallationParamsFile")
	private String installationParamsFile;

	@Column(name = "InstallSignature")
	private String installSignature;

	@Column(name = "InstallationParamsFileSign")
	private String installationParamsFileSignature;

	/**
	 * The estimated times are Integer rather than int, so a missing value stays null instead of
	 * becoming 0. The upgrade and uninstall times below follow the same rule.
	 */
	@Column(name = "InstallEstimatedTime")
	private Integer installEstimatedTime;


	@Column(name = "UpgradePackage")
	private String upgradePackage;

	@Column(name = "UpgradeParameters")
	private String upgradeParameters;
	
	@Column(name = "UpgradeParamsFile")
	private String upgradeParamsFile;

	@Column(name = "UpgradeSignature")
	private String upgradeSignature;

	@Column(name = "UpgradeParamsFileSign")
	private String upgradeParamsFileSignature;

	@Column(name = "UpgradeEstimatedTime")
	private Integer upgradeEstimatedTime;
	
	@Column(name = "Uninstaller")
	private String uninstaller;

	@Column(name = "UninstallationParameters")
	private String uninstallationParameters;
	
	@Column(name = "UninstallationParamsFile")
	private String uninstallationParamsFile;
	
	@Column(name = "UninstallSignature")
	private String uninstallerSignature;

	@Column(name = "UninstallationParamsFileSign")
	private String uninstallationParamsFileSignature;

	@Column(name = "UninstallEstimatedTime")
	private Integer uninstallEstimatedTime;

	@Column(name = "SelfUpgrade")
	private boolean selfUpgrade;

	@Column(name = "SilentInstall")
	private String silentInstall;

	@Column(name = "SilentUpgrade")
	private String silentUpgrade;

	@Column(name = "SilentUninstall")
	private String silentUninstall;
	
	/**
	 * Defaults to true. The first and the thirteen-argument constructors keep this default, while
	 * the long constructor, the two id constructors, setVisible and update overwrite it.
	 */
	@Column(name = "Visible")
	private boolean visible = true;
	
	@Column(name = "Path")
	@DataServiceColumn(name = "Path")
	private String path;
	
	@Column(name = "IsBuiltin")
	@DataServiceColumn(name = "IsBuiltIn")
	private boolean isBuiltIn;
	
	@Column(name = "ForceFlag")
	@DataServiceColumn(name = "ForceFlag")
	private boolean forceFlag;
	
	/**
	 * Transient: the ARD file name lives only in memory. update copies it, but it is never stored.
	 */
	@Transient
	private String ardFileName;

	/**
	 * The maximum int length is declared both for the table column and for the data service
	 * column, so neither mapping asks for a shorter limit on this text.
	 */
	@Column(name="AuxiliaryProperties", length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "AuxiliaryProperties", maxLength = Integer.MAX_VALUE)
	private String auxiliaryProperties;
	
	/**
	 * The ExtensionValidity rows own this relation through their extension field, so every item
	 * added here must also point back to this instance for the link to be stored. CascadeType.ALL
	 * passes persist, merge and remove on to the children, and orphanRemoval deletes a validity
	 * row once it is taken out of this list. The list is fetched lazily.
	 */
	@OneToMany(mappedBy = "extension", fetch = FetchType.LAZY, orphanRemoval = true, cascade = {CascadeType.ALL})
	@DataServiceColumn(name = "ExtensionValidities")
	private List<ExtensionValidity> extensionValidities = new ArrayList<ExtensionValidity>();
	
	
	/**
	 * Follows the same ownership, cascade and orphan rules as the validities. The list starts
	 * empty with an initial capacity of 0, and setProperties replaces the list object itself.
	 */
	@OneToMany(mappedBy = "extension", fetch = FetchType.LAZY, orphanRemoval = true, cascade = {CascadeType.ALL})
	@DataServiceColumn(name = "ExtensionProperties")
	private List<ExtensionProperty> properties = new ArrayList<ExtensionProperty>(0);
	
	
	/**
	 * The package bytes form a LOB with a lazy basic fetch, which JPA treats as a hint, so loading
	 * an extension need not read the binary. The getter and setter hand over the array reference
	 * itself.
	 */
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "InstallationPackageStream")
	private byte[] installationPackageStream;

	@Column(name = "X64ExecutableFile")
	private String x64ExecutableFile;

	@Column(name= "X64ExecutableDir")
	private String x64ExecutableDir;
	
	@Column(name = "X64Signature")
	private String x64Signature;

	@Column(name = "AddOnName")
	private String addOnName;

	/**
	 * Stored as a plain int that defaults to 0 when never set. getExtensionDatabaseType turns it
	 * into the enum through DatabaseType.forValue on every call.
	 */
	@Column(name = "DatabaseType")
	private int databaseType; 
	
	@Column(name = "XAppName")
	@DataServiceColumn(name= "XAppName")
	private String xappName;
	
	@Column(name = "XAppDUName")
	@DataServiceColumn(name= "XAppDUName")
	private String xappDUName;
	
	@Column(name = "SchemaVersion")
	@DataServiceColumn(name= "SchemaVersion")
	private String schemaVersion;
	
	@Column(name ="XAppVendor")
	@DataServiceColumn(name= "XAppVendor")
	private String xappVendor;
	
	
	@Column(name = "XAppPackageName")
	@DataServiceColumn(name= "XAppPackageName")
	private String xappPkgName;
	

	/**
	 * New instances start with client type "W". The long constructor, setClientType and update
	 * overwrite it, possibly with null.
	 */
	@Column(name = "ClientType")
	@DataServiceColumn(name = "ClientType")
	private String clientType = "W";
	
	/**
	 * Transient, like xappFileName below: both values are set and read only in memory and are
	 * never persisted.
	 */
	@Transient
	private String xappFilePath;

	@Transient
	private String xappFileName;
	
	/**
	 * Defaults to the name of the UNKNOWN platform. Both constructors that take a platform
	 * argument fall back to this value when the argument is blank.
	 */
	@Column(name = "Platform")
	@DataServiceColumn(name = "Platform")
	private String platform = ExtensionPlatform.UNKNOWN.getName();
	
	public Extension() {
		super();
	}

	/**
	 * Copies name into namespace as well, and takes status from the argument instead of the
	 * default true. Platform, clientType and visible keep their defaults.
	 */
	public Extension(String name, String version, String vendor, String type, String bindObject,
			String auxiliaryProperties, boolean status) {
		super();
		this.name = name;
		this.namespace = name;
		this.version = version;
		this.vendor = vendor;
		this.type = type;
		this.bindingObject = bindObject;
		this.auxiliaryProperties = auxiliaryProperties;
		this.status = status;
	}
	
	/**
	 * Fills all install, upgrade and uninstall fields in one call, and cdata becomes the contact
	 * information. status is forced to true and clientType is taken as given, even if null. A
	 * null, empty or whitespace-only platform is replaced by the UNKNOWN platform name through
	 * StringUtils.isBlank: "  " becomes that name, while any non-blank value is kept unchanged.
	 */
	public Extension(String name, String namespace, String version, String type, boolean isSupportOD, String vendor,
			String group, String exeFile, String signature, boolean autoAssign, String cdata, String ardFileName,
			String installPackage, String instSign, String installArgs, String installArgsFile, String instArgsSign,
			Integer instEstiTime, String upgradePackage, String upgradeSign, String upgradeArgs, String upgradeArgsFile, String upgradeArgsSign,
			Integer upgradeEstiTime, String uninstaller, String uninstallSign, String uninstallArgs, 
			String uninstallArgsFile, String uninstallArgsSign, Integer uninstallEstiTime, boolean selfUpgrade, 
			String silentInstall, String silentUpgrade, String silentUninstall, boolean visible, String clientType, String platform) {
		super();
		this.name = name;
		this.namespace = namespace;
		this.version = version;
		this.vendor = vendor;
		this.type = type;
		this.isSupportOD = isSupportOD;
		this.group = group;
		this.executableFile = exeFile;
		this.signature = signature;
		this.autoAssign = autoAssign;
		this.contactInformation = cdata;
		this.ardFileName = ardFileName;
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
		this.status = true;
		this.clientType=clientType;
		this.platform = StringUtils.isBlank(platform) ? ExtensionPlatform.UNKNOWN.getName () : platform;
	}

	
	/**
	 * startupMode is stored in the group field. status, visible and clientType keep their defaults
	 * of true, true and "W", and platform uses the same blank fallback as the long constructor.
	 */
	public Extension(String name, String namespace, String version, String vendor, String type,
					 boolean isBuiltIn,boolean selfUpgrade, boolean autoAssign, String executableFile,
					 String signature, String contactInfo, String startupMode, String platform) {
		super();
		this.name = name;
		this.namespace = namespace;
		this.version = version;
		this.vendor = vendor;
		this.type = type;
		this.isBuiltIn=isBuiltIn;
		this.selfUpgrade = selfUpgrade;
		this.autoAssign=autoAssign;
		this.executableFile=executableFile;
		this.signature=signature;
		this.contactInformation=contactInfo;
		this.group=startupMode;
		this.platform = StringUtils.isBlank(platform) ? ExtensionPlatform.UNKNOWN.getName () : platform;
	}
	
	/**
	 * Takes the id directly, so the new object equals any other Extension that has the same id.
	 * namespace, type and every file and signature field stay null, and content is stored as
	 * auxiliaryProperties.
	 */
	public Extension(int id, String name, String vendor, String version,
			String bindingForm, boolean visible,  String path, String content) {
		super();
		this.id = id;
		this.name = name;
		this.vendor = vendor;
		this.version = version;
		this.bindingObject = bindingForm;
		this.visible = visible;
		this.path = path;
		this.auxiliaryProperties = content;
	}
	
	/**
	 * Works like the constructor above, but path and auxiliaryProperties are left null.
	 */
	public Extension(int id, String name, String vendor, String version,
			String bindingForm, boolean visible) {
		super();
		this.id = id;
		this.name = name;
		this.vendor = vendor;
		this.version = version;
		this.bindingObject = bindingForm;
		this.visible = visible;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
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
	
	public boolean getIsSupportOD() {
		return this.isSupportOD;
	}
	
	public void setSupportOD(boolean isSupportOD) {
		this.isSupportOD = isSupportOD;
	}
	
	public String getBindingObject() {
		return bindingObject;
	}

	public void setBindingObject(String bindObject) {
		this.bindingObject = bindObject;
	}
	
	public boolean isStatus() {
		return status;
	}
	
	public boolean getStatus() {
		return status;
	}
	
	public void setStatus(boolean status) {
		this.status = status;
	}
	
	public String getInstallationPackage() {
		return installationPackage;
	}

	public byte[] getInstallationPackageStream() {
		return installationPackageStream;
	}

	public void setInstallationPackageStream(byte[] installationPkgStream) {
		this.installationPackageStream = installationPkgStream;
	}
	
	/**
	 * Always writes id, name, version and vendor, and adds each child section only when its list
	 * is non-null and non-empty. For id 7, name Demo, version 1.0, vendor V, one validity from 1.0
	 * to 2.0 and one property a=b, the result is "Extension [id=7, name=Demo, version=1.0,
	 * vendor=V, extensionValidities={1.0-2.0}, properties={a:b}]". Reading the lazy lists here can
	 * make the provider load them.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Extension ");
		sb.append("[id=").append(this.id).append(", name=").append(this.name).append(", version=").append(version)
				.append(", vendor=").append(this.vendor);
		if (this.extensionValidities != null && this.extensionValidities.size() > 0) {
			sb.append(", extensionValidities={");
			for (int i = 0; i < extensionValidities.size(); i++) {
				// The comma is written before every item except the first, so no trailing
				// separator appears; the properties loop below follows the same rule.
				if (i > 0) {
					sb.append(",");
				}
				ExtensionValidity validity = extensionValidities.get(i);
				sb.append(validity.getFromVersion()).append("-").append(validity.getToVersion());
			}
			sb.append("}");
		}
		if (this.properties != null && this.properties.size() > 0) {
			sb.append(", properties={");
			for (int i = 0; i < properties.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				ExtensionProperty property = properties.get(i);
				sb.append(property.getName()).append(":").append(property.getValue());
			}
			sb.append("}");
		}
		sb.append("]");
		return sb.toString();
	}


	public String getArdFileName() {
		return ardFileName;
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

	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * @param namespace
	 *            the namespace to set
	 */
	public void setNamespace(final String namespace) {
		this.namespace = namespace;
	}

	/**
	 * @return the selfUpgrade
	 */
	public boolean isSelfUpgrade() {
		return selfUpgrade;
	}
	
	public boolean getSelfUpgrade() {
		return selfUpgrade;
	}

	/**
	 * @param selfUpgrade
	 *            the selfUpgrade to set
	 */
	public void setSelfUpgrade(boolean selfUpgrade) {
		this.selfUpgrade = selfUpgrade;
	}

	/**
	 * @return the silentUpgrade
	 */
	public String getSilentUpgrade() {
		return silentUpgrade;
	}

	/**
	 * @param silentUpgrade
	 *            the silentUpgrade to set
	 */
	public void setSilentUpgrade(String silentUpgrade) {
		this.silentUpgrade = silentUpgrade;
	}

	/**
	 * @return the silentUninstall
	 */
	public String getSilentUninstall() {
		return silentUninstall;
	}

	/**
	 * @param silentUninstall
	 *            the silentUninstall to set
	 */
	public void setSilentUninstall(String silentUninstall) {
		this.silentUninstall = silentUninstall;
	}

	/**
	 * @return the upgradeEstimatedTime
	 */
	public Integer getUpgradeEstimatedTime() {
		return upgradeEstimatedTime;
	}

	/**
	 * @param upgradeEstimatedTime
	 *            the upgradeEstimatedTime to set
	 */
	public void setUpgradeEstimatedTime(Integer upgradeEstimatedTime) {
		this.upgradeEstimatedTime = upgradeEstimatedTime;
	}

	/**
	 * @return the uninstallEstimatedTime
	 */
	public Integer getUninstallEstimatedTime() {
		return uninstallEstimatedTime;
	}

	/**
	 * @param uninstallEstimatedTime
	 *            the uninstallEstimatedTime to set
	 */
	public void setUninstallEstimatedTime(Integer uninstallEstimatedTime) {
		this.uninstallEstimatedTime = uninstallEstimatedTime;
	}

	public boolean isVisible() {
		return visible;
	}
	
	public boolean getVisible(){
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

	public void setInstallationParamsFileSignature(String installationParamsFileSignature) {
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

	public void setUninstallationParamsFileSignature(String uninstallationParamsFileSignature) {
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
	 * Writes the same isBuiltIn field as setIsBuiltIn; getIsBuiltIn and isBuiltin both read that
	 * field.
	 */
	public void setBuiltin(boolean isBuiltin) {
		this.isBuiltIn=isBuiltin;
	}

	public void setArdFileName(String ardFileName) {
		this.ardFileName = ardFileName;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public boolean getIsBuiltIn() {
		return this.isBuiltIn;
	}
	
	public void setIsBuiltIn(boolean isBuiltin) {
		this.isBuiltIn=isBuiltin;
	}


	public boolean isBuiltin() {
		return this.isBuiltIn;
	}
	
	public boolean getForceFlag(){
		return forceFlag;
	}
	
	public void setForceFlag(boolean forceFlag){
		this.forceFlag = forceFlag;
	}
	
    /**
     * Compares all file signatures with those of the given extension.
     */
    public boolean isSignatureEqual(Extension ext) {
    	// Each of the seven terms counts two nulls as equal and counts null against a non-null
    	// value as different. If both install signatures are null and the other six match, the
    	// result is true; "A" against null gives false. ext must be non-null, and x64Signature is
    	// not compared.
    	return (signature == null ? ext.signature == null : signature.equals(ext.signature)) &&
    	    		(installSignature == null ? ext.installSignature == null : installSignature.equals(ext.installSignature)) && 
    	        	(installationParamsFileSignature == null ? ext.installationParamsFileSignature == null : installationParamsFileSignature.equals(ext.installationParamsFileSignature)) && 
    	        	(upgradeSignature == null ? ext.upgradeSignature == null : upgradeSignature.equals(ext.upgradeSignature)) && 
    	        	(upgradeParamsFileSignature == null ? ext.upgradeParamsFileSignature == null : upgradeParamsFileSignature.equals(ext.upgradeParamsFileSignature)) && 
    	    		(uninstallerSignature == null ? ext.uninstallerSignature == null : uninstallerSignature.equals(ext.uninstallerSignature)) && 
    	        	(uninstallationParamsFileSignature == null ? ext.uninstallationParamsFileSignature == null : uninstallationParamsFileSignature.equals(ext.uninstallationParamsFileSignature)); 
    }
    
    /**
     * Compares all installer, upgrade and uninstaller file names with those of the given extension.
     */
    public boolean isFileNameEqual(Extension ext) {
    	// Compares six file names with the same null rules as isSignatureEqual. executableFile and
    	// the x64 files take no part in the comparison.
    	return (installationPackage == null ? ext.installationPackage == null : installationPackage.equals(ext.installationPackage)) && 
	        	(installationParamsFile == null ? ext.installationParamsFile == null : installationParamsFile.equals(ext.installationParamsFile)) && 
	        	(upgradePackage == null ? ext.upgradePackage == null : upgradePackage.equals(ext.upgradePackage)) && 
	        	(upgradeParamsFile == null ? ext.upgradeParamsFile == null : upgradeParamsFile.equals(ext.upgradeParamsFile)) && 
				(uninstaller == null ? ext.uninstaller == null : uninstaller.equals(ext.uninstaller)) && 
	        	(uninstallationParamsFile == null ? ext.uninstallationParamsFile == null : uninstallationParamsFile.equals(ext.uninstallationParamsFile)); 
	}
    
    // version must be dot-separated numbers, e.g. X.Y.Z
    public boolean validateVersionFormat() {
    	// A null version fails here, before any matching is done.
    	if (this.version == null) {
    		return false;
    	}
    	else{
    		// Pattern.matches must cover the whole string. "1.2.10" and "3" pass, while "1.2.",
    		// ".1", "1..2" and "v1" fail.
    		return Pattern.matches("[0-9]+(\\.[0-9]+)*", this.version);
    	}
	}
	
    public boolean validateVendor() {
    	if (this.vendor == null) {
    		return false;
    	} else {
    		// The class accepts one or more characters other than backslash, slash, colon,
    		// asterisk, question mark, double quote, angle brackets and pipe, across the whole
    		// string. "Tools Lab" passes, "Tools/Lab" fails, and a null vendor returns false
    		// before matching.
    		return Pattern.matches("[^\\\\/:*?\"<>|]+", vendor);
    	}
	}
    
	/**
	 * The type is resolved through ExtensionType.fromName first. For service-layer scripts and for
	 * every other type alike, the name must be non-null and pass the same character pattern as
	 * validateVendor.
	 */
	public boolean validateName() {
		ExtensionType t = ExtensionType.fromName(type);
		if(t!= ExtensionType.SERVICELAYER_SCRIPT){
			if (this.name == null){
				return false;
	    	} else{
	    		return Pattern.matches("[^\\\\/:*?\"<>|]+", name);
			}
		}
    		
		if (this.name == null){
			return false;
    	} else{
    		return Pattern.matches("[^\\\\/:*?\"<>|]+", name);
		}
	}
	
	/**
	 * The type is valid exactly when fromName returns a constant for the stored string; a null
	 * result fails the check.
	 */
	public boolean validateType() {
		ExtensionType t = ExtensionType.fromName(type);
		return !(t == null);
		
	}
	
	public List<ExtensionValidity> getExtensionValidities() {
		return extensionValidities;
	}
	
	/**
	 * The given list is stored as is, so later changes made to it by the caller show up in this
	 * entity.
	 */
	public void setExtensionValidities(List<ExtensionValidity> extensionValidities) {
		this.extensionValidities = extensionValidities;
	}
	
	/**
	 * Copies the identity, file, signature, parameter, time, flag and text fields from ext, which
	 * must be non-null. id, path, the builtin and force flags, platform, executableDir, all x64
	 * fields, addOnName, databaseType, schemaVersion, all xapp fields, the package bytes and both
	 * child lists stay as they were.
	 */
	public void update(Extension ext) {
	    name = ext.name;
	    namespace = ext.namespace;
	    version = ext.version;
	    vendor = ext.vendor;
	    type = ext.type;
	    isSupportOD = ext.isSupportOD;
	    group = ext.group;
	    executableFile = ext.executableFile;
	    signature = ext.signature;
	    autoAssign = ext.autoAssign;
	    contactInformation = ext.contactInformation;
	    ardFileName = ext.ardFileName;
	    installationPackage = ext.installationPackage;
	    installSignature = ext.installSignature;
	    installationParameters = ext.installationParameters;
	    installationParamsFile = ext.installationParamsFile;
	    installationParamsFileSignature = ext.installationParamsFileSignature;
	    installEstimatedTime = ext.installEstimatedTime;
	    upgradePackage = ext.upgradePackage;
	    upgradeSignature = ext.upgradeSignature;
	    upgradeParameters = ext.upgradeParameters;
	    upgradeParamsFile = ext.upgradeParamsFile;
	    upgradeParamsFileSignature = ext.upgradeParamsFileSignature;
	    upgradeEstimatedTime = ext.upgradeEstimatedTime;
	    uninstaller = ext.uninstaller;
	    uninstallerSignature = ext.uninstallerSignature;
	    uninstallationParameters = ext.uninstallationParameters;
	    uninstallationParamsFile = ext.uninstallationParamsFile;
	    uninstallationParamsFileSignature = ext.uninstallationParamsFileSignature;
	    uninstallEstimatedTime = ext.uninstallEstimatedTime;
	    selfUpgrade = ext.selfUpgrade;
	    silentInstall = ext.silentInstall;
	    silentUpgrade = ext.silentUpgrade;
	    silentUninstall = ext.silentUninstall;
	    visible = ext.visible;
	    bindingObject = ext.bindingObject;
	    auxiliaryProperties = ext.auxiliaryProperties;
	    status = ext.status;
		clientType=ext.clientType;
	}

	public String getAuxiliaryProperties() {
		return auxiliaryProperties;
	}

	public void setAuxiliaryProperties(String auxiliaryProperties) {
		this.auxiliaryProperties = auxiliaryProperties;
	}

	public List<ExtensionProperty> getProperties() {
		return this.properties;
	}

	public void setProperties(List<ExtensionProperty> properties) {
		this.properties = properties;
	}

	/**
	 * The map uses file names as keys and their signatures as values, and entries are put in the
	 * order written, so a later entry with the same file name replaces an earlier one. If
	 * installationPackage and uninstaller are both "setup.exe", the uninstaller signature goes in
	 * first and is then replaced by installSignature. HashMap accepts null keys, so every null
	 * file name collapses into one null key that holds the last such signature. The executable
	 * files are not included.
	 */
	public Map<String, String> getFileSignaturMap() {
		Map<String, String> map = new HashMap<String, String>(6);
		map.put(uninstaller, uninstallerSignature);
		map.put(installationPackage, installSignature);
		map.put(installationParamsFile, installationParamsFileSignature);
		map.put(upgradePackage, upgradeSignature);
		map.put(upgradeParamsFile, upgradeParamsFileSignature);
		map.put(uninstallationParamsFile, uninstallationParamsFileSignature);
		return map;
	}
	
    /**
     * Whether the installation package is also used as uninstaller.
     */
    public boolean isInstallerUnInstallerSame() {
    	// A null installation package gives false even when the uninstaller is null too. Otherwise
    	// the result depends only on whether the two file names are equal.
    	if (installationPackage == null) {
    		return false;
    	}
    	else{
    		return installationPackage.equals(uninstaller);
    	}
	}
    
    public boolean isInstallUnInstallSignatureSame() {
    	// The same rule applies to signatures: a null install signature gives false, whatever the
    	// uninstaller signature is.
    	if (installSignature == null) {
    		return false;
    	}
    	else{
    		return installSignature.equals(uninstallerSignature);
    	}
	}

	/**
	 * The enum is looked up again from the stored string on each call; no resolved value is
	 * cached.
	 */
	public ExtensionType getExtensionType() {
		return ExtensionType.fromName(type);
	}
	
	/**
	 * Only the enum's name is stored, and a null argument throws NullPointerException at getName.
	 */
	public void setExtensionType(ExtensionType type) {
		this.type = type.getName();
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
	
	public String getAddOnName() {
		return addOnName;
	}

	public void setAddOnName(String addOnName) {
		this.addOnName = addOnName;
	}


	public int getDatabaseType() {
		return databaseType;
	}
	
	public void setDatabaseType(int databaseType) {
		this.databaseType = databaseType;
	}

	public DatabaseType getExtensionDatabaseType() {
		return DatabaseType.forValue(this.databaseType);
	}

	public String getXappDUName() {
		return xappDUName;
	}
	
	public void setXappDUName(String xappDUName) {
		this.xappDUName=xappDUName;
	}

	public String getXappName() {
		return xappName;
	}

	public void setXappName(String xappName) {
		this.xappName = xappName;
	}

	public String getXappFilePath() {
		return xappFilePath;
	}

	public void setXappFilePath(String xappFilePath) {
		this.xappFilePath = xappFilePath;
	}

	public String getXappFileName() {
		return xappFileName;
	}

	public void setXappFileName(String xappFileName) {
		this.xappFileName = xappFileName;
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

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}
	
	public String getXappVendor() {
		return xappVendor;
	}

	public void setXappVendor(String xappVendor) {
		this.xappVendor = xappVendor;
	}

	public String getXappPkgName() {
		return xappPkgName;
	}

	public void setXappPkgName(String xappPkgName) {
		this.xappPkgName = xappPkgName;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getPlatform() {
		return platform;
	}

	/**
	 * Unlike the constructors, this setter stores a null or blank platform as given, without the
	 * UNKNOWN fallback.
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also returns false for null.
		if (!(obj instanceof Extension)) {
			return false;
		}
		Extension e = (Extension) obj;
		// Two extensions are equal whenever their ids match, whatever their other fields hold.
		// Objects that were never persisted all have id 0, so any two of them compare equal to
		// each other.
		return (e.getId() == this.id);
	}
}
