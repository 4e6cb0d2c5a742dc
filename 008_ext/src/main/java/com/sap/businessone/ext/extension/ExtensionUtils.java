/*
 * Helpers that convert between booleans and "Y"/"N" flags, tell whether an extension is one of the
 * vendor's built-in ones, and turn a list of Property objects into a small XML string and back.
 * serializeExtProperties writes elements with no whitespace between them, which is the shape
 * unserializeExtProperties expects when it reads the root's children back.
 */
package com.sap.businessone.ext.extension;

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
	 * Full names in namespace.name form that isIntegeratedExtension checks against.
	 */
	private static final ArrayList<String> integratedExtensions = new ArrayList<>(2);

	static {
		integratedExtensions.add("XLR.XLReporter");
		integratedExtensions.add("SAP.SBOScript");
	}

	/**
	 * Only the exact text "Y" is true; null, "y" and anything else give false.
	 */
	public static boolean toBoolean(String value) {
		return StringUtils.equals(value, "Y");
	}

	public static String toString(boolean value) {
		return value ? "Y" : "N";
	}

	public static boolean isSAPExtension(Extension extension) {
		return StringUtils.equals(extension.getVendor(), "SAP");
	}

	/**
	 * Both tests must hold: the vendor is exactly "SAP" and the namespace plus name match a listed
	 * entry.
	 */
	public static boolean isIntegeratedExtension(Extension extension) {
		if (isSAPExtension(extension)) {
			String extensionFullName = extension.getNamespace() + "."
					+ extension.getName();
			return integratedExtensions.contains(extensionFullName);
		}
		return false;
	}

	/**
	 * An empty list gives "" rather than an empty element. Example: name a, value x<y gives
	 * <properties><property name="a">x&lt;y</property></properties>.
	 */
	public static String serializeExtProperties(List<Property> properties) {
		if (properties.size() > 0) {
			String format = "<%s name=\"%s\">%s</%s>";
			StringBuilder serializedProperties = new StringBuilder();
			for (Property property : properties) {
				// escape names and values so they cannot alter the XML structure
				String serializedProperty = String.format(format, "property",
						StringEscapeUtils.escapeXml(property.getName()),
						StringEscapeUtils.escapeXml(property.getValue()), "property");
				serializedProperties.append(serializedProperty);
			}
			return String.format("<%s>%s</%s>", "properties",
					serializedProperties.toString(), "properties");
		} else {
			return "";
		}
	}

	/**
	 * Returns the properties read before any error, because every exception is caught below; null
	 * or empty input therefore gives an empty list.
	 */
	public static List<Property> unserializeExtProperties(String properties) {
		List<Property> props = new ArrayList<>();
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to prevent external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes uses the platform default charset.
			Document doc = db.parse(new ByteArrayInputStream(properties
					.getBytes()));

			if (doc.hasChildNodes()) {
				// Each child of the root is read as a property element. A child with no
				// attributes, such as a whitespace text node, raises an exception that ends the
				// loop and keeps the properties read up to that point.
				NodeList nodes = doc.getDocumentElement().getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					NamedNodeMap attrs = node.getAttributes();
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
		return props;
	}
}
