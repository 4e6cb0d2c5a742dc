/*
 * Converts between Java objects and XML text with JAXB and writes marshalled objects to files.
 * marshall builds a context for the object's runtime class, applies either the default properties
 * (UTF-8, formatted, not a fragment) or the caller's properties, and decodes the bytes with the
 * chosen encoding. The unmarshall overloads read through a StAX reader from createSafeInputFactory
 * and can validate against a schema URL. Every failure is logged and returned as null instead of
 * being thrown.
 */
package com.sap.businessone.sld.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JAXBHelper {

    private static final Logger logger = LoggerFactory.getLogger(JAXBHelper.class);

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, Object> defaultProperties = new HashMap<String, Object>();

    static {
        defaultProperties.put(Marshaller.JAXB_ENCODING, DEFAULT_ENCODING);
        defaultProperties.put(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        defaultProperties.put(Marshaller.JAXB_FRAGMENT, Boolean.FALSE);
    }

    /**
     * Apply default properties to marshaller.
     */
    private static void applyDefaultProperties(Marshaller marshaller) {
        try {
            for (String key : defaultProperties.keySet()) {
                marshaller.setProperty(key, defaultProperties.get(key));
            }
        } catch (PropertyException e) {
            logger.error("Invalid property", e);
        }
    }

    /**
     * Creates a StAX factory that neither resolves external entities nor processes DTDs.
     */
    private static XMLInputFactory createSafeInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return factory;
    }

    public static <T> String marshall(T object) {
        return marshall(object, null);
    }

    /**
     * Null or empty props mean the defaults are used. Given props replace the defaults entirely,
     * and strEncoding switches only when props names an encoding, so the bytes are decoded with
     * that encoding or UTF-8 otherwise.
     */
    private static <T> String marshall(T object, Map<String, Object> props) {

        Assert.notNull(object);

        String strEncoding = (String) defaultProperties.get(Marshaller.JAXB_ENCODING);
        try {
            // A new JAXBContext is built on every call.
            JAXBContext context = JAXBContext.newInstance(object.getClass());
            Marshaller marshaller = context.createMarshaller();
            if (null == props || props.isEmpty()) {
                applyDefaultProperties(marshaller);
            } else {
                for (String key : props.keySet()) {
                    if (logger.isInfoEnabled()) {
                        logger.info(props.toString());
                    }
                    marshaller.setProperty(key, props.get(key));
                }
                if (null != props.get(Marshaller.JAXB_ENCODING)) {
                    strEncoding = (String) props.get(Marshaller.JAXB_ENCODING);
                }
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(object, out);

            return new String(out.toByteArray(), strEncoding);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Parses a stream without schema validation. Any Throwable, errors included, is logged and
     * gives null.
     */
    public static <T> T unmarshall(InputStream inputStream, Class<T> cls) {
        Assert.notNull(inputStream);
        try {
            JAXBContext context = JAXBContext.newInstance(cls);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            return (T) unmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(inputStream));
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }


    public static <T> T unmarshall(String content, Class<T> object) {
        return unmarshall(content, object, null);
    }


    /**
     * schemaPath must be a URL string because it goes through new URL; a null path skips
     * validation. When a schema is set, content that does not conform fails and gives null.
     */
    public static <T> T unmarshall(String content, Class<T> object, String schemaPath) {
        try {
        	
            JAXBContext context = JAXBContext.newInstance(object);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI); 
            if(schemaPath != null) {
            	URL srcURL = new URL(schemaPath);
            	unmarshaller.setSchema(schemaFactory.newSchema(srcURL));
            }
            StringReader reader =new StringReader(content);
            T result = (T)unmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(reader));

            return result;
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Creates the file if it is missing and overwrites any existing content. An IOException is
     * logged, and the writer is closed through StreamUtils in every case.
     */
    public static <T> void write2XMLFile(T object, String fileWithPath) {

        FileWriter fwriter = null;
        try {
            String targetXMLConfig = marshall(object);
            File targetFile = new File(fileWithPath);
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            fwriter = new FileWriter(targetFile);
            fwriter.write(targetXMLConfig);
            fwriter.flush();
        } catch (IOException e) {
            logger.error(String.format("Error on writing to %s", fileWithPath), e);
        } finally {
            StreamUtils.close(fwriter);
        }
    }

}
