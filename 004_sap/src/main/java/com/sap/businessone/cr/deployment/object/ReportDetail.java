/*
 * Reads one report's detail XML into a map from ReportItem to text. Both constructors disable
 * external entity and DTD loading, parse the document, then call init. init walks
 * ReportItem.values() in declaration order and stores the first element's text for each tag name.
 * It stops at the first tag it cannot find.
 */
package com.sap.businessone.cr.deployment.object;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReportDetail {
	private static final Log logger = LogFactory.getLogger("ReportDetail");

	/**
	 * Values are raw text content. Items with a null tag name never appear as keys.
	 */
	private Map<ReportItem, String> itemMap = new HashMap<ReportItem, String>();
	private boolean initialized = false;

	public ReportDetail(InputStream is) {

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// Reached only if parsing did not throw, so any caught exception leaves `initialized`
			// false.
			init(doc);
			initialized = true;
		} catch (ParserConfigurationException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			e.printStackTrace();
			return;
		} catch (IOException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Each catch block returns, so the assignment after the try runs only when parsing succeeded.
	 */
	public ReportDetail(File xmlFile) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();

			init(doc);
			
			logger.info("report details: " + itemMap);
		} catch (ParserConfigurationException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			e.printStackTrace();
			return;
		} catch (IOException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		initialized = true;
	}

	/**
	 * isInitialized reports only that the document parsed; it does not show whether init found
	 * every tag. For example, if "Width" is missing, DOCNAME through NOTES are stored, and WIDTH
	 * and every item after it are absent.
	 */
	private void init(Document doc) {
		for (ReportItem item : ReportItem.values()) {
			// DOCCODE is declared with a null tag, so it is logged and skipped here.
			if (item.getTagName() == null) {
				logger.info(String.format("tag name for item %s is null", item.name()));
				continue;
			}
			NodeList nodeList = doc.getElementsByTagName(item.getTagName());

			if (nodeList == null || nodeList.getLength() == 0) {
				logger
						.error(String
								.format("Failed to find the content for column %s according to tag %s",
										item.name(), item.getTagName()));
				return;
			} else {
				// Only the first element with the tag is used. getTextContent joins the text of
				// all its descendants.
				Element node = (Element) nodeList.item(0);
				String content = node.getTextContent();
				itemMap.put(item, content);
			}
		}
	}

	/**
	 * @return the itemMap
	 */
	public Map<ReportItem, String> getItemMap() {
		return itemMap;
	}

	public boolean isInitialized() {
		return initialized;
	}
}
