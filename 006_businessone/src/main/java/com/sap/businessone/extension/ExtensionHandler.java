/*
 * Collects an extension description from SAX events and builds an Extension from it once parsing
 * ends. It reads two header forms: an "addon" element with short lowercase attributes, and an
 * "AddOnRegData" element with named attributes. It also reads Version ranges, layer markers and
 * Property elements with ValidValue children. startElement fills fields and lists, endElement
 * completes each Property, and getExtension is meant to be called after the parser has finished
 * the document; because state builds up across events, each document needs a fresh handler.
 */
package com.sap.businessone.extension;

import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.ExtensionValidity;
import com.sap.businessone.sld.system.SystemGlobalSetting;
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
	 * Accepts dot-separated digit groups such as "9", "9.2" or "10.0.1"; "9.2.PL1", "9." and "" do
	 * not match.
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
	// Default value is true, ExtensionHandler will always treat it supported on demand.
	private boolean isSupportOD = true;
	private String schemaVersion;
	/**
	 * Starts as "W"; both header branches read the client type attribute only while it is still
	 * "W", and fall back to "W" when that attribute is missing or empty.
	 */
	private String clientType = "W";
	/**
	 * Stays "U" unless an "addon" element supplies a platform.
	 */
	private String platform = ExtensionPlatform.UNKNOWN.getName();

	private List<ExtensionValidity> validities = new ArrayList<ExtensionValidity>();
	private List<ExtensionProperty> properties = new ArrayList<ExtensionProperty>();
	
	private ExtensionProperty tempProp;
	/**
	 * Display value to stored value pairs for the Property being read; a repeated display value
	 * keeps the last value given.
	 */
	private Map<String, String> validValueNVMap = new HashMap<String, String>();
	/**
	 * Name of the most recent Repository, Deployment or Assignment element; endElement never
	 * clears it, so it applies to every later Property until another such element starts.
	 */
	private String layer;
	
	@Override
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

			// Boolean.parseBoolean is true only for "true" in any case, so a missing attribute
			// yields false.
			autoAssign = Boolean
					.parseBoolean(getValue(attributes, "autoassgn"));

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

			selfUpgrade = Boolean.parseBoolean(getValue(attributes,
					"selfupgrd"));

			silentInstall = getValue(attributes, "silentinst");
			silentUpgrade = getValue(attributes, "silentugd");
			silentUninstall = getValue(attributes, "silentuninst");

			// Unlike the other flags, visibility defaults to true: only "false" in any case hides
			// the extension, and a missing attribute keeps it visible.
			visible = !"false".equalsIgnoreCase(getValue(attributes, "visible"));
			clientType = "W".equals(clientType) ? getValue(attributes, "clienttype") : clientType;
			// Example: clienttype="s" gives "S", and no attribute gives "W".
			clientType = StringUtils.isEmpty(clientType) ? "W" : clientType.toUpperCase();
			platform = getValue(attributes, "platform");
			platform = StringUtils.isEmpty(platform) ? ExtensionPlatform.UNKNOWN.getName() : platform.toUpperCase();
		} else if("AddOnRegData".equalsIgnoreCase(qName)){
			type = getValue(attributes, "Type");
			schemaVersion = getValue(attributes, "SchemaVersion");
			name = getValue(attributes, "ExtName");
			version = getValue(attributes, "ExtVersion");
			vendor = getValue(attributes, "Partner");
			namespace = getValue(attributes, "ExtNamespace");
			// Rejects declared versions below 2.0, such as "1.5"; a missing or empty SchemaVersion
			// passes this check.
			if (!StringUtils.isEmpty(schemaVersion) && VersionUtility.compareVersion(schemaVersion, "2.0") < 0) {
				throw new SAXException("Schema version in invalid");
			}
			String multiVer = getValue(attributes, "MultipleVersion");
			// MultipleVersion="true" overrides whatever the Type attribute said.
			if(Boolean.parseBoolean(multiVer)){
				type = ExtensionType.LIGHT_WEIGHT_MV.getName();
			}
			type = StringUtils.isEmpty(type) ? ExtensionType.ADD_ON.getName() : type;
			
			String onDemand = getValue(attributes, "OnDemand");
			// Only an explicit value other than "true" turns on-demand support off, for example
			// "false" or "no"; a missing attribute keeps the default.
			if(!StringUtils.isEmpty(onDemand) && !Boolean.parseBoolean(onDemand)){
				isSupportOD = false;
			}
			
			clientType = "W".equals(clientType) ? getValue(attributes, "ClientType") : clientType;
			clientType = StringUtils.isEmpty(clientType) ? "W" : clientType.toUpperCase();
		}else if("Version".equals(qName)){
			String versionValidFrom = getValue(attributes, "From");
			// Both bounds are checked, but checkVersionFormat enforces the pattern only in
			// on-demand mode.
			checkVersionFormat(versionValidFrom);
			String versionValidTo = getValue(attributes, "To");
			checkVersionFormat(versionValidTo);
			ExtensionValidity validity = new ExtensionValidity(versionValidFrom,versionValidTo);
			validities.add(validity);
		}else if("Repository".equals(qName) || "Deployment".equals(qName) || "Assignment".equals(qName)){
			layer = qName;
		}else if("Property".equals(qName)){
			String name = getValue(attributes, "Name");
			// A Property without a Name leaves tempProp null, so endElement skips it.
			if(!StringUtils.isEmpty(name)){
				String value = getValue(attributes, "Value");
				String description = getValue(attributes, "Description");
				String configurable = getValue(attributes, "Configurable");
				boolean isConfigurable = Boolean.parseBoolean(configurable);
				tempProp = new ExtensionProperty(name, value, description, isConfigurable, layer);
			}
		}else if("ValidValue".equals(qName)){
			String disName = getValue(attributes, "DisplayValue");
			String value = getValue(attributes, "Value");
			validValueNVMap.put(disName, value);
		}
	}

	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		if("Property".equals(qName) && tempProp != null){
			// Stores the ValidValue pairs gathered since this Property began as a JSON string,
			// then starts a new map so the next Property begins empty.
			String validValuesInfo = PropertyValueHelper.formatToJsonString(validValueNVMap);
			tempProp.setValidValuesInfo(validValuesInfo);
			properties.add(tempProp);
			validValueNVMap = new HashMap<String, String>();
			tempProp = null;
		}
	}

	/**
	 * A missing or empty attribute yields null; text such as "abc" raises a SAXException wrapping
	 * the number format error, which stops the parse.
	 */
	private static Integer integerValue(Attributes attributes,
			String attributeName) throws SAXException {
		String valueString = getValue(attributes, attributeName);
		try {
			return StringUtils.isEmpty(valueString) ? null : Integer
					.valueOf(valueString);
		} catch (Exception e) {
			throw new SAXException("The value of " + attributeName
					+ " is not a valid interger", e);
		}
	}

	/**
	 * Trims, strips a CDATA wrapper, then decodes XML entities, so " <![CDATA[a&amp;b]]> " becomes
	 * "a&b"; a missing attribute stays null.
	 */
	private static String getValue(Attributes attrs, String name) {
		String context = unescapeCData(attrs.getValue(name));
		return StringEscapeUtils.unescapeXml(context);
	}

	private void checkVersionFormat(String version) throws SAXException {
		// Outside on-demand mode any version text, including none, is accepted.
		if (SystemGlobalSetting.isOnDemand()) {
			if (StringUtils.isEmpty(version) || !p.matcher(version).matches())
				throw new SAXException("version format is invalid");
		}
	}

	public Extension getExtension() {
		Extension ext = new Extension(name, namespace, version, type, isSupportOD, vendor,
				group, exe, signature, autoAssign, cData, null, installer, instSign, instArgs, instArgsFile,
				instArgsSign, instEstiTime, upgrader, upgradeSign, upgradeArgs,
				upgradeArgsFile, upgradeArgsSign, upgradeEstiTime, uninstaller,
				uninstSign, uninstArgs, uninstArgsFile, uninstArgsSign,
				uninstEstiTime, selfUpgrade, silentInstall, silentUpgrade,
				silentUninstall, visible, clientType, platform);
		// Gives every collected validity and property a reference back to the new Extension before
		// attaching the lists, so the link runs in both directions.
		for (ExtensionValidity validity : validities) {
			validity.setExtension(ext);
		}
		for (ExtensionProperty property : properties) {
			property.setExtension(ext);
		}
		ext.setExtensionValidities(validities);
		ext.setProperties(properties);
		ext.setSchemaVersion(schemaVersion);
		return ext;
	}

	private static String unescapeCData(String content) {
		if (content == null) {
			return null;
		}
		String trimedContent = content.trim();
		if (trimedContent.startsWith("<![CDATA[")
				&& trimedContent.endsWith("]]>")) {
			// 9 and 3 are the lengths of "<![CDATA[" and "]]>".
			return trimedContent.substring(9, trimedContent.length() - 3);
		} else {
			return trimedContent;
		}
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}
}
