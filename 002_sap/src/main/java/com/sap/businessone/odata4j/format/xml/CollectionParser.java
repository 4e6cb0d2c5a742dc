/*
 * Parses an XML body into an OCollection whose EdmCollectionType comes from settings.parseType.
 * parse finds the first element named settings.entitySetName, or the same name with the literal
 * "d:" prefix, and reads its element children as items. Simple items become OSimpleObjects, and
 * complex items become OComplexObjects built property by property. Nested property values are read
 * by getParameterValue, which classifies the declared EdmType and recurses through the complex and
 * collection readers, so the whole tree is returned as OProperty and OCollection objects rather
 * than plain Java values.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.core.OCollection;
import com.sap.businessone.odata4j.core.OCollections;
import com.sap.businessone.odata4j.core.OComplexObject;
import com.sap.businessone.odata4j.core.OComplexObjects;
import com.sap.businessone.odata4j.core.OProperties;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.core.OSimpleObjects;
import com.sap.businessone.odata4j.edm.EdmCollectionType;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CollectionParser extends XmlFormatParser implements FormatParser<OCollection<?>> {

    private static Logger logger = LoggerFactory.getLogger(XmlPropertyFormatParser.class);

    /**
     * Provides parseType, which must be an EdmCollectionType, and entitySetName, the tag that
     * wraps the items.
     */
    private Settings settings;

    public CollectionParser(Settings settings) {
        this.settings = settings;
    }

    @Override
    public OCollection<?> parse(Reader reader) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The cast happens before the try, so a parseType that is not a collection type throws
        // ClassCastException without being wrapped or logged.
        EdmCollectionType collectionType = (EdmCollectionType) this.settings.parseType;
        EdmType itemType = collectionType.getItemType();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(reader));
            // The unprefixed name is tried first. If neither form is present, item(0) below
            // returns null, and the resulting exception reaches the caller wrapped in a
            // RuntimeException.
            NodeList params = document.getElementsByTagName(this.settings.entitySetName);
            if (params == null || params.getLength() == 0) {
                params = document.getElementsByTagName("d:" + this.settings.entitySetName);
            }
            // simple type/complex type
            if (itemType.getClass() == EdmSimpleType.class) {
                // getClass() == is an exact match, so an item type whose runtime class is a
                // subclass matches neither test.
                return this.getSimpleCollectionValue(collectionType, params.item(0).getChildNodes());
            }
            if (itemType.getClass() == EdmComplexType.class) {
                return this
                        .getComplexTypeCollectionValue(collectionType, params.item(0).getChildNodes());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e);
        }
        // Reached when the item type's class is neither exactly EdmSimpleType nor exactly
        // EdmComplexType.
        return null;
    }

    /**
     * An empty element has no child node and is parsed from "", so the item type's parser decides
     * what an empty item means.
     */
    @SuppressWarnings("rawtypes")
    private OSimpleObject<?> getSimpleValue(EdmType itemType, NodeList childNodes) {
        // TODO assume child nodes just have 1 node which is Text node, then we can get its
        // nodeValue directly.
        String value = childNodes.getLength() == 0 ? "" : childNodes.item(0).getNodeValue();
        // cast to specific Java class
        return OSimpleObjects.parse((EdmSimpleType) itemType, value);
    }

    /**
     * The name test is endsWith, so "element", "d:element" and any other name ending in "element"
     * are accepted; items keep document order.
     */
    private OCollection<OSimpleObject<?>> getSimpleCollectionValue(EdmCollectionType collectionType,
            NodeList nodes) {
        OCollection.Builder<OSimpleObject<?>> builder = OCollections.newBuilder(collectionType);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().endsWith("element")) {
                NodeList childNodes = n.getChildNodes();
                builder.add(this.getSimpleValue(collectionType.getItemType(), childNodes));
            }
        }

        return builder.build();
    }

    /**
     * Unlike the overload above, this reads item(0) without a length check; its only caller
     * returns early when there are no child nodes. The simple type is looked up by the property's
     * fully qualified type name.
     */
    private OProperty<?> getSimpleValue(EdmProperty parentProperty, NodeList childNodes) {
        // TODO assume child nodes just have 1 node which is Text node, then we can get its
        // nodeValue directly.
        String value = childNodes.item(0).getNodeValue();
        // cast to specific Java class
        return OProperties.parseSimple(parentProperty.getName(), EdmSimpleType.getSimple(parentProperty.getType()
                .getFullyQualifiedTypeName()), value);
    }

    /**
     * The type code is set first from the declared type's exact class: complex is 2, a collection
     * of exactly EdmSimpleType items is 3, any other collection is 4, and everything else is 1.
     * For example, a property declared as a collection of a simple type takes code 3 and is
     * wrapped by OProperties.collection.
     */
    private OProperty<?> getParameterValue(EdmProperty parentProperty, NodeList childNodes) {
        int type = 1; // 1 simple, 2 complex, 3 simple collection, 4 is collection
        if (parentProperty.getType().getClass() == EdmComplexType.class) {
            type = 2;
        } else if (parentProperty.getType().getClass() == EdmCollectionType.class) {
            EdmCollectionType collectionType = (EdmCollectionType) parentProperty.getType();
            if (collectionType.getItemType().getClass() == EdmSimpleType.class) {
                type = 3; // simple collection type parameter
            } else {
                type = 4; // complex type collection parameter
            }
        }

        // An element with no children, such as an empty tag, gives null for every type code;
        // getComplexTypeValue adds that null to its property list as it is.
        if (childNodes == null || childNodes.getLength() == 0) {
            return null;
        }

        if (type == 1) {
            // simple type parameter
            return this.getSimpleValue(parentProperty, childNodes);
        }
        if (type == 2) {
            // complex type parameter.
            return OProperties.complex(parentProperty.getName(),
                    (EdmComplexType) parentProperty.getType(),
                    this.getComplexTypeValue(parentProperty.getType(), childNodes).getProperties());
        }
        if (type == 3) {
            return OProperties.collection(parentProperty.getName(),
                    (EdmCollectionType) parentProperty.getType(),
                    this.getSimpleCollectionValue(parentProperty, childNodes));
        }

        if (type == 4) {
            // complex type collection parameter
            return OProperties.collection(parentProperty.getName(),
                    (EdmCollectionType) parentProperty.getType(),
                    this.getComplexTypeCollectionValue(parentProperty.getType(), childNodes));
        }
        return null;
    }

    // Each "element" child becomes one simple value of the item type, kept in document order.
    private OCollection<?> getSimpleCollectionValue(EdmProperty parentProperty, NodeList nodes) {
        EdmCollectionType collectionType = (EdmCollectionType) parentProperty.getType();
        // The builder is typed by the property's own collection type, so nested collections carry
        // their declared type, not the top-level one.
        OCollection.Builder<OSimpleObject<?>> builder = OCollections.newBuilder(collectionType);

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().endsWith("element")) {
                NodeList childNodes = n.getChildNodes();
                builder.add(this.getSimpleValue(collectionType.getItemType(), childNodes));
            }
        }
        return builder.build();
    }

    /**
     * Uses the same endsWith("element") filter as the simple reader, and each matching element
     * becomes one complex object of the collection's item type.
     */
    private OCollection<?> getComplexTypeCollectionValue(EdmType edmType, NodeList nodes) {

        EdmCollectionType collectionType = (EdmCollectionType) edmType;
        OCollection.Builder<OComplexObject> builder = OCollections.newBuilder(collectionType);

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().endsWith("element")) {
                NodeList childNodes = n.getChildNodes();
                OComplexObject value =
                        this.getComplexTypeValue(collectionType.getItemType(), childNodes);
                builder.add(value);
            }
        }
        return builder.build();
    }

    /**
     * Properties are collected in document order, and elements with no matching declared property
     * are skipped. Declared properties missing from the XML are simply absent, and a repeated
     * element adds a second property with the same name.
     */
    private OComplexObject getComplexTypeValue(EdmType edmType, NodeList nodes) {
        EdmComplexType complexType = (EdmComplexType) edmType;
        List<OProperty<?>> properties = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getNodeName();
                // Only the local part is kept, so "d:Street" is looked up as "Street".
                if (name.indexOf(':') > 0) {
                    name = name.split(":")[1];
                }
                EdmProperty prop = complexType.findProperty(name);
                if (prop == null) {
                    continue;
                }
                properties.add(this.getParameterValue(prop, n.getChildNodes()));
            }
        }
        return OComplexObjects.create(complexType, properties);
    }
}
