/*
 * Helpers for extension records: converting between booleans and "Y"/"N" flags, recognising
 * extensions from vendor "SAP" and two listed integrated ones, and turning a property list into a
 * small XML string and back again.
 */
package com.sap.businessone.extension;

import com.sap.businessone.sld.businessmodel.Property;
import com.sap.businessone.sld.model.Extension;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionUtils {
    /**
     * Entries are namespace and name joined by a dot, the same form isIntegeratedExtension builds.
     */
    private static final ArrayList<String> integratedExtensions = new ArrayList<String>(2);
    
    static {
        integratedExtensions.add("XLR.XLReporter");
        integratedExtensions.add("SAP.SBOScript");
    }
    
    public static boolean toBoolean(final String value) {
        // Only exactly "Y" is true; "y", "N" and null are false.
        return StringUtils.equals(value, "Y");
    }
    
    public static String toString(final boolean value) {
        return value ? "Y" : "N";
    }
    
    public static boolean isSAPExtension(final Extension extension) {
        return StringUtils.equals(extension.getVendor(), "SAP");
    }

    public static boolean isIntegeratedExtension(final Extension extension) {
        if (isSAPExtension(extension)) {
            // Example: namespace "SAP" and name "SBOScript" give "SAP.SBOScript", which is listed;
            // an extension from any other vendor is never integrated, whatever its name.
            final String extensionFullName = extension.getNamespace() + "." + extension.getName();
            return integratedExtensions.contains(extensionFullName);
        }
        return false;
    }

    public static String serializeExtProperties(final List<Property> properties)
    {
    	// An empty list gives an empty string, not an empty properties element.
    	if (properties.size() <= 0)
    		return "";

        String format = "<%s name=\"%s\">%s</%s>";
        StringBuilder serializedProperties = new StringBuilder();
        for (Property property : properties) {
        	// Names and values are XML-escaped, so a value "a<b" is written as "a&lt;b", and the
        	// result looks like <properties><property name="k">v</property></properties>.
        	String serializedProperty = String.format(format, "property",
        			StringEscapeUtils.escapeXml(property.getName()),
        			StringEscapeUtils.escapeXml(property.getValue()), "property");
        	serializedProperties.append(serializedProperty);
        }
        return String.format("<%s>%s</%s>", "properties", serializedProperties.toString(), "properties");
    }
    
    public static List<Property> unserializeExtProperties(final String properties)
    {
    	List<Property> props = new ArrayList<Property>();
    	try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Documents with a DOCTYPE declaration are rejected.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The string is turned into bytes with the platform default charset.
			Document doc = db.parse(new ByteArrayInputStream(properties.getBytes()));
			if (doc.hasChildNodes()) {
				// the property elements are the children of the root element
				NodeList nodes = doc.getDocumentElement().getChildNodes();
				for (int i=0; i<nodes.getLength(); i++) {
					Node node = nodes.item(i);
					NamedNodeMap attrs = node.getAttributes();
					// Every child must be an element with a name attribute; anything else, such as
					// whitespace text between elements, throws, and the catch then ends the loop.
					String propKey = attrs.getNamedItem("name").getNodeValue();
					String propValue = node.getTextContent();
					Property prop = new Property();
					prop.setName(propKey);
					prop.setValue(propValue);
					props.add(prop);
				}
			}
		} catch (Exception e) {
		}
    	// Malformed input therefore yields the properties read before the failure, possibly none,
    	// rather than an error.
    	return props;
    }
}
