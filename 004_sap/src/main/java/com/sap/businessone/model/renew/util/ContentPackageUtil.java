/*
 * Builds file paths and repository names for model content, and reads that content from disk.
 * Names are built from a company root package "sap." plus the encoded schema name, and view full
 * names sit under the quoted _SYS_BIC schema. On disk, content lives under
 * contentPath/model/<language code>/<package folders>/<type>s/<name>.<type>, with an Info.xml at
 * contentPath/model that lists packages and models. isOldStructure detects the layout that has no
 * language level, and switchToLangStructure moves it under the default language. getModelInPackage
 * parses Info.xml into Model objects, and getModelXML later loads each model's file with its
 * placeholders replaced.
 */
package com.sap.businessone.model.renew.util;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.ModelLanguage;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.ModelType;
import com.sap.businessone.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContentPackageUtil 
{
	/**
	 * Includes its own double quotes, so full view names start with a quoted schema.
	 */
	private static final String SYS_BIC = "\"_SYS_BIC\"";
	private static final String PACKAGE_SEPARATOR = ".";
	private static final String xmlFileName = "Info.xml";
	private static final String xmlPkgTag = "Package";
	private static final String xmlModelTag = "Model";
	private static final String xmlAttrName = "name";
	private static final String xmlAttrType = "type";
	private static final String xmlAttrMenu = "menu";
	private static final String xmlAttrIAEnable = "IAEnable";
	private static final String xmlCompatible = "Compatible";
	private static final String xmlModelList = "ModelList";
	private static final String XML_SUPPORTED_LANGS = "SupportedLanguages";
	private static final String xmlRootPkgPrefix = "sap";
	/**
	 * Used as a regular expression in replaceAll; its lowercase form is a second, separate
	 * placeholder.
	 */
	private static final String placeHolderPattern = "%PLACEHOLDER%";
	private static final String CONTENT_ROOT_NAME = "model";
	public static final String SORT_FILE_TEMPLATE = "sort_%s.properties";
	private static final String PROPERTY_FILE_EXTENSION = ".properties";
	public static final String SAP_DEFAULT_PACKAGE = "1"; //sap default package
	
	private static final Log logger = LogFactory.getLogger(ContentPackageUtil.class);
	
	public static String getContentPath()
	{
		return FileUtil.getAbsolutePath4ContentFiles();
	}
	
	public static String getModelContentPath()
	{
		// Appends "Model" and a separator directly to the base content path, so that path must
		// already end in a separator.
		return FileUtil.getAbsolutePath4ContentFiles() + "Model"  + File.separator;
	}
	
	public static String getContentSchemaPath(String companyName)
	{
		return getModelContentPath() + companyName;
	}
	
	public static String getContentPackagePath(String companyName, String absEntry)
	{
		return getModelContentPath() + companyName + File.separator + absEntry;
	}
	
	public static String getCmpRootPkgName(String companyName)
	{
		// Example: company "My_Co 1" encodes to "myco1", giving "sap.myco1"; a null company gives
		// "sap.".
		return xmlRootPkgPrefix + PACKAGE_SEPARATOR + encodeSchemaName(companyName);
	}
	
	public static String encodeSchemaName(String companyName)
	{
		// Lowercases the name, then removes every character other than a-z, digits, hyphen and
		// dot. Example: "SBO-Demo_US" becomes "sbo-demous".
		if(companyName == null) return "";
		else return companyName.toLowerCase().replaceAll("[^a-z0-9-\\.]+", "");
	}
	
	public static String getViewFullName(String companyName, String moduleName, String viewName)
	{
		// Example: company "DEMO", module "sales", view "V1" gives "_SYS_BIC"."sap.demo.sales/V1".
		// A null module leaves out that segment.
		StringBuilder sb = new StringBuilder();
		sb.append(SYS_BIC);
		sb.append(PACKAGE_SEPARATOR);
		sb.append("\""); // give quote before company name
		sb.append(getCmpRootPkgName(companyName));
		if(moduleName != null)
		{
			sb.append(PACKAGE_SEPARATOR);
			sb.append(moduleName);
		}
		sb.append("/");
		sb.append(viewName);
		sb.append("\""); // give quote after view name
		return sb.toString();
	}
	
    public static String getSortFilePath(String companyName, String absEntry) 
    {
		// The sort file sits beside the package folders, at
		// Model/<company>/sort_<absEntry>.properties, rather than inside a package folder.
		StringBuilder sb = new StringBuilder();
		sb.append(getModelContentPath());
		sb.append(companyName);
		sb.append(File.separator);
		sb.append(String.format(SORT_FILE_TEMPLATE, absEntry));
		return sb.toString();
	}

    public static String getPredefinedSortFilePath(String companyName, String absEntry) 
    {
		// The predefined sort file sits inside the package folder, at
		// Model/<company>/<absEntry>/script/sort.properties.
		StringBuilder sb = new StringBuilder();
		sb.append(getModelContentPath());
		sb.append(companyName);
		sb.append(File.separator);
		sb.append(absEntry);
		sb.append(File.separator);
		sb.append("script");
		sb.append(File.separator);
		sb.append("sort.properties");
		return sb.toString();
	}
    
    public static void switchToLangStructure(String contentPath) throws IOException, URISyntaxException {
    	// Moves each top-level directory under contentPath/model into model/<default language
    	// code>/<directory name>. If model is missing, the method logs an error and returns
    	// without changes.
    	String packagePath = contentPath + File.separator + CONTENT_ROOT_NAME;
    	File models = new File(packagePath);
    	if (!models.exists()) {
    		
    		logger.error(packagePath + "does not exist!");
    		return;
    	}
    	
    	// The listing is taken before the language folder is created, so the new folder is not
    	// itself moved.
    	File[] files = models.listFiles();
    	for (File file : files) {
    		if (file.isDirectory()) {
	    		String srcPath = file.getAbsolutePath();
	    		int offset = srcPath.lastIndexOf(File.separator);
	    		
	    		StringBuilder destPath = new StringBuilder();
	    		destPath.append(srcPath.substring(0, offset)).append(File.separator).append(ModelLanguage.DEFAULT.getCode())
	    			.append(File.separator).append(srcPath.substring(offset));
	    		File destDir = new File(destPath.toString());
	    		if (!destDir.exists()) {
	    			// mkdirs creates the target directory itself, so the move depends on
	    			// REPLACE_EXISTING to replace that empty directory.
	    			destDir.mkdirs();
	    		}
	    		logger.debug("Moving folder" + srcPath + " > target folder " + destPath.toString());
	    		
	    		Path src  = Paths.get(new File(srcPath).toURI());
	    		Path dest = Paths.get(destDir.toURI());

	    		Files.move(src,dest,StandardCopyOption.REPLACE_EXISTING);
    		}
    	}
    }
    
    public static boolean isOldStructure(String contentPath) throws ParserConfigurationException, SAXException, IOException {
    	// Returns true when Info.xml is missing or contains no SupportedLanguages element, and
    	// false only when that element is present.
    	String packagePath = contentPath + File.separator + CONTENT_ROOT_NAME;
    	File xmlFile = new File(packagePath + File.separator + xmlFileName);
    	if (xmlFile.exists()) {
	    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName(XML_SUPPORTED_LANGS);
			if (nodeList.getLength() > 0 ) return false;
    	}
    	
		return true;
    }
    
    //retrieve package description from its properties file
    public static String getPackageDesc(String contentPath, String packageName, ModelLanguage language)
    {
    	// Returns packageName as the fallback when the properties file cannot be read, and null
    	// when the file has no description key.
    	String fileAbsPath = getPackagePropertyPath(contentPath, packageName, language);
    	Properties prop = new Properties();
    	String packageDesc = null;
		InputStream input = null;
    	try {
    		input = new FileInputStream(fileAbsPath);
    		// load a properties file
    		prop.load(input);

    		// get the property value
    		packageDesc = prop.getProperty("description");

    	} catch (IOException e) {
    		logger.warn(e.getMessage());
	     	return packageName;
    	} finally
    	{
    		if(input != null)
    		{
	    		try 
	    		{
					input.close();
				} 
	    		catch (IOException e) 
	    		{
					logger.error(e.getMessage(), e);
				}
    		}
    	}
	    
    	return packageDesc;
    }

	@SuppressWarnings("resource")
	public static String getModelXML(Model model) throws IOException
	{
		// Example: package "sap.demo.sales.orders", company "DEMO", model "V1". The root name
		// "sap.demo" is removed and dots become separators, giving "sales/orders". The path is
		// then contentPath/model/<lang>/sales/orders/<type>s/V1.<type>. If that file is absent,
		// the default-language path is used without a further existence check.
		String modelTypeName = model.getModelType().toString().toLowerCase();
		String modelName = model.getModelName() + "." + modelTypeName;
		String contentPath = model.getContentPath();
		// replaceAll treats the root package name as a regex, so its dots match any character.
		String relativePath = model.getPackageName().replaceAll(getCmpRootPkgName(model.getCompanyName()), "");
		relativePath = relativePath.replace(PACKAGE_SEPARATOR, File.separator);
		if(relativePath.length() > 0 && relativePath.charAt(0) == File.separator.charAt(0))
		{
			relativePath = relativePath.substring(1);
		}
		String modelPath = contentPath + File.separator + CONTENT_ROOT_NAME + File.separator 
				+ model.getLanguage().getCode() + File.separator 
				+ relativePath + File.separator + modelTypeName + "s" + File.separator + modelName;
		if (! new File(modelPath).exists()) {
			modelPath = contentPath + File.separator + CONTENT_ROOT_NAME + File.separator + ModelLanguage.DEFAULT.getCode() + 
					File.separator + relativePath + File.separator + modelTypeName + "s" + File.separator + modelName;
		}

		
		logger.debug("load model from : " +  modelPath);
		
		return getModelXMLInternal(model, modelPath);
	}
	
	public static List<Model> getModelInPackage(String contentPath, String companyName, ModelLanguage language) throws ParserConfigurationException, SAXException, IOException
	{
		// Returns an empty list, with a warning, when Info.xml is missing. Only the first
		// ModelList element is parsed.
		String definitionXml = contentPath + File.separator + CONTENT_ROOT_NAME + File.separator + xmlFileName;
		logger.info(String.format("Parse package meta file : %s", definitionXml));
	    List<Model> modelList = new ArrayList<Model>();
	    File xmlFile = new File(definitionXml);
	    if(xmlFile.exists())
	    {
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities
		    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder;
	
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			
			NodeList nodeModelList = doc.getElementsByTagName(xmlModelList);
			if(nodeModelList != null && nodeModelList.getLength() > 0)
			{
				Node nodeRootPkg = nodeModelList.item(0);
				if(nodeRootPkg instanceof Element)
				{
					Element rootPkg = (Element) nodeRootPkg;
					String strRootPkg = getCmpRootPkgName(companyName);
					parsePkg(companyName, rootPkg, strRootPkg, modelList);
				}
			}
			// Content path and language are set after parsing because parsePkg only fills company,
			// package, name, type and attributes.
			for(Model model : modelList)
			{
				model.setContentPath(contentPath);
				model.setLanguage(language);
			}
	    }
	    else
	    {
	    	logger.warn(String.format("%s does not exist", definitionXml));
	    }
		return modelList;
	}
	
	public static String format(List<Model> models)
	{
		// Commas go only between entries, so an empty list gives "[]".
		StringBuilder sb = new StringBuilder("[");
		int i = 0;
		for(Model model : models)
		{
			i++;
			sb.append(model.toString());
			if(i < models.size())
				sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public static String toFullName(String schemaName, String relativePath)
	{
		// Example: ("DEMO", "sales") gives "sap.demo.sales".
		StringBuilder sb = new StringBuilder();
		sb.append(getCmpRootPkgName(schemaName));
		sb.append(PACKAGE_SEPARATOR);
		sb.append(relativePath);
		return sb.toString();
	}
	
	public static String toRelativeName(String schemaName, String fullName)
	{
		// The prefix may be found anywhere in fullName. One extra character is skipped for the
		// separator, and Math.min gives "" when fullName equals the prefix. Example:
		// "sap.demo.sales" gives "sales"; a name without the prefix is returned unchanged.
		String prefix = getCmpRootPkgName(schemaName);
		int offset = fullName.indexOf(prefix);
		if(offset >= 0)
		{
			return fullName.substring(Math.min(offset + prefix.length() + 1, fullName.length()));
		}
		else
			return fullName;
	}
	
	
	//*********************************************************************//
	   //////////////////////////////////////////////////////////////////////
	  //////////////////////Private Member Functions////////////////////////
	 //////////////////////////////////////////////////////////////////////
    //*********************************************************************//
	private static String getPackagePropertyPath(String contentPath, String packageName, ModelLanguage language)
	{
		// Each package segment becomes a folder, and the file is named after the last segment.
		// Example: "sales.orders" gives contentPath/model/<code>/sales/orders/orders.properties.
		StringBuilder sb = new StringBuilder();
		sb.append(contentPath);
		sb.append(File.separator);
		sb.append(CONTENT_ROOT_NAME);
		sb.append(File.separator);
		sb.append(language.getCode());
		sb.append(File.separator);
		String[] tokens = packageName.split("\\" + PACKAGE_SEPARATOR);
		for(String token : tokens)
		{
			sb.append(token);
			sb.append(File.separator);
		}
		sb.append(tokens[tokens.length - 1]);
		sb.append(PROPERTY_FILE_EXTENSION);
		return sb.toString();
		
	}
	
	private static void parsePkg(String companyName, Element pkgElement, String pkgName, List<Model> modelList)
	{
		// Walks the direct children recursively. Model elements become Models in the current
		// package, Package elements recurse with the package name extended, and all other nodes
		// are skipped.
		if(pkgElement == null) return;
		NodeList childNodes = pkgElement.getChildNodes();
		int len = childNodes.getLength();

		Node childNode;
		for(int i = 0; i < len; i++) 
		{
			childNode = childNodes.item(i);
			if(childNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			
			String nodename = childNode.getNodeName();
			/*check if the node is model, if so, put into model field of Model instance.*/
			if(nodename.equals(xmlModelTag))
			{
				if(childNode instanceof Element)
				{
					Element element = (Element)childNode;
					String compatibleFlag = element.getAttribute(xmlCompatible);
					// A missing attribute reads as an empty string under DOM, so only a value of
					// "Y", in any case, marks a model as compatible.
					boolean isCompatible = compatibleFlag != null && "Y".equalsIgnoreCase(compatibleFlag);
					String modelName = element.getAttribute(xmlAttrName);
					String modelType = element.getAttribute(xmlAttrType);
					String menu = element.getAttribute(xmlAttrMenu);
					String iaEnable = element.getAttribute(xmlAttrIAEnable);
					ModelType type = ModelType.valueOf(modelType);
					Model model = new Model(companyName, pkgName, modelName, type);
					model.setMenu(menu);
					model.setIAEnable(iaEnable);
					model.setCompatible(isCompatible);
					modelList.add(model);
				}
			}
			/*check if it is package node, if so dig into */
			else if(nodename.equals(xmlPkgTag))
			{
				if(childNode instanceof Element)
				{
					Element element = (Element)childNode;
					String subPkgName = element.getAttribute(xmlAttrName);
					// Example: root "sap.demo" with a Package named "sales" recurses with
					// "sap.demo.sales".
					subPkgName = pkgName + PACKAGE_SEPARATOR + subPkgName;
					parsePkg(companyName, element, subPkgName, modelList);
				}
			}
		}
	}
	
	//read the model xml file and fill in the placeholders
	private static String getModelXMLInternal(Model model, String modelPath) throws IOException 
	{
		// Reads the file as UTF-8 line by line and rejoins the lines with the platform line
		// separator, so the original line endings are not kept.
		BufferedReader bufReader = null;
		StringBuilder stringInput = new StringBuilder();
		try
		{
			InputStreamReader reader = new InputStreamReader(new FileInputStream(modelPath), "UTF-8");
			bufReader = new BufferedReader(reader);
	
			String line;
			while ((line = bufReader.readLine()) != null)
			{
				stringInput.append(line);
				stringInput.append(System.getProperty("line.separator"));
			}
		}
		finally
		{
			if(bufReader != null)
			{
				bufReader.close();
			}
		}
		
		//%PLACEHOLDER% to company 
		//%placeholder% to company root package
		String companyName = model.getCompanyName();
		// A null company returns null even though the file has already been read.
		if(companyName == null) return null;
		// The uppercase placeholder becomes the company name and the lowercase one becomes the
		// root package. Example: company "DEMO" gives "DEMO" and "sap.demo". The company name is
		// used as a replaceAll replacement, where $ and backslash have special meaning.
		String tempInput = stringInput.toString().replaceAll(placeHolderPattern, companyName);
		return tempInput.replaceAll(placeHolderPattern.toLowerCase(), getCmpRootPkgName(companyName));
	}
}
