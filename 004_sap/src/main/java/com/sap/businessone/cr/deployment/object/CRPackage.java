/*
 * Loads the report package for one country. It locates the package archive and unzips it into a
 * per-country folder under the system temp directory. It then parses header.xml into Report
 * objects and parses each report's own XML file into a ReportDetail keyed by report id. The
 * constructor runs this whole chain, and each step returns early on failure, leaving `initlized`
 * false. The collections may be partly filled after a failure, so callers should check isInitlized
 * before trusting getReports or getReportDetails.
 */
package com.sap.businessone.cr.deployment.object;

import com.sap.businessone.config.CommonConfig;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CRPackage {
	
	private static final Log logger = LogFactory.getLogger("CRPackage");
	private static final String PACKAGE_FULL_NAME = "CR_Reports.B1P";
	private static final String HEADER_FILE = "header.xml";

	private String country;
	/**
	 * Set to true only at the end of init, after the header and every report file have parsed; any
	 * early return leaves it false.
	 */
	private boolean initlized = false;
	
	/**
	 * Filled by parseHeader in document order, one entry per REPORT element.
	 */
	private List<Report> reports = new ArrayList<Report>();
	/**
	 * Keyed by Report.getId(). Two reports sharing an id leave only the later detail, because
	 * HashMap.put replaces the earlier one.
	 */
	private Map<String, ReportDetail> reportDetails = new HashMap<String, ReportDetail>();
	
	public CRPackage(String country) {
		this.country = country;
		
		init();
	}
	
	/**
	 * The order is fixed: locate the archive, clear the destination, unzip, parse the header, then
	 * parse the reports. parseReport iterates the list that parseHeader fills.
	 */
	private void init() {
		if (initlized) {
			logger.info(String.format(
					"The CR Package has already been initilized for locale %s",
					country));
			return;
		}

		// The fallback path from getLocalPackagePath is never checked for existence, so this check
		// is what catches a package missing in both places.
		File packageBinary = new File(getLocalPackagePath());
		if (!packageBinary.exists()) {
			logger
					.error("Failed to find the package file at the specified path: "
							+ packageBinary.getAbsolutePath());
			return;
		}
		String tmpDir = System.getProperty("java.io.tmpdir");
		// The upper-cased country names a folder under the temporary folder, so each country
		// always extracts to the same folder.
		String desDir = new File(tmpDir, country.toUpperCase()).getPath();
		File desDirFile = new File(desDir);
		// Clearing first keeps files from an earlier extraction for the same country from being
		// found by parseReport.
		if (desDirFile.exists()) {
			logger.info("Empty the destination folder: "
					+ desDirFile.getAbsolutePath());
			FileUtil.deleteRecursive(desDirFile, false);
		}

		try {
			logger.info("Exacte the package to desination folder: " + desDir);
			// An IOException here ends init with `initlized` still false.
			FileUtil.unzip(packageBinary, desDir);
		} catch (IOException e) {
			logger.error("Failed to clear the destination folder: " + desDir);
			return;
		}

		// header.xml is expected at the top level of the extracted archive.
		String headerFilePath = desDir + File.separator + HEADER_FILE;
		logger.info(headerFilePath);
		
		boolean succeeded = parseHeader(headerFilePath);
		if (!succeeded) {
			logger.error("Failed to parse header file : " + headerFilePath);
			return;
		}

		// Report file names from the header are resolved against the same extraction folder.
		succeeded = parseReport(desDirFile);
		if (!succeeded) {
			logger.error("Failed to parse report files ");
			return;
		}

		initlized = true;
	}
	
	public boolean isInitlized() {
		return initlized;
	}
	/**
	 * Builds CR_CONTENT_PATH/country/CR_Reports.B1P from configuration. For example, "/data/cr"
	 * with country "us" gives "/data/cr/us/CR_Reports.B1P". The country is used as given here,
	 * while the extraction folder uses it upper-cased.
	 */
	private String getLocalPackagePath() {
		CommonConfig commonConfig = new CommonConfig();
		String packagePath;
		try {
			String crPath = commonConfig.getValue(CommonConfig.COMM_CONFIG_KEY.CR_CONTENT_PATH);
			packagePath = crPath + File.separator + country + File.separator + PACKAGE_FULL_NAME;
		} catch (SQLException e) {
			packagePath = null;
		}
		
		File pkgFile = null;
		if (packagePath != null) {
			pkgFile = new File(packagePath);
		}
		
		// pkgFile is non-null whenever packagePath is, so this reads as "no configured path, or
		// the configured file is missing". The fallback is
		// catalina.home/content/CR/country/CR_Reports.B1P, and it is returned without any
		// existence check.
		if (packagePath == null || (pkgFile != null && !pkgFile.exists())) {
			logger.error(String.format("Failed to find the package according to the path %s recorded in the Database", packagePath));
			String tomcatDir = System.getProperty("catalina.home");
			packagePath = tomcatDir + File.separator + "content"
				+ File.separator + "CR" + File.separator
				+ country + File.separator
				+ PACKAGE_FULL_NAME;
		}
		

		return packagePath;
	}
	
	/**
	 * Returns false if the header file is missing or if parsing throws. Otherwise every REPORT
	 * element becomes a Report and is appended to reports.
	 */
	private boolean parseHeader(String headerFilePath) {
		File headerFile = new File(headerFilePath);
		if (!headerFile.exists()) {
			String errMsg = "Failed to find the header file at the specified path: "
				+ headerFilePath;
			logger.error(errMsg);
			return false;
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder dBuilder;
		try {
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(headerFile);
			doc.getDocumentElement().normalize();
			// Matches REPORT elements at any depth, in document order.
			NodeList reportNodes = doc.getElementsByTagName("REPORT");
			Node reportNode;
			for (int i = 0; i < reportNodes.getLength(); i++) {
				reportNode = reportNodes.item(i);
				// Each REPORT element is serialized back to text so that Report can parse it as a
				// standalone document.
				String reportXML = nodeToString(reportNode);
				Report report = new Report(reportXML);
				reports.add(report);
			}
		} catch (ParserConfigurationException e) {
			logger.error("Failed to retireve the fragment of report in the hader.xml: "
				+ e.getMessage());
			e.printStackTrace();
			
			return false;
		} catch (SAXException e) {
			logger.error("Failed to retireve the fragment of report in the hader.xml: "
				+ e.getMessage());
			e.printStackTrace();
			
			return false;
		} catch (IOException e) {
			logger.error("Failed to retireve the fragment of report in the hader.xml: "
				+ e.getMessage());
			e.printStackTrace();
			
			return false;
		}

		return true;
	}
		
	/**
	 * Stops at the first missing file or failed detail and returns false. Details stored before
	 * that point stay in reportDetails.
	 */
	private boolean parseReport(File reportsDir) {
		for (Report report : reports) {
			String fileName = report.getFile();
			File reportFile = new File(reportsDir, fileName);
			if (!reportFile.exists()) {
				String errMsg = "Failed to find the report file at the specified path: "
						+ reportFile.getAbsolutePath();
				logger.error(errMsg);
				return false;
			}

			ReportDetail detail = new ReportDetail(reportFile);
			if (!detail.isInitialized()) {
				return false;
			}
			reportDetails.put(report.getId(), detail);
		}

		return true;
	}
	
	/**
	 * Writes the node without an XML declaration and with indentation. On TransformerException it
	 * returns whatever reached the writer, possibly an empty string.
	 */
	private static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this package.
	 */
	public List<Report> getReports() {
		return reports;
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public Map<String, ReportDetail> getReportDetails() {
		return reportDetails;
	}
}
