/*
 * Turns the plain text of a license file into a LicenseFileInfo. parseLicenseFile splits the text
 * into blocks at each license header line, then reads each block's KEY=VALUE lines. Installation
 * number, hardware key, localization, version and licensor name belong to the whole file and are
 * taken from the first line that supplies each one. Dates, user count, description and module type
 * from one block fill one AllModuleList.Modules entry, which is kept only if the block names a
 * module type. isFakeModule checks a type against a wider prefix list than the parser skips.
 */
package com.sap.businessone.license.model;

import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.to.ModuleList;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFileInfo implements Serializable {
	private static Logger logger = LoggerFactory.getLogger(LicenseFileInfo.class);
	/**
	 * The match also removes the line breaks after the header. Text before the first header
	 * becomes a block of its own, and a file that starts with the header yields an empty first
	 * block that adds nothing.
	 */
	private static final String MODULE_SPLITTER = "----- Begin SAP License -----[\\r\\n]+";
	/**
	 * Prefixes are matched with startsWith against SWPRODUCTNAME values. The parser drops names
	 * with the LICBASIC, CUSTN, SDK-IMP, COMPATIBILITY and SDK-DEV prefixes. LOCALIZATION, VERSION
	 * and LICENSOR names carry a value after a single hyphen. WORKFLOW and SOAINDIRECT are tested
	 * only in isFakeModule.
	 */
	private static final String BASIC_LICENSE_BASIC="LICBASIC";
	private static final String LOCALIZATION_LICENSE="LOCALIZATION";
	private static final String VERSION_LICENSE="VERSION";
	private static final String DESCRIPTION_LICENSE="CUSTN";
	private static final String LICENSOR_LICENSE="LICENSOR";
	private static final String SDK_IMP="SDK-IMP";
	private static final String COMPATIBILITY="COMPATIBILITY";
	private static final String SDK_DEV="SDK-DEV";
	private static final String SOAINDIRECT="SOAINDIRECT";
	private static final String WORKFLOW="SAP0000007050";

	private static final long serialVersionUID = 2024394316098577665L;
	private Integer id;
	private String installationNumber;
	private String fileName;
	private String systemNumber;
	private String localization;
	private String version;
	private String licensee;
	private String licenseeDescription;
	private String licensor;
	private String licensorName;
	private String HardWareKey;
	
	public String getHardWareKey() {
		return HardWareKey;
	}
	public void setHardWareKey(String hardWareKey) {
		HardWareKey = hardWareKey;
	}
	private List<AllModuleList.Modules> licenseModules;
	private Integer licenseServerId;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getInstallationNumber() {
		return installationNumber;
	}
	public void setInstallationNumber(String installationNumber) {
		this.installationNumber = installationNumber;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getSystemNumber() {
		return systemNumber;
	}
	public void setSystemNumber(String systemNumber) {
		this.systemNumber = systemNumber;
	}
	public String getLocalization() {
		return localization;
	}
	public void setLocalization(String localization) {
		this.localization = localization;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getLicensee() {
		return licensee;
	}
	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}
	public String getLicenseeDescription() {
		return licenseeDescription;
	}
	public void setLicenseeDescription(String licenseeDescription) {
		this.licenseeDescription = licenseeDescription;
	}
	public String getLicensor() {
		return licensor;
	}
	public void setLicensor(String licensor) {
		this.licensor = licensor;
	}
	public String getLicensorName() {
		return licensorName;
	}
	public void setLicensorName(String licensorName) {
		this.licensorName = licensorName;
	}
	public List<AllModuleList.Modules> getLicenseModules() {
		return licenseModules;
	}
	public void setLicenseModules(List<AllModuleList.Modules> licenseModules) {
		this.licenseModules = licenseModules;
	}
	public Integer getLicenseServerId() {
		return licenseServerId;
	}
	public void setLicenseServerId(Integer licenseServerId) {
		this.licenseServerId = licenseServerId;
	}
	/**
	 * Builds a new object from scratch and sets only the file-wide fields listed above plus
	 * licenseModules; all other fields stay null. A null argument fails at the split with
	 * NullPointerException.
	 */
	public static LicenseFileInfo parseLicenseFile (String licenseFileContent) {
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing License File");
		}
		LicenseFileInfo licenseFile = new LicenseFileInfo();
		List<AllModuleList.Modules> licenseModules = new ArrayList<AllModuleList.Modules>();

		String[] keyValuePair = null;
		
		String[] modules = licenseFileContent.split(MODULE_SPLITTER);
		String[] lines = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		if (logger.isDebugEnabled()) {
			logger.debug("There are " + modules.length + " modules in the file");
		}
		
		for (String module : modules) {
			lines = module.split("[\\r\\n]+");
			
			// Resets for each block. Once both dates are set, any later BEGIN or EXPIRATION line
			// in the same block is ignored.
			boolean dateParsed = false;
			
			AllModuleList.Modules licenseModule = new AllModuleList.Modules();
			// setKeyType, setKeyDesc and the keep-or-drop check after the loop all depend on this.
			licenseModule.setModule(new ModuleList.Module()); // Module is not null.
			
			for (String line : lines) {
				// A value that itself contains "=" gives more than two parts, and "KEY=" gives one
				// part because split drops trailing empty strings. Either way the line is skipped.
				keyValuePair = line.split("=");
				
				if (keyValuePair.length != 2) {
					continue;
				}
				
				// Get the installation number and hardware key information
				if (licenseFile.getInstallationNumber()==null && keyValuePair[0].equalsIgnoreCase("INSTNO")) {
					licenseFile.setInstallationNumber(keyValuePair[1]);
					if (logger.isDebugEnabled()) {
						logger.debug("Find installation number " + keyValuePair[1]);
					}
				}
				if(licenseFile.getHardWareKey()==null && keyValuePair[0].equalsIgnoreCase("HARDWARE-KEY")) {
					licenseFile.setHardWareKey(keyValuePair[1]);
					if (logger.isDebugEnabled()) {
						logger.debug("HardWare Key is " + keyValuePair[1]);
					}
				}

				try {
					if (!dateParsed) {
						if (keyValuePair[0].equalsIgnoreCase("BEGIN")) {
							if (logger.isDebugEnabled()) {
								logger.debug("StartDate is " + keyValuePair[1]);
							}
							licenseModule.setStartDate(sdf.parse(keyValuePair[1]));
						}
						if (keyValuePair[0].equalsIgnoreCase("EXPIRATION")) {
							if (logger.isDebugEnabled()) {
								logger.debug("Expirationdate is " + keyValuePair[1]);
							}
							licenseModule.setExpierationDate(sdf.parse(keyValuePair[1]));
						}
						
						// Expired is true unless the start is strictly earlier than the
						// expiration, so equal dates count as expired.
						if (licenseModule.getStartDate()!=null && licenseModule.getExpierationDate()!=null) {
							if ((licenseModule.getStartDate()).getTime()<(licenseModule.getExpierationDate()).getTime()) {
								licenseModule.setExpired(false);
							} else {
								licenseModule.setExpired(true);
							}
							dateParsed = true;
						}
					}
				} catch (ParseException e) {
					// On a bad date the field stays null, so dateParsed never becomes true for
					// this block and a later date line can still fill it.
					logger.error("::LicenseFileInfo::parseLicenseFile::licenseFileContent:{}::Illegal date format from license file" + keyValuePair[1],licenseFileContent,e);
				}

				if (keyValuePair[0].equalsIgnoreCase("SWPRODUCTNAME")) {
					String moduleName = keyValuePair[1];
					// continue moves on to the next line, so a skipped name is never recorded as
					// this block's module.
					if (moduleName.startsWith(BASIC_LICENSE_BASIC) || moduleName.startsWith(DESCRIPTION_LICENSE)
							|| moduleName.startsWith(SDK_IMP) || moduleName.startsWith(COMPATIBILITY)
							|| moduleName.startsWith(SDK_DEV)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Skip fake module " + moduleName);
						}
						continue;
					}
					// \w also matches underscores, so the cut starts at the first underscore that
					// has only word characters after it. For example, "ABC_X_Y" becomes "ABC", and
					// "_X" becomes "" and is skipped below.
					moduleName = moduleName.replaceAll("_\\w+$", ""); // Strip the trailing "_..." suffix
					if (moduleName.equals("")) {
						if (logger.isDebugEnabled()) {
							logger.debug("Skip empty module");
						}
						continue;
					}
					// For example, "LOCALIZATION-XX" sets localization to "XX". A name with no
					// hyphen or more than one, or any LOCALIZATION name after the first has been
					// taken, falls through and becomes the module type. VERSION and LICENSOR below
					// follow the same pattern.
					if (licenseFile.getLocalization()==null && moduleName.startsWith(LOCALIZATION_LICENSE)) {
						String[] localizationInfo = moduleName.split("-");
						if (localizationInfo.length==2) {
							licenseFile.setLocalization(localizationInfo[1]);
							if (logger.isDebugEnabled()) {
								logger.debug("Find localization " + localizationInfo[1]);
							}
							continue;
						}
					}
					if (licenseFile.getVersion()==null && moduleName.startsWith(VERSION_LICENSE)) {
						String[] versionInfo = moduleName.split("-");
						if (versionInfo.length==2) {
							licenseFile.setVersion(versionInfo[1]);
							if (logger.isDebugEnabled()) {
								logger.debug("Find version " + versionInfo[1]);
							}
							continue;
						}
					}
					if (licenseFile.getLicensorName()==null && moduleName.startsWith(LICENSOR_LICENSE)) {
						String[] licensorInfo = moduleName.split("-");
						if (licensorInfo.length==2) {
							licenseFile.setLicensorName(licensorInfo[1]);
							if (logger.isDebugEnabled()) {
								logger.debug("Find licensor " + licensorInfo[1]);
							}
							continue;
						}
					}
					// If a block has several product names, the last one that gets here sets the
					// type.
					licenseModule.getModule().setKeyType(moduleName);
					if (logger.isDebugEnabled()) {
						logger.debug("Find module " + moduleName);
					}
				}

				if (keyValuePair[0].equalsIgnoreCase("SWPRODUCTLIMIT")) {
					// A non-numeric value throws NumberFormatException, which is not caught and
					// ends the whole parse. Available starts equal to the total.
					licenseModule.setTotalLicenses(Integer.parseInt(keyValuePair[1]));
					licenseModule.setAvailable(licenseModule.getTotalLicenses());
					if (logger.isDebugEnabled()) {
						logger.debug("Find license user count " + licenseModule.getTotalLicenses());
					}
				}
				
				if (keyValuePair[0].equalsIgnoreCase("SWPRODUCTTEXT")) {
					licenseModule.getModule().setKeyDesc(keyValuePair[1]);
					if (logger.isDebugEnabled()) {
						logger.debug("Find license description " + keyValuePair[1]);
					}
				}
			}

			// Blocks with only file-wide data, skipped names or no SWPRODUCTNAME end up here
			// without a type and are dropped.
			if (licenseModule.getModule().getKeyType()!=null) {
				licenseModules.add(licenseModule);
			}
			
		}
		
		licenseFile.setLicenseModules(licenseModules);
		
		return licenseFile;
	}
	/**
	 * Returns true when the type starts with any of the ten prefix constants. A null type throws
	 * NullPointerException.
	 */
	public static boolean isFakeModule(String type){
		return (type.startsWith(BASIC_LICENSE_BASIC))||(type.startsWith(DESCRIPTION_LICENSE))||(type.startsWith(LOCALIZATION_LICENSE))||
		   (type.startsWith(VERSION_LICENSE))||(type.startsWith(LICENSOR_LICENSE))||(type.startsWith(SDK_IMP))||(type.startsWith(COMPATIBILITY))||
	       (type.startsWith(SDK_DEV))||(type.startsWith(WORKFLOW))||(type.startsWith(SOAINDIRECT));
	}	
}
