/*
 * Reads a content package's info XML, chosen by PackageVersion under the model content path, into
 * a set of supported HANA versions, a set of supported B1 versions and a flat list of Model
 * entries. The constructor does all the parsing at once, so a built instance is already filled.
 * Later calls only read the collections it owns or build the package archive File. Parsing handles
 * the version nodes first, then walks the first ModelList element recursively through nested
 * Package elements, adding one Model per Model element in document order.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContentPackageMetadata {

    private static final Log LOG = LogFactory
                                     .getLogger(ContentPackageMetadata.class);

    private PackageVersion version;
    
    private String companyName;

    private Set<String> supportedHanaVer = null;
    private Set<String> supportedB1Ver = null;
    
    /**
     * Holds models in the order their elements appear in the document, duplicates included.
     * getModels hands out this same list, not a copy.
     */
    private List<Model> models = null;

    public static final String SAP_PREDEFINED_PKG = "1";

    /**
     * Company version < 9.0 PL 09 do not support IAEnable
     */
    public static int CMP_VERSION_IN_9_0_PL_09 = 902000;

    private static final String MODEL_LIST = "ModelList";

    private static final String MODEL = "Model";

    private static final String PACKAGE = "Package";

    private static final String ATTR_NAME = "name";
    
    private static final String MODEL_TYPE = "type";
    
    private static final String MODEL_MENU  = "menu";
    
    private static final String MODEL_IA_ENABLE  = "IAEnable";
    
    private static final String MODEL_COMPATIBLE  = "Compatible";
    
    /**
     * The collections are created before loadMetaInfo because parsing adds straight into them.
     * Checked parser and I/O failures are rethrown as an unchecked ModelException, so no
     * half-built instance is returned.
     */
    public ContentPackageMetadata(String companyName, PackageVersion version) {
        this.version = version;
        this.companyName = companyName;
        this.models = new ArrayList<Model>();
        this.supportedHanaVer = new HashSet<String>();
        this.supportedB1Ver = new HashSet<String>();
        try {
            loadMetaInfo();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ModelException(e.getMessage(), e);
        }
    }

    private void loadMetaInfo() throws ParserConfigurationException,
                                       SAXException, IOException {
        // The content path string and the info file name are joined directly, so any path
        // separator must come from getModelContentPath.
        String infoXmlPath = ContentPackageUtil.getModelContentPath()
                      + version.getInfoFileName();
        LOG.info("load package metadata from : " + infoXmlPath);
        File infoXml = new File(infoXmlPath);
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setIgnoringComments(true);
        // do not resolve external entities or DTDs
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        domFactory.setXIncludeAware(false);
        domFactory.setExpandEntityReferences(false);
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

        Document doc = domBuilder.parse(infoXml);
        doc.getDocumentElement().normalize();
        parseVersionNodes(doc);
        NodeList nodeModelList = doc.getElementsByTagName(MODEL_LIST);
        // Only the first ModelList is walked; without one, the model list stays empty. Models
        // placed directly under it get a null package name.
        if (nodeModelList != null && nodeModelList.getLength() > 0) {
            Node nodeRootPkg = nodeModelList.item(0);
            if (nodeRootPkg instanceof Element) {
                Element rootPkg = (Element)nodeRootPkg;
                parseModelPackage(rootPkg, null);
            }
        }
    }

    /**
     * Recurses through nested Package elements, and each sub-package passes only its own name
     * attribute, not its parent's. A Package named B inside one named A therefore gives its models
     * package B. Text and other nodes fail both name checks and are skipped.
     */
    private void parseModelPackage(Element pkgElement, String pkgName) {
        NodeList childNodes = pkgElement.getChildNodes();
        int len = childNodes.getLength();
        for (int i = 0; i < len; i++) {
            Node childNode = childNodes.item(i);
            String nodeName = childNode.getNodeName();
            if (MODEL.equals(nodeName)) {
                parseModel(pkgName, childNode);
            } else if (PACKAGE.equals(nodeName)) {
                Element element = (Element)childNode;
                String subPkgName = element.getAttribute(ATTR_NAME);
                parseModelPackage(element, subPkgName);
            }
        }
    }

    private void parseModel(String pkgName, Node childNode) {
        Element element = (Element)childNode;
        String modelName = element.getAttribute(ATTR_NAME);
        String modelType = element.getAttribute(MODEL_TYPE);
        // Uses the enum's built-in name lookup, so the type attribute must match a constant name
        // such as AttributeView. A missing attribute reads as empty and throws
        // IllegalArgumentException.
        ModelType type = ModelType.valueOf(modelType);
        String modelMenu = element.getAttribute(MODEL_MENU);
        String iaEnable = element.getAttribute(MODEL_IA_ENABLE);
        String compatible = element.getAttribute(MODEL_COMPATIBLE);
        // Only Y, in any letter case, marks a model compatible; an absent attribute reads as empty
        // and gives false.
        boolean isCompatible = compatible != null && "Y".equalsIgnoreCase(compatible);
        Model model = new Model(companyName, pkgName, modelName, type);
        model.setMenu(modelMenu);
        model.setIAEnable(iaEnable);
        model.setCompatible(isCompatible);
        models.add(model);
    }
    
    /**
     * Keeps only Version elements whose direct parent is the first HANAVersions or B1Versions
     * element. If a container is absent, its item(0) is null, no Version node's parent matches it,
     * and its set stays empty.
     */
    private void parseVersionNodes(Document doc) {
        NodeList versionNodeList = doc.getElementsByTagName("Version");
        Node HanaVersionsNode = doc.getElementsByTagName("HANAVersions").item(0);
        Node B1VersionsNode = doc.getElementsByTagName("B1Versions").item(0);
        for (int i = 0; i < versionNodeList.getLength(); i++) {
            Node versionNode = versionNodeList.item(i);
            if (versionNode.getParentNode() == HanaVersionsNode) {
                String verStr = versionNode.getTextContent();
                String[] versions = verStr.split("\\.");
                // Example: the text 1.0.122 becomes 1.00.122. Fewer than three dot-separated parts
                // throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
                // NumberFormatException. Both escape the constructor unwrapped, since only the
                // checked exceptions are caught there.
                String versionStr = String.format("%d.%02d.%d",
                        Integer.valueOf(versions[0]),
                        Integer.valueOf(versions[1]),
                        Integer.valueOf(versions[2]));                
                supportedHanaVer.add(versionStr);
            } else if (versionNode.getParentNode() == B1VersionsNode) {
                String versionStr = versionNode.getTextContent();
                // Dots are removed, so 9.30 is stored as 930.
                versionStr = versionStr.replace(".", "");
                supportedB1Ver.add(versionStr);
            }
        }
        LOG.info("Supported Hana Version Set: " + supportedHanaVer);
        LOG.info("Supported B1 Version Set: " + supportedB1Ver);
    }
    
    public PackageVersion getVersion() {
        return version;
    }
    
    public List<Model> getModels() {
        return models;
    }
    
    /**
     * Builds the archive path the same way as the info path; the file is not checked for
     * existence.
     */
    public File getPackageFile() {
    	String fileName = ContentPackageUtil.getModelContentPath()
                + version.getPackageFileName();
    	LOG.info(fileName);
        return new File(fileName);
    }
    
    /**
     * Returns true at or above the constant: 902000 itself gives true and 901999 gives false.
     */
    public static boolean isIAEnableSupported(int companyVersion) {
        if (companyVersion >= CMP_VERSION_IN_9_0_PL_09) return true;
        return false;
    }
    
    public Set<String> getSupportedHanaVer() {
        return supportedHanaVer;
    }

    public Set<String> getSupportedB1Ver() {
        return supportedB1Ver;
    }
}
