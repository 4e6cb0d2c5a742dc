/*
 * Holds the data read from a licence file: file-wide fields and a list of licensed module entries.
 * parseLicenseFile builds one from raw text. It cuts the text into blocks at each begin marker and
 * reads KEY=VALUE lines in each block. File-wide values such as the installation number and
 * hardware key are taken from the first line that supplies them in any block. Each block's dates,
 * product name, limit and text go into one AllModuleList.Modules wrapping a ModuleList.Module. id,
 * fileName, systemNumber, licensee, licenseeDescription, licensor and licenseServerId are never
 * filled by parsing and are left to their setters.
 */
package com.sap.businessone.license.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFileInfo implements Serializable{
	private static Logger  logger=LoggerFactory.getLogger(LicenseFileInfo.class);
  
	/**
	 * Regex used to split the file into blocks. The marker line and the line breaks after it are
	 * consumed, and any text before the first marker forms a block of its own.
	 */
	private static final String MODULE_SPLITTER = "----- Begin SAP License -----[\\r\\n]+";
	
	/**
	 * SWPRODUCTNAME prefixes. LICBASIC, CUSTN, SDK-IMP, COMPATIBILITY and SDK-DEV are dropped
	 * during parsing. LOCALIZATION, VERSION and LICENSOR carry file-wide values.
	 */
	private static final String BASIC_LICENSE_BASIC = "LICBASIC";
	private static final String LOCALIZATION_LICENSE = "LOCALIZATION";
	private static final String VERSION_LICENSE = "VERSION";
	private static final String DESCRIPTION_LICENSE="CUSTN";
	private static final String LICENSOR_LICENSE="LICENSOR" ;
	private static final String SDK_IMP="SDK-IMP";
	private static final String COMPATIBILITY="COMPATIBILITY";
	private static final String SDK_DEV="SDK-DEV";
	             		
	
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
	public String getHardWareKey() {
		return HardWareKey;
	}


	public void setHardWareKey(String hardWareKey) {
		HardWareKey = hardWareKey;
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
	 * Content must not be null. A blank or unknown line is skipped, and a block only yields a
	 * module entry if it names a product that survives the filters below.
	 */
	public static LicenseFileInfo parseLicenseFile(String licenseFileContent) {
		if(logger.isDebugEnabled()){
			logger.debug("Parsing License File");
		}
		LicenseFileInfo licenseFile=new LicenseFileInfo();
		List<AllModuleList.Modules> licenseModules = new ArrayList<>();
		AllModuleList.Modules licenseModule = null;
		String[] keyValuePair = null;
		// A file with two markers and a header gives three blocks: the header, then one block per
		// licence.
		String[] modules=licenseFileContent.split(MODULE_SPLITTER);
		String[] lines=null;
		// Dates are read as eight digits, year then month then day. A value that fails to parse is
		// logged and skipped, not thrown.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		
		if(logger.isDebugEnabled()){
			logger.debug("There are "+ modules.length +" modules in the file");
		}
		for(String module:modules){
			lines=module.split("[\\r\\n]+");
			licenseModule = new AllModuleList.Modules();
			// Each block gets a fresh entry with an empty Module, so the setKeyType and setKeyDesc
			// calls below never meet a null Module.
			licenseModule.setModule(new ModuleList.Module());
			for(String line:lines){
				// Lines with no "=", with an empty value such as "KEY=", or with a second "=" do
				// not give exactly two parts and are ignored.
				keyValuePair = line.split("=");
				if(keyValuePair.length==2){
					// The null check keeps the first INSTNO found, even if later blocks give a
					// different one; the hardware key below works the same way.
					if(licenseFile.getInstallationNumber()==null&&keyValuePair[0].equalsIgnoreCase("INSTNO")){
						licenseFile.setInstallationNumber(keyValuePair[1]);
						if(logger.isDebugEnabled()){
							logger.debug("Find installation number " +keyValuePair[1]);
						}
					}
					if(licenseFile.getHardWareKey()==null&&keyValuePair[0].equalsIgnoreCase("HARDWARE-KEY")){
						licenseFile.setHardWareKey(keyValuePair[1]);
						if(logger.isDebugEnabled()){
							logger.debug("HardWare Key is "+keyValuePair[1]);
						}
					}
					try{
					// Dates are read only until both are set for this block. After that, later
					// BEGIN or EXPIRATION lines in the same block are ignored.
					if(null==licenseModule.getStartDate()||null==licenseModule.getExpierationDate()){
						if(keyValuePair[0].equalsIgnoreCase("BEGIN")){
							if(logger.isDebugEnabled()){
							logger.debug("StartDate is "+keyValuePair[1]);
							}
							licenseModule.setStartDate(sdf.parse(keyValuePair[1]));
						}
						if(keyValuePair[0].equalsIgnoreCase("EXPIRATION")){
						  if(logger.isDebugEnabled()){
							logger.debug("Expirationdate is "+keyValuePair[1]);
						  }
							licenseModule.setExpierationDate(sdf.parse(keyValuePair[1]));
						}
						// expired is set only once both dates are present and depends only on
						// their order: false when the start is before expiration, otherwise true.
						if(null!=licenseModule.getStartDate()&&null!=licenseModule.getExpierationDate()){
							if(licenseModule.getStartDate().getTime()<licenseModule.getExpierationDate().getTime()){
								licenseModule.setExpired(false);
							}else{
								licenseModule.setExpired(true);
							}
						}
					}
					}catch(ParseException e){
						// The block continues without the bad date, so that date stays null for
						// this module.
						logger.error("Illegal date format from license file "+keyValuePair[1]) ;
					}
					
					// Product names pass through, in order: the dropped-prefix check, suffix
					// stripping, the empty-name check, then the three file-wide prefixes. Whatever
					// remains becomes the module's key type.
					if(keyValuePair[0].equalsIgnoreCase("SWPRODUCTNAME")){
						
						// Later, everything from the first underscore to the end is removed, so
						// "CRM_X1" becomes "CRM" and "A_B_C" becomes "A".
						String moduleName=keyValuePair[1];
						
						//remove the fake modules
						if(moduleName.startsWith(BASIC_LICENSE_BASIC)||moduleName.startsWith(DESCRIPTION_LICENSE)||
								moduleName.startsWith(SDK_IMP)||moduleName.startsWith(COMPATIBILITY)||
								moduleName.startsWith(SDK_DEV)){
							if(logger.isDebugEnabled()){
							  logger.debug("Skip fake module "+moduleName);
							}
							// Moves on to the next line of the block, and no key type is set from
							// this name.
							continue;
						}
						
						//Remove the suffix
						moduleName = moduleName.replaceAll("_\\w+$", "");
						
						//remove empty modules
						if(moduleName.equals("")){
							if(logger.isDebugEnabled()){
							 logger.debug("Skip empty module");
							}
							continue;
						}
						
						// "LOCALIZATION-XX" yields "XX". If splitting on "-" gives other than two
						// parts, the name falls through and may end up as a module key type.
						if(licenseFile.getLocalization()==null&&moduleName.startsWith(LOCALIZATION_LICENSE)){
							String[] localizationInfo=moduleName.split("-");
							if(localizationInfo.length==2){
								licenseFile.setLocalization(localizationInfo[1]);
								if(logger.isDebugEnabled()){
								 logger.debug("Find localization "+localizationInfo[1]);
								}
								continue;
							}
						}
						
						// Same rule as localization: only the first two-part "VERSION-..." name is
						// used, and later ones fall through as module names.
						if(licenseFile.getVersion()==null&&moduleName.startsWith(VERSION_LICENSE)){
							
							String[] versionInfo=moduleName.split("-");
							if(versionInfo.length==2){
								licenseFile.setVersion(versionInfo[1]);
								if(logger.isDebugEnabled()){
								 logger.debug("Find version "+versionInfo[1]);
								}
								continue;
							}
							
						}
						// First two-part "LICENSOR-..." name sets the licensor name. Only
						// licensorName is filled here; licensor stays unset.
						if(licenseFile.getLicensorName()==null&&moduleName.startsWith(LICENSOR_LICENSE)){
							String[] licensorInfo=moduleName.split("-");
							if(licensorInfo.length==2){
								licenseFile.setLicensorName(licensorInfo[1]);
								if(logger.isDebugEnabled()){
								  logger.debug("Find licensor "+licensorInfo[1]);
								}
								 continue;
							}
						}
						
						// If a block has several product name lines, the last one that survives
						// the filters wins.
						licenseModule.getModule().setKeyType(moduleName);
						if(logger.isDebugEnabled()){
						 logger.debug("Find module "+moduleName);
						}
						
					}
					// Available starts equal to the total. A non-numeric limit throws
					// NumberFormatException out of parseLicenseFile.
					if(keyValuePair[0].equalsIgnoreCase("SWPRODUCTLIMIT")){
						licenseModule.setTotalLicenses(Integer.parseInt(keyValuePair[1]));
						licenseModule.setAvailable(licenseModule.getTotalLicenses());
						if(logger.isDebugEnabled()){
						 logger.debug("Find license user count "+licenseModule.getTotalLicenses());
						}
					}
					if(keyValuePair[0].equalsIgnoreCase("SWPRODUCTTEXT")){
						licenseModule.getModule().setKeyDesc(keyValuePair[1]);
						if(logger.isDebugEnabled()){
						 logger.debug("Find license description "+keyValuePair[1]);
						}
					}
				}
			}
			// Blocks without a surviving product name, such as the header block, are dropped here.
			if(licenseModule.getModule().getKeyType()!=null){
			licenseModules.add(licenseModule);
			}
		}
		licenseFile.setLicenseModules(licenseModules);
		return licenseFile;
	}
	/**
	 * Unlike the parser's drop list, this also treats LOCALIZATION, VERSION and LICENSOR prefixes
	 * as fake. Type must not be null.
	 */
	public static boolean isFakeModule(String type){
		
		if(type.startsWith(BASIC_LICENSE_BASIC)||type.startsWith(DESCRIPTION_LICENSE)||type.startsWith(LOCALIZATION_LICENSE)
    		||type.startsWith(VERSION_LICENSE)||type.startsWith(LICENSOR_LICENSE)||
					type.startsWith(SDK_IMP)||type.startsWith(COMPATIBILITY)||
					type.startsWith(SDK_DEV)){    		
		return true;
		}
		return false;
	}
}
