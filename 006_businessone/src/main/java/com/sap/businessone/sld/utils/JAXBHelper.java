/*
 * Converts between Java objects and XML text through JAXB, building a new JAXBContext from the
 * class on every call. Marshalling renders into a byte buffer and decodes it with the same
 * encoding the marshaller used. Unmarshalling reads through a StAX reader with DTDs and external
 * entities disabled, and can validate against a schema. write2XMLFile chains marshall into a UTF-8
 * file write. Every failure is logged and turned into a null result or an early return rather than
 * an exception, so callers must test for null.
 */
package com.sap.businessone.sld.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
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
	private final static Logger logger = LoggerFactory
			.getLogger(JAXBHelper.class);
	
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Shared and filled once by the static block, then only read; it supplies UTF-8 encoding,
	 * indented output and a full document rather than a fragment.
	 */
	private static final Map<String, Object> defaultProperties = new HashMap<String, Object>();
	
	static {
		defaultProperties.put(Marshaller.JAXB_ENCODING, DEFAULT_ENCODING);
		defaultProperties.put(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		defaultProperties.put(Marshaller.JAXB_FRAGMENT, Boolean.FALSE);
	}
	
	private static void applyDefaultProperties(Marshaller marshaller) {
		// The try wraps the whole loop, so the first rejected property ends the loop and later
		// keys stay unset; the error is only logged.
		try {
			for (String key : defaultProperties.keySet()) {
				marshaller.setProperty(key, defaultProperties.get(key));
			}
		} catch (PropertyException e) {
			logger.error("Invalid property", e);
		}
	}

	public static <T> String  marshall(T object) {
		// Passing null props makes the private overload apply the defaults.
		return marshall(object, null);
	}
	
	private static <T> String marshall (
			T object, Map<String, Object> props) {
		AssertUtils.notNull(object);
		String strEncoding = (String) defaultProperties
				.get(Marshaller.JAXB_ENCODING);
		try {
			JAXBContext context = JAXBContext.newInstance(object.getClass());
			Marshaller marshaller = context.createMarshaller();
			// A non-empty map replaces the defaults entirely; for example, a map holding only an
			// encoding gets no indented output, since formatting is off unless set.
			if (props != null && !props.isEmpty()) {
				for (String key : props.keySet()) {
					if(logger.isInfoEnabled()){
						logger.info(props.toString());
					}
					
					marshaller.setProperty(key, props.get(key));
				}
				if (props.get(Marshaller.JAXB_ENCODING) != null) {
					strEncoding = (String) props.get(Marshaller.JAXB_ENCODING);
				}
			} else {
				applyDefaultProperties(marshaller);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			marshaller.marshal(object, out);
			// Decodes with the encoding actually set, for example ISO-8859-1 taken from props, so
			// the bytes are read back the way they were written.
			return new String(out.toByteArray(), strEncoding);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	public static <T> T unmarshall(InputStream is, Class<T> cls){
		AssertUtils.notNull(is);
		Unmarshaller u;
		try {
			JAXBContext jc = JAXBContext
					.newInstance(cls);
			
			u = jc.createUnmarshaller();
			// parse without DTDs and external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			@SuppressWarnings("unchecked")
			T result = (T) u.unmarshal(xif.createXMLStreamReader(is));
			return result;
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public static <T> T unmarshall(String content, Class<T> object) {
		return unmarshall(content,object,null);
	}

	public static <T> T unmarshall(String content, Class<T> object, String schemaPath) {
		try {
			JAXBContext context = JAXBContext.newInstance(object);
			Unmarshaller unmarshaller = context.createUnmarshaller();

			SchemaFactory schemaFactory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			if(schemaPath != null){
				// The schema path must be a URL string such as a file: URL; a plain file path
				// throws and the method returns null.
				URL srcURL = new URL(schemaPath);
				unmarshaller.setSchema(schemaFactory.newSchema(srcURL));
			}

			StringReader reader = new StringReader(content);
			// parse without DTDs and external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			
			@SuppressWarnings("unchecked")
			T vmd = (T) unmarshaller.unmarshal(xif.createXMLStreamReader(reader));
			return vmd;
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	public static <T> void write2XMLFile(T object, String fileWithPath){
		OutputStreamWriter fwriter = null;
		try {
			String targetXMLConfig = JAXBHelper.marshall(object);
			// A failed marshall leaves the target file untouched.
			if (targetXMLConfig == null) {
				logger.error(String.format("Error on writing to %s", fileWithPath));
				return;
			}
			
			File targetFile = new File(fileWithPath);
			if(!targetFile.exists()){
				targetFile.createNewFile();
			}

			// Writes UTF-8, matching the encoding the default marshall declares in the XML header.
			fwriter = new OutputStreamWriter(new FileOutputStream(targetFile), DEFAULT_ENCODING);
			fwriter.write(targetXMLConfig);
			fwriter.flush();
			
		} catch (IOException e) {
			logger.error(String.format("Error on writing to %s", fileWithPath), e);
		} finally{
			StreamUtils.close(fwriter);
		}
	}

}
