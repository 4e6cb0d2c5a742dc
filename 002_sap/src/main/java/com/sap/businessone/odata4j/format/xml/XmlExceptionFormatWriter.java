/*
 * Renders an error message object as an XML error document: an error root in the metadata
 * namespace holding code and message elements, with the message tagged xml:lang en-US. The
 * constructor reads the odata4j.error.stack property from the shared OData properties. When that
 * property is true, write also emits an innererror block repeating the message and a fixed
 * exception type name. A null code or message is written as empty text.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.config.ErrorMessage;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.stax2.QName2;
import com.sap.businessone.odata4j.stax2.XMLFactoryProvider2;
import com.sap.businessone.odata4j.stax2.XMLWriter2;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.sbo.common.config.PropertiesResources;

import java.io.Writer;

public class XmlExceptionFormatWriter implements FormatWriter<ErrorMessage> {
  private boolean isShowDebugLog = false;
  private PropertiesResources prop = WebContext.getODataProperties();

  public XmlExceptionFormatWriter() {
  	// Field initializers run before this body, so prop is already set here. The flag is read only
  	// once, so a later change to the property does not affect an existing instance.
  	isShowDebugLog = prop.getBoolean("odata4j.error.stack");
  }

  @Override
  	public void write(UriInfo uriInfo, Writer w, ErrorMessage e) {

    XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    writer.startDocument();

    QName2 error = new QName2("error");
    writer.startElement(error, "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
    writer.startElement("code");
    writer.writeText(e.getErrorCode() == null ? "" : e.getErrorCode().toString());
    writer.endElement("code");
    writer.startElement("message");
    // The same lang name is reused for the inner message, so both message elements carry an
    // identical en-US attribute.
    QName2 lang = new QName2("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "lang", "xml");
    writer.writeAttribute(lang, "en-US");
    writer.writeText(e.getMessage() == null ? "" : e.getMessage());
    writer.endElement("message");
    if (isShowDebugLog) {
      writer.startElement("innererror");
      writer.startElement("message");
      writer.writeAttribute(lang, "en-US");
      String message = e.getMessage();
      if (message == null) {
        message = "";
      }
      writer.writeText(message);
      writer.endElement("message");
      writer.startElement("type");
      writer.writeText("com.sap.businessone.odata4j.enhance.ODataServiceException");
      writer.endElement("type");
      writer.endElement("stacktrace");
      writer.endElement("innererror");
    }
    writer.endDocument();
  }

  @Override
  public String getContentType() {
    return "application/atom+xml;charset=utf-8";
  }
}
