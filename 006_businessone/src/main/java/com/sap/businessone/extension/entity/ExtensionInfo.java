/*
 * Maps one database row that records an extension package: its identity, descriptor metadata,
 * checksums, Y/N flags and the binary contents of its installer, upgrader and parameter files. A
 * row is filled either from an Extension descriptor (constructor or mergeFrom) or from raw column
 * values (the two value constructors). Only the descriptor path sets the transient directory and
 * parameter-file names, so it must run before loadFiles. loadFiles then reads each named file
 * under that directory into the matching byte-array column. isSignatureEqual and isVersionEqual
 * compare a stored row with a fresh descriptor, and equals matches rows on the three key fields
 * only.
 */
package com.sap.businessone.extension.entity;

import com.sap.businessone.extension.ExtensionPlatform;
import com.sap.businessone.extension.ExtensionUtils;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "SARI")
@IdClass(ExtensionInfo.ExtensionInfoId.class)
public class ExtensionInfo {

	private final Logger logger = LoggerFactory.getLogger(ExtensionInfo.class);

	/**
	 * First of three key columns (with namespace and name) that ExtensionInfoId mirrors. Neither
	 * the Extension constructor nor mergeFrom assigns it, so a row built from a descriptor has a
	 * null id until it is set.
	 */
	@Id
	@Column(name="\"AddOnId\"")
	private Integer id;

	@Id
	@Column(name = "\"NameSpace\"")
	private String namespace;

	@Column(name = "\"PName\"")
	private String vendor;

	@Id
	@Column(name = "\"AName\"")
	private String name;

	@Column(name = "\"EName\"")
	private String executablefile;

	@Column(name = "\"CData\"")
	private String contactInformation;

	@Column(name = "\"AddOnChk\"")
	private String checksum;

	@Column(name = "\"InstName\"")
	private String installationPackage;

	@Column(name = "\"InstChkSum\"")
	private String installerChecksum;

