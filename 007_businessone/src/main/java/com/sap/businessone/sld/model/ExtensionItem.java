/*
 * A JPA entity, stored in the Extensions table and annotated for an OData entity set, that
 * describes one extension package. It holds identity and descriptive fields, one executable with
 * its signature, and three parallel groups (install, upgrade, uninstall), each with a package,
 * parameters, parameter file, signatures and estimated time. Child ExtensionValidity and
 * ExtensionProperty rows hang off it through two cascading one-to-many lists. Several constructors
 * serve different creation paths, and the validate methods check name, vendor, version and type.
 * update copies an incoming definition onto an existing instance, while the signature and
 * file-name comparisons and getFileSignaturMap pair each file with its signature.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Extension Entity
 * 
 */
@Entity
@Table(name = "Extensions")
@DataService(entitySetName = "Extensions", entityName = "Extension")
public class ExtensionItem extends BaseObject{

	private static final long serialVersionUID = 1400429297475471498L;

	/**
	 * Assigned by the database on insert through an identity column, so it stays 0 until the row
	 * is saved unless one of the id-taking constructors or setId supplies it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@DataServiceColumn(name = "ID")
	private int id;

	@Column(name = "Name")
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * The escaped quotes make this a delimited SQL identifier, which is passed to the database as
	 * written. This is needed for words such as Namespace, Version, Type, Group and Signature,
	 * which can clash with reserved words or be case-folded. Unlike most of its neighbours, this
	 * field carries no DataServiceColumn.
	 */
	@Column(name = "\"Namespace\"")
	private String namespace;

	@Column(name = "\"Version\"")
	@DataServiceColumn(name = "Version")
	private String version;

	@Column(name = "Vendor")
	@DataServiceColumn(name = "Vendor")
	private String vendor;

	@Column(name = "\"Type\"")
	@DataServiceColumn(name = "Type")
	private String type;

	/**
	 * Transient, so it is never written to the table. The persistence provider builds loaded rows
	 * through the no-argument constructor, where the initializer applies, so reloaded instances
	 * always report true.
	 */
	@Transient
	private boolean isSupportOD = true;

	@Column(name = "BindingObject")
	@DataServiceColumn(name = "BindingObject")
	private String bindingObject;

	@DataServiceColumn(name = "Status")
	private boolean status = true;

	@Column(name = "\"Group\"")
	@DataServiceColumn(name = "Group")
	private String group;

	@Column(name = "ExecutableFile")
	private String executableFile;

	@Column(name = "\"Signature\"")
	private String signature;

	@Column(name = "AutoAssign")
	private boolean autoAssign;

	@Column(name = "ContactInformation")
	private String contactInformation;

	// install
	@Column(name = "InstallationPackage")
	private String installationPackage;

	@Column(name = "InstallationParameters")
	private String installationParameters;

	@Column(name = "InstallationParamsFile")
	private String installationParamsFile;

	@Column(name = "InstallSignature")
	private String installSignature; // install package signature

	@Column(name = "InstallationParamsFileSign")
	private String installationParamsFileSignature;// install parameter file

													// signature

	@Column(name = "InstallEstimatedTime")
	private Integer installEstimatedTime;

	// upgrade
	@Column(name = "UpgradePackage")
	private String upgradePackage;

	@Column(name = "UpgradeParameters")
	private String upgradeParameters;

	@Column(name = "UpgradeParamsFile")
	private String upgradeParamsFile;

	@Column(name = "UpgradeSignature")
	private String upgradeSignature; // upgrade package signature

	@Column(name = "UpgradeParamsFileSign")
	private String upgradeParamsFileSignature;// upgrade parameter file

												// signature

	@Column(name = "UpgradeEstimatedTime")
	private Integer upgradeEstimatedTime;

	@Column(name = "Uninstaller")
	private String uninstaller;

	@Column(name = "UninstallationParameters")
	private String uninstallationParameters;

