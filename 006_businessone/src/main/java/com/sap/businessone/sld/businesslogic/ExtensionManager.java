/*
 * Manages extension records and their files. It loads extension packages from an installation
 * repository, checks file signatures, and moves editable XML content between inline text and files
 * in the extension repository. It also persists deployments, assignments, installation statuses
 * and properties. Static helpers work through the file system, ExtensionQueryUtil and the current
 * JPASession, while instance methods also use the Spring-injected DAOs and repositories. Content
 * handling runs in pairs: saveEditableAuxiliaryProps writes inline Content elements to files and
 * leaves their file names in the XML, and updateEditableAuxiliaryPropsFromFile reads the file text
 * back into those elements.
 */
package com.sap.businessone.sld.businesslogic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.extension.ExtensionParser;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParam;
import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParamProperty;
import com.sap.businessone.sld.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.sld.businessmodel.ExtensionSBOScript;
import com.sap.businessone.sld.businessmodel.UnpreparedExtensionInfo;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.dao.impl.AssignmentPropertyDaoImpl;
import com.sap.businessone.sld.dao.impl.CommonDBDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DeploymentPropertyDaoImpl;
import com.sap.businessone.sld.dao.impl.ExtensionAssignmentDaoImpl;
import com.sap.businessone.sld.dao.impl.ExtensionDaoImpl;
import com.sap.businessone.sld.dao.impl.ExtensionDeploymentDaoImpl;
import com.sap.businessone.sld.dao.impl.ExtensionInstallationDaoImpl;
import com.sap.businessone.sld.dao.impl.ExtensionPropertyDaoImpl;
import com.sap.businessone.sld.dao.impl.TenantDaoImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.ExtensionValidity;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.repository.ExtensionInstallationRepository;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.ExtensionDeploymentTaskProvider;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.JSONUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.odataframework.annotation.Mock;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Mock
@Service
public class ExtensionManager {
	private static final Logger logger = LoggerFactory
			.getLogger(ExtensionManager.class);

	@Autowired
	private CommonDBDaoImpl commonDbDao;

	@Autowired
	private ExtensionDaoImpl extensionDao;

	@Autowired
	private ExtensionDeploymentDaoImpl deploymentDao;

	@Autowired
	private CompanyDBDaoImpl companyDao;

	@Autowired
	private ExtensionAssignmentDaoImpl assignmentDao;

	@Autowired
	private TenantDaoImpl tenantDao;

	@Autowired
	private ExtensionInstallationDaoImpl installDao;

	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl userDao;

	@Autowired
	private ExtensionPropertyDaoImpl extensionPropertyDao;
	@Autowired
	private AssignmentPropertyDaoImpl assignmentPropertyDao;
	@Autowired
	private DeploymentPropertyDaoImpl deploymentPropertyDao;

	@Autowired
	private CompanyDBOperationHelper companyhelper;
	
	@Autowired
    private ExtensionInstallationRepository extensionInstallationRepository;

	public static final String EXTENSION_NAME_SBOCCRIPT = "SBOScript";
	public static final String EXTENSION_NAME_XLREPORTER = "XLReporter";

	/**
	 * Used both as the value of the "type" attribute that marks an editable element and as the
	 * name of the subfolder that holds that element's file.
	 */
	private static final String CONTENT_TYPE_CONTENT = "Content";
	/**
	 * Largest file size that checkFileSignature will hash: 1024 * 1024 * 1024 = 1073741824 bytes,
	 * which still fits in an int before widening to long.
	 */
	private static final long EXTENSION_FILE_MAX_SIZE = 1024 * 1024 * 1024;
	/**
	 * Keys are "vendor.name". Any version of these is accepted by isSapExtension, while entries in
	 * oldSapExtensions are accepted only up to a fixed version.
	 */
	private static Collection<String> sapExtensions = new HashSet<String>();
	private static Collection<String> oldSapExtensions = new HashSet<String>();
	/**
	 * Names of the two built-in extensions, looked up by isBuiltInExtension with the same
	 * "vendor.name" key format.
	 */
	private static Collection<String> builtInExtensions = new ArrayList<String>();

	static {
		oldSapExtensions.add("SAP.Intrastat");
		oldSapExtensions.add("SAP.Datev");
		oldSapExtensions.add("SAP.Payment");
		oldSapExtensions.add("SAP.FixedAssets");

		sapExtensions.add("SAP.EFM Format Definition");
		sapExtensions.add("SAP.Screen Painter");

		sapExtensions.add("SAP.ELSTERLW");
		sapExtensions.add("SAP.IntrastatLW");
		sapExtensions.add("SAP.DatevLW");
		sapExtensions.add("SAP.PaymentLW");
		sapExtensions.add("SAP.CopyExpressLW");
		sapExtensions.add("SAP.FixedAssetsLW");

		builtInExtensions.add("SAP.SBOScript");
		builtInExtensions.add("SAP.XLReporter");
	}

	/**
	 * Moves the extension's editable Content elements into files and stores the rewritten XML,
	 * which now holds file names, back on the extension. It also fixes the extension path to the
	 * resolved directory. An empty auxiliary string leaves the extension untouched, and no
	 * directory is created.
	 */
	public static void saveEditableAuxiliaryProps(Extension extension) {
		if (StringUtils.isEmpty(extension.getAuxiliaryProperties())) {
			return;
		}

		String extDirectoryPath = getExtensionDirectoryPath(extension);
		String databaseString = saveContentToFile(extDirectoryPath,
				CONTENT_TYPE_CONTENT, extension.getName(),
				extension.getAuxiliaryProperties());
		extension.setAuxiliaryProperties(databaseString);
		extension.setPath(extDirectoryPath);
	}

	/**
	 * Inverse of saveEditableAuxiliaryProps: each Content element that names an existing file
	 * inside the Content folder gets that file's text back. The path is resolved, and may be
	 * created, even when the auxiliary string is empty.
	 */
	public static void updateEditableAuxiliaryPropsFromFile(Extension extension) {
		String extDirectoryPath = getExtensionDirectoryPath(extension);
		String databaseString = updateContentFromFile(extDirectoryPath,
				CONTENT_TYPE_CONTENT, extension.getName(),
				extension.getAuxiliaryProperties());
		extension.setAuxiliaryProperties(databaseString);

	}

	/**
	 * Resolves the extension's directory in one of three ways. With no path, it builds
	 * repository/vendor/name/version and creates it. A path that already starts with the
	 * repository root is kept as is. Any other path is treated as relative and appended to the
	 * root; for example, "Repository/acme/x/1.0" becomes root + that path. A repository without a
	 * configured path fails before any of this.
	 */
	private static String getExtensionDirectoryPath(Extension extension) {
		String repositoryPath = ExtensionRepositoryManager.getInstance()
				.getPath();
		if (repositoryPath == null) {
			throw new ODataServiceException(9038);
		}

		String extDirectoryPath = extension.getPath();
		if (StringUtils.isEmpty(extDirectoryPath)) {
			extDirectoryPath = FileUtil.combinePath(repositoryPath,
					extension.getVendor(), extension.getName(),
					extension.getVersion());
			File extDirectory = new File(extDirectoryPath);
			extDirectory.mkdirs();
		} else if (!extDirectoryPath.startsWith(repositoryPath)) {
			extDirectoryPath = FileUtil.combinePath(repositoryPath,
					extension.getPath());
		}
		return extDirectoryPath;
	}

