/*
 * A SAX handler that reads an extension registration XML document and collects its fields on the
 * handler itself. startElement reads the addon attributes, the AddOnRegData type and schema
 * checks, version validity ranges, and properties with their valid values. endElement finishes
 * each property. After parsing ends, getExtension builds one Extension from the collected state
 * and links the validity and property lists back to it. One handler instance holds the state for
 * one parsed document.
 */
package com.sap.businessone.extension;

import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.ExtensionValidity;
import com.sap.businessone.sld.utils.VersionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtensionHandler extends DefaultHandler {
	/**
	 * Accepts dot-separated digit groups such as "10" or "9.3.2", and rejects "9." or "v9".
	 */
	private static Pattern p = Pattern.compile("[0-9]+(\\.[0-9]+)*");
	private String name;
	private String namespace;
	private String version;
	private String vendor;
	private String group;
	private String exe;
	private String signature;
	private boolean autoAssign;
	private String cData;
	private String installer;
	private String instSign;
	private String instArgs;
	private String instArgsFile;
	private String instArgsSign;
	private Integer instEstiTime;
	private String upgrader;
	private String upgradeSign;
	private String upgradeArgs;
	private String upgradeArgsFile;
	private String upgradeArgsSign;
	private Integer upgradeEstiTime;
	private String uninstaller;
	private String uninstSign;
	private String uninstArgs;
	private String uninstArgsFile;
	private String uninstArgsSign;
	private Integer uninstEstiTime;
	private boolean selfUpgrade;
	private String silentInstall;
	private String silentUpgrade;
	private String silentUninstall;
	private boolean visible;
	
	private String type;
	/**
	 * Stays true unless an OnDemand attribute is present and is not "true".
	 */
	private boolean isSupportOD = true;
	private String schemaVersion;
	private List<ExtensionValidity> validities = new ArrayList<>();
	private List<ExtensionProperty> properties = new ArrayList<>();
	private ExtensionProperty tempProp;
	private Map<String, String> validValueNVMap = new HashMap<>();
	/**
	 * The most recent Repository, Deployment or Assignment element seen; it is never cleared, so
	 * every later Property takes this layer.
	 */
	private String layer;

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("addon".equals(qName)) {
			name = getValue(attributes, "addonname");
			namespace = getValue(attributes, "partnernmsp");
			version = getValue(attributes, "addonver");
			vendor = getValue(attributes, "partnername");
			group = getValue(attributes, "addongroup");
			exe = getValue(attributes, "addonexe");
			signature = getValue(attributes, "addonsig");
			// Boolean.parseBoolean gives true only for "true" in any case; a missing attribute
			// gives false.
			autoAssign = Boolean.parseBoolean(getValue(attributes, "autoassgn"));
			cData = getValue(attributes, "contdata");
			installer = getValue(attributes, "instname");
			instSign = getValue(attributes, "instsig");
			instArgs = getValue(attributes, "instparams");
			instArgsFile = getValue(attributes, "zipnameinst");
			instArgsSign = getValue(attributes, "zipsiginst");
			instEstiTime = integerValue(attributes, "esttime");
			upgrader = getValue(attributes, "ugdname");
			upgradeSign = getValue(attributes, "ugdsig");
			upgradeArgs = getValue(attributes, "ugdcmdargs");
			upgradeArgsFile = getValue(attributes, "zipnameugd");
			upgradeArgsSign = getValue(attributes, "zipsigugd");
			upgradeEstiTime = integerValue(attributes, "ugdesttime");
			uninstaller = getValue(attributes, "uninstname");
			uninstSign = getValue(attributes, "uninstsig");
			uninstArgs = getValue(attributes, "uncmdarg");
			uninstArgsFile = getValue(attributes, "zipnameuninst");
			uninstArgsSign = getValue(attributes, "zipsiguninst");
			uninstEstiTime = integerValue(attributes, "unesttime");
			selfUpgrade = Boolean.parseBoolean(getValue(attributes, "selfupgrd"));
			silentInstall = getValue(attributes, "silentinst");
			silentUpgrade = getValue(attributes, "silentugd");
			silentUninstall = getValue(attributes, "silentuninst");
			// Unlike the other flags, visibility defaults to true, and only the text "false" in
			// any case turns it off.
			visible = !"false".equalsIgnoreCase(getValue(attributes, "visible"));
		}else if("AddOnRegData".equalsIgnoreCase(qName)) {
			type = getValue(attributes, "Type");
			schemaVersion = getValue(attributes, "SchemaVersion");
			// A missing or empty SchemaVersion skips the check; "1.5" fails the whole parse, while
			// "2.0" and higher pass.
			if(!StringUtils.isEmpty(schemaVersion)) {
				if(VersionUtility.compareVersion(schemaVersion, "2.0") < 0) {
					throw new SAXException("Schema version in invalid");
				}
			}
			String multiVer = getValue(attributes, "MultipleVersion");
			
			// MultipleVersion="true" replaces any Type attribute with the LightAddOnMV name; after
			// that, an empty type falls back to the AddOn name.
			if(Boolean.parseBoolean(multiVer)) {
				type = ExtensionType.LIGHT_WEIGHT_MV.getName();
			}
			type = StringUtils.isEmpty(type) ? ExtensionType.ADD_ON.getName() :  type;
			
			String onDemand = getValue(attributes, "OnDemand");
			if(!StringUtils.isEmpty(onDemand)) {
				if(!Boolean.parseBoolean(onDemand)) {
					isSupportOD = false;
				} 
			}
			
		}else if("Version".equals(qName)) {
			// Both bounds are required and checked against the dotted-number pattern, so a Version
			// element missing "To" stops the parse.
			String versionValidFrom = getValue(attributes, "From");
			checkVersionFormat(versionValidFrom);
			String versionValidTo = getValue(attributes, "To");
			checkVersionFormat(versionValidTo);
			ExtensionValidity validity = new ExtensionValidity(versionValidFrom, versionValidTo);
			validities.add(validity);
		}else if("Repository".equals(qName)
				|| "Deployment".equals(qName)
				|| "Assignment".equals(qName)) {
			layer = qName;
		} else if("Property".equals(qName)) {
			String name = getValue(attributes, "Name");
			// A Property with no Name builds no object, so tempProp stays null and endElement adds
			// nothing for it.
			if (!StringUtils.isEmpty(name)) {
				String value = getValue(attributes, "Value");
				String description = getValue(attributes, "Description");
				String configurable = getValue(attributes,"Configurable");
				boolean isConfigurable = Boolean.parseBoolean(configurable);
				tempProp =  new ExtensionProperty(name, value, description, isConfigurable, layer);
			}
		}else if("ValidValue".equals(qName)) {
			String disName = getValue(attributes, "DisplayValue");
			String value = getValue(attributes, "Value");
			// The map is keyed by display value, so a repeated DisplayValue keeps only the last
			// Value.
			validValueNVMap.put(disName, value);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if("Property".equals(qName)) {
			if (null != tempProp) {
				// The valid values gathered since this Property started are stored on it as a JSON
				// object. A new map is then made so the next property starts empty.
				String validValuesInfo = PropertyValueHelper.formatToJsonString(validValueNVMap);
				tempProp.setValidValuesInfo(validValuesInfo);
				properties.add(tempProp);
				validValueNVMap = new HashMap<String, String>();
				tempProp = null;
			}
		}
	}

	/**
	 * A missing or empty attribute gives null; text such as "12a" raises a SAXException that names
	 * the attribute.
	 */
	private static Integer integerValue(Attributes attributes, String attributeName)
			throws SAXException {
		Integer returnValue = null;
		String valueString = getValue(attributes, attributeName);
		try {
			returnValue = StringUtils.isEmpty(valueString)
					? null
					: Integer.valueOf(valueString);
		} catch (Exception e) {
			throw new SAXException("The value of " + attributeName
					+ " is not a valid interger", e);
		}

		return returnValue;
	}

	/**
	 * CDATA wrapping is removed before XML entities are unescaped, so "&amp;" inside CDATA still
	 * becomes "&".
	 */
	private static String getValue(Attributes attrs, String name) {
		// Every attribute value is also trimmed by unescapeCData; a missing attribute stays null
		// through both steps.
		String context = unescapeCData(attrs.getValue(name));
		return StringEscapeUtils.unescapeXml(context);
	}

	private void checkVersionFormat(String version) throws SAXException {
		if(StringUtils.isEmpty(version) || !p.matcher(version).matches()) {
			throw new SAXException("version format is invalid");
		}
	}

	/**
	 * Meant to be called after parsing has finished. It passes the handler's own validity and
	 * property lists to the Extension after pointing each item back to it.
	 */
	public Extension getExtension() {
		Extension ext = new Extension(this.name, this.namespace, this.version, type,
				isSupportOD, this.vendor, this.group,
				this.exe, this.signature, this.autoAssign, this.cData, null,
				this.installer, this.instSign, this.instArgs, this.instArgsFile,
				this.instArgsSign, this.instEstiTime, this.upgrader,
				this.upgradeSign, this.upgradeArgs, this.upgradeArgsFile,
				this.upgradeArgsSign, this.upgradeEstiTime, this.uninstaller,
				this.uninstSign, this.uninstArgs, this.uninstArgsFile,
				this.uninstArgsSign, this.uninstEstiTime, this.selfUpgrade,
				this.silentInstall, this.silentUpgrade, this.silentUninstall,
				this.visible);
		for(ExtensionValidity validity : validities) {
			validity.setExtension(ext);
		}
		for(ExtensionProperty property : properties) {
			property.setExtension(ext);
		}
		ext.setExtensionValidities(validities);
		ext.setProperties(properties);
		return ext;
	}

	/**
	 * The substring bounds are the lengths of "<![CDATA[" (9) and "]]>" (3); for example, "
	 * <![CDATA[a]]> " becomes "a", and text without both markers is only trimmed.
	 */
	private static String unescapeCData(String content) {
		if(content == null) {
			return null;
		}
		String trimedContent = content.trim();
		if (trimedContent.startsWith("<![CDATA[") && trimedContent.endsWith("]]>")) {
			return trimedContent.substring(9, trimedContent.length() - 3);
		}
		return trimedContent;
	}
}
