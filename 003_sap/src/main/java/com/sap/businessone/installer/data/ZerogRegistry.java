/*
 * Reads installer registry XML files on the target machine to detect whether a product with a
 * fixed id is installed, which known features it carries, its install folders and an analytics
 * version. It can later delete matching feature entries from the same files and write them back.
 * All state lives in one static instance: load fills registryFiles and the detection fields, and
 * the static getters read them. The two remove methods only touch files that an earlier load
 * recorded, so load must run first. cleanForTests resets the detection results between runs.
 */
package com.sap.businessone.installer.data;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ZerogRegistry {
	private static final WizardLogger LOGGER = LoggerFactory.getLogger(ZerogRegistry.class);

	private static final ZerogRegistry INSTANCE = new ZerogRegistry();

	/**
	 * Combined with the default location, the file read is "/var/.com.zerog.registry.xml".
	 */
	private static final String ZEROG_REGISTRY_FILE = ".com.zerog.registry.xml";
	private static final String ZEROG_REGISTRY_DEFAULT_LOCATION = "/var/";

	/**
	 * Both search strings are upper case because product names are upper-cased before the contains
	 * check, which makes the match case-insensitive.
	 */
	private static final String ANALYTICS_SEARCH_STRING1 = "SAP BUSINESS ONE ANALYTICS"; // uppercase!
	private static final String ANALYTICS_SEARCH_STRING2 = "SAP BUSINESS ONE, ANALYTICS POWERED BY SAP HANA"; // uppercase!

	private static final String SERVER_TOOLS_PRODUCT_ID = "e7fcf679-1f07-11b2-8b14-bdc7bfb1d41f";
	
	/**
	 * Keys are compared with a feature's short_name attribute. The mapped values are the
	 * FeatureKey keys reported through getInstalledFeatureKeys.
	 */
	private static final Map<String, String> KNOWN_FEATURE_KEYS = new HashMap<>();
	
	static {
		KNOWN_FEATURE_KEYS.put("SLD", FeatureKey.SLD.getKey());
		KNOWN_FEATURE_KEYS.put("License", FeatureKey.LICENSE.getKey());
		KNOWN_FEATURE_KEYS.put("Mailer", FeatureKey.JOB_SERVICE.getKey());
		KNOWN_FEATURE_KEYS.put("XApp", FeatureKey.XAPP.getKey());		
	}

	private enum EntryToDelete {
		B1ServerTools,
		B1Analytics,
	}

	/**
	 * Holds the location attribute of the last product that had the server tools id, and stays
	 * empty when no such product was seen.
	 */
	private String possibleDifferentRegistry = "";

	// Zerog registry file list.
	private final List<String> registryFiles = new ArrayList<>();
	// List contains installed SAP B1 feature keys.
	private final List<String> installedFeatureKeys = new ArrayList<>();

	// Set when a known feature key is found more than once.
	private boolean fileCorrupted = false;
	// Detection of B1ServerTools
	private boolean detectedServerTools = false;
	/**
	 * Set by load when a feature of the matching product has both a name and a short_name
	 * containing "Application".
	 */
	private boolean detectedB1A = false;
	/**
	 * Both folders come from the product's location attribute, not from the feature, and stay
	 * empty until a match is found.
	 */
	private String installFolderServerTools = "";
	private String installFolderB1A = "";
	// Version of B1A
	private String versionOfB1A = "";

	/**
	 * Private constructor as long there is only a singleton access to that.
	 */
	private ZerogRegistry() { /* Nothing to do for now. */	}

	/**
	 * Resets all variable used in ZerogRegistry that is performed from all internal methods.
	 */
	public static void cleanForTests() {
		// registryFiles and possibleDifferentRegistry are not reset here, so files from an earlier
		// load remain targets for the remove methods and a later load appends to that list.
		INSTANCE.detectedServerTools = false;
		INSTANCE.detectedB1A = false;
		INSTANCE.fileCorrupted = false;
		INSTANCE.installFolderServerTools = "";
		INSTANCE.installFolderB1A = "";
		INSTANCE.installedFeatureKeys.clear();
		INSTANCE.versionOfB1A = "";
	}

	public static boolean isServerToolsDetected() {
		return INSTANCE.detectedServerTools;
	}

	public static boolean isB1ADetected() {
		return INSTANCE.detectedB1A;
	}

	public static String getInstallationFolder() {
		return INSTANCE.installFolderServerTools;
	}

	public static String getInstallationB1AFolder() {
		return INSTANCE.installFolderB1A;
	}

	public static String getB1AVersion() {
		return INSTANCE.versionOfB1A;
	}

	public static boolean isCorrupted() {
		return INSTANCE.fileCorrupted;
	}

	/**
	 * Returns the installed feature keys 
	 * @return the installed feature key list.
	 */
	public static List<String> getInstalledFeatureKeys() {
		// The internal list itself is returned, so callers see later additions, and any change a
		// caller makes alters the registry state.
		return INSTANCE.installedFeatureKeys;
	}
	
	/**
	 * Loads the .com.zerog.registry.xml file into the ZerogRegistry class.
	 * This method loads the file from /var/.
	 *
	 * @param context the WizardContext
	 */
	public static void load(final WizardContext context) {
		// Only the default path is read here; the detection fields keep values from any earlier
		// load unless cleanForTests ran.
		INSTANCE.load(context, ZEROG_REGISTRY_DEFAULT_LOCATION + ZEROG_REGISTRY_FILE);
		if (!INSTANCE.possibleDifferentRegistry.isEmpty()) {
		}
	}

	private void load(final WizardContext context, final String fileName) {
		final FilesystemAccess filesystem = context.targetMachine().accessFilesystem();
		final File file = filesystem.getFile(fileName);
		// A missing file leaves all state unchanged and is not recorded, so the remove methods
		// will not try to rewrite it.
		if (!filesystem.exists(file)) {
			return;
		}
		LOGGER.info(context, "Loading Zerog Registry file" + file);
		// The file is recorded before parsing, so even a file that fails to parse is later
		// rewritten by the remove methods.
		this.registryFiles.add(fileName);

		// Get the DOM Builder Factory
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Get the DOM Builder
		DocumentBuilder docBuilder;
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = factory.newDocumentBuilder();		// Throws ParserConfigurationException
			// Load and Parse the XML document
			// document contains the complete XML as a Tree.
			final Document domDoc = docBuilder.parse(file); // Throws SAXException, IOException
			// Iterating through the nodes and extracting the data.
			load(domDoc);
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// Parse failures are only logged; the caller gets no signal, and detection results
			// stay as they were before this file.
			LOGGER.log(context, Level.SEVERE, ex.getMessage(), ex);
		}
	}

	private void load(final Document document) {
		// Get node which holds the zero conf products (SAP Business One) Server tools
		final NodeList nodeList = document.getDocumentElement().getElementsByTagName("product"); // NON-NLS
		for (int indexNode = 0; indexNode < nodeList.getLength(); indexNode++) {
			final Node node = nodeList.item(indexNode);
			// Every product must carry id and name attributes; otherwise getNamedItem returns null
			// and a NullPointerException escapes, because the catch above lists only checked
			// parser exceptions.
			final String attrID = node.getAttributes().getNamedItem("id").getNodeValue(); // NON-NLS
			final String attrName = node.getAttributes().getNamedItem("name").getNodeValue(); // NON-NLS
			// Products with any other id are skipped entirely, so features under them never count.
			if (SERVER_TOOLS_PRODUCT_ID.equals(attrID)) {
				this.possibleDifferentRegistry = node.getAttributes().getNamedItem("location").getNodeValue(); // NON-NLS
				final NodeList features = ((Element) node).getElementsByTagName("feature"); // NON-NLS
				// The version is taken only when the upper-cased product name contains either
				// search string; otherwise versionOfB1A keeps its previous value.
				if (attrName.toUpperCase().contains(ANALYTICS_SEARCH_STRING1) || attrName.toUpperCase().contains(ANALYTICS_SEARCH_STRING2)) {
					versionOfB1A = node.getAttributes().getNamedItem("version").getNodeValue();
				}
				for (int indexFeat = 0; indexFeat < features.getLength(); indexFeat++) {
					final Node featureData = features.item(indexFeat);
					// Both featKey and featShortName come from short_name, so the key lookup and
					// the "Application" check use the same attribute.
					final String featKey = featureData.getAttributes().getNamedItem("short_name").getNodeValue(); //NON-NLS
					final String featShortName = featureData.getAttributes().getNamedItem("short_name").getNodeValue(); //NON-NLS
					final String featName = featureData.getAttributes().getNamedItem("name").getNodeValue(); //NON-NLS
					// The contains check means a name like "Application Server" also qualifies, as
					// long as short_name contains "Application" too.
					if (featName.contains("Application") && featShortName.contains("Application")) {
						this.detectedB1A = true;
						this.installFolderB1A = node.getAttributes().getNamedItem("location").getNodeValue(); // NON-NLS
					}
					// A known key matches when it contains the feature's short name, e.g.
					// short_name "XApp" matches key "XApp". HashMap order is unspecified, so when
					// several keys contain it, which one wins is not fixed. The break counts at
					// most one key per feature.
					for (String key : ZerogRegistry.KNOWN_FEATURE_KEYS.keySet()) {
						if(!key.contains(featKey)) {
							continue;
						}
						this.detectedServerTools = true;
						this.installFolderServerTools = node.getAttributes().getNamedItem("location").getNodeValue(); // NON-NLS
						final String value = ZerogRegistry.KNOWN_FEATURE_KEYS.get(key);
						// A second feature mapping to an already collected key marks the file
						// corrupted. The return then ends the whole scan, so later features and
						// products are not read, though keys found so far remain.
						if(this.installedFeatureKeys.contains(value)) {
							this.fileCorrupted = true;
							return;
						}
						this.installedFeatureKeys.add(value);
						break;
					}
				}
			}
		}
	}

	/**
	 * Removes the SAP B1 Server Tools entry from the loaded registry files.
	 *
	 * @param context wizard context
	 */
	public static void removeB1ServerTools(final WizardContext context) {
		// Acts only on files recorded by a prior load; with none recorded it does nothing.
		INSTANCE.removeB1Element(context, EntryToDelete.B1ServerTools);
	}


	/**
	 * Removes the Business One Analytics entry from the loaded registry files.
	 *
	 * @param context wizard context
	 */
	public static void removeB1A(final WizardContext context) {
		INSTANCE.removeB1Element(context, EntryToDelete.B1Analytics);
	}

	/**
	 * Removes the given entry from every loaded registry file.
	 * @param context wizard context.
	 * @param entry decides which entry is removed
	 */
	private void removeB1Element(final WizardContext context, final EntryToDelete entry) {
		// Every recorded file is rewritten in turn; a failure in one is logged and the loop goes
		// on with the next.
		for (String locationOfChangeRegistry : this.registryFiles) {
			LOGGER.info(context, "Removing " + entry.name() + " from " + locationOfChangeRegistry); // NON-NLS
			this.removeB1Element(context, locationOfChangeRegistry, entry);
		}
	}

	/**
	 * Removes the B1 Server Tools or B1A from the registry file and writes it back.
	 *
	 * @param context wizard context
	 * @param fileName registry file
	 * @param entry decides which entry is removed
	 */
	private void removeB1Element(final WizardContext context, final String fileName, final EntryToDelete entry) {
		// The file is parsed again from disk rather than reusing the DOM from load, so edits made
		// since load are kept.
		final File file = context.targetMachine().accessFilesystem().getFile(fileName);
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Get the DOM Builder
			final DocumentBuilder docBuilder = factory.newDocumentBuilder();
			final Document domDoc = docBuilder.parse(file);
			domDoc.setXmlStandalone(false);

			this.removeB1Element(domDoc, entry);

			// The whole document is serialised back over the same file with a default transformer,
			// replacing its content even when no entry matched.
			final DOMSource source = new DOMSource(domDoc);
			final StreamResult result = new StreamResult(file);
			final TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.newTransformer().transform(source, result);
		} catch (ParserConfigurationException | SAXException | IOException | TransformerFactoryConfigurationError
				| TransformerException e) {
			LOGGER.log(context, Level.SEVERE, e.getMessage(), e);
		}
	}

	private void removeB1Element(final Document document, final EntryToDelete entry) {
		// get products
		final NodeList products = document.getDocumentElement().getElementsByTagName("product"); // NON-NLS
		for (int indexPro = 0; indexPro < products.getLength(); indexPro++) {
			final Node product = products.item(indexPro);
			final String productID = product.getAttributes().getNamedItem("id").getNodeValue(); // NON-NLS
			// Only products with the server tools id are edited; all others pass through
			// unchanged.
			if (SERVER_TOOLS_PRODUCT_ID.equals(productID)) {
				// find all features in products
				NodeList features = ((Element) product).getElementsByTagName("feature"); // NON-NLS
				// Iterating through the nodes and extracting the data.
				for (int indexFeat = 0; indexFeat < features.getLength(); indexFeat++) {
					final Node feature = features.item(indexFeat);
					this.removeB1Element(product, feature, entry);
				}
				// Drop the product once it has no features left
				features = ((Element) product).getElementsByTagName("feature"); // NON-NLS
				// The product is dropped only when no feature elements remain at any depth below
				// it; one leftover feature keeps the whole product.
				if (features.getLength() == 0) {
					product.getParentNode().removeChild(product);
				}
			}
		}
	}

	/**
	 * Removes the feature from its product if it matches the given entry.
	 *
	 * @param product product node
	 * @param feature feature node
	 * @param entry decides which entry is removed
	 */
	private void removeB1Element(final Node product, final Node feature, final EntryToDelete entry) {
		// Product name, feature name and short_name must all be present, since a missing attribute
		// makes getNamedItem return null.
		final String productName = product.getAttributes().getNamedItem("name").getNodeValue(); // NON-NLS
		final String ftrName = feature.getAttributes().getNamedItem("name").getNodeValue(); // NON-NLS
		final String ftrNameShort = feature.getAttributes().getNamedItem("short_name").getNodeValue(); // NON-NLS

		// Determine which entry should be removed; product names are compared in upper case
		switch (entry) {
			case B1Analytics:
				// B1 Analytics find Application under SAP Business One Analytics
				if ("Application".equals(ftrName) && "Application".equals(ftrNameShort) && (productName.toUpperCase().contains(ANALYTICS_SEARCH_STRING1) || productName.toUpperCase().contains(ANALYTICS_SEARCH_STRING2))) {
					final Node parent = feature.getParentNode();
					parent.removeChild(feature);
				}
				break;
			case B1ServerTools:
				// The product name is not checked for this entry, so a "Server Tools"/"Tools"
				// feature is removed from any product carrying the server tools id.
				if ("Server Tools".equals(ftrName) && "Tools".equals(ftrNameShort)) {
					final Node parent = feature.getParentNode();
					parent.removeChild(feature);
				}
				break;
			// Unreachable with the two current constants; a new EntryToDelete value would silently
			// remove nothing until it gets its own case.
			default:
				break;
		}
	}

}
