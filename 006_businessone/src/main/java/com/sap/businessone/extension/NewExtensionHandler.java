/*
 * Builds one Extension from an add-on registration XML document as a SAX handler. startElement
 * reads the attributes of each recognised element into fields, and endElement closes a Property by
 * attaching the valid values gathered inside it. getExtension then copies all the gathered state
 * into a new Extension once parsing has finished. Attribute values pass through getValue, which
 * trims them, strips a CDATA wrapper and unescapes XML entities. Nothing is reset between
 * documents, so validities, properties and the joined script names keep growing if one handler
 * parses twice, and each document needs a fresh handler.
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

public final class NewExtensionHandler extends DefaultHandler {
    /**
     * Matches dotted all-digit versions only: "9.30.1" matches, while "9.3a" and "9." do not.
     */
    private static Pattern versionPattern = Pattern.compile("[0-9]+(\\.[0-9]+)*");
    private String schemaVersion;
    private String type;
    private boolean isSupportOD = false;
    private String name;
    private String version;
    private String cData;
    private String vendor;
    private String dbType;
    private String partnernmsp;
    private String clientType;
    private List<ExtensionValidity> validities = new ArrayList<ExtensionValidity>();
    private List<ExtensionProperty> properties = new ArrayList<ExtensionProperty>();
    /**
     * No element sets group, visible, autoAssign, selfUpgrade or forceFlag, so getExtension always
     * passes these initial values.
     */
    private String group = "M";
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
     * Maps display value to stored value for the ValidValue elements seen since the last stored
     * Property; a repeated display value keeps the later value.
     */
    private Map<String, String> validValueNVMap = new HashMap<String, String>();
    /**
     * Holds the last Repository, Deployment or Assignment element name as written; it is never
     * cleared, so every later Property takes it until another of these elements opens.
     */
    private String layer;
    /**
     * Holds the Property being built between its start and end tags; it is null when none is open
     * or when the Property had no Name.
     */
    private ExtensionProperty tempProp;
    private String auxiliaryProperty;
    private boolean forceFlag = false;
    private String platform;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        if (qName.equalsIgnoreCase("AddOnRegData")) {
            schemaVersion = getValue(attrs, "SchemaVersion");

            // A missing SchemaVersion counts as 3.0; anything VersionUtility ranks below 2.0, such
            // as 1.5, aborts the parse.
            schemaVersion = StringUtils.isEmpty(schemaVersion) ? "3.0" : schemaVersion;
            if (VersionUtility.compareVersion(schemaVersion, "2.0") < 0) {
                throw new SAXException("Schema version in invalid");
            }
            type = getValue(attrs, "Type");
            // On demand, MultipleVersion="true" replaces whatever Type said, because the
            // light-weight default below only fills a type that is still empty.
            if (SystemGlobalSetting.isOnDemand()) {
                String multiVer = getValue(attrs, "MultipleVersion");
                if (Boolean.parseBoolean(multiVer)) {
                    type = ExtensionType.LIGHT_WEIGHT_MV.getName();
                }
            }
            type = StringUtils.isEmpty(type) ? ExtensionType.LIGHT_WEIGHT.getName() : type;
            name = getValue(attrs, "ExtName");
            version = getValue(attrs, "ExtVersion");
            cData = getValue(attrs, "Contdata");
            vendor = getValue(attrs, "Partner");
            dbType = getValue(attrs, "DBType");
            // An absent DBType stays null, and a present one is upper-cased; an empty ClientType
            // becomes W.
            dbType = null == dbType ? dbType : dbType.toUpperCase();
            partnernmsp = getValue(attrs, "Partnernmsp");
            clientType = getValue(attrs, "ClientType");
            clientType = StringUtils.isEmpty(clientType) ? "W" : clientType.toUpperCase();
        } else if (qName.equalsIgnoreCase("Version")) {
            String fromVersion = getValue(attrs, "From");
            checkVersionFormat(fromVersion);
            String toVersion = getValue(attrs, "To");
            checkVersionFormat(toVersion);
            ExtensionValidity validity = new ExtensionValidity(fromVersion, toVersion);
            validities.add(validity);
        } else if (qName.equalsIgnoreCase("Repository") || qName.equalsIgnoreCase("Deployment") || qName.equalsIgnoreCase("Assignment")) {
            layer = qName;
        } else if (qName.equalsIgnoreCase("Property")) {
            // This local name shadows the field, so a Property never alters the extension name; a
            // Property without a Name creates no tempProp and is not stored.
            String name = getValue(attrs, "Name");
            if (!StringUtils.isEmpty(name)) {
                String value = getValue(attrs, "Value");
                String description = getValue(attrs, "Description");
                String configurable = getValue(attrs, "Configurable");
                boolean isConfigurable = Boolean.parseBoolean(configurable);
                tempProp = new ExtensionProperty(name, value, description, isConfigurable, layer);
            }
        } else if (qName.equalsIgnoreCase("ValidValue")) {
            String dispName = getValue(attrs, "DisplayValue");
            String value = getValue(attrs, "Value");
            validValueNVMap.put(dispName, value);
        } else if (qName.equalsIgnoreCase("AddOn")) {
            addOnName = getValue(attrs, "Name");
        } else if (qName.equalsIgnoreCase("x86")) {
            exe = getValue(attrs, "AddonExe");
            exeDir = getValue(attrs, "ExeDir");
            sign = getValue(attrs, "AddonSig");
        } else if (qName.equalsIgnoreCase("x64")) {
            x64Exe = getValue(attrs, "AddonExe");
            x64ExeDir = getValue(attrs, "ExeDir");
            x64Sign = getValue(attrs, "AddonSig");
        } else if (qName.equalsIgnoreCase("XApp")) {
            xappName = getValue(attrs, "Name");
            xappFilePath = getValue(attrs, "Path");
            xappFileName = getValue(attrs, "FileName");
            xappPkgName = getValue(attrs, "PkgName");
        }
        // Script is tested outside the chain above, and each Script appends to two ";"-joined
        // lists. With ExtName "Foo", Script Name="s1" FileName="a.sql" followed by Name="s2"
        // FileName="b.sql" gives name "Foo;s1;s2" and auxiliaryProperty "a.sql;b.sql".
        if (qName.equalsIgnoreCase("Script")) {
            if (!StringUtils.isEmpty(name)) {
                name = name + ";" + getValue(attrs, "Name");
            } else {
                name = getValue(attrs, "Name");
            }

            if (!StringUtils.isEmpty(auxiliaryProperty)) {
                auxiliaryProperty = auxiliaryProperty + ";";
                auxiliaryProperty = auxiliaryProperty + getValue(attrs, "FileName");
            } else {
                auxiliaryProperty = getValue(attrs, "FileName");
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // At the Property end tag, the gathered valid values are stored on the property as a JSON
        // object. The map is then replaced, so the next Property starts with no valid values.
        if (qName.equalsIgnoreCase("Property")) {
            if (null != tempProp) {
                String validValuesInfo = PropertyValueHelper.formatToJsonString(validValueNVMap);
                tempProp.setValidValuesInfo(validValuesInfo);

                properties.add(tempProp);
                validValueNVMap = new HashMap<String, String>();
                tempProp = null;
            }
        }
    }

    /**
     * Runs unescapeXml after the CDATA wrapper is removed, so entities inside the wrapper are
     * decoded too. An absent attribute yields null throughout.
     */
    private String getValue(Attributes attrs, String attrName) {
        String context = unescapeCData(attrs.getValue(attrName));
        return StringEscapeUtils.unescapeXml(context);
    }

    private String unescapeCData(String content) {
        if (null == content) {
            return null;
        }
        // Values are always trimmed. " <![CDATA[a&amp;b]]> " loses 9 leading and 3 trailing
        // characters, giving "a&amp;b", which getValue turns into "a&b".
        String trimedContent = content.trim();
        if (trimedContent.startsWith("<![CDATA[") && trimedContent.endsWith("]]>")) {
            return trimedContent.substring(9, trimedContent.length() - 3);
        }

        return trimedContent;
    }

    /**
     * Applies only on demand and only when a version is given, so an absent From or To is
     * accepted.
     */
    private void checkVersionFormat(String version) throws SAXException {
        if (SystemGlobalSetting.isOnDemand() && !StringUtils.isEmpty(version)) {
            if (!versionPattern.matcher(version).matches()) {
                throw new SAXException("version format is invalid");
            }
        }
    }

    /**
     * Blank means null, empty or whitespace only. Both executables give ANY_CPU, one gives that
     * architecture, and none gives UNKNOWN; the result is also kept in the platform field.
     */
    private String initPlatform() {
        if (StringUtils.isNotBlank(exe) && StringUtils.isNotBlank(x64Exe)) {
            platform = ExtensionPlatform.ANY_CPU.getName();
        } else if (StringUtils.isNotBlank(exe)) {
            platform = ExtensionPlatform.X86.getName();
        } else if (StringUtils.isNotBlank(x64Exe)) {
            platform = ExtensionPlatform.X64.getName();
        } else {
            platform = ExtensionPlatform.UNKNOWN.getName();
        }

        return platform;
    }

    /**
     * Call this after parsing ends. Each validity and property is pointed back at the new
     * Extension before the lists are handed over.
     */
    public Extension getExtension() {
        Extension ext = new Extension();
        ext.setType(type);
        ext.setName(name);
        ext.setNamespace(partnernmsp);
        ext.setVersion(version);
        ext.setContactInformation(cData);
        ext.setVendor(vendor);
        ext.setDatabaseType(DatabaseType.forName(dbType).getValue());
        for (ExtensionValidity validity : validities) {
            validity.setExtension(ext);
        }

        for (ExtensionProperty property : properties) {
            property.setExtension(ext);
        }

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
        ext.setForceFlag(forceFlag);
        // Support for on demand follows the global setting at the time this is called, not at
        // parse time.
        if (SystemGlobalSetting.isOnDemand()) {
            ext.setSupportOD(true);
        } else {
            ext.setSupportOD(false);
        }
        ext.setSchemaVersion(schemaVersion);
        ext.setXappPkgName(xappPkgName);
        ext.setClientType(clientType);

        ext.setPlatform(initPlatform());
        ext.setAuxiliaryProperties(auxiliaryProperty);
        return ext;
    }
}
