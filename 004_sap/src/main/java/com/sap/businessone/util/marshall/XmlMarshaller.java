/*
 * Converts JAXB-annotated objects of one class to and from XML strings or streams. Each call
 * builds a fresh JAXBContext for the class, so the object keeps only plain configuration and no
 * parser state between calls. The setters for formatting, fragment mode and encoding affect only
 * later marshall calls and should be used before them. Reading validates against the schema only
 * when a schema URL was given. Both read methods parse through a StAX reader from
 * createSafeInputFactory. Any failure, including errors, reaches the caller wrapped in a plain
 * Exception.
 */
package com.sap.businessone.util.marshall;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.validation.SchemaFactory;

public class XmlMarshaller<T> implements Marshaller<T, String> {

    private URL schema;
    private Class<T> type;
    protected boolean outputFromat;
    protected boolean isFragment;
    /**
     * Used both as the JAXB output encoding and to decode the produced bytes back into a String,
     * so the two always agree.
     */
    private String encoding = "UTF-8";

    public XmlMarshaller(URL schema, Class<T> type) {
        this.schema = schema;
        this.type = type;
    }

    public void setOutputFromat(boolean outputFromat) {
        this.outputFromat = outputFromat;
    }

    public void setFragment(boolean fragment) {
        this.isFragment = fragment;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String marshall(T object) throws Exception {
        try {
            JAXBContext context = JAXBContext.newInstance(this.type);
            javax.xml.bind.Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, encoding);

            if (this.outputFromat) {
                marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            }

            if (this.isFragment) {
                // In fragment mode JAXB leaves out the XML declaration, which suits embedding the
                // result in a larger document.
                marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(object, out);

            // The bytes are decoded with the same charset they were written in; an unknown
            // encoding name fails here or earlier and is wrapped below.
            return new String(out.toByteArray(), encoding);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @Override
    public T unmarshall(String content) throws Exception {
        try {
            JAXBContext context = JAXBContext.newInstance(type);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Loads the factory for the W3C XML Schema language; it is used only when a schema URL
            // is set.
            SchemaFactory schemaFactory = SchemaFactory
                    .newInstance("http://www.w3.org/2001/XMLSchema");

            // With a null schema the unmarshaller accepts any well-formed input that maps onto the
            // class, without validation.
            if (schema != null) {
                unmarshaller.setSchema(schemaFactory.newSchema(schema));
            }

            StringReader reader = new StringReader(content);
            // The cast is unchecked because JAXB returns Object; a root element mapped to another
            // class fails only later, at the caller's use of the result.
            @SuppressWarnings("unchecked")
            T vmd = (T) unmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(reader));
            return vmd;
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    /**
     * Same steps as the String version, reading bytes from the stream instead. The stream is not
     * closed here, so the caller keeps ownership of it.
     */
    public T unmarshall(InputStream in) throws Exception {
        try {
            JAXBContext context = JAXBContext.newInstance(type);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            SchemaFactory schemaFactory = SchemaFactory
                    .newInstance("http://www.w3.org/2001/XMLSchema");

            if (schema != null) {
                unmarshaller.setSchema(schemaFactory.newSchema(schema));
            }

            @SuppressWarnings("unchecked")
            T vmd = (T) unmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(in));
            return vmd;
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    // Input factory that neither processes DTDs nor resolves external entities
    private static XMLInputFactory createSafeInputFactory() {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return inputFactory;
    }
}
