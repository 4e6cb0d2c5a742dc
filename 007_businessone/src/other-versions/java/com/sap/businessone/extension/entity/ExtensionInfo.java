/*
 * Maps one row of the SARI table to an entity describing an installable package: its identity,
 * vendor and version, its install, uninstall and upgrade settings, their checksums, and up to five
 * binary payloads read from disk. An instance is built from an Extension, either through the
 * constructor or through mergeFrom, and loadFiles then resolves a directory and reads each named
 * file into its byte-array column. Every public getter and setter goes through a _persistence_get_
 * or _persistence_set_ method. Those methods first check the EclipseLink fetch group and, for
 * sets, report the old and new value to any attached PropertyChangeListener. isSignatureEqual and
 * isVersionEqual compare a stored row with an incoming Extension, and the nested ExtensionInfoId
 * carries the three-column composite key.
 */
package com.sap.businessone.extension.entity;

import com.sap.businessone.extension.ExtensionUtils;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.utils.FileUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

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
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "SARI")
@IdClass(ExtensionInfo.ExtensionInfoId.class)
public class ExtensionInfo implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
        PersistenceWeavedRest {

    /**
     * First part of the composite key. Neither the Extension-based constructor nor mergeFrom
     * assigns it, so an entity built from an Extension has a null id until setId or the
     * persistence layer fills it. equals treats two null ids as matching.
     */
    @Id
    @Column(name = "AddOnId")
    private Integer id;

    /**
     * Second key part. equals and ExtensionInfoId.equals compare it with String.equals, so letter
     * case matters.
     */
    @Id
    @Column(name = "NameSpace")
    private String namespace;

    /**
     * Stored in the PName column. The public accessors use the name vendor, while the long
     * constructor calls the matching parameter provider.
     */
    @Column(name = "PName")
    private String vendor;

    /**
     * Third key part. Like namespace, it is overwritten by mergeFrom with the incoming Extension's
     * value.
     */
    @Id
    @Column(name = "AName")
    private String name;

    /**
     * Filled from the Extension's executable file. The file itself is never read by loadFiles,
     * only this name is stored.
     */
    @Column(name = "EName")
    private String executablefile;

    /**
     * The contact data is copied as text, with no checks, on every construction path that takes
     * it.
     */
    @Column(name = "CData")
    private String contactInformation;

    /**
     * Filled from the Extension's getSignature. isSignatureEqual compares it with that same
     * getter, and there a null and an empty string count as equal.
     */
    @Column(name = "AddOnChk")
    private String checksum;

    /**
     * File name of the installer, resolved against extensionDirectory. When it is not blank,
     * loadInstallationPackage reads that file into installationPackageStream. The public accessors
     * are getInstallerName and setInstallerName.
     */
    @Column(name = "InstName")
    private String installationPackage;

    /**
     * The public accessors for this column are getInstallChecksum and setInstallChecksum.
     * isSignatureEqual compares it with the Extension's install signature.
     */
    @Column(name = "InstChkSum")
    private String installerChecksum;

    /**
     * Installer bytes, declared lazy, so a fetch group may leave them unloaded. Reads must go
     * through the accessor, not the field, so that the fetch-group check runs first. Filled by
     * loadFiles or by the long constructor.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "ABinary")
    private byte[] installationPackageStream;

    /**
     * isVersionEqual compares this value with the Extension's version as exact text.
     */
    @Column(name = "AddOnVer")
    private String version;

    /**
     * Copied from the Extension as given, so it may be null. This differs from upgTime, which
     * turns null into 0.
     */
    @Column(name = "InstTime")
    private Integer instTime;

    /**
     * Uninstaller file name, exposed as getUninstName and setUninstName. Its value is compared
     * with installationPackage to derive instIsUn.
     */
    @Column(name = "UnInstName")
    private String uninstaller;

    /**
     * The public accessors are getUninstChecksum and setUninstChecksum.
     */
    @Column(name = "UnInstChk")
    private String uninstallerChecksum;

    /**
     * The public accessors are getUninstParameter and setUninstParameter.
     */
    @Column(name = "UnInstPar")
    private String uninstallParameter;

    /**
     * Copied as given from the Extension, so a null estimate stays null here.
     */
    @Column(name = "UnInstTime")
    private Integer uninstTime;

    /**
     * Starts as "N" on every construction path except the long constructor, which overwrites it
     * with its argument, null included. Neither mergeFrom nor the Extension constructor changes
     * it. isForceInstall passes the text to ExtensionUtils.toBoolean.
     */
    @Column(name = "ForceFlag")
    private String forceFlag = "N";

    /**
     * When built from an Extension, holds "Y" if the installer and uninstaller names are equal and
     * "N" otherwise; two null names count as equal. The long constructor stores whatever it is
     * given.
     */
    @Column(name = "InstIsUn")
    private String instIsUn;

    /**
     * Filled from the Extension's group. The accessors are getAgroup and setAgroup.
     */
    @Column(name = "AGroup")
    private String agroup;

    /**
     * Holds the Extension's installation parameters as text. The separate installation parameter
     * file goes into installationParamsFileStream.
     */
    @Column(name = "IParams")
    private String iparams;

    /**
     * When built from an Extension, boolString writes "Y" or "N". isAutoAssign reads the text back
     * through ExtensionUtils.toBoolean.
     */
    @Column(name = "AutoAssign")
    private String autoAssign;

    /**
     * When built from an Extension, boolString writes "Y" or "N" from isVisible. No boolean
     * accessor reads it back; getVisible returns the raw text.
     */
    @Column(name = "Visible")
    private String visible;

    /**
     * When built from an Extension, boolString writes "Y" or "N" from isSelfUpgrade. isSelfUpgrade
     * converts it back through ExtensionUtils.toBoolean.
     */
    @Column(name = "SelfUpgrd")
    private String selfUpgrd;

    /**
     * Falls back to "N" whenever the Extension's silent-install value is null, empty or
     * whitespace. Any other text is kept exactly as given, not reduced to Y or N.
     */
    @Column(name = "InstSil")
    private String instSil;

    @Column(name = "UnInstSil")
    private String uninstSil;

    @Column(name = "UpgSil")
    private String upgrdSil;
    
    /**
     * Read from disk only when the transient installationParamsFile name is set, so it stays
     * untouched for an entity loaded from the table.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "InstParF")
    private byte[] installationParamsFileStream;
    
    /**
     * Filled from the transient uninstallationParamsFile by loadUninstallationParamsFile, which
     * reads nothing when that name is blank.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "UnInstParF")
    private byte[] uninstallationParamsFileStream;
    
    /**
     * The public accessors are getUpgParF and setUpgParF. The stream is filled only from the
     * transient upgradeParamsFile.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "UpgParF")
    private byte[] upgradeParamsFileStream;

    /**
     * Compared in isSignatureEqual with the Extension's installation params file signature.
     */
    @Column(name = "InstPFChk")
    private String instPFChk;

    /**
     * Compared in isSignatureEqual with the Extension's uninstallation params file signature.
     */
    @Column(name = "UninstPFCh")
    private String uninstPFCh;

    /**
     * Compared in isSignatureEqual with the Extension's upgrade params file signature.
     */
    @Column(name = "UpgPFChk")
    private String upgPFChk;

    /**
     * Persistent file name of the upgrader. Like installationPackage, it lets loadUpgradePackage
     * run even on an entity read back from the table.
     */
    @Column(name = "UpgName")
    private String upgradePackage;

    /**
     * Unlike instTime and uninstTime, a null estimate from the Extension is stored as 0 here.
     */
    @Column(name = "UpgTime")
    private Integer upgTime;

    /**
     * Holds the upgrade parameters as text, copied from the Extension without checks.
     */
    @Column(name = "UpgParams")
    private String upgParams;
    
    /**
     * Upgrader bytes, loaded lazily. The public accessors are getaUpgrader and setaUpgrader.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "AUpgrader")
    private byte[] upgradePackageStream;

    /**
     * Compared in isSignatureEqual with the Extension's upgrade signature.
     */
    @Column(name = "UpgChkSum")
    private String upgraderChecksum;
    
    // others transient 
    @Transient
    private String extensionDirectory;
    /**
     * These transient file names, together with extensionDirectory above, are not mapped to any
     * column. An entity read back from the table therefore has them null, and loadFiles then reads
     * only the two package files whose names are persistent.
     */
    @Transient
    private String installationParamsFile;

    @Transient
    private String upgradeParamsFile;

    @Transient
    private String uninstallationParamsFile;

    static final long serialVersionUID = 223388090684962502L;

    // EclipseLink weaving state
    protected transient Object _persistence_primaryKey;
    /**
     * EclipseLink stores and reads this through _persistence_getCacheKey and
     * _persistence_setCacheKey. _persistence_post_clone leaves it in place.
     */
    protected transient CacheKey _persistence_cacheKey;
    /**
     * Set through _persistence_setPropertyChangeListener. While it is null, each _persistence_set_
     * method only assigns the field and reports nothing.
     */
    protected transient PropertyChangeListener _persistence_listener;
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    /**
     * Only stored and returned through its two accessors. Nothing else in this class reads it.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    /**
     * Stored and returned for EclipseLink. _persistence_post_clone clears it on a copy.
     */
    protected transient Session _persistence_session;
    /**
     * Returned and replaced as a whole list through _persistence_getRelationships and
     * _persistence_setRelationships, and kept by _persistence_post_clone.
     */
    protected transient List _persistence_relationshipInfo;
    
    /**
     * JPA uses this constructor to create row instances, and _persistence_new uses it too. Only
     * forceFlag gets a value, from its "N" initializer.
     */
    public ExtensionInfo() {
    }

    /**
     * Builds an unsaved entity from an Extension. Fields are assigned directly because no listener
     * is attached yet. id is left null. forceFlag keeps its default "N". No binary stream is
     * filled until loadFiles is called. The transient extensionDirectory, installationParamsFile,
     * upgradeParamsFile and uninstallationParamsFile are set only here and in mergeFrom.
     */
    public ExtensionInfo(Extension ext) {
        this.name = ext.getName();
        this.namespace = ext.getNamespace();
        this.vendor = ext.getVendor();
        this.version = ext.getVersion();
        this.executablefile = ext.getExecutableFile();
        this.contactInformation = ext.getContactInformation();
        // The Extension's signature becomes the package checksum, the same pairing
        // isSignatureEqual later compares.
        this.checksum = ext.getSignature();
        this.installationPackage = ext.getInstallationPackage();
        this.installerChecksum = ext.getInstallSignature();
        // Transient path data. loadFiles later joins extensionDirectory with this name and with
        // the upgrade and uninstall parameter file names to find the files.
        this.installationParamsFile = ext.getInstallationParamsFile();
        this.extensionDirectory = ext.getPath();
        this.instTime = ext.getInstallEstimatedTime();
        this.uninstaller = ext.getUninstaller();
        this.uninstallerChecksum = ext.getUninstallerSignature();
        this.uninstallParameter = ext.getUninstallationParameters();
        // StringUtils.equals is null-safe. An installer "setup.exe" and an uninstaller "setup.exe"
        // give "Y", two nulls also give "Y", and "setup.exe" against null gives "N".
        this.instIsUn = boolString(StringUtils.equals(ext.getInstallationPackage(),
                ext.getUninstaller()));
        this.agroup = ext.getGroup();
        this.iparams = ext.getInstallationParameters();
        this.uninstTime = ext.getUninstallEstimatedTime();
        // boolString turns each of these three Extension booleans into the "Y" or "N" text the
        // columns hold.
        this.autoAssign = boolString(ext.getAutoAssign());
        this.visible = boolString(ext.isVisible());
        this.selfUpgrd = boolString(ext.isSelfUpgrade());
        String silentInstall = ext.getSilentInstall();
        // isBlank counts null, "" and whitespace-only text as blank, so " " stores "N". Any other
        // text, such as "Y", is kept unchanged. The same rule applies to the uninstall and upgrade
        // values below.
        this.instSil = StringUtils.isBlank(silentInstall) ? "N" : silentInstall;
        String silentUninstall = ext.getSilentUninstall();
        this.uninstSil = StringUtils.isBlank(silentUninstall) ? "N" : silentUninstall;
        String silentUpgrade = ext.getSilentUpgrade();
        this.upgrdSil = StringUtils.isBlank(silentUpgrade) ? "N" : silentUpgrade;
        
        // The three parameter-file checksums are copied as given, so a null here later matches an
        // empty incoming signature in signatureEquals.
        this.instPFChk = ext.getInstallationParamsFileSignature();
        this.uninstPFCh = ext.getUninstallationParamsFileSignature();
        this.upgPFChk = ext.getUpgradeParamsFileSignature();
        this.upgradePackage = ext.getUpgradePackage();
        this.upgradeParamsFile = ext.getUpgradeParamsFile();
        this.uninstallationParamsFile = ext.getUninstallationParamsFile();
        // The getter is called twice. A null result stores 0, while an estimate of 30 stores 30.
        this.upgTime = ext.getUpgradeEstimatedTime() == null ? 0 : ext.getUpgradeEstimatedTime();
        this.upgParams = ext.getUpgradeParameters();
        this.upgraderChecksum = ext.getUpgradeSignature();
    }
    
    /**
     * Sets every persistent column except id straight from its arguments. forceFlag takes its
     * argument even when that is null, which replaces the default "N". Several parameter names
     * differ from the fields: provider is vendor, installerName is installationPackage, binary is
     * installationPackageStream, upgrader is upgradePackage, and aUpgrader is
     * upgradePackageStream. The transient directory and parameter-file names stay null.
     */
    public ExtensionInfo(String name, String namespace, String provider, String exefile,
            String cData, String checksum,
            String installerName, String installerChecksum, byte[] binary,
            String version, Integer instTime, String uninstName, String uninstChecksum,
            String uninstParameter, Integer uninstTime, String forceFlag, String instIsUn,
            String aGroup, String iparams, String autoAssign, String visible, String selfUpgrd,
            String instSil, String uninstSil, String upgradeSil, byte[] instParf, byte[] uninstParf,
            byte[] upgradeParf, String instPFCheck, String uninstPFCheck, String upgradePFCheck,
            String upgrader, Integer upgradeTime, String upgradeParameters, byte[] aUpgrader,
            String upgraderChecksum) {
        super();
        this.name = name;
        this.namespace = namespace;
        this.vendor = provider;
        this.version = version;
        this.executablefile = exefile;
        this.contactInformation = cData;
        this.checksum = checksum;
        this.installationPackage = installerName;
        this.installerChecksum = installerChecksum;
        // Each byte array is stored by reference, so a caller that later changes the array's
        // contents changes this entity's data as well.
        this.installationPackageStream = binary;
        this.instTime = instTime;
        this.forceFlag = forceFlag;
        this.uninstaller = uninstName;
        this.uninstallerChecksum = uninstChecksum;
        this.uninstallParameter = uninstParameter;
        this.instIsUn = instIsUn;
        this.agroup = aGroup;
        this.iparams = iparams;
        this.uninstTime = uninstTime;
        this.autoAssign = autoAssign;
        this.visible = visible;
        this.selfUpgrd = selfUpgrd;
        this.instSil = instSil;
        this.uninstSil = uninstSil;
        this.upgrdSil = upgradeSil;
        this.installationParamsFileStream = instParf;
        this.uninstallationParamsFileStream = uninstParf;
        this.upgradeParamsFileStream = upgradeParf;
        this.instPFChk = instPFCheck;
        this.uninstPFCh = uninstPFCheck;
        this.upgPFChk = upgradePFCheck;
        this.upgradePackage = upgrader;
        this.upgTime = upgradeTime;
        this.upgParams = upgradeParameters;
        this.upgradePackageStream = aUpgrader;
        this.upgraderChecksum = upgraderChecksum;
    }

    /**
     * Fills a summary subset: the three key parts, version, vendor, the self-upgrade and
     * auto-assign flags as given text, the executable, the signature as checksum, the contact data
     * and the group. Every other column stays null except forceFlag, which keeps "N", and no
     * binary stream is set.
     */
    public ExtensionInfo(Integer id, String namespace, String name, String vendor, String version,
            String selfUpgrade, String autoAssign, String executableFile, String signature,
            String contactInfo, String group) {
        super();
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
    }

    /**
     * @return the id
     */
    public Integer getId() {
        // Going through _persistence_get_id lets the fetch-group check handle an attribute that is
        // not loaded before the field is read. Every public getter below follows the same pattern.
        return _persistence_get_id();
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(Integer id) {
        // When a listener is attached and the new Integer is a different object from the old one,
        // this fires a property change named "id".
        _persistence_set_id(id);
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return _persistence_get_namespace();
    }

    /**
     * @param namespace
     *            the namespace to set
     */
    public void setNamespace(String namespace) {
        _persistence_set_namespace(namespace);
    }

    /**
     * @return the vendor
     */
    public String getVendor() {
        return _persistence_get_vendor();
    }

    /**
     * @param provider
     *            the vendor to set
     */
    public void setVendor(String provider) {
        _persistence_set_vendor(provider);
    }

    /**
     * @return the name
     */
    public String getName() {

        return _persistence_get_name();
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        _persistence_set_name(name);
    }

    /**
     * @return the executablefile
     */
    public String getExecutablefile() {
        // The accessor names use "Executablefile" with a lowercase f, matching the field rather
        // than the Extension's getExecutableFile.
        return _persistence_get_executablefile();
    }

    /**
     * @param exefile
     *            the executablefile to set
     */
    public void setExecutablefile(String exefile) {
        _persistence_set_executablefile(exefile);
    }

    public String getContactInformation() {
        return _persistence_get_contactInformation();
    }

    public void setContactInformation(String contactInformation) {
        _persistence_set_contactInformation(contactInformation);
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return _persistence_get_checksum();
    }

    /**
     * @param checksum
     *            the checksum to set
     */
    public void setChecksum(String checksum) {
        _persistence_set_checksum(checksum);
    }

    /**
     * @return the installerName
     */
    public String getInstallerName() {
        // Returns the installationPackage column. The public name differs from the field name.
        return _persistence_get_installationPackage();
    }

    /**
     * @param installerName
     *            the installerName to set
     */
    public void setInstallerName(String installerName) {
        // Changing this name does not reload installationPackageStream. The bytes change only on
        // the next loadFiles.
        _persistence_set_installationPackage(installerName);
    }

    /**
     * @return the installChecksum
     */
    public String getInstallChecksum() {
        // Returns the installerChecksum column under a shorter public name.
        return _persistence_get_installerChecksum();
    }

    /**
     * @param installChecksum
     *            the installChecksum to set
     */
    public void setInstallChecksum(String installChecksum) {
        _persistence_set_installerChecksum(installChecksum);
    }

    /**
     * @return the installationPackageStream
     */
    public byte[] getInstallationPackageStream() {
        // May trigger loading of the lazy LOB when a fetch group left it out.
        return _persistence_get_installationPackageStream();
    }

    /**
     * @param stream
     *            the installationPackageStream to set
     */
    public void setInstallationPackageStream(byte[] stream) {
        // Replacing the array reference notifies the listener. Changing bytes inside the same
        // array does not, because _persistence_propertyChange compares references.
        _persistence_set_installationPackageStream(stream);
    }

    /**
     * @return the uninstTime
     */
    public Integer getUninstTime() {
        return _persistence_get_uninstTime();
    }

    /**
     * @param uninstTime
     *            the uninstTime to set
     */
    public void setUninstTime(Integer uninstTime) {
        _persistence_set_uninstTime(uninstTime);
    }

    /**
     * @return the forceFlag
     */
    public String getForceFlag() {
        // Returns the raw "Y" or "N" text. isForceInstall gives the boolean view.
        return _persistence_get_forceFlag();
    }

    /**
     * @param forceFlag
     *            the forceFlag to set
     */
    public void setForceFlag(String forceFlag) {

        // Accepts any text, null included. isForceInstall interprets it through
        // ExtensionUtils.toBoolean.
        _persistence_set_forceFlag(forceFlag);
    }

    /**
     * @return the uninstName
     */
    public String getUninstName() {
        // Returns the uninstaller column under the public name UninstName.
        return _persistence_get_uninstaller();
    }

    /**
     * @param uninstName
     *            the uninstName to set
     */
    public void setUninstName(String uninstName) {
        // Setting this does not recompute instIsUn, which keeps its earlier value until mergeFrom
        // runs or setInstIsUn is called.
        _persistence_set_uninstaller(uninstName);
    }

    /**
     * @return the instTime
     */
    public Integer getInstTime() {
        return _persistence_get_instTime();
    }

    /**
     * @param instTime
     *            the instTime to set
     */
    public void setInstTime(Integer instTime) {
        _persistence_set_instTime(instTime);
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return _persistence_get_version();
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(String version) {
        _persistence_set_version(version);
    }

    /**
     * @return the uninstChecksum
     */
    public String getUninstChecksum() {
        // Returns the uninstallerChecksum column.
        return _persistence_get_uninstallerChecksum();
    }

    /**
     * @param uninstChecksum
     *            the uninstChecksum to set
     */
    public void setUninstChecksum(String uninstChecksum) {
        _persistence_set_uninstallerChecksum(uninstChecksum);
    }

    /**
     * @return the uninstParameter
     */
    public String getUninstParameter() {
        // Returns the uninstallParameter column.
        return _persistence_get_uninstallParameter();
    }

    /**
     * @param uninstParameter
     *            the uninstParameter to set
     */
    public void setUninstParameter(String uninstParameter) {
        _persistence_set_uninstallParameter(uninstParameter);
    }

    /**
     * @return the instIsUn
     */
    public String getInstIsUn() {
        return _persistence_get_instIsUn();
    }

    /**
     * @param instIsUn
     *            the instIsUn to set
     */
    public void setInstIsUn(String instIsUn) {
        _persistence_set_instIsUn(instIsUn);
    }

    /**
     * @return the agroup
     */
    public String getAgroup() {
        return _persistence_get_agroup();
    }

    /**
     * @param agroup
     *            the agroup to set
     */
    public void setAgroup(String agroup) {
        _persistence_set_agroup(agroup);
    }

    /**
     * @return the iparams
     */
    public String getIparams() {
        return _persistence_get_iparams();
    }

    /**
     * @param iparams
     *            the iparams to set
     */
    public void setIparams(String iparams) {
        _persistence_set_iparams(iparams);
    }

    /**
     * @return the autoAssign
     */
    public String getAutoAssign() {
        return _persistence_get_autoAssign();
    }

    /**
     * @param autoAssign
     *            the autoAssign to set
     */
    public void setAutoAssign(String autoAssign) {
        _persistence_set_autoAssign(autoAssign);
    }

    /**
     * @return the visible
     */
    public String getVisible() {
        return _persistence_get_visible();
    }

    /**
     * @param visible
     *            the visible to set
     */
    public void setVisible(String visible) {
        _persistence_set_visible(visible);
    }

    /**
     * @return the selfUpgrd
     */
    public String getSelfUpgrd() {
        return _persistence_get_selfUpgrd();
    }

    /**
     * @param selfUpgrd
     *            the selfUpgrd to set
     */
    public void setSelfUpgrd(String selfUpgrd) {
        _persistence_set_selfUpgrd(selfUpgrd);
    }

    /**
     * @return the instSil
     */
    public String getInstSil() {
        return _persistence_get_instSil();
    }

    /**
     * @param instSil
     *            the instSil to set
     */
    public void setInstSil(String instSil) {
        _persistence_set_instSil(instSil);
    }

    /**
     * @return the uninstSil
     */
    public String getUninstSil() {
        return _persistence_get_uninstSil();
    }

    /**
     * @param uninstSil
     *            the uninstSil to set
     */
    public void setUninstSil(String uninstSil) {
        _persistence_set_uninstSil(uninstSil);
    }

    /**
     * @return the upgrdSil
     */
    public String getUpgrdSil() {
        return _persistence_get_upgrdSil();
    }

    /**
     * @param upgrdSil
     *            the upgrdSil to set
     */
    public void setUpgrdSil(String upgrdSil) {
        _persistence_set_upgrdSil(upgrdSil);
    }

    /**
     * @return the installationParamsFileStream
     */
    public byte[] getInstallationParamsFileStream() {
        // May trigger loading of the lazy LOB when a fetch group left it out.
        return _persistence_get_installationParamsFileStream();
    }

    /**
     * @param installationParamsFileStream
     *            the installationParamsFileStream to set
     */
    public void setInstallationParamsFileStream(byte[] installationParamsFileStream) {
        _persistence_set_installationParamsFileStream(installationParamsFileStream);
    }
    
    /**
     * @return the uninstallationParamsFileStream
     */
    public byte[] getUninstallationParamsFileStream() {
        return _persistence_get_uninstallationParamsFileStream();
    }

    /**
     * @param uninstallationParamsFileStream
     *            the uninstallationParamsFileStream to set
     */
    public void setUninstallationParamsFileStream(byte[] uninstallationParamsFileStream) {
        _persistence_set_uninstallationParamsFileStream(uninstallationParamsFileStream);
    }

    /**
     * @return the upgParF
     */
    public byte[] getUpgParF() {
        // Returns upgradeParamsFileStream under the public name UpgParF.
        return _persistence_get_upgradeParamsFileStream();
    }

    /**
     * @param upgParF
     *            the upgradeParamsFileStream to set
     */
    public void setUpgParF(byte[] upgParF) {
        _persistence_set_upgradeParamsFileStream(upgParF);
    }    

    /**
     * @return the uninstPFCh
     */
    public String getUninstPFCh() {
        return _persistence_get_uninstPFCh();
    }

    /**
     * @param uninstPFCh
     *            the uninstPFCh to set
     */
    public void setUninstPFCh(String uninstPFCh) {
        _persistence_set_uninstPFCh(uninstPFCh);
    }

    /**
     * @return the instPFChk
     */
    public String getInstPFChk() {
        return _persistence_get_instPFChk();
    }

    /**
     * @param instPFChk
     *            the instPFChk to set
     */
    public void setInstPFChk(String instPFChk) {
        _persistence_set_instPFChk(instPFChk);
    }

    /**
     * @return the upgPFChk
     */
    public String getUpgPFChk() {
        return _persistence_get_upgPFChk();
    }

    /**
     * @param upgPFChk
     *            the upgPFChk to set
     */
    public void setUpgPFChk(String upgPFChk) {
        _persistence_set_upgPFChk(upgPFChk);
    }

    /**
     * @return the upgradePackage
     */
    public String getUpgradePackage() {
        return _persistence_get_upgradePackage();
    }

    /**
     * @param upgradePackage
     *            the upgradePackage to set
     */
    public void setUpgradePackage(String upgradePackage) {
        _persistence_set_upgradePackage(upgradePackage);
    }

    /**
     * @return the upgParams
     */
    public String getUpgParams() {
        return _persistence_get_upgParams();
    }

    /**
     * @param upgParams
     *            the upgParams to set
     */
    public void setUpgParams(String upgParams) {
        _persistence_set_upgParams(upgParams);
    }

    /**
     * @return the aUpgrader
     */
    public byte[] getaUpgrader() {
        // Returns upgradePackageStream under the public name aUpgrader.
        return _persistence_get_upgradePackageStream();
    }

    /**
     * @param aUpgrader
     *            the aUpgrader to set
     */
    public void setaUpgrader(byte[] aUpgrader) {
        _persistence_set_upgradePackageStream(aUpgrader);
    }

    /**
     * @return the upgraderChecksum
     */
    public String getUpgraderChecksum() {
        return _persistence_get_upgraderChecksum();
    }

    /**
     * @param upgraderChecksum
     *            the upgraderChecksum to set
     */
    public void setUpgraderChecksum(String upgraderChecksum) {
        _persistence_set_upgraderChecksum(upgraderChecksum);
    }

    /**
     * @return the upgTime
     */
    public Integer getUpgTime() {
        // On an entity built from an Extension this is never null, because a missing estimate was
        // stored as 0.
        return _persistence_get_upgTime();
    }

    /**
     * @param upgTime
     *            the upgTime to set
     */
    public void setUpgTime(Integer upgTime) {
        _persistence_set_upgTime(upgTime);
    }

    /**
     * true becomes "Y" and false becomes "N". No other value is produced.
     */
    private static String boolString(boolean value) {
        return value ? "Y" : "N";
    }

    /**
     * A non-blank repository is joined in front of extensionDirectory with FileUtil.combinePath
     * before the files are read. A null, empty or whitespace repository leaves the directory as it
     * is. The joined path replaces the field, so calling this twice with the same repository joins
     * it twice.
     */
    public void loadFiles(String repository) throws IOException {
        if (StringUtils.isNotBlank(repository)) {
            this.extensionDirectory = FileUtil.combinePath(repository,
                    this.extensionDirectory);
        }

        loadFiles();
    }
    
    /**
     * Loads the package and parameter files from the extension directory.
     * @throws IOException
     */
    public void loadFiles() throws IOException{
        // The five loads run in a fixed order. The first one that throws stops the rest, so a
        // failure on the installer leaves every later stream as it was.
        loadInstallationPackage();
        loadInstallationParamsFile();
        loadUpgradePackage();
        loadUpgradeParamsFile();
        loadUninstallationParamsFile();
    }
    
    public void closeStreams() throws IOException{
    }

    /**
     * Takes the file name from the persistent installationPackage column, so unlike the three
     * parameter files it can run on an entity read back from the table. A blank name leaves the
     * current stream untouched rather than clearing it.
     */
    private void loadInstallationPackage() throws IOException {
        if (StringUtils.isNotBlank(_persistence_get_installationPackage())) {
            this._persistence_set_installationPackageStream(loadFileStream(_persistence_get_installationPackage()));
        }

    }

    /**
     * Reads the transient installationParamsFile name. A blank or null name skips the read and
     * keeps the existing stream.
     */
    private void loadInstallationParamsFile() throws IOException {
        if (StringUtils.isNotBlank(this.installationParamsFile)) {
            this._persistence_set_installationParamsFileStream(loadFileStream(this.installationParamsFile));
        }

    }

    /**
     * Uses the persistent upgradePackage name. The bytes are stored through the typed setter, so
     * an attached listener sees the change.
     */
    private void loadUpgradePackage() throws IOException {
        if (StringUtils.isNotBlank(_persistence_get_upgradePackage())) {
            this._persistence_set_upgradePackageStream(loadFileStream(this._persistence_get_upgradePackage()));
        }

    }

    /**
     * Reads the transient upgradeParamsFile name into upgradeParamsFileStream. A blank or null
     * name keeps the existing stream.
     */
    private void loadUpgradeParamsFile() throws IOException {
        if (StringUtils.isNotBlank(this.upgradeParamsFile)) {
            this._persistence_set_upgradeParamsFileStream(loadFileStream(this.upgradeParamsFile));
        }

    }

    /**
     * Reads the transient uninstallationParamsFile name. A blank or null name keeps the existing
     * stream.
     */
    private void loadUninstallationParamsFile() throws IOException {
        if (StringUtils.isNotBlank(this.uninstallationParamsFile)) {
            this._persistence_set_uninstallationParamsFileStream(loadFileStream(this.uninstallationParamsFile));
        }
    }

    /**
     * Resolves fileName against extensionDirectory, rejects files above the size limit, then reads
     * the bytes into a new array sized by available(). An IOException from available or read is
     * caught and printed, and the method then returns the array it holds, of length 0 if available
     * itself failed.
     */
    private byte[] loadFileStream(String fileName) throws FileNotFoundException {

        String filePath = FileUtil.combinePath(this.extensionDirectory, fileName);
        File file = new File(filePath);
        // the stream size can not exceed 200 MB. Therefore, the binary file
        // length should not exceed the threshold
        if (file.length() > 200 * 1024 * 1024) {
            throw new ODataServiceException(9060,
                    "Extension file size should not be larger than 200MB");
        }
        // The stream is opened only after the size check, so an oversized file is never opened.
        FileInputStream fis = new FileInputStream(filePath);
        byte[] bytes = new byte[0];
        try {
            bytes = new byte[fis.available()];
            fis.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The close sits in finally so the file handle is released whether the read succeeded
            // or failed.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Copies the same values as the Extension constructor onto an existing entity, but through the
     * _persistence_set_ methods, so an attached listener records each changed column. id,
     * forceFlag and the five byte-array streams are not touched. The streams keep their previous
     * bytes until loadFiles runs against the new directory and file names.
     */
    public void mergeFrom(Extension ext) {
        // name and namespace are key columns, yet they are overwritten here like any other field.
        _persistence_set_name(ext.getName());
        _persistence_set_namespace(ext.getNamespace());
        _persistence_set_vendor(ext.getVendor());
        _persistence_set_version(ext.getVersion());
        _persistence_set_executablefile(ext.getExecutableFile());
        _persistence_set_contactInformation(ext.getContactInformation());
        _persistence_set_checksum(ext.getSignature());
        _persistence_set_installationPackage(ext.getInstallationPackage());
        _persistence_set_installerChecksum(ext.getInstallSignature());
        // Transient fields have no _persistence_set_ method and are assigned directly, so no
        // change event is raised for them.
        this.installationParamsFile = ext.getInstallationParamsFile();
        this.extensionDirectory = ext.getPath();
        _persistence_set_instTime(ext.getInstallEstimatedTime());
        _persistence_set_uninstaller(ext.getUninstaller());
        _persistence_set_uninstallerChecksum(ext.getUninstallerSignature());
        _persistence_set_uninstallParameter(ext.getUninstallationParameters());
        // Same rule as the constructor: equal names, or two nulls, give "Y".
        _persistence_set_instIsUn(boolString(StringUtils.equals(ext.getInstallationPackage(),
                ext.getUninstaller())));
        _persistence_set_agroup(ext.getGroup());
        _persistence_set_iparams(ext.getInstallationParameters());
        _persistence_set_uninstTime(ext.getUninstallEstimatedTime());
        _persistence_set_autoAssign(boolString(ext.getAutoAssign()));
        _persistence_set_visible(boolString(ext.isVisible()));
        _persistence_set_selfUpgrd(boolString(ext.isSelfUpgrade()));
        String silentInstall = ext.getSilentInstall();
        // Blank silent-mode text becomes "N", matching the constructor.
        _persistence_set_instSil(StringUtils.isBlank(silentInstall) ? "N" : silentInstall);
        String silentUninstall = ext.getSilentUninstall();
        _persistence_set_uninstSil(StringUtils.isBlank(silentUninstall) ? "N" : silentUninstall);
        String silentUpgrade = ext.getSilentUpgrade();
        _persistence_set_upgrdSil(StringUtils.isBlank(silentUpgrade) ? "N" : silentUpgrade);
        
        _persistence_set_instPFChk(ext.getInstallationParamsFileSignature());
        _persistence_set_uninstPFCh(ext.getUninstallationParamsFileSignature());
        _persistence_set_upgPFChk(ext.getUpgradeParamsFileSignature());
        _persistence_set_upgradePackage(ext.getUpgradePackage());
        this.upgradeParamsFile = ext.getUpgradeParamsFile();
        this.uninstallationParamsFile = ext.getUninstallationParamsFile();
        // A null upgrade estimate becomes 0, so upgTime is never set to null here.
        _persistence_set_upgTime(ext.getUpgradeEstimatedTime() == null ? 0 : ext
                .getUpgradeEstimatedTime());
        _persistence_set_upgParams(ext.getUpgradeParameters());
        _persistence_set_upgraderChecksum(ext.getUpgradeSignature());

    }

    /**
     * Compares seven checksum pairs: package, installer, install parameter file, upgrader, upgrade
     * parameter file, uninstaller and uninstall parameter file. The && chain stops at the first
     * mismatch. Each pair counts null and empty as equal, so a stored null against an incoming ""
     * still matches.
     */
    public boolean isSignatureEqual(Extension extension) {

        return signatureEquals(this._persistence_get_checksum(),
                extension.getSignature())
                && signatureEquals(this._persistence_get_installerChecksum(),
                        extension.getInstallSignature())
                && signatureEquals(this._persistence_get_instPFChk(),
                        extension.getInstallationParamsFileSignature())
                && signatureEquals(this._persistence_get_upgraderChecksum(),
                        extension.getUpgradeSignature())
                && signatureEquals(this._persistence_get_upgPFChk(),
                        extension.getUpgradeParamsFileSignature())
                && signatureEquals(this._persistence_get_uninstallerChecksum(),
                        extension.getUninstallerSignature())
                && signatureEquals(this._persistence_get_uninstPFCh(),
                        extension.getUninstallationParamsFileSignature());
    }

    /**
     * (null, "") and ("", null) give true through the first test. ("ab", "ab") gives true and
     * ("ab", null) gives false through StringUtils.equals. "AB" against "ab" is false, and " "
     * against null is false, because a space is not empty.
     */
    private static boolean signatureEquals(String sig1, String sig2) {
        if (StringUtils.isEmpty(sig1) && StringUtils.isEmpty(sig2)) {
            return true;
        }
        return StringUtils.equals(sig1, sig2);
    }

    /**
     * The comparison is exact and case-sensitive text: "1.0" and "1.0.0" differ, and two nulls
     * match.
     */
    public boolean isVersionEqual(Extension extension) {
        return StringUtils.equals(this._persistence_get_version(), extension.getVersion());
    }

    /**
     * The stored text is converted by ExtensionUtils.toBoolean. The same conversion backs
     * isForceInstall and isAutoAssign.
     */
    public boolean isSelfUpgrade() {
        return ExtensionUtils.toBoolean(this._persistence_get_selfUpgrd());
    }

    public boolean isForceInstall() {
        return ExtensionUtils.toBoolean(this._persistence_get_forceFlag());
    }

    public boolean isAutoAssign() {
        return ExtensionUtils.toBoolean(this._persistence_get_autoAssign());
    }

     /**
      * Equality uses only the three key parts, each compared null-safely. Two unsaved entities
      * with a null id and the same namespace and name are equal even if every other column
      * differs. instanceof lets a subclass instance match, unlike ExtensionInfoId.equals, which
      * requires the exact class.
      */
     @Override
    public boolean equals(Object ext) {
        if (ext == null) {
            return false;
        }
        if (!(ext instanceof ExtensionInfo)) {
            return false;
        }
        ExtensionInfo e = (ExtensionInfo) ext;
        // Both sides are read through _persistence_get_id, so the fetch-group check runs before
        // the comparison.
        if (this._persistence_get_id() == null) {
            if (e._persistence_get_id() != null) {
                return false;
            }
        } else if (!this._persistence_get_id()
                .equals(e._persistence_get_id())) {
            return false;
        }
        if (this._persistence_get_namespace() == null) {
            if (e._persistence_get_namespace() != null) {
                return false;
            }
        } else if (!this._persistence_get_namespace().equals(
                e._persistence_get_namespace())) {
            return false;
        }
        if (this._persistence_get_name() == null) {
            if (e._persistence_get_name() != null) {
                return false;
            }
        } else if (!this._persistence_get_name().equals(e._persistence_get_name())) {
            return false;
        }

        return true;

    }

    /**
     * Runs on a shallow copy. It clears the listener, fetch group, session and cached primary key,
     * so the copy reports no changes through the original's listener and holds no session. The
     * cache key, relationship list and shouldRefresh flag are kept. Returns this same object, not
     * a new one.
     */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone copies every field, including the byte-array references, so the original and
     * the copy share the same arrays. Because Cloneable is implemented, the catch is not expected
     * to run, and rethrow would pass the exception on unchecked.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the cached EclipseLink primary-key object, which is separate from the id column
     * returned by getId.
     */
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    public void _persistence_setId(Object primaryKey) {
        _persistence_primaryKey = primaryKey;
    }

    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey key) {
        _persistence_cacheKey = key;
    }

    /**
     * The argument is ignored. The result is a blank instance whose only set column is forceFlag
     * "N".
     */
    public Object _persistence_new(PersistenceObject object) {
        return new ExtensionInfo();
    }

    // attribute names are compared by identity, as EclipseLink passes interned names
    public Object _persistence_get(String attribute) {
        // Each test is a reference comparison against a literal, so a name built at runtime that
        // is not interned finds no match and gets null. Unknown names also return null, including
        // the transient extensionDirectory and file-name fields. Fields are read directly, without
        // the fetch-group check the typed getters apply.
        if (attribute == "uninstaller") {
            return uninstaller;
        }
        if (attribute == "uninstallerChecksum") {
            return uninstallerChecksum;
        }
        if (attribute == "instIsUn") {
            return instIsUn;
        }
        if (attribute == "uninstSil") {
            return uninstSil;
        }
        if (attribute == "executablefile") {
            return executablefile;
        }
        if (attribute == "upgrdSil") {
            return upgrdSil;
        }
        if (attribute == "uninstTime") {
            return uninstTime;
        }
        if (attribute == "upgPFChk") {
            return upgPFChk;
        }
        if (attribute == "upgradePackage") {
            return upgradePackage;
        }
        if (attribute == "installerChecksum") {
            return installerChecksum;
        }
        if (attribute == "autoAssign") {
            return autoAssign;
        }
        if (attribute == "selfUpgrd") {
            return selfUpgrd;
        }
        if (attribute == "vendor") {
            return vendor;
        }
        if (attribute == "uninstallationParamsFileStream") {
            return uninstallationParamsFileStream;
        }
        if (attribute == "checksum") {
            return checksum;
        }
        if (attribute == "agroup") {
            return agroup;
        }
        if (attribute == "uninstallParameter") {
            return uninstallParameter;
        }
        if (attribute == "id") {
            return id;
        }
        if (attribute == "uninstPFCh") {
            return uninstPFCh;
        }
        if (attribute == "instSil") {
            return instSil;
        }
        if (attribute == "installationPackage") {
            return installationPackage;
        }
        if (attribute == "instTime") {
            return instTime;
        }
        if (attribute == "visible") {
            return visible;
        }
        if (attribute == "upgradePackageStream") {
            return upgradePackageStream;
        }
        if (attribute == "version") {
            return version;
        }
        if (attribute == "upgParams") {
            return upgParams;
        }
        if (attribute == "upgradeParamsFileStream") {
            return upgradeParamsFileStream;
        }
        if (attribute == "upgTime") {
            return upgTime;
        }
        if (attribute == "contactInformation") {
            return contactInformation;
        }
        if (attribute == "instPFChk") {
            return instPFChk;
        }
        if (attribute == "upgraderChecksum") {
            return upgraderChecksum;
        }
        if (attribute == "iparams") {
            return iparams;
        }
        if (attribute == "namespace") {
            return namespace;
        }
        if (attribute == "name") {
            return name;
        }
        if (attribute == "installationParamsFileStream") {
            return installationParamsFileStream;
        }
        if (attribute == "installationPackageStream") {
            return installationPackageStream;
        }
        if (attribute == "forceFlag") {
            return forceFlag;
        }
        // Reached for any name not listed above, which is indistinguishable from a mapped field
        // whose value is null.
        return null;
    }

    /**
     * Assigns the raw field for the named attribute without the fetch-group check or change event
     * used by the _persistence_set_ methods. A value of the wrong type throws ClassCastException,
     * for example a Long passed for "id". A null value is stored as null, and an unknown name is
     * ignored.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "uninstaller") {
            uninstaller = (String) value;
            return;
        }
        if (attribute == "uninstallerChecksum") {
            uninstallerChecksum = (String) value;
            return;
        }
        if (attribute == "instIsUn") {
            instIsUn = (String) value;
            return;
        }
        if (attribute == "uninstSil") {
            uninstSil = (String) value;
            return;
        }
        if (attribute == "executablefile") {
            executablefile = (String) value;
            return;
        }
        if (attribute == "upgrdSil") {
            upgrdSil = (String) value;
            return;
        }
        if (attribute == "uninstTime") {
            uninstTime = (Integer) value;
            return;
        }
        if (attribute == "upgPFChk") {
            upgPFChk = (String) value;
            return;
        }
        if (attribute == "upgradePackage") {
            upgradePackage = (String) value;
            return;
        }
        if (attribute == "installerChecksum") {
            installerChecksum = (String) value;
            return;
        }
        if (attribute == "autoAssign") {
            autoAssign = (String) value;
            return;
        }
        if (attribute == "selfUpgrd") {
            selfUpgrd = (String) value;
            return;
        }
        if (attribute == "vendor") {
            vendor = (String) value;
            return;
        }
        if (attribute == "uninstallationParamsFileStream") {
            uninstallationParamsFileStream = (byte[]) value;
            return;
        }
        if (attribute == "checksum") {
            checksum = (String) value;
            return;
        }
        if (attribute == "agroup") {
            agroup = (String) value;
            return;
        }
        if (attribute == "uninstallParameter") {
            uninstallParameter = (String) value;
            return;
        }
        // id is one of the key parts, and setting it here bypasses the change listener.
        if (attribute == "id") {
            id = (Integer) value;
            return;
        }
        if (attribute == "uninstPFCh") {
            uninstPFCh = (String) value;
            return;
        }
        if (attribute == "instSil") {
            instSil = (String) value;
            return;
        }
        if (attribute == "installationPackage") {
            installationPackage = (String) value;
            return;
        }
        if (attribute == "instTime") {
            instTime = (Integer) value;
            return;
        }
        if (attribute == "visible") {
            visible = (String) value;
            return;
        }
        if (attribute == "upgradePackageStream") {
            upgradePackageStream = (byte[]) value;
            return;
        }
        if (attribute == "version") {
            version = (String) value;
            return;
        }
        if (attribute == "upgParams") {
            upgParams = (String) value;
            return;
        }
        if (attribute == "upgradeParamsFileStream") {
            upgradeParamsFileStream = (byte[]) value;
            return;
        }
        if (attribute == "upgTime") {
            upgTime = (Integer) value;
            return;
        }
        if (attribute == "contactInformation") {
            contactInformation = (String) value;
            return;
        }
        if (attribute == "instPFChk") {
            instPFChk = (String) value;
            return;
        }
        if (attribute == "upgraderChecksum") {
            upgraderChecksum = (String) value;
            return;
        }
        if (attribute == "iparams") {
            iparams = (String) value;
            return;
        }
        if (attribute == "namespace") {
            namespace = (String) value;
            return;
        }
        if (attribute == "name") {
            name = (String) value;
            return;
        }
        if (attribute == "installationParamsFileStream") {
            installationParamsFileStream = (byte[]) value;
            return;
        }
        if (attribute == "installationPackageStream") {
            installationPackageStream = (byte[]) value;
            return;
        }
        if (attribute == "forceFlag") {
            forceFlag = (String) value;
            return;
        }
    }

    /**
     * Each typed getter below runs the fetch-group check for its own attribute name before
     * returning the field. The name passed must match the attribute name used in _persistence_get.
     */
    public String _persistence_get_uninstaller() {
        _persistence_checkFetched("uninstaller");
        return uninstaller;
    }

    /**
     * Each typed setter follows one order: fetch-group check, change event while the old value is
     * still in the field, then assignment. Assigning first would report the new value as both old
     * and new.
     */
    public void _persistence_set_uninstaller(String uninstaller) {
        _persistence_checkFetchedForSet("uninstaller");
        _persistence_propertyChange("uninstaller", this.uninstaller, uninstaller);
        this.uninstaller = uninstaller;
    }

    public String _persistence_get_uninstallerChecksum() {
        _persistence_checkFetched("uninstallerChecksum");
        return uninstallerChecksum;
    }

    public void _persistence_set_uninstallerChecksum(String uninstallerChecksum) {
        _persistence_checkFetchedForSet("uninstallerChecksum");
        _persistence_propertyChange("uninstallerChecksum", this.uninstallerChecksum, uninstallerChecksum);
        this.uninstallerChecksum = uninstallerChecksum;
    }

    public String _persistence_get_instIsUn() {
        _persistence_checkFetched("instIsUn");
        return instIsUn;
    }

    public void _persistence_set_instIsUn(String instIsUn) {
        _persistence_checkFetchedForSet("instIsUn");
        _persistence_propertyChange("instIsUn", this.instIsUn, instIsUn);
        this.instIsUn = instIsUn;
    }

    public String _persistence_get_uninstSil() {
        _persistence_checkFetched("uninstSil");
        return uninstSil;
    }

    public void _persistence_set_uninstSil(String uninstSil) {
        _persistence_checkFetchedForSet("uninstSil");
        _persistence_propertyChange("uninstSil", this.uninstSil, uninstSil);
        this.uninstSil = uninstSil;
    }

    public String _persistence_get_executablefile() {
        _persistence_checkFetched("executablefile");
        return executablefile;
    }

    public void _persistence_set_executablefile(String executablefile) {
        _persistence_checkFetchedForSet("executablefile");
        _persistence_propertyChange("executablefile", this.executablefile, executablefile);
        this.executablefile = executablefile;
    }

    public String _persistence_get_upgrdSil() {
        _persistence_checkFetched("upgrdSil");
        return upgrdSil;
    }

    public void _persistence_set_upgrdSil(String upgrdSil) {
        _persistence_checkFetchedForSet("upgrdSil");
        _persistence_propertyChange("upgrdSil", this.upgrdSil, upgrdSil);
        this.upgrdSil = upgrdSil;
    }

    public Integer _persistence_get_uninstTime() {
        _persistence_checkFetched("uninstTime");
        return uninstTime;
    }

    public void _persistence_set_uninstTime(Integer uninstTime) {
        _persistence_checkFetchedForSet("uninstTime");
        _persistence_propertyChange("uninstTime", this.uninstTime, uninstTime);
        this.uninstTime = uninstTime;
    }

    public String _persistence_get_upgPFChk() {
        _persistence_checkFetched("upgPFChk");
        return upgPFChk;
    }

    public void _persistence_set_upgPFChk(String upgPFChk) {
        _persistence_checkFetchedForSet("upgPFChk");
        _persistence_propertyChange("upgPFChk", this.upgPFChk, upgPFChk);
        this.upgPFChk = upgPFChk;
    }

    public String _persistence_get_upgradePackage() {
        _persistence_checkFetched("upgradePackage");
        return upgradePackage;
    }

    public void _persistence_set_upgradePackage(String upgradePackage) {
        _persistence_checkFetchedForSet("upgradePackage");
        _persistence_propertyChange("upgradePackage", this.upgradePackage, upgradePackage);
        this.upgradePackage = upgradePackage;
    }

    public String _persistence_get_installerChecksum() {
        _persistence_checkFetched("installerChecksum");
        return installerChecksum;
    }

    public void _persistence_set_installerChecksum(String installerChecksum) {
        _persistence_checkFetchedForSet("installerChecksum");
        _persistence_propertyChange("installerChecksum", this.installerChecksum, installerChecksum);
        this.installerChecksum = installerChecksum;
    }

    public String _persistence_get_autoAssign() {
        _persistence_checkFetched("autoAssign");
        return autoAssign;
    }

    public void _persistence_set_autoAssign(String autoAssign) {
        _persistence_checkFetchedForSet("autoAssign");
        _persistence_propertyChange("autoAssign", this.autoAssign, autoAssign);
        this.autoAssign = autoAssign;
    }

    public String _persistence_get_selfUpgrd() {
        _persistence_checkFetched("selfUpgrd");
        return selfUpgrd;
    }

    public void _persistence_set_selfUpgrd(String selfUpgrd) {
        _persistence_checkFetchedForSet("selfUpgrd");
        _persistence_propertyChange("selfUpgrd", this.selfUpgrd, selfUpgrd);
        this.selfUpgrd = selfUpgrd;
    }

    public String _persistence_get_vendor() {
        _persistence_checkFetched("vendor");
        return vendor;
    }

    public void _persistence_set_vendor(String vendor) {
        _persistence_checkFetchedForSet("vendor");
        _persistence_propertyChange("vendor", this.vendor, vendor);
        this.vendor = vendor;
    }

    /**
     * For this lazy LOB, the fetch-group check is what gives a value when a fetch group left the
     * column out.
     */
    public byte[] _persistence_get_uninstallationParamsFileStream() {
        _persistence_checkFetched("uninstallationParamsFileStream");
        return uninstallationParamsFileStream;
    }

    public void _persistence_set_uninstallationParamsFileStream(byte[] uninstallationParamsFileStream) {
        _persistence_checkFetchedForSet("uninstallationParamsFileStream");
        _persistence_propertyChange("uninstallationParamsFileStream", this.uninstallationParamsFileStream,
                uninstallationParamsFileStream);
        this.uninstallationParamsFileStream = uninstallationParamsFileStream;
    }

    public String _persistence_get_checksum() {
        _persistence_checkFetched("checksum");
        return checksum;
    }

    public void _persistence_set_checksum(String checksum) {
        _persistence_checkFetchedForSet("checksum");
        _persistence_propertyChange("checksum", this.checksum, checksum);
        this.checksum = checksum;
    }

    public String _persistence_get_agroup() {
        _persistence_checkFetched("agroup");
        return agroup;
    }

    public void _persistence_set_agroup(String agroup) {
        _persistence_checkFetchedForSet("agroup");
        _persistence_propertyChange("agroup", this.agroup, agroup);
        this.agroup = agroup;
    }

    public String _persistence_get_uninstallParameter() {
        _persistence_checkFetched("uninstallParameter");
        return uninstallParameter;
    }

    public void _persistence_set_uninstallParameter(String uninstallParameter) {
        _persistence_checkFetchedForSet("uninstallParameter");
        _persistence_propertyChange("uninstallParameter", this.uninstallParameter, uninstallParameter);
        this.uninstallParameter = uninstallParameter;
    }

    /**
     * getId and equals both read the key part through this method.
     */
    public Integer _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    /**
     * The event for a changed key part is raised here just like for any other column.
     */
    public void _persistence_set_id(Integer id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_uninstPFCh() {
        _persistence_checkFetched("uninstPFCh");
        return uninstPFCh;
    }

    public void _persistence_set_uninstPFCh(String uninstPFCh) {
        _persistence_checkFetchedForSet("uninstPFCh");
        _persistence_propertyChange("uninstPFCh", this.uninstPFCh, uninstPFCh);
        this.uninstPFCh = uninstPFCh;
    }

    public String _persistence_get_instSil() {
        _persistence_checkFetched("instSil");
        return instSil;
    }

    public void _persistence_set_instSil(String instSil) {
        _persistence_checkFetchedForSet("instSil");
        _persistence_propertyChange("instSil", this.instSil, instSil);
        this.instSil = instSil;
    }

    public String _persistence_get_installationPackage() {
        _persistence_checkFetched("installationPackage");
        return installationPackage;
    }

    public void _persistence_set_installationPackage(String installationPackage) {
        _persistence_checkFetchedForSet("installationPackage");
        _persistence_propertyChange("installationPackage", this.installationPackage, installationPackage);
        this.installationPackage = installationPackage;
    }

    public Integer _persistence_get_instTime() {
        _persistence_checkFetched("instTime");
        return instTime;
    }

    public void _persistence_set_instTime(Integer instTime) {
        _persistence_checkFetchedForSet("instTime");
        _persistence_propertyChange("instTime", this.instTime, instTime);
        this.instTime = instTime;
    }

    public String _persistence_get_visible() {
        _persistence_checkFetched("visible");
        return visible;
    }

    public void _persistence_set_visible(String visible) {
        _persistence_checkFetchedForSet("visible");
        _persistence_propertyChange("visible", this.visible, visible);
        this.visible = visible;
    }

    public byte[] _persistence_get_upgradePackageStream() {
        _persistence_checkFetched("upgradePackageStream");
        return upgradePackageStream;
    }

    public void _persistence_set_upgradePackageStream(byte[] upgradePackageStream) {
        _persistence_checkFetchedForSet("upgradePackageStream");
        _persistence_propertyChange("upgradePackageStream", this.upgradePackageStream, upgradePackageStream);
        this.upgradePackageStream = upgradePackageStream;
    }

    public String _persistence_get_version() {
        _persistence_checkFetched("version");
        return version;
    }

    public void _persistence_set_version(String version) {
        _persistence_checkFetchedForSet("version");
        _persistence_propertyChange("version", this.version, version);
        this.version = version;
    }

    public String _persistence_get_upgParams() {
        _persistence_checkFetched("upgParams");
        return upgParams;
    }

    public void _persistence_set_upgParams(String upgParams) {
        _persistence_checkFetchedForSet("upgParams");
        _persistence_propertyChange("upgParams", this.upgParams, upgParams);
        this.upgParams = upgParams;
    }

    public byte[] _persistence_get_upgradeParamsFileStream() {
        _persistence_checkFetched("upgradeParamsFileStream");
        return upgradeParamsFileStream;
    }

    public void _persistence_set_upgradeParamsFileStream(byte[] upgradeParamsFileStream) {
        _persistence_checkFetchedForSet("upgradeParamsFileStream");
        _persistence_propertyChange("upgradeParamsFileStream", this.upgradeParamsFileStream, upgradeParamsFileStream);
        this.upgradeParamsFileStream = upgradeParamsFileStream;
    }

    public Integer _persistence_get_upgTime() {
        _persistence_checkFetched("upgTime");
        return upgTime;
    }

    public void _persistence_set_upgTime(Integer upgTime) {
        _persistence_checkFetchedForSet("upgTime");
        _persistence_propertyChange("upgTime", this.upgTime, upgTime);
        this.upgTime = upgTime;
    }

    public String _persistence_get_contactInformation() {
        _persistence_checkFetched("contactInformation");
        return contactInformation;
    }

    public void _persistence_set_contactInformation(String contactInformation) {
        _persistence_checkFetchedForSet("contactInformation");
        _persistence_propertyChange("contactInformation", this.contactInformation, contactInformation);
        this.contactInformation = contactInformation;
    }

    public String _persistence_get_instPFChk() {
        _persistence_checkFetched("instPFChk");
        return instPFChk;
    }

    public void _persistence_set_instPFChk(String instPFChk) {
        _persistence_checkFetchedForSet("instPFChk");
        _persistence_propertyChange("instPFChk", this.instPFChk, instPFChk);
        this.instPFChk = instPFChk;
    }

    public String _persistence_get_upgraderChecksum() {
        _persistence_checkFetched("upgraderChecksum");
        return upgraderChecksum;
    }

    public void _persistence_set_upgraderChecksum(String upgraderChecksum) {
        _persistence_checkFetchedForSet("upgraderChecksum");
        _persistence_propertyChange("upgraderChecksum", this.upgraderChecksum, upgraderChecksum);
        this.upgraderChecksum = upgraderChecksum;
    }

    public String _persistence_get_iparams() {
        _persistence_checkFetched("iparams");
        return iparams;
    }

    public void _persistence_set_iparams(String iparams) {
        _persistence_checkFetchedForSet("iparams");
        _persistence_propertyChange("iparams", this.iparams, iparams);
        this.iparams = iparams;
    }

    public String _persistence_get_namespace() {
        _persistence_checkFetched("namespace");
        return namespace;
    }

    public void _persistence_set_namespace(String namespace) {
        _persistence_checkFetchedForSet("namespace");
        _persistence_propertyChange("namespace", this.namespace, namespace);
        this.namespace = namespace;
    }

    public String _persistence_get_name() {
        _persistence_checkFetched("name");
        return name;
    }

    public void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public byte[] _persistence_get_installationParamsFileStream() {
        _persistence_checkFetched("installationParamsFileStream");
        return installationParamsFileStream;
    }

    public void _persistence_set_installationParamsFileStream(byte[] installationParamsFileStream) {
        _persistence_checkFetchedForSet("installationParamsFileStream");
        _persistence_propertyChange("installationParamsFileStream", this.installationParamsFileStream,
                installationParamsFileStream);
        this.installationParamsFileStream = installationParamsFileStream;
    }

    /**
     * The installer bytes are read here by getInstallationPackageStream.
     */
    public byte[] _persistence_get_installationPackageStream() {
        _persistence_checkFetched("installationPackageStream");
        return installationPackageStream;
    }

    /**
     * Called by loadInstallationPackage with the freshly read array, so the event carries the
     * previous array as the old value.
     */
    public void _persistence_set_installationPackageStream(byte[] installationPackageStream) {
        _persistence_checkFetchedForSet("installationPackageStream");
        _persistence_propertyChange("installationPackageStream", this.installationPackageStream,
                installationPackageStream);
        this.installationPackageStream = installationPackageStream;
    }

    public String _persistence_get_forceFlag() {
        _persistence_checkFetched("forceFlag");
        return forceFlag;
    }

    /**
     * Reached through setForceFlag, because neither mergeFrom nor the Extension constructor
     * touches forceFlag.
     */
    public void _persistence_set_forceFlag(String forceFlag) {
        _persistence_checkFetchedForSet("forceFlag");
        _persistence_propertyChange("forceFlag", this.forceFlag, forceFlag);
        this.forceFlag = forceFlag;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * oldValue != newValue compares references. Setting a String with equal text but a different
     * instance still fires an event, while passing the same Integer object or the same array does
     * not. For example, storing boolString(false) over a field that already holds the literal "N"
     * fires nothing, because both are the same interned literal.
     */
    public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
        }
    }

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup group) {
        _persistence_fetchGroup = group;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
        _persistence_shouldRefreshFetchGroup = shouldRefresh;
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * A null fetch group means the whole row was loaded, so every attribute counts as fetched.
     * Otherwise the group decides through containsAttributeInternal.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * For an attribute outside the fetch group, EntityManagerImpl.processUnfetchedAttribute is
     * called before the getter reads the field.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * The setter counterpart calls processUnfetchedAttributeForSet, so the old value handed to the
     * listener is not a stale unfetched default.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * The list is returned as stored, with no copy, so a caller's changes affect this entity's
     * list.
     */
    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List list) {
        _persistence_relationshipInfo = list;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable T is unchecked and erased, so the original checked
        // exception is thrown as is. The RuntimeException return type only lets callers write
        // throw rethrow(e).
        throw (T) thrown;
    }

    @Embeddable
    public static class ExtensionInfoId {

        @Column(name = "AddOnId")
        private Integer id;

        @Column(name = "NameSpace")
        private String namespace;

        @Column(name = "AName")
        private String name;

        public int getId() {
            return this.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNamespace() {
            return this.namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The fields are mixed in the order id, name, namespace, with int overflow wrapping
         * silently. Example with id 5 and both strings null: 31 * 1 + 5 = 36, then 31 * 36 = 1116,
         * then 31 * 1116 = 34596. equals uses the same three fields, so equal keys give equal
         * hashes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.id;
            result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
            result = prime * result + ((this.namespace == null) ? 0 : this.namespace.hashCode());
            return result;
        }

        /**
         * The getClass comparison means a subclass instance never equals an ExtensionInfoId. Each
         * field is compared null-safely.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ExtensionInfoId other = (ExtensionInfoId) obj;
            // Integer.equals compares values, so two distinct Integer objects holding 1000 match.
            // A null id matches only another null id.
            if (this.id == null ? other.id != null : !this.id.equals(other.id)) {
                return false;
            }
            if (this.name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!this.name.equals(other.name)) {
                return false;
            }
            if (this.namespace == null) {
                if (other.namespace != null) {
                    return false;
                }
            } else if (!this.namespace.equals(other.namespace)) {
                return false;
            }
            return true;
        }

    }
}