	@Column(name = "UninstallationParamsFile")
	private String uninstallationParamsFile;

	@Column(name = "UninstallSignature")
	private String uninstallerSignature;// uninstall package signature

	@Column(name = "UninstallationParamsFileSign")
	private String uninstallationParamsFileSignature;// uninstall parameter file

														// signature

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
	 * Defaults to true, so the constructors that do not set it, and rows built by the provider,
	 * start out visible.
	 */
	@Column(name = "Visible")
	private boolean visible = true;

	@Column(name = "Path")
	@DataServiceColumn(name = "Path")
	private String path;

	@Column(name = "IsBuiltin")
	@DataServiceColumn(name = "IsBuiltIn")
	private boolean isBuiltIn;

	/**
	 * Transient like isSupportOD, so the value exists only in memory, but update still copies it
	 * between instances.
	 */
	@Transient
	private String ardFileName;

	/**
	 * Declared with the largest int length in both the JPA and the data-service mapping, while the
	 * other string columns keep their default lengths.
	 */
	@Column(name = "AuxiliaryProperties", length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "AuxiliaryProperties", maxLength = Integer.MAX_VALUE)
	private String auxiliaryProperties;

	/**
	 * mappedBy makes the extension field on each ExtensionValidity the owner of the foreign key. A
	 * child added here without that field set is not linked in the database, even though cascade
	 * ALL persists it. The list is lazy, so reading it after the persistence context closes may
	 * fail.
	 */
	@OneToMany(mappedBy = "extension", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@DataServiceColumn(name = "ExtensionValidities")
	private List<ExtensionValidity> extensionValidities = new ArrayList<ExtensionValidity>();

	/**
	 * Mapped the same way as extensionValidities: ExtensionProperty.extension owns the link, all
	 * operations cascade, and loading is lazy.
	 */
	@OneToMany(mappedBy = "extension", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@DataServiceColumn(name = "ExtensionProperties")
	private List<ExtensionProperty> properties = new ArrayList<ExtensionProperty>(0);

	/**
	 * Used by the persistence provider to build instances when loading rows or creating proxies.
	 */
	protected ExtensionItem() {
	}

	/**
	 * Positional constructor for a full definition. The argument order does not follow the field
	 * order, so callers must match it exactly: for example, instSign comes before installArgs.
	 * isBuiltIn, bindingObject, path and auxiliaryProperties keep their defaults, and id stays 0
	 * for the database to assign.
	 */
	public ExtensionItem(String name, String namespace, String version, String type, boolean isSupportOD, String vendor, String group,
			String exeFile, String signature, boolean autoAssign, String cdata, String ardFileName, String installPackage, String instSign,
			String installArgs, String installArgsFile, String instArgsSign, Integer instEstiTime, String upgradePackage, String upgradeSign,
			String upgradeArgs, String upgradeArgsFile, String upgradeArgsSign, Integer upgradeEstiTime, String uninstaller,
			String uninstallSign, String uninstallArgs, String uninstallArgsFile, String uninstallArgsSign, Integer uninstallEstiTime,
			boolean selfUpgrade, String silentInstall, String silentUpgrade, String silentUninstall, boolean visible) {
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
		// The cdata argument is the one that becomes the contact information.
		this.contactInformation = cdata;

		// Kept only in memory, because the field is transient.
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
		// Set explicitly, so every item built through this constructor starts enabled whatever the
		// initializer says.
		this.status = true;
	}

	/**
	 * Takes version before vendor, which is the reverse of the two id-taking constructors, so
	 * swapped arguments still compile.
	 */
	public ExtensionItem(String name, String version, String vendor, String type, String bindObject, String auxiliaryProperties, boolean status) {
		this.name = name;
		// No separate namespace is passed, so the name doubles as the namespace.
		this.namespace = name;
		this.version = version;
		this.vendor = vendor;
		this.type = type;
		this.bindingObject = bindObject;
		this.auxiliaryProperties = auxiliaryProperties;
		this.status = status;
	}

	/**
	 * Builds an item from descriptive and executable data with no install, upgrade or uninstall
	 * package details. status and visible keep their true defaults.
	 */
	public ExtensionItem(String name, String namespace, String version, String vendor, String type, boolean isBuiltIn, boolean selfUpgrade,
			boolean autoAssign, String executableFile, String signature, String contactInfo, String startupMode) {
		this.name = name;
		this.namespace = namespace;
		this.version = version;
		this.vendor = vendor;
		this.type = type;
		this.isBuiltIn = isBuiltIn;
		this.selfUpgrade = selfUpgrade;
		this.autoAssign = autoAssign;
		this.executableFile = executableFile;
		this.signature = signature;
		this.contactInformation = contactInfo;
		// The startupMode argument is stored in the group column. No separate field exists for it.
		this.group = startupMode;
	}

	/**
	 * Sets id directly, so it suits rows whose key is already known. Note the argument order
	 * (vendor, then version) and that content becomes auxiliaryProperties.
	 */
	public ExtensionItem(int id, String name, String vendor, String version, String bindingForm, boolean visible, String path, String content) {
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
	 * Same as the constructor above, without path and auxiliary content, which stay null.
	 */
	public ExtensionItem(int id, String name, String vendor, String version, String bindingForm, boolean visible) {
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

	/**
	 * The getter and setter names do not follow one pattern, and the value they hold is not
	 * persisted.
	 */
	public boolean getIsSupportOD() {
		return isSupportOD;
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

	/**
	 * isStatus and getStatus return the same field, so either bean-naming style finds it.
	 */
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

	@Override
	public String toString() {
		// The output has the form "Extension [id=5, name=A, version=1.0, vendor=V,
		// extensionValidities={1.0-2.0}, properties={k:v}]". Each list section appears only when
		// its list is non-null and non-empty.
		StringBuilder sb = new StringBuilder("Extension [id=" + this.id + ", name=" + this.name + ", version=" + this.version + ", vendor="
				+ this.vendor);

		// Walking the lazy lists here can trigger loading, so calling toString on a detached
		// instance may fail.
		if (this.extensionValidities != null && this.extensionValidities.size() > 0) {
			sb.append(", extensionValidities={");

			for (int i = 0; i < this.extensionValidities.size(); i++) {
				// A comma goes before every entry except the first, so two validities print as
				// {1.0-2.0,3.0-4.0}.
				if (i > 0) {
					sb.append(",");
				}

				ExtensionValidity validity = this.extensionValidities.get(i);
				sb.append(validity.getFromVersion()).append("-").append(validity.getToVersion());
			}

			sb.append("}");
		}

		if (this.properties != null && this.properties.size() > 0) {
			sb.append(", properties={");

			for (int i = 0; i < this.properties.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}

				ExtensionProperty property = this.properties.get(i);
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
		return this.executableFile;
	}

	public void setExecutableFile(String exefile) {
		this.executableFile = exefile;
	}

	public String getContactInformation() {
		return this.contactInformation;
	}

	public void setContactInformation(String contactInfo) {
		this.contactInformation = contactInfo;
	}

	public String getSignature() {
		return this.signature;
	}

	public void setSignature(String checksum) {
		this.signature = checksum;
	}

	public Integer getInstallEstimatedTime() {
		return this.installEstimatedTime;
	}

	public void setInstallEstimatedTime(Integer installEstimatedTime) {
		this.installEstimatedTime = installEstimatedTime;
	}

	public String getInstallSignature() {
		return this.installSignature;
	}

	public void setInstallSignature(String installSignature) {
		this.installSignature = installSignature;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isSelfUpgrade() {
		return this.selfUpgrade;
	}

	/**
	 * Same value as isSelfUpgrade, exposed under both getter naming styles.
	 */
	public boolean getSelfUpgrade() {
		return this.selfUpgrade;
	}

	public void setSelfUpgrade(boolean selfUpgrade) {
		this.selfUpgrade = selfUpgrade;
	}

	public String getSilentUpgrade() {
		return this.silentUpgrade;
	}

	public void setSilentUpgrade(String silentUpgrade) {
		this.silentUpgrade = silentUpgrade;
	}

	public String getSilentUninstall() {
		return this.silentUninstall;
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
		return this.uninstallEstimatedTime;
	}

	public void setUninstallEstimatedTime(Integer unstallEstimatedTime) {
		this.uninstallEstimatedTime = unstallEstimatedTime;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean getVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getUninstaller() {
		return this.uninstaller;
	}

	public String getUninstallerSignature() {
		return this.uninstallerSignature;
	}

	public boolean getAutoAssign() {
		return this.autoAssign;
	}

	public void setAutoAssign(boolean autoAssign) {
		this.autoAssign = autoAssign;
	}

	public String getUninstallationParameters() {
		return this.uninstallationParameters;
	}

	public void setUninstallationParameters(String uninstallationParameters) {
		this.uninstallationParameters = uninstallationParameters;
	}

	public String getUpgradeSignature() {
		return this.upgradeSignature;
	}

	public void setUpgradeSignature(String upgradeSignature) {
		this.upgradeSignature = upgradeSignature;
	}

	public String getUpgradeParameters() {
		return this.upgradeParameters;
	}

	public void setUpgradeParameters(String upgradeParameters) {
		this.upgradeParameters = upgradeParameters;
	}

	public String getUpgradePackage() {
		return this.upgradePackage;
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
		return this.installationParamsFileSignature;
	}

	public void setInstallationParamsFileSignature(String installationParamsFileSignature) {
		this.installationParamsFileSignature = installationParamsFileSignature;
	}

	public String getInstallationParamsFile() {
		return this.installationParamsFile;
	}

	public void setInstallationParamsFile(String installationParamsFile) {
		this.installationParamsFile = installationParamsFile;
	}

	public String getUpgradeParamsFile() {
		return this.upgradeParamsFile;
	}

	public void setUpgradeParamsFile(String upgradeParamsFile) {
		this.upgradeParamsFile = upgradeParamsFile;
	}

	public String getUpgradeParamsFileSignature() {
		return this.upgradeParamsFileSignature;
	}

	public void setUpgradeParamsFileSignature(String upgradeParamsFileSignature) {
		this.upgradeParamsFileSignature = upgradeParamsFileSignature;
	}

	public String getUninstallationParamsFile() {
		return this.uninstallationParamsFile;
	}

	public void setUninstallationParamsFile(String uninstallationParamsFile) {
		this.uninstallationParamsFile = uninstallationParamsFile;
	}

	public String getUninstallationParamsFileSignature() {
		return this.uninstallationParamsFileSignature;
	}

	public void setUninstallationParamsFileSignature(String uninstallationParamsFileSignature) {
		this.uninstallationParamsFileSignature = uninstallationParamsFileSignature;
	}

	public String getInstallationParameters() {
		return this.installationParameters;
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
	 * Writes the same field as setIsBuiltIn, and isBuiltin and getIsBuiltIn read it back.
	 */
	public void setBuiltin(boolean isBuiltin) {
		this.isBuiltIn = isBuiltin;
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
		this.isBuiltIn = isBuiltin;
	}

	public boolean isBuiltin() {
		return this.isBuiltIn;
	}

	public boolean isSignatureEqual(ExtensionItem ext) {
		// Null-safe comparison of all seven signatures: the executable, plus the package and
		// parameter-file signatures for install, upgrade and uninstall. A pair counts as equal
		// when both sides are null or both are equal strings. ext must be non-null, because its
		// fields are read directly. Parameters, file names and estimated times are not compared.
		return (this.signature == null ? ext.signature == null : this.signature.equals(ext.signature)) && (this.installSignature == null
				? ext.installSignature == null : this.installSignature.equals(ext.installSignature)) && (this.installationParamsFileSignature == null
				? ext.installationParamsFileSignature == null : this.installationParamsFileSignature.equals(ext.installationParamsFileSignature))
				&& (this.upgradeSignature == null ? ext.upgradeSignature == null : this.upgradeSignature.equals(ext.upgradeSignature)) && (this.upgradeParamsFileSignature == null
				? ext.upgradeParamsFileSignature == null : this.upgradeParamsFileSignature.equals(ext.upgradeParamsFileSignature)) && (this.uninstallerSignature == null
				? ext.uninstallerSignature == null : this.uninstallerSignature.equals(ext.uninstallerSignature)) && (this.uninstallationParamsFileSignature == null
				? ext.uninstallationParamsFileSignature == null : this.uninstallationParamsFileSignature.equals(ext.uninstallationParamsFileSignature));
	}

	public boolean isFileNameEqual(ExtensionItem ext) {
		// Null-safe comparison of the six file names: the install package and parameter file, the
		// upgrade package and parameter file, the uninstaller and the uninstallation parameter
		// file. executableFile is not part of this comparison. ext must be non-null.
		return (this.installationPackage == null ? ext.installationPackage == null : this.installationPackage.equals(ext.installationPackage))
				&& (this.installationParamsFile == null ? ext.installationParamsFile == null : this.installationParamsFile.equals(ext.installationParamsFile))
				&& (this.upgradePackage == null ? ext.upgradePackage == null : this.upgradePackage.equals(ext.upgradePackage)) && (this.upgradeParamsFile == null
				? ext.upgradeParamsFile == null : this.upgradeParamsFile.equals(ext.upgradeParamsFile)) && (this.uninstaller == null
				? ext.uninstaller == null : this.uninstaller.equals(ext.uninstaller)) && (this.uninstallationParamsFile == null
				? ext.uninstallationParamsFile == null : this.uninstallationParamsFile.equals(ext.uninstallationParamsFile));
	}

	public boolean validateVersionFormat() {
		// Pattern.matches requires the whole string to match: one or more digit groups separated
		// by single dots. "1", "1.2.30" and "007.1" pass, while "", "1.", ".1", "1..2" and "1.0a"
		// fail. A null version fails.
		return version == null ? false : Pattern.matches("[0-9]+(\\.[0-9]+)*", this.version);
	}

	public boolean validateVendor() {
		// Requires at least one character and rejects any of \ / : * ? " < > |, the characters
		// Windows forbids in file names. For example, "Acme Corp" passes, but "a/b" and "" fail. A
		// null vendor fails.
		return vendor == null ? false : Pattern.matches("[^\\\\/:*?\"<>|]+", this.vendor);
	}

	public boolean validateName() {
		// Same character rule as validateVendor, applied to the name.
		return name == null ? false : Pattern.matches("[^\\\\/:*?\"<>|]+", this.name);
	}

	public boolean validateType() {
		// Valid only when ExtensionType.fromName recognizes the stored type string and returns a
		// non-null value.
		return (ExtensionType.fromName(this.type) != null);
	}

	public List<ExtensionValidity> getExtensionValidities() {
		return extensionValidities;
	}

	/**
	 * Replaces the list reference. The new list's children still need their extension field set
	 * for the relation to persist.
	 */
	public void setExtensionValidities(List<ExtensionValidity> extensionValidities) {
		this.extensionValidities = extensionValidities;
	}

	public void update(ExtensionItem ext) {
		// Copies every listed field from ext, including the transient ardFileName. id, type,
		// isSupportOD, path, isBuiltIn and both child lists are left as they were, so this
		// instance keeps its identity and its children.
		this.name = ext.name;
		this.namespace = ext.namespace;
		this.version = ext.version;
		this.vendor = ext.vendor;
		this.group = ext.group;
		this.executableFile = ext.executableFile;
		this.signature = ext.signature;
		this.autoAssign = ext.autoAssign;
		this.contactInformation = ext.contactInformation;
		this.ardFileName = ext.ardFileName;
		this.installationPackage = ext.installationPackage;
		this.installSignature = ext.installSignature;
		this.installationParameters = ext.installationParameters;
		this.installationParamsFile = ext.installationParamsFile;
		this.installationParamsFileSignature = ext.installationParamsFileSignature;
		this.installEstimatedTime = ext.installEstimatedTime;
		this.upgradePackage = ext.upgradePackage;
		this.upgradeSignature = ext.upgradeSignature;
		this.upgradeParameters = ext.upgradeParameters;
		this.upgradeParamsFile = ext.upgradeParamsFile;
		this.upgradeParamsFileSignature = ext.upgradeParamsFileSignature;
		this.upgradeEstimatedTime = ext.upgradeEstimatedTime;
		this.uninstaller = ext.uninstaller;
		this.uninstallerSignature = ext.uninstallerSignature;
		this.uninstallationParameters = ext.uninstallationParameters;
		this.uninstallationParamsFile = ext.uninstallationParamsFile;
		this.uninstallationParamsFileSignature = ext.uninstallationParamsFileSignature;
		this.uninstallEstimatedTime = ext.uninstallEstimatedTime;
		this.selfUpgrade = ext.selfUpgrade;
		this.silentInstall = ext.silentInstall;
		this.silentUpgrade = ext.silentUpgrade;
		this.silentUninstall = ext.silentUninstall;
		this.visible = ext.visible;
		this.bindingObject = ext.bindingObject;
		this.auxiliaryProperties = ext.auxiliaryProperties;

		this.status = ext.status;
	}

	public String getAuxiliaryProperties() {
		return auxiliaryProperties;
	}

	public void setAuxiliaryProperties(String auxiliaryProperties) {
		this.auxiliaryProperties = auxiliaryProperties;
	}

	public List<ExtensionProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<ExtensionProperty> properties) {
		this.properties = properties;
	}

	public Map<String, String> getFileSignaturMap() {
		// Keys are file names and values are their signatures. Because it is a HashMap, a later
		// put with the same key replaces an earlier one. For example, if uninstaller and
		// installationPackage are both "setup.exe" with signatures "U" and "I", the map holds
		// setup.exe→I. All null file names collapse into one null key, which ends up holding the
		// value put last, uninstallationParamsFileSignature.
		Map<String, String> map = new HashMap<String, String>(6);
		map.put(this.uninstaller, this.uninstallerSignature);
		map.put(this.installationPackage, this.installSignature);
		map.put(this.installationParamsFile, this.installationParamsFileSignature);
		map.put(this.upgradePackage, this.upgradeSignature);
		map.put(this.upgradeParamsFile, this.upgradeParamsFileSignature);
		map.put(this.uninstallationParamsFile, this.uninstallationParamsFileSignature);
		return map;
	}

	public boolean isInstallerUnInstallerSame() {
		// Returns false when installationPackage is null, even if uninstaller is also null.
		// Otherwise it compares the two with equals.
		return this.installationPackage == null ? false : this.installationPackage.equals(this.uninstaller);
	}

	public boolean isInstallUnInstallSignatureSame() {
		// Same rule as the method above, applied to the install and uninstall signatures: a null
		// installSignature yields false.
		return this.installSignature == null ? false : this.installSignature.equals(this.uninstallerSignature);
	}

	public ExtensionType getExtensionType() {
		return ExtensionType.fromName(this.type);
	}

	public void setExtensionType(ExtensionType type) {
		// Stores the enum's name string. A null type throws NullPointerException here.
		this.type = type.getName();
	}
}
