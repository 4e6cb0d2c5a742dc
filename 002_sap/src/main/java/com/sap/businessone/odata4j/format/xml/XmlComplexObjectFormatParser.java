/*
 * Parses an XML body into one OComplexObject of the EdmComplexType held in settings.parseType.
 * parse finds the first element named settings.entitySetName, or failing that the "d:"-prefixed
 * name, and remembers which form matched so that property elements are looked up with the same
 * prefix. It walks the complex type's declared properties rather than the document's children.
 * Each property element found is converted by getParameterValue, which classifies the declared
 * type and recurses into the nested complex and collection readers.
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

public class XmlComplexObjectFormatParser extends XmlFormatParser implements
        FormatParser<OComplexObject> {

    private static Logger logger = LoggerFactory.getLogger(XmlPropertyFormatParser.class);

    /**
     * Provides parseType, which must be an EdmComplexType, and entitySetName, the tag of the
     * element that holds the properties.
     */
    private Settings settings;

    public XmlComplexObjectFormatParser(Settings settings) {
        this.settings = settings;
    }

    @Override
    public OComplexObject parse(Reader reader) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The cast runs outside the try, so a parseType of another kind throws ClassCastException
        // directly to the caller.
        EdmComplexType complexType = (EdmComplexType) this.settings.parseType;
        List<OProperty<?>> properties = new ArrayList<>();
        // Set only when the unprefixed root is missing; from then on every top-level property tag
        // is expected in the "d:" form.
        boolean hasPrefix = false;
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(reader));
            NodeList params = document.getElementsByTagName(this.settings.entitySetName);
            if (params == null || params.getLength() == 0) {
                params = document.getElementsByTagName("d:" + this.settings.entitySetName);
                hasPrefix = true;
            }
            // When neither form of the root exists, the result is null, not an empty complex
            // object.
            if (params == null || params.getLength() == 0) {
                return null;
            }
            // Properties come out in the type's declared order whatever their order in the XML,
            // and declared properties with no matching element are left out.
            for (EdmProperty property : complexType.getProperties()) {
                Node child = this.findChild(params.item(0), this.getTagName(property.getName(), hasPrefix));
                if (child == null) {
                    continue;
                }
                // An empty property element yields null here and is skipped, so at this top level
                // the property is omitted rather than added as null.
                OProperty<?> op = this.getParameterValue(property, child.getChildNodes());
                if (op == null) {
                    continue;
                }
                properties.add(op);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e);
        }
        // Built from settings.parseType again, which is the same object as complexType above.
        return OComplexObjects.create((EdmComplexType) this.settings.parseType, properties);
    }

    /**
     * With hasPrefix set, "Name" becomes "d:Name"; otherwise the property name is used unchanged.
     */
    private String getTagName(String propName, boolean hasPrefix) {
        if (hasPrefix) {
            return "d:" + propName;
        }
        return propName;
    }

    /**
     * Searches only direct children and compares whole node names, prefix included; the first
     * match wins and deeper descendants are never examined.
     */
    private Node findChild(Node parent, String tagName) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(tagName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The type code is set first from the declared type's exact class: complex is 2, a collection
     * of exactly EdmSimpleType items is 3, any other collection is 4, and everything else is 1.
     * Empty child lists give null before any reader runs, which is what lets getSimpleValue read
     * item(0) unchecked.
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

    /**
     * The text of the first child is parsed with the simple type found by the property's fully
     * qualified type name.
     */
    private OProperty<?> getSimpleValue(EdmProperty parentProperty, NodeList childNodes) {
        // TODO assume child nodes just have 1 node which is Text node, then we can get its
        // nodeValue directly.
        String value = childNodes.item(0).getNodeValue();
        // cast to specific Java class
        return OProperties.parseSimple(parentProperty.getName(), EdmSimpleType.getSimple(parentProperty.getType()
                .getFullyQualifiedTypeName()), value);
    }

    // Each "element" child becomes one simple value of the item type, kept in document order.
    private OCollection<?> getSimpleCollectionValue(EdmProperty parentProperty, NodeList nodes) {
        EdmCollectionType collectionType = (EdmCollectionType) parentProperty.getType();
        OCollection.Builder<OSimpleObject<?>> builder = OCollections.newBuilder(collectionType);

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().endsWith("element")) {
                NodeList childNodes = n.getChildNodes();
                // An empty item element such as "<d:element/>" has no children and is parsed from
                // "".
                String value = childNodes.getLength() == 0 ? "" : childNodes.item(0).getNodeValue();
                builder.add(OSimpleObjects.parse((EdmSimpleType<?>) collectionType.getItemType(), value));
            }
        }
        return builder.build();
    }

    /**
     * Items are selected by names ending in "element", and each becomes a complex object of the
     * collection's item type, in document order.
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
     * Nested properties are matched by local name with any prefix, unlike the top level, which
     * requires the exact prefix form chosen by hasPrefix. An empty nested element adds a null
     * entry to the list.
     */
    private OComplexObject getComplexTypeValue(EdmType edmType, NodeList nodes) {
        EdmComplexType complexType = (EdmComplexType) edmType;
        List<OProperty<?>> properties = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getNodeName();
                // A prefixed name such as "d:City" is reduced to "City" before the lookup.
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
