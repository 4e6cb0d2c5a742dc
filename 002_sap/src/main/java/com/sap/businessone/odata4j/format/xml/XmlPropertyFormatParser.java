/*
 * Parses an XML document holding a single simple property value into a typed object, using the
 * element name and EDM type from the Settings given at construction. parse builds a DOM with
 * external entities and DOCTYPE declarations disabled. It looks up elements named
 * settings.entitySetName, falling back to the d-prefixed name, and converts the text of the first
 * match. Failures are logged and rethrown wrapped in a RuntimeException; a document with no match
 * returns null.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.core.OSimpleObjects;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlPropertyFormatParser extends XmlFormatParser implements FormatParser<OSimpleObject<?>> {
  private static Logger logger = LoggerFactory.getLogger(XmlPropertyFormatParser.class);

  private Settings settings;

  public XmlPropertyFormatParser(Settings settings) {
    this.settings = settings;
  }

  @Override
  public OSimpleObject<?> parse(Reader reader) {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

      DocumentBuilder db = dbf.newDocumentBuilder();

      Document document = db.parse(new InputSource(reader));
      NodeList params = null;

      params = document.getElementsByTagName(settings.entitySetName);
      // With a default, non-namespace-aware factory, tag names are matched literally. For example,
      // with entitySetName "Price", <d:Price>10</d:Price> misses the first lookup and matches the
      // second.
      if (params.getLength() == 0) {
        params = document.getElementsByTagName("d:" + settings.entitySetName);
      }

      if (params == null) {
        return null;
      }
      // The body returns on its first pass, so only the first matching element is converted and
      // any later matches are ignored.
      for (int i = 0; i < params.getLength(); i++) {
        Node n = params.item(i);
        NodeList childNodes = n.getChildNodes();
        // The value is taken from the element's first child node, normally its text; an empty element yields "".
        String value = childNodes.getLength() == 0 ? "" : childNodes.item(0).getNodeValue();
        return OSimpleObjects.parse((EdmSimpleType<?>) settings.parseType, value);
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
      throw new RuntimeException(e);
    }
    return null;
  }
}
