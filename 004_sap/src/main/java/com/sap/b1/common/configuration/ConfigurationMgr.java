/*
 * Keeps one process-wide map, filled by addConfiguration and read by getString and getInt, keyed
 * as section/field. For the example above, the key is ETL/minutesToInterruptInitETL with value 5.
 * The map is concurrent, so reads may run while another thread adds a file. All values are stored
 * as text, and getInt parses on every call.
 */
package com.sap.b1.common.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Shared store of configuration values read from XML files. Each element below the root is a
 * section, each element below a section a value, for example
 * {@code <config><ETL><minutesToInterruptInitETL>5</minutesToInterruptInitETL></ETL></config>}.
 * A file added later replaces the values it repeats.
 */
public class ConfigurationMgr {
	/**
	 * The instance is created eagerly with the class, so getInstance needs no locking.
	 */
	private static final ConfigurationMgr instance = new ConfigurationMgr();

	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	private ConfigurationMgr() {
	}

	public static ConfigurationMgr getInstance() {
		return instance;
	}

	/**
	 * Reads all sections of the XML document; the stream is closed afterwards.
	 */
	public void addConfiguration(InputStream in) throws ConfigurationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing is on and any DOCTYPE is rejected, so a document that has one
			// fails as a SAXException and becomes a ConfigurationException.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The whole document is parsed before any value is stored, so a malformed one leaves
			// the map unchanged. The root element's own name is never checked.
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			for (Element section : childElements(root)) {
				for (Element field : childElements(section)) {
					// Text is trimmed, so 5 padded with spaces or newlines is stored as 5. A field
					// repeated in one file keeps its last value, the text of nested elements is
					// joined by getTextContent, and attributes are ignored.
					values.put(key(section.getTagName(), field.getTagName()), field.getTextContent().trim());
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ConfigurationException("Cannot read configuration", e);
		} finally {
			// The stream is closed on every path and a failing close is ignored, so callers need
			// not close it themselves.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public String getString(String section, String field) throws ConfigurationException {
		String value = values.get(key(section, field));
		// An empty element is stored as empty text and passes this check; only a key that was
		// never read throws.
		if (value == null) {
			throw new ConfigurationException(String.format("No value for [%s] in section [%s]", field, section));
		}
		return value;
	}

	public int getInt(String section, String field) throws ConfigurationException {
		String value = getString(section, field);
		try {
			// Only plain integers pass: 5 gives 5, while 5.0 or an empty value throws
			// ConfigurationException with the parse error as cause.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException(String.format("Value [%s] of [%s] is no integer", value, field), e);
		}
	}

	private static String key(String section, String field) {
		// Tag names cannot contain a slash, so distinct section and field pairs never share a key.
		return section + "/" + field;
	}

	/**
	 * Keeps only element children, skipping text, comments and whitespace between tags.
	 */
	private static java.util.List<Element> childElements(Element parent) {
		java.util.List<Element> elements = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}
}
