/*
 * Reads an extension contract from a file, from a matching entry of a zip archive, or from a
 * stream, and returns it as an Extension. The stream is buffered in memory and first parsed with
 * ExtensionHandler. When that handler reports a schema version of 3.0 or higher, or an empty one,
 * the same bytes are parsed again with NewExtensionHandler, and that result is then typed as an
 * XApp variant where it names one. parseXml separately turns an XML string into a DOM document.
 */
package com.sap.businessone.extension;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.utils.VersionUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A Utility class to parse the extension contract file.
 */
public class ExtensionParser {

	/**
	 * Closes the file stream itself and records the file's simple name as the contract file name.
	 */
	public static Extension parse(File ardFile)
			throws ParserConfigurationException, SAXException, IOException {
		FileInputStream ardFileStream = null;
		try {
			ardFileStream = new FileInputStream(ardFile);
			Extension ext = parse(ardFileStream);
			ext.setArdFileName(ardFile.getName());

			return ext;
		} finally {
			if (ardFileStream != null) {
				ardFileStream.close();
			}
		}
	}

	/**
	 * Parses only the first non-directory entry whose name ends in ".ard" in any case, such as
	 * "pkg/Addon.ARD", and records the full entry path as its name. It returns null when no entry
	 * matches, and the archive is closed on every path.
	 */
	@SuppressWarnings("rawtypes")
	public static Extension parseZipFile(File file)
			throws ParserConfigurationException, SAXException, IOException {
		ZipFile zipFile = new ZipFile(file);
		try {
			Enumeration e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (!entry.isDirectory()) {
					String entryName = entry.getName();
					if (entryName.contains(".")
							&& entryName.substring(entryName.lastIndexOf("."))
									.equalsIgnoreCase(".ard")) {
						InputStream is = zipFile.getInputStream(entry);
						try {
							Extension ext = parse(is);
							ext.setArdFileName(entryName);
							return ext;
						} finally {
							if (is != null) {
								is.close();
							}
						}
					}
				}
			}
		} finally {
			zipFile.close();
		}
		return null;
	}

	/**
	 * Reads the stream to its end but does not close it; both callers above close their own
	 * streams.
	 */
	public static Extension parse(InputStream inputStream)
			throws ParserConfigurationException, SAXException, IOException {
		// transform the InputStream into a byte array,
		// because the inputStream can only be read once
		// and the content may be parsed twice
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// The chunk size is at least 4096 bytes, or larger when more is reported available.
		byte[] data = new byte[Math.max(inputStream.available(), 4096)];
		int length;
		while (-1 != (length = inputStream.read(data))) {
			buffer.write(data, 0, length);
		}
		buffer.flush();
		byte[] extBytes = buffer.toByteArray();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities and external DTD loading are switched off for
		// this parser.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
		SAXParser saxParser = factory.newSAXParser();
		ExtensionHandler handler = new ExtensionHandler();

		InputStream stream = new ByteArrayInputStream(extBytes);
		saxParser.parse(stream, handler);

		// Example: SchemaVersion "3.1" or "" takes the second parse, while "2.0" or an absent
		// attribute returns the first handler's result. Versions below 2.0 have already thrown in
		// the first parse.
		if (null != handler.getSchemaVersion()
				&& (StringUtils.isEmpty(handler.getSchemaVersion()) || VersionUtility
						.compareVersion(handler.getSchemaVersion(),
								"3.0") >= 0)) {
			stream = new ByteArrayInputStream(extBytes);
			NewExtensionHandler newHandler = new NewExtensionHandler();
			saxParser.parse(stream, newHandler);
			Extension ext = newHandler.getExtension();

			if (null != ext.getXappName()
					&& !ext.getXappName().isEmpty()
					&& ext.getType().equalsIgnoreCase(
							ExtensionType.LIGHT_WEIGHT_MV.getName())) {
				// An XApp name cannot be combined with the multiple-version light-weight type.
				throw new ODataServiceException(9080);
			}

			if (null != ext.getXappName() && 0 < ext.getXappName().length()) {
				// An XApp with either a regular or an x64 executable file becomes
				// LIGHT_WEIGHT_XAPP, otherwise plain XAPP; without an XApp name the parsed type is
				// kept.
				if (null != ext.getExecutableFile() && ext.getExecutableFile().length() > 0 || 
						null != ext.getX64ExecutableFile() && ext.getX64ExecutableFile().length() > 0) {
					ext.setType(ExtensionType.LIGHT_WEIGHT_XAPP.getName());
				} else {
					ext.setType(ExtensionType.XAPP.getName());
				}
			}

			return ext;
		}

		return handler.getExtension();
	}

	public static Document parseXml(final String xml)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Encodes the string as UTF-8 before parsing, so the result does not depend on the
        // platform charset.
        Document dom = db.parse(new ByteArrayInputStream(xml.getBytes(Charset
                .forName("UTF-8"))));
        return dom;
    }
}
