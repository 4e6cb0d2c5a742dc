/*
 * Serializes a complex-typed object response to XML. write opens a stream writer over the caller's
 * Writer, wraps the object's properties in one root element named after the response, and then
 * closes the document. The root element carries the d and m namespace declarations and an m:type
 * attribute holding the object's fully qualified type name. The inherited writeProperties fills in
 * the child elements.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.producer.ComplexObjectResponse;
import com.sap.businessone.odata4j.stax2.QName2;
import com.sap.businessone.odata4j.stax2.XMLFactoryProvider2;
import com.sap.businessone.odata4j.stax2.XMLWriter2;
import com.sap.odataframework.web.http.UriInfo;

import java.io.Writer;
import java.util.List;

public class XmlComplexObjectFormatWriter extends XmlFormatWriter implements FormatWriter<ComplexObjectResponse> {

  @Override
  public void write(UriInfo uriInfo, Writer w, ComplexObjectResponse target) {
    XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    writer.startDocument();

    writeComplexType(writer, target.getObject().getProperties(), target.getResponseName(),
        target.getObject().getType().getFullyQualifiedTypeName());

    writer.endDocument();
  }

  private void writeComplexType(XMLWriter2 writer, List<OProperty<?>> properties, String name,
      String fullyQualifiedTypeName) {

    QName2 qname = new QName2("http://schemas.microsoft.com/ado/2007/08/dataservices", name, "d");
    writer.startElement(qname);
    writer.writeNamespace("d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
    writer.writeNamespace("m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");

    QName2 type = new QName2("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "type", "m");
    writer.writeAttribute(type, fullyQualifiedTypeName);

    // The namespace declarations and the type attribute must be written before writeProperties, so
    // that they land on the still-open root start tag rather than after child content.
    writeProperties(writer, properties);

    writer.endElement(name);
  }

  @Override
  public String getContentType() {
    return "application/xml;charset=utf-8";
  }
}
