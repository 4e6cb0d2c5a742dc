/*
 * Turns one REPORT XML fragment into report fields plus a menu path. The constructor parses the
 * fragment as UTF-8 and reads the first FILE, VERSION, ISIMCE, ID, AUTHOR, DESC and LASTUPDATE
 * elements. It takes NAME only from a direct child of REPORT and Base64-decodes it, then fills the
 * menu through parseMenu. `initialized` ends true only if that whole sequence completes. A missing
 * REPORT element, or one of the caught checked exceptions, leaves it false.
 */
package com.sap.businessone.cr.deployment.object;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Report {
	private static final Log logger = LogFactory.getLogger("Report");
	/**
	 * Becomes true only after every field and the menu have been read without an exception.
	 */
	private boolean initialized = false;
	
	private String file;
	private String version;
	private boolean isIMCE;
	private String id;
	private String name;
	private String author;
	private String desc;
	private Date lastUpdate;
	
	/**
	 * Created eagerly so that parseMenu can fill its ReportMenu in place. getReportMenuPath
	 * returns this same instance.
	 */
	private ReportMenuPath menuPath = new ReportMenuPath();
	
	public Report(String reportFragment) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The fragment text arrives without an XML declaration, so the parser defaults to
			// UTF-8, which matches these bytes.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					reportFragment.getBytes("utf-8"));

			InputSource is = new InputSource(inputStream);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			
			// item(0) is null when no REPORT element exists. That case returns early, so the
			// fields stay null and `initialized` stays false.
			Node reportNode = doc.getElementsByTagName("REPORT").item(0);
			if (reportNode == null) {
				logger
						.error("Invalid XML framgment, Can't find report element in the xml");
				return;
			}

			// These lookups search the whole fragment and take the first match in document order.
			// If a tag is absent, item(0) is null, and getTextContent throws a
			// NullPointerException that none of the catch blocks below handle.
			Node fileNode = doc.getElementsByTagName("FILE").item(0);
			file = fileNode.getTextContent();

			Node versionNode = doc.getElementsByTagName("VERSION").item(0);
			version = versionNode.getTextContent();

			Node isIMCENode = doc.getElementsByTagName("ISIMCE").item(0);
			// Only the exact text "Y" gives true; "y" or " Y" give false.
			isIMCE = isIMCENode.getTextContent().equals("Y");

			Node idNode = doc.getElementsByTagName("ID").item(0);
			id = idNode.getTextContent();

			NodeList nameNodeList = doc.getElementsByTagName("NAME");
			Node currNode;
			// NAME may appear at several depths, so only a NAME whose direct parent is the REPORT
			// node is used, and the first such node wins. If there is none, name stays null.
			for (int i = 0; i < nameNodeList.getLength(); i++) {
				currNode = nameNodeList.item(i);
				if (currNode.getParentNode() == reportNode) {
					String encodedName = currNode.getTextContent();
					// Decodes Base64 and reads the bytes as UTF-8. For example, "SGk=" becomes
					// "Hi".
					name = new String(Base64.decodeBase64(encodedName), "utf-8");
					break;
				}
			}

			Node authorNode = doc.getElementsByTagName("AUTHOR").item(0);
			author = authorNode.getTextContent();

			Node descNode = doc.getElementsByTagName("DESC").item(0);
			desc = descNode.getTextContent();
			
			Node lastUpdateNode = doc.getElementsByTagName("LASTUPDATE").item(0);
			String lastUpdateStr = lastUpdateNode.getTextContent();
			// Expects four-digit year, month, day. Text that cannot be parsed throws
			// ParseException, caught below. SimpleDateFormat is lenient by default, so
			// out-of-range months or days roll over instead of failing.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			lastUpdate = format.parse(lastUpdateStr);
			
			Node menuPathNode = doc.getElementsByTagName("MenuPath").item(0);
			// If MenuPath is absent, null is passed and parseMenu throws a NullPointerException.
			parseMenu((Element)menuPathNode);
			
			initialized = true;
		} catch (ParserConfigurationException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			
			initialized = false;
		} catch (SAXException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			
			initialized = false;
		} catch (IOException e) {
			logger.error("Parse report fragment failed : " + e.getMessage());
			
			initialized = false;
		} catch (ParseException e) {
			logger.error("Parse lastUpdate date time failed : " + e.getMessage());
			
			initialized = false;
		}

		// Logged after both success and caught failures, but not after the early return for a
		// missing REPORT.
		logger.info(this);
	}
	
	/**
	 * Copies eight child values into the existing ReportMenu. Each tag must be present, or
	 * readValueFromNode throws. Calling it again overwrites the values read earlier.
	 */
	public void parseMenu(Element menuPathNode) {
		ReportMenuPath.ReportMenu menu = menuPath.getMenu();
		
		menu.setGuid(readValueFromNode(menuPathNode, "GUID"));
		menu.setName(readValueFromNode(menuPathNode, "Name"));
		menu.setObjectKey(readValueFromNode(menuPathNode, "ObjectKey"));
		menu.setObjectType(readValueFromNode(menuPathNode, "ObjectType"));
		menu.setParent(readValueFromNode(menuPathNode, "Parent"));
		
		menu.setSortOrder(readValueFromNode(menuPathNode, "SortOrder"));
		menu.setSubMenu(readValueFromNode(menuPathNode, "SubMenu"));
		menu.setType(readValueFromNode(menuPathNode, "Type"));
	}
	
	/**
	 * Searches descendants at any depth and returns the text of the first match.
	 */
	private String readValueFromNode(Element rootNode, String tagName) {
		Node node = rootNode.getElementsByTagName( tagName ).item(0);
		return node.getTextContent();
	}

	public ReportMenuPath getReportMenuPath() {
		return menuPath;
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public boolean isIMCE() {
		return isIMCE;
	}
	public void setIMCE(boolean isIMCE) {
		this.isIMCE = isIMCE;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdateDate) {
		this.lastUpdate = lastUpdateDate;
	}

	/**
	 * Leaves out the menu path and the `initialized` flag.
	 */
	@Override
	public String toString() {
		return "Report [file=" + file + ", version=" + version + ", isIMCE="
				+ isIMCE + ", id=" + id + ", name=" + name + ", author="
				+ author + ", desc=" + desc + ", lastUpdate=" + lastUpdate + "]";
	}

	
}
