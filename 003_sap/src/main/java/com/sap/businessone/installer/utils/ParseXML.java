/*
 * Reads and edits XML files in place through DOM. Each public method parses the whole file and
 * reads or changes attributes, text or elements, and the editing methods then write the entire
 * document back to the same path. Failures are logged with the caller's LoggingContext instead of
 * thrown. When parsing fails, the methods return null or do nothing, so the file is left
 * untouched.
 */
package com.sap.businessone.installer.utils;

import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ParseXML {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(ParseXML.class);

    private ParseXML() {
        throw new UnsupportedOperationException();
    }

    private static Document parse(String xmlFile, LoggingContext context) {
        try {
            // External entities are not resolved while parsing
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            // Returns null on failure; a missing file is logged at INFO and every other problem at
            // SEVERE.
            return factory.newDocumentBuilder().parse(xmlFile);
        } catch (FileNotFoundException e) {
            LOGGER.log(context, Level.INFO, xmlFile + " doesn't exist!");
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            LOGGER.log(context, Level.SEVERE, ex.getMessage(), ex);
        }

        return null;
    }

    private static void transform(Document document, String xmlFile, LoggingContext context) {
        try {
            // A default Transformer copies the DOM unchanged over the file's previous content.
            // Failures are only logged, so callers cannot tell whether the write happened.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(xmlFile);
            transformer.transform(source, result);
        } catch (TransformerFactoryConfigurationError | TransformerException ex) {
            LOGGER.log(context, Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static String parseXmlFile(LoggingContext context, String xmlFile, String tag, String attribute) {
        Document document = parse(xmlFile, context);
        if (document == null) {
            return null;
        }

        String result = null;
        // Searches the descendants of the root in document order but not the root itself. The loop
        // ends at the first element that has the attribute, and null means no element has it.
        NodeList nodelist = document.getDocumentElement().getElementsByTagName(tag);
        for (int index = 0; result == null && index < nodelist.getLength(); index++) {
            Node ndElement = nodelist.item(index);
            Node ndAttribute = ndElement.getAttributes().getNamedItem(attribute);
            if (ndAttribute != null) {
                result = ndAttribute.getNodeValue();
            }
        }

        return result;
    }

    public static void storeXmlValue(LoggingContext context, String xmlFile, String tag, String atribute, String value) {
        Document document = parse(xmlFile, context);
        if (document == null) {
            return;
        }

        NodeList nodelist = document.getDocumentElement().getElementsByTagName(tag);
        // Every matching element gets the new value, not just the first, and the file is rewritten
        // even when nothing matched.
        for (int index = 0; index < nodelist.getLength(); index++) {
            Node ndElement = nodelist.item(index);
            Node ndAttribute = ndElement.getAttributes().getNamedItem(atribute);
            if (ndAttribute != null) {
                ndAttribute.setNodeValue(value);
            }
        }

        transform(document, xmlFile, context);
    }

    public static void storeXmlTag(LoggingContext context, String xmlFile, String tag, String value) {
        Document document = parse(xmlFile, context);
        if (document == null) {
            return;
        }

        Element element = document.createElement(tag);
        element.setTextContent(value);
        // The new element is always appended as the last child of the root, even when an element
        // with this tag already exists.
        document.getDocumentElement().appendChild(element);

        transform(document, xmlFile, context);
    }

    public static void storeXmlChildTag(LoggingContext context, String xmlFile, String parentTag, String attributeToSpecifyParentTag, String tagToBeChanged, String value) {
        Document document = parse(xmlFile, context);
        if (document == null) {
            return;
        }

        // Unlike the other methods, this search includes the root element itself.
        NodeList nodes = document.getElementsByTagName(parentTag);

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            for (int j = 0; j < node.getAttributes().getLength(); j++) {
                Node attribute = node.getAttributes().item(j);
                // A parent qualifies when any of its attribute values equals the given text,
                // whatever the attribute's name.
                if (attribute.getTextContent().equals(attributeToSpecifyParentTag)) {
                    for (int k = 0; k < node.getChildNodes().getLength(); k++) {
                        // Only direct children are checked, not deeper descendants.
                        Node child = node.getChildNodes().item(k);
                        // Writes into the first child, usually its text node, or into the element
                        // itself when it has no children, so <Port>30015</Port> becomes
                        // <Port>30013</Port>.
                        if (child.getNodeName().equals(tagToBeChanged)) {
                            (child.getFirstChild() != null ? child.getFirstChild() : child).setTextContent(value);
                        }
                    }
                }
            }
        }

        transform(document, xmlFile, context);
    }

}
