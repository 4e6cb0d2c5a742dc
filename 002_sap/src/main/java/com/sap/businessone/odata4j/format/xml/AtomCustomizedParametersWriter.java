/*
 * Writes a list of function parameters as an XML document with a "parameters" root and one "param"
 * element per parameter, named by its name attribute. A simple value becomes either text or a
 * null-flag attribute. A collection becomes one "element" child per item, and a complex object has
 * its properties written directly inside "param", through the writeProperty and writeProperties
 * helpers inherited from XmlFormatWriter.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.core.OCollection;
import com.sap.businessone.odata4j.core.OComplexObject;
import com.sap.businessone.odata4j.core.OFunctionParameter;
import com.sap.businessone.odata4j.core.OObject;
import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.stax2.QName2;
import com.sap.businessone.odata4j.stax2.XMLFactoryProvider2;
import com.sap.businessone.odata4j.stax2.XMLWriter2;
import com.sap.odataframework.web.http.UriInfo;

import java.io.Writer;
import java.util.List;

public class AtomCustomizedParametersWriter extends XmlFormatWriter implements
        FormatWriter<List<OFunctionParameter>> {

    @Override
    public void write(UriInfo uriInfo, Writer w, List<OFunctionParameter> parameters) {
        XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
        writer.startDocument();
        writer.startElement("parameters");
        // Parameters are written in list order; a value that is none of the three handled kinds
        // produces a "param" element holding only its name.
        for (OFunctionParameter parameter : parameters) {
            writer.startElement("param");
            writer.writeAttribute("name", parameter.getName());

            // simple parameter
            if (parameter.getValue() instanceof OSimpleObject) {
                OSimpleObject<?> simpleValue = (OSimpleObject<?>) parameter.getValue();
                // Only a null inner value gets the null attribute; any other value, including an
                // empty string, is written as text.
                if (simpleValue.getValue() == null) {
                    // write null attribute only when value is null.
                    QName2 nullName = new QName2("m", "null", "m");
                    writer.writeAttribute(nullName, "true");
                } else { // else write text content
                    writer.writeText(parameter.getValue().toString());
                }
            } else if (parameter.getValue() instanceof OCollection) {
                OCollection<?> collection = (OCollection<?>) parameter.getValue();
                // Each item goes directly inside <param> as an <element>.
                for (OObject item : collection) {
                    // Each item is written with its own type, so a complex item passes its
                    // property list and a simple item passes its raw value.
                    writeProperty(writer, "element", item.getType(), item instanceof OComplexObject
                            ? ((OComplexObject) item).getProperties() : ((OSimpleObject<?>) item).getValue(), false, false);
                }
            } else if (parameter.getValue() instanceof OComplexObject) {
                OComplexObject complexObject = (OComplexObject) parameter.getValue();
                // Complex properties are written straight under "param" with no wrapping element
                // of their own.
                writeProperties(writer, complexObject.getProperties());
            }

            writer.endElement("param");
        }
        writer.endElement("paramters");
        writer.endDocument();
    }

    @Override
    public String getContentType() {
        // Declared as Atom XML in UTF-8, whatever encoding the supplied Writer uses.
        return "application/atom+xml;charset=utf-8";
    }

}
