/*
 * Reads a solution package's summary metadata into a SolutionPackageParam, given the path of a
 * ".pak" file. getSolutionPackage works out the folder, base name and which "info\pack" location
 * to read, preferring a copy under the sibling "Cache" folder. loadInfo then parses Summary.xml
 * and walks its elements, passing each known section to a loader that fills the shared
 * SolutionPackageParam. For the chart of accounts, loadCOA reads tab-style DAG text files instead
 * of XML. Any parse or read failure is logged and leaves the object partly filled rather than
 * failing the call.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.sld.businessmodel.SolutionPackageParam;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolutionPackageInfoExplorer {
	private static final Logger logger = LoggerFactory.getLogger(SolutionPackageInfoExplorer.class);
	
	/**
	 * Returns a param that always carries the given path, even when the file is missing or not a
	 * ".pak". Example: "C:\pkgs\Retail.pak" gives folder "C:\pkgs\" and file name "Retail", and
	 * the cached summary is looked for at "C:\pkgs\Cache\Retail.pakinfo\pack\Summary.xml".
	 */
	public SolutionPackageParam getSolutionPackage(String packageFile) {
		
		SolutionPackageParam sp = new SolutionPackageParam();
		sp.setPath(packageFile);
				
		File spFile = new File(packageFile);
		if(spFile != null && spFile.isFile()) {
			String folderPath = spFile.getParent();
			// The later paths are built by plain string concatenation, so the folder must end with
			// a backslash.
			if(!folderPath.endsWith("\\")) 
				folderPath = folderPath + "\\";
			sp.setFolderPath(folderPath);
			
			String strFileName = spFile.getName();
			// The length check keeps a name of just ".pak" from yielding an empty file name.
			if(strFileName.endsWith(".pak") && strFileName.length() > 4) {
				strFileName = strFileName.substring(0, strFileName.length() - 4);
				sp.setFileName(strFileName);
				
				try {
					File summary = new File(sp.getFolderPath() + "Cache\\" + spFile.getName() + "info\\pack\\Summary.xml");
					// When no cached summary exists, the package path itself is used as the
					// prefix, e.g. "C:\pkgs\Retail.pakinfo\pack\Summary.xml".
					if(!summary.exists()) {
						summary = new File(sp.getPath() + "info\\pack\\Summary.xml");
					}
					else {
						// The path is switched to the cache location because loadInfo and loadCOA
						// both build their file paths from sp.getPath(), so this must happen
						// before loadInfo runs.
						sp.setPath(sp.getFolderPath() + "Cache\\" + spFile.getName());
					}
					
					if(summary.exists()) {
						loadInfo(sp);
					}
				}
				catch(Exception e){
					logger.error(LogUtils.getCurMethod() + "loading info failed for package: " + packageFile + "::", e);
				}
			}
		}
		
		return sp;
	}

	private void loadVendorInfo(Node node, SolutionPackageParam sp) {
		NodeList nl = node.getChildNodes();
		SolutionPackageParam.Vendor v = new SolutionPackageParam.Vendor();
		Node n;
		String nodeName, nodeValue;
		
		for(int i = 0; i < nl.getLength(); i++) {
			n = nl.item(i);
			nodeName = n.getNodeName();
			nodeValue = n.getTextContent().trim();
			if(nodeName.compareToIgnoreCase("CompanyName") == 0) {
				v.setCompanyName(nodeValue);
			}
			else if(nodeName.compareToIgnoreCase("ContactPerson") == 0) {
				v.setContactPerson(nodeValue);
			}
			else if(nodeName.compareToIgnoreCase("Email") == 0) {
				v.setEmail(nodeValue);
			}
			else if(nodeName.compareToIgnoreCase("Telephone") == 0) {
				v.setTel(nodeValue);
			}
		}
		
		sp.setVendor(v);
	}
	
	/**
	 * Expects all three attributes on the root element; if one is absent, getNamedItem yields null
	 * and the NullPointerException ends loadInfo, to be logged by getSolutionPackage.
	 */
	private void loadPackageInfo(Node node, SolutionPackageParam sp) {
		NamedNodeMap m = node.getAttributes();
		sp.setB1Version(m.getNamedItem("B1Version").getNodeValue());
		sp.setCreationDate(m.getNamedItem("CreateTime").getNodeValue());
		sp.setLocalSettings(m.getNamedItem("Country").getNodeValue());
	}
	
	private void loadCompanyInfo(Node node, SolutionPackageParam sp) {
		NodeList nl = node.getChildNodes();
		Node n;
		String nodeName, nodeValue;
		
		for(int i = 0; i < nl.getLength(); i++) {
			n = nl.item(i);
			nodeName = n.getNodeName();
			nodeValue = n.getTextContent().trim();
			if(nodeName.compareToIgnoreCase("CountryName") == 0) {
				sp.setCountry(nodeValue);
			}
			else if(nodeName.compareToIgnoreCase("BaseLanguage") == 0) {
				sp.setBaseLanguage(nodeValue);
			}
		}
	}
	
	/**
	 * Builds the chart of accounts as one string with one line per account row, indented three
	 * spaces per level below the top. Postable rows get their code prefixed. With segmentation on
	 * and a "_SYS" code, FormatCode is split with the separator: for "10002000", three segments
	 * sized 4 and 2, and separator "-", the first pass gives "1000-2000" (codeLen 5), and the
	 * second gives "1000-20-00".
	 */
	private String loadCOA(String path) throws Exception {
		DagReader dagACT = new DagReader(path + "#\\OACT.txt");
		DagReader dagCINF = new DagReader(path + "CINF.txt");
		DagReader dagADM = new DagReader(path+"OADM.txt");

		String actSep = dagADM.getContent("ActSep", 0);
		String coa = "", code="", postable="", name="";
		int segNum = 0, segSize = 0, codeLen = 0, level = 0;
		String enableSegment="";

		for(int i = 0; i < dagACT.getCount(); i++) {
			postable = dagACT.getContent("Postable", i);
			name = dagACT.getContent("AcctName", i);
			
			if(postable.startsWith("Y")) {
				code = dagACT.getContent("AcctCode", i);
				
					enableSegment= dagCINF.getContent("EnbSgmnAct", 0);
					if (enableSegment.startsWith("Y") && code.startsWith("_SYS")) {
						code = dagACT.getContent("FormatCode", i);
						
						segNum = Integer.parseInt(dagCINF.getContent("ActSegNum", 0));
						codeLen = 0;
						// Only the first segNum - 1 sizes are read, since the last segment simply
						// takes what remains. codeLen also counts the separators already inserted,
						// so the next cut lands after them.
						for(int seg = 0; seg < segNum -1; seg++) {
							segSize = Integer.parseInt(dagCINF.getContent("SizeOfSeg" + seg, 0));
							code = code.substring(0, codeLen + segSize) + actSep + code.substring(codeLen + segSize);
							codeLen += segSize + actSep.length();
						}
					}
				name = code + " - " + name;
			}
			
			// Levels is 1-based, so level 1 gets no indent. A non-numeric value throws
			// NumberFormatException to the caller.
			level = Integer.parseInt(dagACT.getContent("Levels", i)) -1;
			coa += StringUtils.repeat("   ",level) + name + "\n";
		}

		return coa;
	}

	private void loadSolutionInfo(Node node, SolutionPackageParam sp) throws Exception{
		NodeList nl = node.getChildNodes();
		Node n;
		String nodeName, nodeValue;
		Map<String, String> coa;
		for (int i = 0; i < nl.getLength(); i++) {
			n = nl.item(i);
			nodeName = n.getNodeName();
			nodeValue = n.getTextContent().trim();
			if (nodeName.compareToIgnoreCase("SolutionName") == 0) {
				sp.setName(nodeValue);
			} else if (nodeName.compareToIgnoreCase("Industry") == 0) {
				sp.setIndustry(nodeValue);
			} else if (nodeName.compareToIgnoreCase("Microvertical") == 0) {
				sp.setIndustrySpecific(nodeValue);
			} else if (nodeName.compareToIgnoreCase("COAName") == 0) {
				coa = new HashMap<String, String>();
				coa.put(nodeValue, loadCOA(sp.getPath() + "info\\pack\\Data\\LS\\"));
				sp.setCoa(coa);
			} else if (nodeName.compareToIgnoreCase("Version") == 0) {
				sp.setVersion(nodeValue);
			}
		}
	}
	
	/**
	 * Requires sp.getPath() to be final before it is called, since both the summary file and the
	 * COA data are located from it.
	 */
	private void loadInfo(SolutionPackageParam sp) throws Exception{
		InputStream is = null;
		try {
			// build a doc-node tree
			DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
			domfac.setExpandEntityReferences(false);
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
					       
			is = new FileInputStream(sp.getPath() + "info\\pack\\Summary.xml");
			Document doc = dombuilder.parse(is);
	       
			Element root = doc.getDocumentElement();
	       	
			loadPackageInfo(root, sp);
	       	
			// Walks the root's children in order. On reaching Info it steps into Info's first
			// child and goes on among Info's children, so root elements after Info are not
			// visited.
			Node n = root.getFirstChild();
			String nodeName = null;
			while(n != null) {
				
				nodeName = n.getNodeName();
				if(nodeName.compareToIgnoreCase("Info") == 0) {					
					n = n.getFirstChild();
					continue;
				}
				
				if(nodeName.compareToIgnoreCase("Company") == 0) {
					loadCompanyInfo(n, sp);
				}
				else if(nodeName.compareToIgnoreCase("Solution") == 0) {
					loadSolutionInfo(n, sp);
				}
				else if(nodeName.compareToIgnoreCase("ISV") == 0) {
					loadVendorInfo(n, sp);
				}
				
				n = n.getNextSibling();
			}
		}
		finally {
			if(is != null) {
				try {
					is.close();
				}
				catch(Exception e){
					logger.error(LogUtils.getCurMethod() + "closing inputstream failed::", e);
				}
			}
		}
	}
}