	private static String updateContentFromFile(String extDirectoryPath,
			String type, String name, String auxiString) {
		if (StringUtils.isEmpty(auxiString)) {
			return auxiString;
		}
		// Unparsable XML yields null here, and the original string is returned unchanged.
		Document doc = parseXmlString(auxiString);
		if (doc != null) {
			Map<String, Element> contents = parseContent(doc);
			// With no Content elements the original string is returned as given, not a
			// re-serialized copy.
			if (contents.size() > 0) {
				String directoryPath = FileUtil.combinePath(extDirectoryPath,
						type);
				for (Map.Entry<String, Element> entry : contents.entrySet()) {
					Element val = entry.getValue();
					String fileName = val.getTextContent();
					String valFilePath = FileUtil.combinePath(directoryPath,
							fileName);
					File valFile = new File(valFilePath);
					// The canonical-path check keeps a file name such as "../x.txt" from reading
					// outside the Content folder, and missing files leave the element text as it
					// is.
					if (valFile.exists()
							&& isInsideDirectory(new File(directoryPath), valFile)) {
						String content = FileUtil.readFile(valFilePath);
						val.setTextContent(content);
					}
				}
				// The re-serialized document can differ in formatting from the input even if no
				// element changed, and it is null if serialization fails.
				return convertDocToString(doc);
			}
		}
		return auxiString;
	}

	/**
	 * Compares canonical paths with a trailing separator added to the base, so "/a/b2/f" does not
	 * count as inside "/a/b". The directory itself does not count as inside either. Any
	 * IOException from resolving a path is treated as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null on any parse failure after logging the full input, so callers must check for
	 * null.
	 */
	private static Document parseXmlString(String xmlString) {
		try {
			return ExtensionParser.parseXml(xmlString);
		} catch (Exception e) {
			logger.error(
					LogUtils.getCurMethod()
							+ "Error while parsing xml string: " + xmlString
							+ "::", e);
		}
		return null;
	}

	/**
	 * For each Content element it writes the text to Content/<name>_<key>.txt and replaces the
	 * text with that file name. For example, name "Report" and key "main" give "Report_main.txt".
	 * When an element's text already ends in ".txt", the whole original string is returned, so
	 * content saved earlier is not written again.
	 */
	private static String saveContentToFile(String extDirectoryPath,
			String type, String name, String auxiString) {
		if (StringUtils.isEmpty(auxiString)) {
			return auxiString;
		}
		Document dom = parseXmlString(auxiString);
		if (dom != null) {
			Map<String, Element> contents = parseContent(dom);
			if (contents.size() > 0) {
				File directoryPath = FileUtil.combineFile(extDirectoryPath,
						type);
				// mkdirs returns false when the folder already exists, so success is judged by
				// exists() instead.
				directoryPath.mkdirs();
				if (directoryPath.exists()) {
					for (Map.Entry<String, Element> entry : contents.entrySet()) {
						String keyName = entry.getKey();
						Element val = entry.getValue();
						String valString = val.getTextContent();
						if (valString.endsWith(".txt")) {
							// content already refers to a stored file
							return auxiString;
						}
						String fileName = name + "_" + keyName + ".txt";
						File contentFile = new File(directoryPath, fileName);
						// An entry whose file would lie outside the Content folder keeps its
						// inline content.
						if (!isInsideDirectory(directoryPath, contentFile)) {
							logger.error(LogUtils.getCurMethod()
									+ "content file is not inside content folder: "
									+ fileName);
							continue;
						}
						if (!contentFile.exists()) {
							try {
								contentFile.createNewFile();
							} catch (IOException e) {
								logger.error(
										LogUtils.getCurMethod()
												+ "error while create content file: "
												+ name + " in extension repository::",
										e);
								// A file that cannot be created stops the loop. Elements already
								// written keep their new file names in the returned XML, and later
								// ones stay inline.
								break;
							}
						}

						boolean isSuccess = FileUtil.writeFile(contentFile,
								val.getTextContent());
						// When the write fails, the element keeps its inline text, so the XML
						// never points to a file that was not written.
						if (isSuccess) {
							val.setTextContent(fileName);
						}
					}
					// A serialization failure returns null here, and the method falls back to the
					// original string.
					String convertedString = convertDocToString(dom);
					if (convertedString != null) {
						return convertedString;
					}
				} else {
					logger.error("error while create content folder in extension repository");
				}
			}
		}
		return auxiString;
	}

	/**
	 * Serializes the DOM without an XML declaration and returns null after logging if the
	 * transform throws.
	 */
	private static String convertDocToString(Document doc) {
		Source source = new DOMSource(doc);
		StringWriter out = new StringWriter();
		Result result = new StreamResult(out);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		tFactory.setAttribute(
				"http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		tFactory.setAttribute(
				"http://javax.xml.XMLConstants/property/accessExternalStylesheet",
				"");
		try {
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty("omit-xml-declaration", "yes");
			transformer.transform(source, result);
			return out.toString();
		} catch (Exception e) {
			logger.error(
					LogUtils.getCurMethod()
							+ "error while transforming document: "
							+ doc.getLocalName() + "::", e);
		}

		return null;
	}

