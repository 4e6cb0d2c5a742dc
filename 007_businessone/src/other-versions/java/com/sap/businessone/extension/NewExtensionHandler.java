/*
 * Parses an add-on registration XML of schema version 2.0 or later with SAX and turns it into an
 * Extension. startElement copies the attributes of each recognised element into fields. A Property
 * start creates a pending ExtensionProperty tagged with the most recent layer element, and
 * ValidValue elements fill a map until endElement for Property attaches that map and stores the
 * property. After parsing finishes, getExtension builds the Extension from the collected fields
 * and links every validity and property back to it. The handler keeps per-document parse state, so
 * each instance serves one document.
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

/**
 * Extension Schema 2.0
 */
public final class NewExtensionHandler extends DefaultHandler {

	/**
	 * Same version pattern as ExtensionHandler: "9.0.12" matches, "9." does not.
	 */
	private static Pattern p = Pattern.compile("[0-9]+(\\.[0-9]+)*");
	private String schemaVersion;
	private String type;
	private boolean isSupportOD = false;
	private String name;
	private String version;
	private String cData;
	private String vendor;
	private String dbType;
	private String partnernmsp;
	private List<ExtensionValidity> validities = new ArrayList<>();
	private List<ExtensionProperty> properties = new ArrayList<>();
	
	private String group;	
	/**
	 * Keeps its default of true only when no AddOn element appears; once AddOn is read, a missing
	 * Visible attribute gives false.
	 */
	private boolean visible = true;
	private boolean autoAssign = false;
	private boolean selfUpgrade = false;
	
	private String addOnName;
	private String exe;
	private String exeDir;
	private String sign;
	private String x64Exe;
	private String x64ExeDir;
	private String x64Sign;
	
	private String xappName;
	private String xappFilePath;
	private String xappFileName;
	private String xappPkgName;
	