	/**
	 * Raw installer bytes. loadInstallationPackage fills it from disk, and the lazy fetch lets the
	 * metadata be read without pulling the binary.
	 */
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "\"ABinary\"")
	private byte[] installationPackageStream;

	@Column(name = "\"AddOnVer\"")
	private String version;

	@Column(name = "\"InstTime\"")
	private Integer instTime;

	@Column(name = "\"UnInstName\"")
	private String uninstaller;

	@Column(name = "\"UnInstChk\"")
	private String uninstallerChecksum;

	@Column(name = "\"UnInstPar\"")
	private String uninstallParameter;

	@Column(name = "\"UnInstTime\"")
	private Integer uninstTime;

	/**
	 * Starts as "N" and is copied only by the full value constructor or setForceFlag; the
	 * descriptor paths leave it as it is. isForceInstall reads it.
	 */
	@Column(name = "\"ForceFlag\"")
	private String forceFlag = "N";

	/**
	 * Set to "Y" by the descriptor paths when the installer and uninstaller names are the same, so
	 * one stored binary can serve both roles.
	 */
	@Column(name = "\"InstIsUn\"")
	private String instIsUn;

	@Column(name = "\"AGroup\"")
	private String agroup;

	@Column(name = "\"IParams\"")
	private String iparams;

	@Column(name = "\"AutoAssign\"")
	private String autoAssign;

	@Column(name = "\"Visible\"")
	private String visible;

	@Column(name = "\"SelfUpgrd\"")
	private String selfUpgrd;

	@Column(name = "\"InstSil\"")
	private String instSil;

	@Column(name = "\"UnInstSil\"")
	private String uninstSil;

	@Column(name = "\"UpgSil\"")
	private String upgrdSil;

	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "\"InstParF\"")
	private byte[] installationParamsFileStream;

	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "\"UnInstParF\"")
	private byte[] uninstallationParamsFileStream;

	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "\"UpgParF\"")
	private byte[] upgradeParamsFileStream;

	@Column(name = "\"InstPFChk\"")
	private String instPFChk;

	@Column(name = "\"UninstPFCh\"")
	private String uninstPFCh;

	@Column(name = "\"UpgPFChk\"")
	private String upgPFChk;

	@Column(name = "\"UpgName\"")
	private String upgradePackage;

	@Column(name = "\"UpgTime\"")
	private Integer upgTime;

	@Column(name = "\"UpgParams\"")
	private String upgParams;

	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "\"AUpgrader\"")
	private byte[] upgradePackageStream;

	@Column(name = "\"UpgChkSum\"")
	private String upgraderChecksum;

	/**
	 * The default holds only for rows built with the no-arg constructor. Both descriptor paths
	 * replace it with extension.getPlatform(), even when that is null.
	 */
	@Column(name = "\"AddPlat\"")
	private String addPlat = ExtensionPlatform.UNKNOWN.getName();

	/**
	 * These path fields are not persisted. extensionDirectory, installationParamsFile,
	 * upgradeParamsFile and uninstallationParamsFile are filled only from an Extension, so on a row
	 * read from the database they are null until mergeFrom runs.
	 */
	@Transient
	private String extensionDirectory;

	/**
	 * These three names are resolved against extensionDirectory by loadFileStream. A blank name
	 * makes loadFiles skip the file and keep the current column bytes.
	 */
	@Transient
	private String installationParamsFile;
	
	@Transient
	private String upgradeParamsFile;
	
	@Transient
	private String uninstallationParamsFile;

	@Embeddable
	public static class ExtensionInfoId {

		@Column(name = "AddOnId")
		private Integer id;

		@Column(name = "NameSpace")
		private String namespace;
		
		@Column(name="AName")
		private String name;
		
		public int getId() {
			return id;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		
		public String getNamespace() {
			return namespace;
		}

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Folds id, name and namespace with multiplier 31. Example: id 1 with both strings null
		 * gives 31*1+1 = 32, then 32*31 = 992, then 992*31 = 30752.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExtensionInfoId other = (ExtensionInfoId) obj;
			if (id == null ? other.id != null : !id.equals(other.id))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (namespace == null) {
				if (other.namespace != null)
					return false;
			} else if (!namespace.equals(other.namespace))
				return false;
			return true;
		}
	}
	
	/**
	 * No-arg constructor for the persistence provider. All fields keep their declared defaults, so
	 * forceFlag is "N" and addPlat is the unknown platform name.
	 */
	public ExtensionInfo() {
		super();
	}

	/**
	 * Copies every descriptor-derived field exactly as mergeFrom does. It does not set id,
	 * forceFlag or any byte array, so call loadFiles afterwards to fill the binaries.
	 */
	public ExtensionInfo(Extension extension) {
		super();
		name = extension.getName();
		namespace = extension.getNamespace();
		vendor = extension.getVendor();
		version = extension.getVersion();
		executablefile = extension.getExecutableFile();
		contactInformation = extension.getContactInformation();
		checksum = extension.getSignature();
		installationPackage = extension.getInstallationPackage();
		installerChecksum = extension.getInstallSignature();
		installationParamsFile = extension.getInstallationParamsFile();
		extensionDirectory = extension.getPath();
		instTime = extension.getInstallEstimatedTime();
		uninstaller = extension.getUninstaller();
		uninstallerChecksum = extension.getUninstallerSignature();
		uninstallParameter = extension.getUninstallationParameters();
		// StringUtils.equals is null-safe, so a descriptor with neither an installer nor an
		// uninstaller also yields "Y".
		instIsUn = boolString(StringUtils.equals(extension.getInstallationPackage(), extension.getUninstaller()));
		agroup = extension.getGroup();
		iparams = extension.getInstallationParameters();
		uninstTime = extension.getUninstallEstimatedTime();
		autoAssign = boolString(extension.getAutoAssign());
		visible = boolString(extension.isVisible());
		selfUpgrd = boolString(extension.isSelfUpgrade());
		String silentInstall = extension.getSilentInstall();
		// A blank value, such as null or "  ", becomes "N". Any other string is stored as given,
		// without checking it is Y or N.
		instSil = StringUtils.isBlank(silentInstall) ? "N" : silentInstall;
		String silentUninstall = extension.getSilentUninstall();
		uninstSil = StringUtils.isBlank(silentUninstall) ? "N" : silentUninstall;
		String silentUpgrade = extension.getSilentUpgrade();
		upgrdSil = StringUtils.isBlank(silentUpgrade) ? "N" : silentUpgrade;
		instPFChk = extension.getInstallationParamsFileSignature();
		uninstPFCh = extension.getUninstallationParamsFileSignature();
		upgPFChk = extension.getUpgradeParamsFileSignature();
		upgradePackage = extension.getUpgradePackage();
		upgradeParamsFile = extension.getUpgradeParamsFile();
		uninstallationParamsFile = extension.getUninstallationParamsFile();
		// Only the upgrade time gets a default of 0. A null install or uninstall estimate stays
		// null.
		upgTime = extension.getUpgradeEstimatedTime() == null ? 0 : extension.getUpgradeEstimatedTime();
		upgParams = extension.getUpgradeParameters();
		upgraderChecksum = extension.getUpgradeSignature();
		addPlat = extension.getPlatform();
	}
	
	/**
	 * Builds a row from raw column values, including all five binaries, in the parameter order
	 * shown. The id and the transient path fields stay null, so loadFiles would find no
	 * parameter-file names here.
	 */
	public ExtensionInfo(String name,String namespace,String provider,String exefile,String cData,String checksum,String installerName,String installerChecksum,byte[] binary,
			String version,Integer instTime,String uninstName,String uninstChecksum,String uninstParameter,Integer uninstTime,String forceFlag, 
			String instIsUn,String aGroup,String iparams,String autoAssign,String visible,String selfUpgrd,String instSil,String uninstSil,String upgradeSil,
			byte[] instParf,byte[] uninstParf,byte[] upgradeParf,String instPFCheck,String uninstPFCheck,String upgradePFCheck,String upgrader,Integer upgradeTime,
			String upgradeParameters,byte[] aUpgrader,String upgraderChecksum,String addPlat) {
		super();
		this.name = name;
		this.namespace = namespace;
		this.vendor = provider;
		this.version=version;
		this.executablefile = exefile;
		this.contactInformation=cData;
		this.checksum=checksum;
		this.installationPackage=installerName;
		this.installerChecksum=installerChecksum;
		this.installationPackageStream=binary;
		this.instTime=instTime;
		this.forceFlag=forceFlag;
		uninstaller=uninstName;
		uninstallerChecksum=uninstChecksum;
		uninstallParameter=uninstParameter;
		this.instIsUn=instIsUn;
		this.agroup=aGroup;
		this.iparams=iparams;
		this.uninstTime=uninstTime;
		this.autoAssign=autoAssign;
		this.visible=visible;
		this.selfUpgrd=selfUpgrd;
		this.instSil=instSil;
		this.uninstSil=uninstSil;
		this.upgrdSil=upgradeSil;
		this.installationParamsFileStream=instParf;
		this.uninstallationParamsFileStream=uninstParf;
		this.upgradeParamsFileStream=upgradeParf;
		this.upgradePackageStream=aUpgrader;
		this.instPFChk=instPFCheck;
		this.uninstPFCh=uninstPFCheck;
		this.upgPFChk=upgradePFCheck;
		this.upgradePackage=upgrader;
		this.upgTime=upgradeTime;
		this.upgParams=upgradeParameters;
		this.upgraderChecksum=upgraderChecksum;
		this.addPlat = addPlat;
	}
	
	/**
	 * Lightweight row with the identity and listing columns only. The binaries, checksums other
	 * than the main one, and the times stay null, while forceFlag keeps its "N" default.
	 */
	public ExtensionInfo(Integer id, String namespace, String name, String vendor, String version, String selfUpgrade, String autoAssign, String executableFile, String signature, String contactInfo, String group, String addPlat) {
		this.id = id;
		this.namespace = namespace;
		this.version = version;
		this.name = name;
		this.vendor = vendor;
		this.selfUpgrd = selfUpgrade;
		this.autoAssign = autoAssign;
		this.executablefile = executableFile;
		this.checksum = signature;
		this.agroup = group;
		this.contactInformation = contactInfo;
		this.addPlat = addPlat;
	}
	
	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}


	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExecutablefile() {
		return executablefile;
	}

	public void setExecutablefile(String executablefile) {
		this.executablefile = executablefile;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Maps to the InstName column that holds the installer file name, which
	 * loadInstallationPackage resolves under extensionDirectory.
	 */
	public String getInstallerName() {
		return installationPackage;
	}

	public void setInstallerName(String installerName) {
		this.installationPackage = installerName;
	}

	public String getInstallChecksum() {
		return installerChecksum;
	}

	public void setInstallChecksum(String installChecksum) {
		this.installerChecksum = installChecksum;
	}

	public byte[] getInstallationPackageStream() {
		return installationPackageStream;
	}

	public void setInstallationPackageStream(byte[] installationPackageStream) {
		this.installationPackageStream = installationPackageStream;
	}

	public Integer getUninstTime() {
		return uninstTime;
	}

	public void setUninstTime(Integer uninstTime) {
		this.uninstTime = uninstTime;
	}

	public String getForceFlag() {
		return forceFlag;
	}

	public void setForceFlag(String forceFlag) {
		this.forceFlag = forceFlag;
	}

	public String getUninstName() {
		return uninstaller;
	}

	public void setUninstName(String uninstName) {
		this.uninstaller = uninstName;
	}

	public Integer getInstTime() {
		return instTime;
	}

	public void setInstTime(Integer instTime) {
		this.instTime = instTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUninstChecksum() {
		return uninstallerChecksum;
	}

	public void setUninstChecksum(String uninstChecksum) {
		this.uninstallerChecksum = uninstChecksum;
	}

	public String getUninstParameter() {
		return uninstallParameter;
	}

	public void setUninstParameter(String uninstParameter) {
		this.uninstallParameter = uninstParameter;
	}

	public String getInstIsUn() {
		return instIsUn;
	}

	public void setInstIsUn(String instIsUn) {
		this.instIsUn = instIsUn;
	}

	public String getAgroup() {
		return agroup;
	}

	public void setAgroup(String agroup) {
		this.agroup = agroup;
	}

	public String getIparams() {
		return iparams;
	}

	public void setIparams(String iparams) {
		this.iparams = iparams;
	}

	public String getAutoAssign() {
		return autoAssign;
	}

	public void setAutoAssign(String autoAssign) {
		this.autoAssign = autoAssign;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getSelfUpgrd() {
		return selfUpgrd;
	}

	public void setSelfUpgrd(String selfUpgrd) {
		this.selfUpgrd = selfUpgrd;
	}

	public String getInstSil() {
		return instSil;
	}

	public void setInstSil(String instSil) {
		this.instSil = instSil;
	}

	public String getUninstSil() {
		return uninstSil;
	}

	public void setUninstSil(String uninstSil) {
		this.uninstSil = uninstSil;
	}

	public String getUpgrdSil() {
		return upgrdSil;
	}

	public void setUpgrdSil(String upgrdSil) {
		this.upgrdSil = upgrdSil;
	}

	public byte[] getInstallationParamsFileStream() {
		return installationParamsFileStream;
	}

	public void setInstallationParamsFileStream(byte[] installationParamsFileStream) {
		this.installationParamsFileStream = installationParamsFileStream;
	}

	public byte[] getUninstallationParamsFileStream() {
		return uninstallationParamsFileStream;
	}

	public void setUninstallationParamsFileStream(byte[] uninstallationParamsFileStream) {
		this.uninstallationParamsFileStream = uninstallationParamsFileStream;
	}

	/**
	 * Exposes the upgrade parameter-file bytes (UpgParF column) under the column's short name.
	 */
	public byte[] getUpgParF() {
		return upgradeParamsFileStream;
	}

	public void setUpgParF(byte[] upgParF) {
		this.upgradeParamsFileStream = upgParF;
	}

	public String getUninstPFCh() {
		return uninstPFCh;
	}

	public void setUninstPFCh(String uninstPFCh) {
		this.uninstPFCh = uninstPFCh;
	}

	public String getInstPFChk() {
		return instPFChk;
	}

	public void setInstPFChk(String instPFChk) {
		this.instPFChk = instPFChk;
	}

	public String getUpgPFChk() {
		return upgPFChk;
	}

	public void setUpgPFChk(String upgPFChk) {
		this.upgPFChk = upgPFChk;
	}

	public String getUpgradePackage() {
		return upgradePackage;
	}

	public void setUpgradePackage(String upgradePackage) {
		this.upgradePackage = upgradePackage;
	}

	public String getUpgParams() {
		return upgParams;
	}

	public void setUpgParams(String upgParams) {
		this.upgParams = upgParams;
	}

	/**
	 * Exposes the upgrader binary (AUpgrader column).
	 */
	public byte[] getaUpgrader() {
		return upgradePackageStream;
	}

	public void setaUpgrader(byte[] aUpgrader) {
		this.upgradePackageStream = aUpgrader;
	}

	public String getUpgraderChecksum() {
		return upgraderChecksum;
	}

	public void setUpgraderChecksum(String upgraderChecksum) {
		this.upgraderChecksum = upgraderChecksum;
	}

	public Integer getUpgTime() {
		return upgTime;
	}

	public void setUpgTime(Integer upgTime) {
		this.upgTime = upgTime;
	}
	
	public String getAddPlat() {
		return addPlat;
	}

	public void setAddPlat(String addPlat) {
		this.addPlat = addPlat;
	}


	/**
	 * Encodes a boolean as the "Y"/"N" strings stored in the flag columns. true gives "Y" and
	 * false gives "N".
	 */
	private static String boolString(boolean value) {
		return value ? "Y" : "N";
	}

	/**
	 * When contentPath is not blank, it prefixes the current extensionDirectory and overwrites
	 * that field, so every following loadFileStream resolves files under the combined base. A
	 * blank contentPath leaves the directory as the descriptor gave it.
	 */
	public void loadFiles(String contentPath) throws IOException {
		if(StringUtils.isNotBlank(contentPath)){
			extensionDirectory = FileUtil.combinePath(contentPath,extensionDirectory);
		}
		loadFiles();
	}

	/**
	 * Loads the five files in a fixed order. Each loader runs only if its file name is non-blank,
	 * so columns without a name keep their current bytes. A too-large or missing file throws and
	 * stops the loaders that come after it.
	 */
	public void loadFiles() throws IOException {
		loadInstallationPackage();
		loadInstallationParamsFile();
		loadUpgradePackage();
		loadUpgradeParamsFile();
		loadUninstallationParamsFile();
	}

	public void closeStreams() throws IOException {

	}

	/**
	 * Each loader below follows one pattern: read the file named by a field into its byte-array
	 * column, or do nothing when the name is blank.
	 */
	private void loadInstallationPackage() throws IOException {
		if (StringUtils.isNotBlank(installationPackage)) {
			installationPackageStream = loadFileStream(installationPackage);
		}
	}

	private void loadInstallationParamsFile() throws IOException {
		if (StringUtils.isNotBlank(installationParamsFile)) {
			installationParamsFileStream = loadFileStream(installationParamsFile);
		}
	}

	/**
	 * Reads the upgrader named by the persisted UpgName column, not by a transient field, so it
	 * can run on a row read from the database once extensionDirectory is set.
	 */
	private void loadUpgradePackage() throws IOException {
		if (StringUtils.isNotBlank(upgradePackage)) {
			upgradePackageStream = loadFileStream(upgradePackage);
		}
	}

	private void loadUpgradeParamsFile() throws IOException {
		if (StringUtils.isNotBlank(upgradeParamsFile)) {
			upgradeParamsFileStream = loadFileStream(upgradeParamsFile);
		}
	}

	private void loadUninstallationParamsFile() throws IOException {
		if (StringUtils.isNotBlank(uninstallationParamsFile)) {
			uninstallationParamsFileStream = loadFileStream(uninstallationParamsFile);
		}
	}

	/**
	 * Resolves fileName against extensionDirectory, refuses files over the size limit and returns
	 * the bytes read. A missing file throws FileNotFoundException to the caller, while errors
	 * during the read are only logged.
	 */
	private byte[] loadFileStream(String fileName) throws FileNotFoundException {

		String filePath = FileUtil.combinePath(extensionDirectory, fileName);
		
		// File.length returns 0 for a file that does not exist, so a missing file passes the size
		// check and fails at the FileInputStream below instead.
		File f = new File(filePath);
		//判断文件大小是否超过200M,是的话抛出异常
		if(f.length()>200*1024*1024){
			// The limit is 200*1024*1024 = 209,715,200 bytes. A file of 209,715,201 bytes throws
			// this unchecked exception and no stream is opened.
			throw new ODataServiceException(9060);
		}
		
		FileInputStream fis = new FileInputStream(filePath);
		// Starts as an empty array so that a read failure still returns a non-null value.
		byte[] b = new byte[0];
		try {
			// The buffer is sized from available() and filled with one read call, and the return
			// value of read is not checked.
			b = new byte[fis.available()];
			fis.read(b);
		} catch (IOException e) {
			// The exception is logged and not rethrown, so loadFiles goes on to the next file with
			// whatever array this method returns.
			logger.warn("::ExtensionInfo::loadFileStream::fileName:{}::FileInputStream read failed",fileName , e);
		} finally {
			// Closing in finally releases the file handle on both the normal path and the
			// read-failure path. A close failure is logged and does not hide the bytes already
			// read.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.warn("::ExtensionInfo::loadFileStream::fileName:{}::FileInputStream close failed",fileName, e);
			}
		}

		return b;
	}

	/**
	 * Overwrites the same fields the descriptor constructor sets, including name and namespace,
	 * which are part of the key. It keeps id, forceFlag and all byte arrays, so existing binaries
	 * remain until loadFiles replaces them. It also restores the transient directory and
	 * parameter-file names that a database read leaves empty.
	 */
	public void mergeFrom(Extension extension) {
		name = extension.getName();
		namespace = extension.getNamespace();
		vendor = extension.getVendor();
		version = extension.getVersion();
		executablefile = extension.getExecutableFile();
		contactInformation = extension.getContactInformation();
		checksum = extension.getSignature();
		installationPackage = extension.getInstallationPackage();
		installerChecksum = extension.getInstallSignature();
		installationParamsFile = extension.getInstallationParamsFile();
		extensionDirectory = extension.getPath();
		instTime = extension.getInstallEstimatedTime();
		uninstaller = extension.getUninstaller();
		uninstallerChecksum = extension.getUninstallerSignature();
		uninstallParameter = extension.getUninstallationParameters();
		// Same rule as in the descriptor constructor, so a merged row and a new row built from one
		// descriptor agree on this flag.
		instIsUn = boolString(StringUtils.equals(extension.getInstallationPackage(), extension.getUninstaller()));
		agroup = extension.getGroup();
		iparams = extension.getInstallationParameters();
		uninstTime = extension.getUninstallEstimatedTime();
		autoAssign = boolString(extension.getAutoAssign());
		visible = boolString(extension.isVisible());
		selfUpgrd = boolString(extension.isSelfUpgrade());
		String silentInstall = extension.getSilentInstall();
		instSil = StringUtils.isBlank(silentInstall) ? "N" : silentInstall;
		String silentUninstall = extension.getSilentUninstall();
		uninstSil = StringUtils.isBlank(silentUninstall) ? "N" : silentUninstall;
		String silentUpgrade = extension.getSilentUpgrade();
		upgrdSil = StringUtils.isBlank(silentUpgrade) ? "N" : silentUpgrade;
		instPFChk = extension.getInstallationParamsFileSignature();
		uninstPFCh = extension.getUninstallationParamsFileSignature();
		upgPFChk = extension.getUpgradeParamsFileSignature();
		upgradePackage = extension.getUpgradePackage();
		upgradeParamsFile = extension.getUpgradeParamsFile();
		uninstallationParamsFile = extension.getUninstallationParamsFile();
		// A null upgrade estimate is stored as 0, as in the descriptor constructor.
		upgTime = extension.getUpgradeEstimatedTime() == null ? 0 : extension.getUpgradeEstimatedTime();
		upgParams = extension.getUpgradeParameters();
		upgraderChecksum = extension.getUpgradeSignature();
		addPlat = extension.getPlatform();
		
	}
	

	/**
	 * Compares seven checksum pairs: main, installer, install parameter file, upgrader, upgrade
	 * parameter file, uninstaller and uninstall parameter file. It stops at the first pair that
	 * differs. Version is not part of this check.
	 */
	public boolean isSignatureEqual(Extension extension) {
		return signatureEquals(checksum, extension.getSignature())
				&& signatureEquals(installerChecksum, extension.getInstallSignature())
				&& signatureEquals(instPFChk, extension.getInstallationParamsFileSignature())
				&& signatureEquals(upgraderChecksum, extension.getUpgradeSignature())
				&& signatureEquals(upgPFChk, extension.getUpgradeParamsFileSignature())
				&& signatureEquals(uninstallerChecksum, extension.getUninstallerSignature())
				&& signatureEquals(uninstPFCh, extension.getUninstallationParamsFileSignature());

	}
	
	/**
	 * Treats null and "" as the same. For example, null against "" gives true here, where
	 * StringUtils.equals alone would give false. Otherwise it uses an exact, case-sensitive
	 * comparison.
	 */
	private static boolean signatureEquals(String signature1, String signature2) {
		if(StringUtils.isEmpty(signature1) && StringUtils.isEmpty(signature2)) {
			return true;
		}
		return StringUtils.equals(signature1, signature2);
	}

	/**
	 * StringUtils.equals is null-safe, so two missing versions count as equal.
	 */
	public boolean isVersionEqual(Extension extension) {
		return StringUtils.equals(version, extension.getVersion());
	}
	
	/**
	 * These three getters turn stored flag strings back into booleans through
	 * ExtensionUtils.toBoolean, the reverse of what boolString writes.
	 */
	public boolean isSelfUpgrade() {
		return ExtensionUtils.toBoolean(selfUpgrd);
	}
	
	public boolean isForceInstall() {
		return ExtensionUtils.toBoolean(forceFlag);
	}
	
	public boolean isAutoAssign() {
		return ExtensionUtils.toBoolean(autoAssign);
	}

	/**
	 * Uses instanceof, unlike ExtensionInfoId.equals, so subclass instances can match. Only id,
	 * namespace and name are compared: two rows that differ only in version or checksums are
	 * equal.
	 */
	@Override
	public boolean equals(Object ext) {
		if(ext == null)
			return false;
		if(!(ext instanceof ExtensionInfo))
			return false;
		ExtensionInfo info = (ExtensionInfo) ext;
		
		// Each key field is compared null-safely. Two rows built from descriptors both have a null
		// id, so they are equal whenever their namespace and name match.
		if(id == null) {
			if(info.id != null)
				return false;
		}else if(!id.equals(info.id))
			return false;
		
		if(namespace == null) {
			if(info.namespace != null)
				return false;
		}else if(!namespace.equals(info.namespace))
			return false;

		
		if(name == null) {
			if(info.name != null)
				return false;
		}else if(!name.equals(info.name))
			return false;
		
		return true;
	}

}