	/**
	 * Only direct children of the root element are inspected, and only those whose "type"
	 * attribute is exactly "Content". A missing attribute comes back as an empty string from DOM,
	 * so it never matches. Elements with the same "name" overwrite each other, and the last one
	 * wins.
	 */
	public static Map<String, Element> parseContent(Document dom) {
		Map<String, Element> map = new HashMap<String, Element>();

		Element docElement = dom.getDocumentElement();
		if (docElement != null) {
			NodeList nodeList = docElement.getChildNodes();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node instanceof Element) {
						Element element = (Element) node;
						String type = element.getAttribute("type");
						if (type != null
								&& CONTENT_TYPE_CONTENT.equals(type)) {
							map.put(element.getAttribute("name"), element);
						}
					}
				}
			}
		}

		return map;
	}

	/**
	 * Only LIGHT_WEIGHT and LIGHT_WEIGHT_MV extensions are checked; every other type returns true.
	 * Before schema 3.0, the executable's signature is added to the file-signature map and every
	 * entry is checked in the extension root. From 3.0 on, the 32-bit and 64-bit executables are
	 * checked in their own subdirectories. At least one executable must be named, or the call
	 * throws.
	 */
	public static boolean checkExtensionSignature(String extDirectoryPath,
			Extension ext) {
		// This map is mutated by the put below, so the executable entry stays in the extension
		// object afterwards.
		Map<String, String> fileSigMap = ext.getFileSignaturMap();
		boolean isLegal = true;

		if (ext.getExtensionType() == ExtensionType.LIGHT_WEIGHT
				|| ext.getExtensionType() == ExtensionType.LIGHT_WEIGHT_MV) {
			String exeFile = ext.getExecutableFile();
			// An empty schema version skips the pre-3.0 branch and goes on to the
			// executable-directory checks.
			if (!ext.getSchemaVersion().isEmpty()
					&& VersionUtility.compareVersion(ext.getSchemaVersion(),
							"3.0") < 0) {
				if (exeFile == null || exeFile.isEmpty()) {
					throw new ODataServiceException(9064);
				}
				// The checks stop at the first file whose signature does not match, and the method
				// returns false.
				fileSigMap.put(exeFile, ext.getSignature());

				for (Map.Entry<String, String> entry : fileSigMap.entrySet()) {
					String fileName = entry.getKey();
					String signature = entry.getValue();
					isLegal = checkFileSignature(extDirectoryPath, fileName,
							signature);
					if (!isLegal)
						break;
				}
				return isLegal;
			} else if (!ext.getSchemaVersion().isEmpty()
					&& 0 > VersionUtility.compareVersion(
							ext.getSchemaVersion(), "3.0")) {
				throw new ODataServiceException(9075);
			}

			String x64ExeFile = ext.getX64ExecutableFile();
			String exeDir = ext.getExecutableDir();
			String x64ExeDir = ext.getX64ExecutableDir();

			// Either executable alone is enough; each one that is present is checked together with
			// all mapped files.
			if ((null != exeFile && !exeFile.isEmpty())
					|| (null != x64ExeFile && !x64ExeFile.isEmpty())) {
				if (exeFile != null && !exeFile.isEmpty()) {
					String dir = extDirectoryPath;
					if (null != exeDir && !exeDir.isEmpty()) {
						dir = new File(extDirectoryPath, exeDir).getPath();
					}

					if (!checkFileSignature(dir, exeFile, ext.getSignature())) {
						return false;
					}

					for (Map.Entry<String, String> entry : fileSigMap.entrySet()) {
						String fileName = entry.getKey();
						String signature = entry.getValue();
						isLegal = checkFileSignature(dir, fileName, signature);
						if (!isLegal) {
							return false;
						}
					}
				}

				if (x64ExeFile != null && !x64ExeFile.isEmpty()) {
					String dir = extDirectoryPath;
					if (null != x64ExeDir && !x64ExeDir.isEmpty()) {
						dir = new File(extDirectoryPath, x64ExeDir).getPath();
					}

					if (!checkFileSignature(dir, x64ExeFile,
							ext.getX64Signature())) {
						return false;
					}

					for (Map.Entry<String, String> entry : fileSigMap.entrySet()) {
						String fileName = entry.getKey();
						String signature = entry.getValue();
						isLegal = checkFileSignature(extDirectoryPath,
								fileName, signature);
						if (!isLegal) {
							return false;
						}
					}
				}
				return isLegal;

			} else {
				throw new ODataServiceException(9064);
			}
		}
		return isLegal;
	}

	/**
	 * A null or empty file name counts as valid. A named file that does not exist throws with the
	 * file name as argument. A file over EXTENSION_FILE_MAX_SIZE throws before any hashing is
	 * done.
	 */
	private static boolean checkFileSignature(String parentDirectory,
			String fileName, String signature) {
		if (fileName != null && (!fileName.isEmpty())) {
			File file = new File(parentDirectory, fileName);
			if (file.exists()) {
				if (file.length() > EXTENSION_FILE_MAX_SIZE) {
					throw new ODataServiceException(9026);
				}
				return FileUtil.md5Check(file, signature);

			}
			throw new ODataServiceException(9029,
					new Object[] { fileName });
		}
		return true;
	}

	/**
	 * Scans "UpgradeCD\Packages\Add-Ons AutoReg" under the repository root and persists each
	 * accepted extension. Extensions that already exist for this repository version with the same
	 * name, vendor and version are not persisted again. The stored list is read once up front, so
	 * duplicates within a single scan are not detected against each other.
	 */
	public void loadExtensionsFromRepository(EntityManager em,
			B1InstallationPackageRepository softwareRepository) {
		String repositoryPath = softwareRepository.getRootURI();
		String extensionsPath = "UpgradeCD\\Packages\\Add-Ons AutoReg";
		File extensionsDirectory = new File(repositoryPath, extensionsPath);
		List<Extension> sameExtensions = ExtensionQueryUtil
				.getExtensionsByVersion(softwareRepository.getVersion());
		if (extensionsDirectory.exists()) {
			File[] dirs = extensionsDirectory.listFiles();
			for (File dir : dirs) {
				List<Extension> extList = loadExtension(dir,
						softwareRepository.getVersion(),
						softwareRepository.getId());
				for (Extension extension : extList) {
					if (!alreadyStoredExtension(extension, sameExtensions)) {
						em.persist(extension);
					}
				}
			}
		}
	}

	/**
	 * Match on name, vendor and version together. A null or empty list means nothing is stored
	 * yet.
	 */
	private boolean alreadyStoredExtension(Extension extension,
			List<Extension> sameExtensions) {
		if (sameExtensions != null && sameExtensions.size() > 0) {
			for (Extension sameExtension : sameExtensions) {
				if (sameExtension.getName().equals(extension.getName())
						&& sameExtension.getVendor()
								.equals(extension.getVendor())
						&& sameExtension.getVersion().equals(
								extension.getVersion())) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * A directory is searched for .ard descriptors; a file is parsed only if its extension is
	 * ".zip", compared without regard to case. A SAXException skips that descriptor, while any
	 * other parse failure aborts the load as a RuntimeException. Only extensions accepted by
	 * isSapExtension for this version are returned.
	 */
	public static List<Extension> loadExtension(File extensionFile,
			String version, Integer softwareRepositoryId) {
		List<Extension> extList = new ArrayList<Extension>();
		if (extensionFile.isDirectory()) {
			File[] ardFiles = FileUtil.getArdFiles(extensionFile);
			for (File file : ardFiles) {
				Extension ext = null;
				try {
					ext = ExtensionParser.parse(file);
				} catch (SAXException e) {
					logger.error(LogUtils.getCurMethod()
							+ "Error while parsing ard file: " + file.getPath()
							+ "::", e);
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod()
							+ "Error while parsing ard file: " + file.getPath()
							+ "::", e);
					throw new RuntimeException(e);
				}								
				if (ext != null) {
					if (isSapExtension(ext.getName(), ext.getVendor(), version)) {
						extList.add(ext);
					}
				}
			}
		} else {
			String fileName = extensionFile.getName();
			if (fileName.contains(".")
					&& fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".zip")) {
				Extension ext = null;
				try {
					ext = ExtensionParser.parseZipFile(extensionFile);
				} catch (SAXException e) {
					logger.error(LogUtils.getCurMethod()
							+ "Error while parsing zip file: "
							+ extensionFile.getPath() + "::", e);
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod()
							+ "Error while parsing zip file: "
							+ extensionFile.getPath() + "::", e);
					throw new RuntimeException(e);
				}				
				if (ext != null) {
					if (isSapExtension(ext.getName(), ext.getVendor(), version)) {
						extList.add(ext);
					}
				}
			}
		}
		// Each loaded extension gets the repository's version rather than its own, and is marked
		// built in. Its path is set to the scanned file or folder. Its auxiliary properties are
		// replaced with JSON naming the source repository; for example, id 5 gives
		// {"SoftwareRepositoryID":5}.
		for (Extension ext : extList) {
			ext.setVersion(version);
			ext.setIsBuiltIn(true);
			ext.setPath(extensionFile.getPath());
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("SoftwareRepositoryID", softwareRepositoryId);
			ext.setAuxiliaryProperties(new Gson().toJson(map,
					new TypeToken<Map<String, Integer>>() {
					}.getType()));
		}
		return extList;
	}

	/**
	 * A current key matches for any version. An old key matches only while
	 * compareVersion("882.073.10", version) is at least 0, that is, while the version is not above
	 * 882.073.10 in VersionUtility's ordering.
	 */
	public static boolean isSapExtension(String name, String vendor,
			String version) {
		return sapExtensions.contains(vendor + "." + name)
				|| (oldSapExtensions.contains(vendor + "." + name) && VersionUtility
						.compareVersion("882.073.10", version) >= 0);
	}

	public static boolean isBuiltInExtension(String name, String vendor) {
		return builtInExtensions.contains(vendor + "." + name);
	}

	/**
	 * Deletes only built-in extensions of this repository's version whose stored path lies under
	 * the repository root, so extensions of the same version loaded from elsewhere stay.
	 */
	public void removeExtensions(EntityManager entityManager,
			B1InstallationPackageRepository softwareRepository) {
		TypedQuery<Extension> query = entityManager
				.createQuery(
						"select e from Extension e where e.isBuiltIn = true and e.version = :version",
						Extension.class);
		query.setParameter("version", softwareRepository.getVersion());
		List<Extension> results = query.getResultList();

		File repository = new File(softwareRepository.getRootURI());
		for (Extension ext : results) {
			if (isInRepository(ext, repository)) {
				entityManager.remove(ext);
			}
		}

	}

	/**
	 * The string prefix check is a quick filter, and the walk up through the parents confirms a
	 * real directory match. For example, "C:\repo2\x" passes the prefix test for "C:\repo" but
	 * never reaches it by parent steps.
	 */
	private static boolean isInRepository(Extension ext, File repository) {
		if (StringUtils.isEmpty(ext.getPath())) {
			return false;
		}

		if (!ext.getPath().startsWith(repository.getPath())) {
			return false;
		}

		File dir = new File(ext.getPath());
		while (dir != null) {
			if (dir.equals(repository)) {
				return true;
			}

			dir = dir.getParentFile();
		}

		return false;
	}

	/**
	 * Removes every assignment of the tenant's company database. Script extensions also lose their
	 * deployment and extension rows, since those belong to a single company. The company's folder
	 * under the repository's "Repository" directory is then deleted.
	 */
	public static void removeExtensionAssignments(Tenant tenant) {
		List<ExtensionAssignment> assignments = ExtensionQueryUtil
				.getExtensionAssignmentListByCompanyDB(tenant.getCompanyDB());
		EntityManager em = JPASession.currentEntityManager();
		for (ExtensionAssignment assignment : assignments) {

			em.remove(assignment);
			Extension extension = assignment.getExtensionDeployment()
					.getExtension();
			if (ExtensionType.SCRIPT == extension.getExtensionType()) {
				em.remove(assignment.getExtensionDeployment());
				em.remove(extension);
			}
		}
		String repositoryPath = ExtensionRepositoryManager.getInstance()
				.getPath();
		String tenantPath = FileUtil.combinePath(repositoryPath, "Repository",
				tenant.getCompanyDB().getName());
		FileUtil.deleteFile(tenantPath);
	}

	/**
	 * In use means at least one deployment row exists; a null extension is never in use.
	 */
	public static boolean isExtensionInUse(Extension ext) {
		if (null != ext) {
			List<ExtensionDeployment> results = ExtensionQueryUtil
					.getExtensionDeployment(ext);
			if (null != results && results.size() > 0) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Hands deployment to an asynchronous executor task and returns its id at once, before the
	 * task runs. The extension id must be numeric and must exist, since its name, vendor, type and
	 * version are copied into the task parameters. The deployment properties travel as a single
	 * JSON string.
	 */
	public Integer createExtensionDeployment(ExtensionDeploymentParam deployment) {
		Integer userId = UserInfoHelper.getUserInfo().getId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("CommonDatabase", deployment.getCommonDatabaseId()
				.toString());
		params.put("Extension", deployment.getExtensionId());
		Extension extension = extensionDao.find(Extension.class,
				Integer.parseInt(deployment.getExtensionId()));
		params.put("ExtensionName", extension.getName());
		params.put("ExtensionVendor", extension.getVendor());
		params.put("ExtensionType", extension.getType());
		params.put("ExtensionVersion", extension.getVersion());
		String json = JSONUtils.toJson(deployment.getProperties());
		params.put("Properties", json);
		ExecutorTask task = ExtensionDeploymentTaskProvider.create(params,
				userId);

		TaskManager.INSTANCE.submitExecutorTask(task);

		return task.getTaskId();
	}

	/**
	 * Deletes the resolved extension directory and then tries to delete its parent. File.delete
	 * does nothing on a non-empty directory, so the parent goes only when this was its last
	 * version.
	 */
	public static void cleanExtensionDirectory(Extension ext) {
		if (!StringUtils.isEmpty(ext.getPath())) {
			String extensionDirectoryPath = getExtensionDirectoryPath(ext);
			File extensionDirectory = new File(extensionDirectoryPath);
			if (extensionDirectory.exists()) {
				FileUtil.deleteFile(extensionDirectory);
				extensionDirectory.getParentFile().delete();
			}
		}
	}

	/**
	 * Builds an installed deployment and an automatic, company-bound assignment for the extension,
	 * then persists extension, deployment and assignment in that order. The assignment's enabled
	 * flag comes from the extension status. Content is moved to files first, so the persisted
	 * auxiliary properties hold file names.
	 */
	public static void addSingularExtension(Extension ext, CommonDB commonDB,
			CompanyDB companyDB) {
		ext.setNamespace(ext.getVendor());

		ExtensionDeployment deployment = new ExtensionDeployment();
		deployment.setCommonDatabase(commonDB);
		deployment.setExtension(ext);
		deployment.setStatus(ExtensionStatus.INSTALLED.VALUE);

		ExtensionAssignment assignment = new ExtensionAssignment();
		assignment.setCompanyDatabase(companyDB);
		assignment.setExtensionDeployment(deployment);
		assignment.setEnabled(ext.getStatus());
		assignment.setStartupMode("Automatic");

		saveEditableAuxiliaryProps(ext);
		EntityManager em = JPASession.getEntityManager();
		em.persist(ext);
		em.persist(deployment);
		em.persist(assignment);

	}

	/**
	 * Requires a company name and a super or power user binding for that company before the script
	 * is even checked. The host name must resolve to a presentation server or a web server that
	 * has a hosting unit; the presentation server's unit is preferred. The first tenant on that
	 * unit with the given company name receives the new script extension.
	 */
	public Extension importSingularExtension(ExtensionSBOScript sboScript,
			String hostName, String companyName) {
		if (companyName == null || companyName.isEmpty()) {
			throw new ODataServiceException(9032);
		}
		
		B1UserBinding userBinding = getSBOUser(UserInfoHelper
				.getUserInfo(), companyName);
		checkAuthorization(userBinding);
		if (sboScript == null) {
			throw new ODataServiceException(311);
		}

		Extension ext = new Extension(sboScript.getName(),
				sboScript.getVersion(), sboScript.getVendor(),
				ExtensionType.SCRIPT.getName(), sboScript.getBindingForm(),
				sboScript.getContent(), sboScript.getStatus());

		// Validation runs before any path is built or any query is made, so an invalid script
		// touches neither the repository nor the database.
		validateExtensionAttrs(ext);

		String repositoryPath = ExtensionRepositoryManager.getInstance()
				.getPath();
		if (StringUtils.isEmpty(repositoryPath)) {
			throw new ODataServiceException(9038);
		}
		String path = FileUtil.combinePath(repositoryPath, "Repository",
				companyName, FileUtil.generateFileName(ext.getName(),
						ext.getVendor(), ext.getVersion()));
		ext.setPath(path);

		EntityManager em = JPASession.currentEntityManager();

		List<PresentationServer> pList = ExtensionQueryUtil
				.getPresentationServerList(hostName);
		List<B1WebServer> wList = ExtensionQueryUtil
				.getB1WebServerList(hostName);

		if (pList.isEmpty() && wList.isEmpty()) {
			throw new ODataServiceException(9031);
		}
		if (!pList.isEmpty() && pList.get(0).getHostingUnit() == null) {
			throw new ODataServiceException(9052);
		}

		if (!wList.isEmpty() && wList.get(0).getHostingUnit() == null) {
			throw new ODataServiceException(9081);
		}

		TypedQuery<Tenant> query = em
				.createQuery(
						"select t from Tenant t"
								+ " where t.hostingUnit = :hostingUnit"
								+ " and t.companyDB.companyName = :companyName",
						Tenant.class);
		query.setParameter("hostingUnit", pList.isEmpty() ? wList.get(0)
				.getHostingUnit() : pList.get(0).getHostingUnit());
		query.setParameter("companyName", companyName);
		List<Tenant> tenantList = query.getResultList();

		if (tenantList.size() < 1) {
			throw new ODataServiceException(9032);
		}

		Tenant tenant = tenantList.get(0);
		CommonDB commonDB = tenant.getHostingUnit().getCommonDB();
		CompanyDB companyDB = tenant.getCompanyDB();
		addSingularExtension(ext, commonDB, companyDB);
		return ext;
	}

	/**
	 * Returns the current user's binding to the named company, or null when there is none;
	 * checkAuthorization turns null into an error.
	 */
	private B1UserBinding getSBOUser(UserInfo userInfo, String companyName) {
		User user = userDao.find(User.class,
				userInfo.getId());
		List<B1UserBinding> userBindings = user.getB1UserBindings();
		B1UserBinding userBinding = null;
		if (userBindings != null) {
			for (B1UserBinding ub : userBindings) {
				if (companyName.equals(ub.getCompanydb().getCompanyName())) {
					userBinding = ub;
					break;
				}
			}
		}
		return userBinding;
	}

	private B1UserBinding getSBOUser(UserInfo userInfo, Integer companyId) {
		User user = userDao.find(User.class,
				userInfo.getId());
		List<B1UserBinding> userBindings = user.getB1UserBindings();
		B1UserBinding userBinding = null;
		if (userBindings != null) {
			for (B1UserBinding ub : userBindings) {
				if (companyId == ub.getCompanydb().getId()) {
					userBinding = ub;
					break;
				}
			}
		}
		return userBinding;
	}

	/**
	 * Needs at least one assignment, because authorization is checked against the first
	 * assignment's company database. Assignments are removed and flushed before their deployments,
	 * so the assignment deletes reach the database first. The extension row goes last, then its
	 * directory on disk.
	 */
	public void removeSingularExtension(Extension ext) {
		List<ExtensionDeployment> deployments = ExtensionQueryUtil
				.getExtensionDeployment(ext);
		List<ExtensionAssignment> assignments = new ArrayList<ExtensionAssignment>();
		for (ExtensionDeployment deployment : deployments) {
			assignments.addAll(ExtensionQueryUtil
					.getExtensionAssignment(deployment));
		}

		CompanyDB cdb = assignments.get(0).getCompanyDatabase();
		B1UserBinding sboUser = getSBOUser(UserInfoHelper.getUserInfo(), cdb.getId());
		checkAuthorization(sboUser);

		EntityManager em = JPASession.currentEntityManager();
		for (ExtensionAssignment assignment : assignments) {
			em.remove(assignment);
		}
		em.flush();
		for (ExtensionDeployment deployment : deployments) {
			em.remove(deployment);
		}

		em.remove(ext);

		cleanExtensionDirectory(ext);

	}

	/**
	 * Builds "Repository/vendor/name/version" without the repository root, unlike
	 * getExtensionDirectoryPath.
	 */
	public static String getRelativeExtensionDirectoryPath(Extension ext) {
		return FileUtil.combinePath("Repository", ext.getVendor(),
				ext.getName(), ext.getVersion());
	}

	/**
	 * Checks vendor, name, version format and type in that order and throws for the first one that
	 * fails.
	 */
	public static void validateExtensionAttrs(Extension ext) {
		if (!ext.validateVendor()) {
			throw new ODataServiceException(9034);
		}
		if (!ext.validateName()) {
			throw new ODataServiceException(9035);
		}
		if (!ext.validateVersionFormat()) {
			throw new ODataServiceException(9036);
		}
		if (!ext.validateType()) {
			throw new ODataServiceException(9037);
		}
	}

	/**
	 * Lists the extensions assigned to the given tenants that are not ready on the target service
	 * unit's common database. Script extensions are skipped. A built-in extension is ready when a
	 * built-in of the same name is deployed there. Any other extension is ready when the same id
	 * is deployed, or when a same-name, same-vendor version that is equal or higher is deployed
	 * and not failed. ADD_ON types need only that equal or higher version. Each extension appears
	 * once with the first error code found.
	 */
	public List<UnpreparedExtensionInfo> getUnpreparedExtensionsForTenantUpgrade(
			List<Integer> tenantIdList, Integer sunitId) {
		if (tenantIdList == null || sunitId == null) {
			throw new ODataServiceException(311);
		} else {
			EntityManager em = JPASession.currentEntityManager();
			SUnit sunit = em.find(SUnit.class, sunitId);
			List<ExtensionDeployment> extDeployList = ExtensionQueryUtil
					.getExtensionDeploymentList(sunit.getCommonDB().getId());
			// Built-in extensions are matched by name alone, because their rows differ per
			// version; other extensions are matched by id.
			Map<String, ExtensionDeployment> builtInExtensionDeployments = new HashMap<String, ExtensionDeployment>();
			Map<Integer, ExtensionDeployment> notBuiltInExtensionDeployments = new HashMap<Integer, ExtensionDeployment>();

			for (ExtensionDeployment deployment : extDeployList) {
				Extension extension = deployment.getExtension();
				if (extension.isBuiltin()) {
					builtInExtensionDeployments.put(extension.getName(),
							deployment);
				} else {
					notBuiltInExtensionDeployments.put(extension.getId(),
							deployment);
				}
			}

			Map<Integer, UnpreparedExtensionInfo> unPreparedExtMap = new HashMap<Integer, UnpreparedExtensionInfo>();
			for (Integer tenantId : tenantIdList) {
				Tenant tenant = em.find(Tenant.class, tenantId);
				CompanyDB companyDb = tenant.getCompanyDB();
				List<ExtensionAssignment> extAssignList = ExtensionQueryUtil
						.getExtensionAssignmentListByCompanyDB(companyDb);
				for (ExtensionAssignment assign : extAssignList) {
					Extension extension = assign.getExtensionDeployment()
							.getExtension();
					if (ExtensionType.SCRIPT == extension.getExtensionType()) {
						continue;
					}
					UnpreparedExtensionInfo extInfo = null;
					boolean isPrepared = true;
					// The default code applies when no deployment of the same name and vendor
					// exists. It changes when one exists, and again when only failed equal or
					// higher versions exist for a non-ADD_ON type.
					int errorCode = 9059;
					if (extension.isBuiltin()) {
						if (!builtInExtensionDeployments.containsKey(extension
								.getName())) {
							isPrepared = false;
						}
					} else {
						if (!notBuiltInExtensionDeployments
								.containsKey(extension.getId())) {
							isPrepared = false;
							boolean existSameOrHigherVersion = false;
							for (ExtensionDeployment deployment : notBuiltInExtensionDeployments
									.values()) {
								Extension deployedExt = deployment
										.getExtension();
								if (deployedExt.getName().equals(
										extension.getName())
										&& deployedExt.getVendor().equals(
												extension.getVendor())) {
									errorCode = 9060;
									// A deployed version lower than the assigned one never makes
									// the extension ready. For example, an assigned 2.0 with only
									// 1.5 deployed stays unprepared with the same-name code.
									if (VersionUtility.compareVersion(
											deployedExt.getVersion(),
											extension.getVersion()) < 0) {
										continue;
									}
									existSameOrHigherVersion = true;

									if (!isInstallationFailed(deployment)) {
										isPrepared = true;
										break;
									}
								}
							}
							if (existSameOrHigherVersion
									&& ExtensionType.ADD_ON == ExtensionType
											.fromName(extension.getType())) {
								isPrepared = true;
							}

							if (existSameOrHigherVersion
									&& !isPrepared
									&& ExtensionType.ADD_ON != ExtensionType
											.fromName(extension.getType())) {
								errorCode = 9061;
							}
						} else {
							// The same id is deployed, yet a non-ADD_ON whose combined
							// installation status is failed still counts as unprepared.
							if (ExtensionType.ADD_ON != ExtensionType
									.fromName(extension.getType())
									&& isInstallationFailed(notBuiltInExtensionDeployments
											.get(extension.getId()))) {
								isPrepared = false;
								errorCode = 9062;
							}
						}
					}
					if (!isPrepared && (!unPreparedExtMap.containsKey(extension.getId()))) {
						extInfo = new UnpreparedExtensionInfo(
								extension.getId(), extension.getName(),
								extension.getVendor(), extension.getVersion(),
								extension.getType(), errorCode);
						unPreparedExtMap.put(extension.getId(), extInfo);
					}
				}
			}
			return new ArrayList<UnpreparedExtensionInfo>(unPreparedExtMap.values());
		}
	}

	/**
	 * Combines the statuses of every installation of the deployment, so one server's result alone
	 * does not decide the outcome.
	 */
	private boolean isInstallationFailed(
			ExtensionDeployment extensionDeployment) {
		List<ExtensionStatus> statuses = extensionInstallationRepository
				.getInstallationStatusesByExtensionDeployment(extensionDeployment);
		return ExtensionStatus.combine(statuses) == ExtensionStatus.INSTALLATION_FAILED;
	}

	/**
	 * Checks, in order: compatibility with the common database version, that this exact extension
	 * id is not already deployed, and the version rules of isDeployable. For types other than
	 * LIGHT_WEIGHT_MV, deployment also fails when the first existing deployment of the same name
	 * and vendor already has assignments.
	 */
	public void validateDeployment(int extensionId, int commonDbId) {
		CommonDB commonDb = commonDbDao.find(CommonDB.class, commonDbId);
		String suVersion = commonDb.getVersion();
		List<Extension> deployedExts = extensionDao
				.getDeployedExtensionList(commonDb);

		Extension ext = extensionDao.find(Extension.class, extensionId);
		if (!checkCompatibility(ext, suVersion)) {
			throw new ODataServiceException(9041);
		}

		for (Extension extension : deployedExts) {
			if (extension.getId() == extensionId) {
				throw new ODataServiceException(9057);
			}
		}

		if (!isDeployable(ext, deployedExts, suVersion)) {
			throw new ODataServiceException(9042);
		}

		if (ext.getExtensionType() != ExtensionType.LIGHT_WEIGHT_MV) {
			List<ExtensionDeployment> deployments = deploymentDao
					.getExtensionDeployments(ext.getName(), ext.getVendor(),
							commonDb);
			if (!deployments.isEmpty()
					&& !deployments.get(0).getAssignments().isEmpty()) {
				throw new ODataServiceException(9059);
			}

		}

	}

	/**
	 * A non-numeric id makes this return without running any check.
	 */
	public void validateDeployment(String extensionId, int commonDbId) {
		try {
			int id = Integer.parseInt(extensionId);
			validateDeployment(id, commonDbId);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Fails on incompatibility or when the exact version of the same name and vendor is deployed.
	 * Lightweight types need a service unit version of at least 882.072.09. A built-in ADD_ON must
	 * match the service unit version exactly. Other ADD_ON and LIGHT_WEIGHT extensions must be
	 * newer than the highest deployed same-name version; for example, with 1.0 and 1.2 deployed,
	 * 1.1 fails and 1.3 passes. LIGHT_WEIGHT_MV needs only the version gate, both XAPP types
	 * always pass, and every other type fails.
	 */
	public boolean isDeployable(Extension ext,
			List<Extension> deployedExts, String suVersion) {
		if (!checkCompatibility(ext, suVersion)) {
			return false;
		}

		List<Extension> sameNameDeployed = new ArrayList<Extension>();
		DeployedInfo info = findDeployed(ext, deployedExts, sameNameDeployed);
		boolean hasExactlySame = info.isHasExactlySame();
		String highestVersion = info.getHighestVersion();
		if (hasExactlySame) {
			return false;
		}
		boolean isLWAddonAllowed = false;
		if (VersionUtility.compareVersion(suVersion,
				"882.072.09") >= 0) {
			isLWAddonAllowed = true;
		}

		switch (ext.getExtensionType()) {
		case ADD_ON:
			if (ext.isBuiltin()) {
				return (VersionUtility.compareVersion(ext.getVersion(),
						suVersion) == 0);
			} else if (sameNameDeployed.size() > 0) {
				if (VersionUtility.compareVersion(ext.getVersion(),
						highestVersion) > 0) {
					return true;
				}
			} else {
				return true;
			}
			break;
		case LIGHT_WEIGHT:
			if (!isLWAddonAllowed) {
				return false;
			}
			if (sameNameDeployed.size() > 0) {
				if (VersionUtility.compareVersion(ext.getVersion(),
						highestVersion) > 0) {
					return true;
				}
			} else {
				return true;
			}
			break;
		case LIGHT_WEIGHT_MV:
			return isLWAddonAllowed;
		case XAPP:
			return true;
		case LIGHT_WEIGHT_XAPP:
            return true;
		default:
		    break;	
		}
		return false;
	}

	/**
	 * Returns the tenant's deployments that can still be assigned. Scripts are excluded, as are
	 * deployments not fully installed and those that match an existing assignment by id or by name
	 * and vendor.
	 */
	public List<ExtensionDeployment> getAssignableExtensions(Tenant t) {
		List<ExtensionDeployment> result = new ArrayList<ExtensionDeployment>();

		List<ExtensionAssignment> extAssignments = extensionDao
				.getExtensionAssignments(t);
		List<ExtensionDeployment> deployments = extensionDao
				.getExtensionDeployments(t);
		for (ExtensionDeployment ed : deployments) {
			if (ExtensionType.SCRIPT == ExtensionType.fromName(ed.getExtension()
			        .getType())) {
			    continue;
			}
			if (!isAllInstalled(ed)) {
				continue;
			}
			if (!isAssigned(ed, extAssignments)) {
				result.add(ed);
			}
		}

		return result;
	}
	
	/**
	 * ADD_ON deployments are accepted unless their combined status is failed or unknown; every
	 * other type needs a combined status of exactly INSTALLED.
	 */
	private boolean isAllInstalled(ExtensionDeployment deployment) {
        List<ExtensionStatus> statuses = extensionInstallationRepository
                .getInstallationStatusesByExtensionDeployment(deployment);
        ExtensionStatus status = ExtensionStatus.combine(statuses);
        if (deployment.getExtension().getType().equals(ExtensionType.ADD_ON.getName())) {
            if (status == ExtensionStatus.INSTALLATION_FAILED
                    || status == ExtensionStatus.UNKNOWN) {
                return false;
            }
            return true;
        } else {
            if (status != ExtensionStatus.INSTALLED) {
                return false;
            }
            return true;
        }
    }

	private boolean isAssigned(ExtensionDeployment ed,
			List<ExtensionAssignment> extAssignments) {
		Extension deployedAddon = ed.getExtension();

		for (ExtensionAssignment assignment : extAssignments) {
			Extension assignedAddon = assignment.getExtensionDeployment()
					.getExtension();

			// A match on name and vendor counts as assigned, so a different version of an already
			// assigned extension is not offered.
			if (deployedAddon.getId() == assignedAddon.getId()
					|| (deployedAddon.getName().equals(assignedAddon.getName()) && deployedAddon
							.getVendor().equals(assignedAddon.getVendor()))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Synchronized on the manager, so concurrent calls on the same bean build and persist
	 * assignments one at a time. A missing company database or deployment returns null and
	 * persists nothing. The startup mode comes from the extension's group, and each parameter
	 * property becomes an AssignmentProperty linked back to the new assignment. The stored
	 * assignment is read back through the DAO before it is returned.
	 */
	public synchronized ExtensionAssignment createExtensionAssignment(
			ExtensionAssignmentParam param) {
		ExtensionAssignment ea = new ExtensionAssignment();
		CompanyDB companyDb = companyDao.find(CompanyDB.class, param.getCompanyDBId());
		if (companyDb == null) {
			return null;
		}
		ea.setCompanyDatabase(companyDb);
		ExtensionDeployment ed = deploymentDao.find(ExtensionDeployment.class,
				param.getExtensionDeploymentId());
		if (ed == null) {
			return null;
		}
		ea.setExtensionDeployment(ed);
		ea.setStartupMode(ed.getExtension().getGroup());

		for (ExtensionAssignmentParamProperty pro : param.getProperties()) {
			AssignmentProperty ap = new AssignmentProperty();
			ap.setName(pro.getName());
			ap.setValue(pro.getValue());
			ap.setDescription(pro.getDescription());
			ap.setValidValuesInfo(pro.getValidValues());
			ap.setConfigurable(pro.isConfigurable());
			ap.setAssignment(ea);
			ea.getProperties().add(ap);
		}
		assignmentDao.persist(ea);

		return assignmentDao.getExtensionAssignment(ed, companyDb);
	}

	/**
	 * Requires an existing script extension with at least one assignment, because authorization is
	 * checked against the first assignment's company. Name, version, vendor, namespace and binding
	 * form are always overwritten. Content is replaced, and moved to files, only when the new
	 * content is non-empty. The status is then copied to every assignment.
	 */
	public void updateSBOScript(ExtensionSBOScript sboScript) {
		if (sboScript == null) {
			throw new ODataServiceException(311);
		}
		Extension extension = extensionDao.find(Extension.class,
				sboScript.getId());
		if (extension == null) {
			throw new ODataServiceException(9083, new Object[]{sboScript.getId()});
		}
		if (ExtensionType.SCRIPT != extension.getExtensionType()) {
		    throw new ODataServiceException(9046);
		}
		List<ExtensionAssignment> assignments = ExtensionQueryUtil.getExtensnionAssignments(extension.getId());
		
		CompanyDB cdb = assignments.get(0).getCompanyDatabase();
		B1UserBinding sboUser = getSBOUser(UserInfoHelper.getUserInfo(), cdb.getId());
		checkAuthorization(sboUser);
		
		extension.setName(sboScript.getName());
		extension.setVersion(sboScript.getVersion());
		extension.setVendor(sboScript.getVendor());
		extension.setNamespace(sboScript.getVendor());
		extension.setBindingObject(sboScript.getBindingForm());
		if (!StringUtils.isEmpty(sboScript.getContent())) {
			extension.setAuxiliaryProperties(sboScript.getContent());
			saveEditableAuxiliaryProps(extension);
		}
		extensionDao.merge(extension);
		
	    for (ExtensionAssignment assignment : assignments) {
	        assignment.setEnabled(sboScript.getStatus());
	        assignmentDao.merge(assignment);
	    }	    
	}
	
	/**
	 * The user must be a super user or a power user in the binding's company database. Each helper
	 * call receives a single-user array, so index 0 is that user's result.
	 */
	private void checkAuthorization(B1UserBinding sboUser) {
	    if (sboUser == null) {
            throw new ODataServiceException(9058);
        }
	    
        String[] userCodes = new String[] {sboUser.getB1UserName()};
        boolean isSuperUser = companyhelper.isSuperUser(sboUser.getCompanydb(), userCodes)[0];
        boolean isPowerUser = companyhelper.isPowerUser(sboUser.getCompanydb(), userCodes)[0];
        if (!isSuperUser && !isPowerUser) {
            throw new ODataServiceException(9058);
        }
	}

	/**
	 * Records one server's installation status for an extension deployed on the tenant's common
	 * database. The server name must match a presentation server or a web server, and the status
	 * must parse, although the raw string is what gets stored. An existing record gets only its
	 * missing server links filled in; otherwise a new record is created.
	 */
	public void updateInstallationStatus(int extensionId, String tenantName,
			String serverName, String status) {
		List<PresentationServer> pservers = ExtensionQueryUtil
				.getPresentationServerList(serverName);
		List<B1WebServer> wservers = ExtensionQueryUtil
				.getB1WebServerList(serverName);
		if (pservers.isEmpty() && wservers.isEmpty()) {
			throw new ODataServiceException(311);
		}

		Tenant t = tenantDao.getTenantByName(tenantName);
		if (t == null) {
			throw new ODataServiceException(311);
		}
		CommonDB commonDb = t.getHostingUnit().getCommonDB();

		Extension ext = extensionDao.find(Extension.class, extensionId);
		if (ext == null) {
			throw new ODataServiceException(311);
		}

		ExtensionDeployment ed = deploymentDao.getExtensionDeployment(ext,
				commonDb);
		if (ed == null) {
			throw new ODataServiceException(311);
		}
		
		ExtensionStatus eis = ExtensionStatus.parse(status);
		if (eis == null) {
			throw new ODataServiceException(311);
		}

		ExtensionInstallation ei = null;
		ei = extensionDao.getExtensionInstallation(ed, serverName);
		if (null != ei) {
			if (!pservers.isEmpty() && null == ei.getPresentationServer()) {
				ei.setPresentationServer(pservers.get(0));
			}
			if (!wservers.isEmpty() && null == ei.getB1WebServer()) {
				ei.setB1WebServer(wservers.get(0));
			}
			ei.setStatus(status);
		} else {
			ei = new ExtensionInstallation();
			ei.setExtensionDeployment(ed);
			ei.setPresentationServer(pservers.isEmpty() ? null : pservers
					.get(0));
			ei.setB1WebServer(wservers.isEmpty() ? null : wservers.get(0));
			ei.setStatus(status);
		}
		installDao.persist(ei);
	}

	/**
	 * Same as updateInstallationStatus but without a tenant. The record is looked up by extension
	 * id and server name, and it must already exist, so no new installation row is created here.
	 */
	public void updateExtensionInstallationStatus(int extensionId,
			String serverName, String status) {
		List<PresentationServer> pservers = ExtensionQueryUtil
				.getPresentationServerList(serverName);
		List<B1WebServer> wservers = ExtensionQueryUtil
				.getB1WebServerList(serverName);
		if (pservers.isEmpty() && wservers.isEmpty()) {
			throw new ODataServiceException(311);
		}
		Extension ext = extensionDao.find(Extension.class, extensionId);
		if (ext == null) {
			throw new ODataServiceException(311);
		}
		ExtensionStatus eis = ExtensionStatus.parse(status);
		if (eis == null) {
			throw new ODataServiceException(311);
		}

		ExtensionInstallation ei = null;
		ei = extensionDao.getExtensionInstallation(extensionId, serverName);
		if (null != ei) {
			if (!pservers.isEmpty() && null == ei.getPresentationServer()) {
				ei.setPresentationServer(pservers.get(0));
			}
			if (!wservers.isEmpty() && null == ei.getB1WebServer()) {
				ei.setB1WebServer(wservers.get(0));
			}
			ei.setStatus(status);
			installDao.persist(ei);
		} else {
			throw new ODataServiceException(9082);
		}

	}

	public void updateExtensionPlatform(int extensionId, String platform) {
		Extension ext = extensionDao.find(Extension.class, extensionId);
		if (ext == null) {
			throw new ODataServiceException(311);
		}
		ext.setPlatform(platform);
		extensionDao.merge(ext);
	}

	/**
	 * Counts LIGHT_WEIGHT, LIGHT_WEIGHT_MV and both XAPP types as lightweight; null is not.
	 */
	public boolean isLightWeightAddOn(Extension ext) {
		if (ext != null) {
			ExtensionType extType = ext.getExtensionType();
			return (extType == ExtensionType.LIGHT_WEIGHT
					|| extType == ExtensionType.LIGHT_WEIGHT_MV
	                || extType == ExtensionType.XAPP || extType == ExtensionType.LIGHT_WEIGHT_XAPP);
		}
		return false;
	}

	public String getUserUNCStorage(String tenantName) {
		Tenant t = tenantDao.getTenantByName(tenantName);
		if (t != null) {
			UsersStorage us = t.getCustomer().getUsersStorage();
			if (us != null) {
				String path = us.getUri();
				if (path != null) {
					StringBuilder sb = new StringBuilder(path);
					if (!path.endsWith("\\")) {
						sb.append("\\");
					}
					UserInfo ui = UserInfoHelper.getUserInfo();
					if (ui != null) {
						sb.append(UserInfoHelper.getUserName());
						return sb.toString();
					}
					logger.info("no UserInfo object can be found in session.");
				} else {
					logger.info("the UNC of user storage entity is null.");
				}
			} else {
				logger.info("current tenant does not have any user storage.");
			}
		} else {
			logger.info("no tenant can be found by the given tenant name :"
					+ tenantName);
		}
		return null;
	}

	/**
	 * Whether the extension fits a service unit of the given version: the version lies in one of
	 * its validities (an extension without validities fits every version), or the compatibility
	 * check of the extension repository is switched off, as in checkCompatibility(int, String).
	 */
	private boolean checkCompatibility(Extension ext, String suVersion) {
		if (VersionUtility.isCompatible(suVersion, ext.getExtensionValidities())) {
			return true;
		}
		return !ExtensionRepositoryManager.getInstance().getExtensionRepository().getCompatibilityCheckSwitch();
	}

	/**
	 * Returns 0 when the service unit version is within the extension's validities. It returns 1
	 * or 2 for an incompatible version, depending on whether the repository's compatibility switch
	 * is off or on. It returns 3 when the extension, tenant, service unit or version is missing,
	 * or when the extension is not lightweight.
	 */
	public int checkCompatibility(int extensionId, String tenantName) {
		Extension ext = extensionDao.find(Extension.class, extensionId);
		if (ext == null) {
			logger.info("invalid extension id");
			return 3;// exception
		}

		if (!isLightWeightAddOn(ext)) {
			logger.info("compatibility only applies to Lightweight add-on");
			return 3;// exception
		}

		Tenant t = tenantDao.getTenantByName(tenantName);
		if (t == null) {
			logger.info("invalid tenant name");
			return 3;// exception
		}

		SUnit su = t.getHostingUnit();
		if (su == null) {
			logger.info("no service unit found");
			return 3;// exception
		}

		String suVersion = su.getVersion();
		if (suVersion != null && (!suVersion.isEmpty())) {
			List<ExtensionValidity> validities = ext.getExtensionValidities();
			boolean compatible = VersionUtility.isCompatible(suVersion,
					validities);
			if (compatible) {
				return 0;// compatible
			} else {
				boolean checkSwitch = ExtensionRepositoryManager.getInstance()
						.getExtensionRepository().getCompatibilityCheckSwitch();
				if (!checkSwitch) {
					return 1;// incompatible, but allowed
				} else {
					return 2; // incompatible and not allowed
				}
			}
		} else {
			logger.info("empty service unit version");
			return 3;// exception
		}
	}

	/**
	 * Stage selects the level: 0 for the extension itself, 1 for the tenant's assignment, and 2
	 * for the tenant's deployment. The tenant name is ignored at stage 0. A missing property and
	 * an unknown stage throw different codes, and found values are written to the info log.
	 */
	public String getExtensionProperty(int extensionId, String tenantName,
			int stage, String name) {
		switch (stage) {
		case 0:
			ExtensionProperty ep = extensionPropertyDao.getExtensionProperty(
					extensionId, name);
			if (ep != null) {
				logger.info("returning property :" + name + ", value: "
						+ ep.getValue());
				return ep.getValue();
			} else {
				logger.warn("no property found for property:" + name);
				throw new ODataServiceException(9074);
			}
		case 1:
			AssignmentProperty ap = assignmentPropertyDao
					.getAssignmentProperty(extensionId, tenantName, name);
			if (ap != null) {
				logger.info("returning property :" + name + ", value: "
						+ ap.getValue());
				return ap.getValue();
			} else {
				logger.warn("no property found for property:" + name);
				throw new ODataServiceException(9074);
			}
		case 2:
			DeploymentProperty dp = deploymentPropertyDao
					.getDeploymentProperty(extensionId, tenantName, name);
			if (dp != null) {
				logger.info("returning property :" + name + ", value: "
						+ dp.getValue());
				return dp.getValue();
			} else {
				logger.warn("no property found for property:" + name);
				throw new ODataServiceException(9074);
			}
		default:
			logger.warn("bad stage range:" + stage);
			throw new ODataServiceException(311);
		}
	}

	/**
	 * Only updates properties that already exist, at the same three stages as
	 * getExtensionProperty; a missing name throws instead of creating one.
	 */
	public void setExtensionProperty(int extensionId, String tenantName,
			int stage, String name, String value) {
		switch (stage) {
		case 0:
			ExtensionProperty ep = extensionPropertyDao.getExtensionProperty(
					extensionId, name);
			if (ep != null) {
				logger.info("writting value for property:" + name);
				ep.setValue(value);
				extensionPropertyDao.merge(ep);
			} else {
				logger.warn("no property found for property:" + name);
				throw new ODataServiceException(9074);
			}
			break;
		case 1:
			AssignmentProperty ap = assignmentPropertyDao
					.getAssignmentProperty(extensionId, tenantName, name);
			if (ap != null) {
				logger.info("writting value for property:" + name);
				ap.setValue(value);
				assignmentPropertyDao.merge(ap);
			} else {
				logger.warn("no property found for property:" + name);
				throw new ODataServiceException(9074);
			}
			break;
		case 2:
			DeploymentProperty dp = deploymentPropertyDao
					.getDeploymentProperty(extensionId, tenantName, name);
			if (dp != null) {
				logger.info("writting value for property:" + name);
				dp.setValue(value);
				deploymentPropertyDao.merge(dp);
			} else {
				logger.warn("no property found for property:" + name);
				throw new ODataServiceException(9074);
			}
			break;
		default:
			logger.warn("bad stage range:" + stage);
			throw new ODataServiceException(311);
		}
	}

	/**
	 * Result holder for findDeployed. highestVersion stays null when no deployed extension has the
	 * same name and vendor.
	 */
	private static class DeployedInfo {
		boolean hasExactlySame;
		String highestVersion = null;

		public boolean isHasExactlySame() {
			return hasExactlySame;
		}

		public void setHasExactlySame(boolean hasExactlySame) {
			this.hasExactlySame = hasExactlySame;
		}

		public String getHighestVersion() {
			return highestVersion;
		}

		public void setHighestVersion(String highestVersion) {
			this.highestVersion = highestVersion;
		}
	}

	/**
	 * Collects deployed extensions with the same name and vendor into sameDeployed, an output
	 * parameter that isDeployable reads afterwards. It also records whether one has the same
	 * version and which version is highest by VersionUtility.compareVersion.
	 */
	private DeployedInfo findDeployed(Extension ext,
			List<Extension> deployedExts, List<Extension> sameDeployed) {
		DeployedInfo info = new DeployedInfo();
		for (Extension deployed : deployedExts) {
			if (ext.getName().equals(deployed.getName())
					&& ext.getVendor().equals(deployed.getVendor())) {
				sameDeployed.add(deployed);
				if (VersionUtility.compareVersion(ext.getVersion(),
						deployed.getVersion()) == 0) {
					info.setHasExactlySame(true);
				}
				if (VersionUtility.compareVersion(info.getHighestVersion(),
						deployed.getVersion()) < 0) {
					info.setHighestVersion(deployed.getVersion());
				}
			}
		}
		return info;
	}
}