	/**
	 * Keyed by DisplayValue, so a repeated display name keeps only the last Value read for the
	 * current property.
	 */
	private Map<String, String> validValueNVMap = new HashMap<>();
	/**
	 * Set by the most recent Repository, Deployment or Assignment start and never cleared, so a
	 * Property before any of them gets a null layer.
	 */
	private String layer;
	/**
	 * Holds the Property being read between its start and end tags; it stays null when the
	 * Property has no Name.
	 */
	private ExtensionProperty tempProp;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// All element names here are matched case-insensitively.
		if (qName.equalsIgnoreCase("AddOnRegData")) {
			schemaVersion = getValue(atts, "SchemaVersion");
			// A missing or empty SchemaVersion skips the check entirely.
			if(!StringUtils.isEmpty(schemaVersion)) {
				// Anything below 2.0, such as "1.5", aborts the parse, while "2.0" itself passes.
				if(VersionUtility.compareVersion(schemaVersion, "2.0") < 0) {
					throw new SAXException("Schema version in invalid");
				}
			}
			
			type = getValue(atts, "Type");
			// An empty Type defaults to LightAddOn, unlike AddOn in ExtensionHandler.
			type = StringUtils.isEmpty(type) ? ExtensionType.LIGHT_WEIGHT.getName() :  type;
			
			name = getValue(atts, "ExtName");
			version = getValue(atts, "ExtVersion");
			cData = getValue(atts, "Contdata");
			vendor = getValue(atts, "Partner");
			// Upper-cased so DatabaseType.forName, which is case-sensitive, also accepts e.g.
			// "hana".
			dbType = StringUtils.upperCase(getValue(atts, "DBType"));
			partnernmsp = getValue(atts, "Partnernmsp");
		}else if(qName.equalsIgnoreCase("Version")) {
			String fromVersion = getValue(atts, "From");
			checkVersionFormat(fromVersion);
			String toVersion = getValue(atts, "To");
			checkVersionFormat(toVersion);
			ExtensionValidity validity = new ExtensionValidity(fromVersion, toVersion);
			validities.add(validity);
		}else if(qName.equalsIgnoreCase("Repository") 
						|| qName.equalsIgnoreCase("Deployment")
						|| qName.equalsIgnoreCase("Assignment")) {
			// Kept as written in the XML, with its original case.
			layer = qName;
		}else if (qName.equalsIgnoreCase("Property")) {
			// This local variable shadows the name field, so reading a property name never
			// overwrites the extension name.
			String name = getValue(atts, "Name");
			if (!StringUtils.isEmpty(name)) {
				String value = getValue(atts, "Value");
				String description = getValue(atts, "Description");
				String configurable = getValue(atts,"Configurable");
				// parseBoolean is true only for "true" in any letter case, so a missing or other
				// value gives false.
				boolean isConfigurable = Boolean.parseBoolean(configurable);
				tempProp =  new ExtensionProperty(name, value, description, isConfigurable, layer);
			}
		} else if(qName.equalsIgnoreCase("ValidValue")) {
			String dispName = getValue(atts, "DisplayValue");
			String value = getValue(atts, "Value");
			validValueNVMap.put(dispName, value);
		} else if(qName.equalsIgnoreCase("AddOn")) {
			addOnName = getValue(atts, "Name");
			group = getValue(atts, "Group");
			// Same parseBoolean rule: each of these three flags is true only for "true".
			visible = Boolean.parseBoolean(getValue(atts, "Visible"));
			autoAssign = Boolean.parseBoolean(getValue(atts, "AutoAssign"));
			selfUpgrade = Boolean.parseBoolean(getValue(atts, "SelfUpgrd"));
		} else if(qName.equalsIgnoreCase("x86")) {
			exe = getValue(atts, "AddonExe");
			exeDir = getValue(atts, "ExeDir");
			sign = getValue(atts, "AddonSig");
		} else if(qName.equalsIgnoreCase("x64")) {
			x64Exe = getValue(atts, "AddonExe");
			x64ExeDir = getValue(atts, "ExeDir");
			x64Sign = getValue(atts, "AddonSig");
		} else if(qName.equalsIgnoreCase("XApp")) {
			xappName = getValue(atts, "Name");
			xappFilePath = getValue(atts, "Path");
			xappFileName = getValue(atts, "FileName");
			xappPkgName = getValue(atts, "PkgName");
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equalsIgnoreCase("Property")) {
			if (null != tempProp) {
				// The current map is turned into a JSON string before it is replaced, so the
				// property keeps only its own valid values.
				String validValuesInfo = PropertyValueHelper.formatToJsonString(validValueNVMap);
				tempProp.setValidValuesInfo(validValuesInfo);
				properties.add(tempProp);
				// A fresh map stops this property's valid values from leaking into the next
				// property.
				validValueNVMap = new HashMap<String, String>();
				tempProp = null;
			}
		}
	}

	private String getValue(Attributes attrs, String attrName) {
		// CDATA markers are removed and the text trimmed first, then XML entities are unescaped,
		// so "&amp;" becomes "&". A missing attribute passes through both steps as null.
		String context = unescapeCData(attrs.getValue(attrName));
		return StringEscapeUtils.unescapeXml(context);
	}
	
	private String unescapeCData(String content) {
		if(null == content)
			return null;
		
		String trimedContent = content.trim();
		if (trimedContent.startsWith("<![CDATA[") && trimedContent.endsWith("]]>")) {
			// 9 is the length of "<![CDATA[" and 3 is the length of "]]>", so "<![CDATA[a<b]]>"
			// gives "a<b"; the inner text is not trimmed again.
			return trimedContent.substring(9, trimedContent.length() - 3);
		}
		
		// Text without a full CDATA wrapper is returned trimmed but otherwise unchanged.
		return trimedContent;
	}
	
	private void checkVersionFormat(String version) throws SAXException {
		// A missing or empty version passes; only a non-empty value that breaks the pattern is
		// rejected.
		if(!StringUtils.isEmpty(version) && !p.matcher(version).matches()) {
			throw new SAXException("version format is invalid");
		}
	}

	/**
	 * Call this only after parsing ends, because it reads fields that endElement and startElement
	 * fill as the document is parsed.
	 */
	public Extension getExtension() {
		Extension ext = new Extension();
		ext.setType(type);
		ext.setName(name);
		ext.setNamespace(partnernmsp);
		ext.setVersion(version);
		ext.setContactInformation(cData);
		ext.setVendor(vendor);
		// Stores the numeric DatabaseType code, e.g. HANA gives 9.
		ext.setDatabaseType(DatabaseType.forName(dbType).getValue());

		// Each child gets a back-reference to the new Extension before the lists are attached to
		// it.
		for (ExtensionValidity validity : validities) {
			validity.setExtension(ext);
		}
		
		for (ExtensionProperty property : properties) {
			property.setExtension(ext);
		}
		// The handler's own lists are handed over, so a second call re-points the same validity
		// and property objects at the newer Extension.
		ext.setExtensionValidities(validities);
		ext.setProperties(properties);
		
		ext.setGroup(group);
		ext.setVisible(visible);
		ext.setAutoAssign(autoAssign);
		ext.setSelfUpgrade(selfUpgrade);
		
		ext.setAddOnName(addOnName);
		ext.setExecutableFile(exe);
		ext.setExecutableDir(exeDir);
		ext.setSignature(sign);
		ext.setX64ExecutableFile(x64Exe);
		ext.setX64ExecutableDir(x64ExeDir);
		ext.setX64Signature(x64Sign);
		
		ext.setXappName(xappName);
		ext.setXappFilePath(xappFilePath);
		ext.setXappFileName(xappFileName);
		// Always false for extensions read through this handler.
		ext.setForceFlag(false);
		ext.setXappPkgName(xappPkgName);
		
		return ext;
	}
	
	
}
