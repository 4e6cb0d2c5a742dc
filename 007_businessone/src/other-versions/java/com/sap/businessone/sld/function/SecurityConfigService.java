/*
 * Reads, stores and exports security settings: encryption keys (DKeys), the current-key setting,
 * database server credentials, named and service users, Kerberos domain settings, and a SAML2
 * signing key and certificate. Input arrives as XML from one of three sources: an encrypted
 * bootstrap file read once by initSLDConfig, a password-protected file in FILE_FOLDER, or a Base64
 * dynamic-key payload. Each source is decrypted, parsed with newSafeDocumentBuilder and handed to
 * importSLDConfig or importDKeyConfig. Those methods call the importOne* helpers, each of which
 * upserts one row through the injected DAOs. exportSecurityConfig goes the other way, building XML
 * from keys, servers and the site user and 3DES-encrypting it. Keys must be stored before the
 * current-key setting that names them, because setCurrentDKeyId rejects unknown GUIDs.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.cipher.dpapi.JdpaiAdapter;
import com.sap.businessone.sld.cipher.exception.CipherException;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.dao.impl.B1ahServerDAOImpl;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.DKeyDAOImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.LicenseServerDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.dao.impl.MailerServiceDaoImpl;
import com.sap.businessone.sld.dao.impl.NamedUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl.InfoOption;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl.ConfigOption;
import com.sap.businessone.sld.dao.impl.ServiceUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.dao.impl.XAppServiceDAOImpl;
import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.DKey;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.MailerService;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.SInfo;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.XAppService;
import com.sap.odataframework.annotation.Mock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Spring service whose state is all in the injected DAOs plus two cipher helpers; no per-request
 * state is kept in fields, so one instance serves all calls.
 */
@Mock
@Service
public class SecurityConfigService {

	@Autowired
	private NamedUserBindingDAOImpl nameduserDAO;

	@Autowired
	private UserBaseService userService;

	@Autowired
	@Qualifier("AuthenticationService")
	private AuthenticationService authService;

	@Autowired
	private DBServerInstanceDaoImpl dbserverDAO;

	@Autowired
	private LogicalMachineDaoImpl machineDAO;

	@Autowired
	private SecurityConfigDAOImpl configDAO;

	@Autowired
	private OSUserBindingDAOImpl osuserDAO;

	@Autowired
	private SInfoDAOImpl sinfoDAO;

	@Autowired
	private ServiceUserBindingDAOImpl serviceuserDAO;

	@Autowired
	private GrpDAOImpl groupDAO;

	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl userDAO;

	@Autowired
	private B1ahServerDAOImpl b1aDAO;

	@Autowired
	private MailerServiceDaoImpl mailerDAO;

	@Autowired
	private SUnitDaoImpl sunitDAO;

	@Autowired
	private LicenseServerDaoImpl licenseDAO;

	@Autowired
	private XAppServiceDAOImpl xappDAO;

	@Autowired
	private DKeyDAOImpl dkeyDAO;

	@Autowired
	private CommonDBBaseDaoImpl commonDao;

	@Autowired
	private CompanyDBDaoImpl companyDBDaoImpl;

	/**
	 * Used only by getInitData on non-Windows hosts, to decrypt the bootstrap file contents.
	 */
	private JdpaiAdapter osCipher = new JdpaiAdapter();

	/**
	 * Encrypts values before they are stored: the GSS SPN name and password, and the serialized
	 * SAML2 private key. unserializeSAMLPrivateKey decrypts that key with it.
	 */
	private CipherHandler dbCipher = new CipherHandler();

	private static final Logger log = LoggerFactory.getLogger(SecurityConfigService.class);

	/**
	 * Element and attribute names for the SLDConfig format, shared by importSLDConfig and
	 * exportSecurityConfig; renaming one breaks reading of files written with the old name.
	 */
	private static final String XML_ROOT = "SLDConfig";
	private static final String XML_SECURITYCONFIG = "SecurityConfig";
	private static final String XML_SECURITYCONFIG_ATTR_CONFIG = "Config";
	private static final String XML_SECURITYCONFIG_ATTR_VALUE = "Value";
	private static final String XML_USER = "User";
	private static final String XML_SERVICEUSER = "ServiceUser";
	private static final String XML_SERVICEUSER_NAME = "Username";
	private static final String XML_SERVICEUSER_TOKEN = "Token";
	private static final String XML_USER_ATTR_NAME = "Username";
	private static final String XML_USER_ATTR_PWD = "Password";
	private static final String XML_USER_ATTR_PLAIN_PWD = "PlainPassword";
	private static final String XML_DKEY = "DKey";
	private static final String XML_DKEY_ATTR_GUID = "GUID";
	private static final String XML_DKEY_ATTR_VALUE = "Value";
	private static final String XML_DKEY_ATTR_ALGO = "Algorithm";
	private static final String XML_DKEY_ATTR_TIME = "CreationTime";
	private static final String XML_DKEY_ATTR_COMPANY = "Company";
	private static final String XML_DB = "DatabaseInstance";
	private static final String XML_DB_ATTR_NAME = "Name";
	private static final String XML_DB_ATTR_USERNAME = "Username";
	private static final String XML_DB_ATTR_PWD = "Password";
	private static final String XML_DB_ATTR_ROUSERNAME = "ROUsername";
	private static final String XML_DB_ATTR_ROPWD = "ROPassword";
	private static final String XML_DB_ATTR_TYPE = "DBType";
	private static final String XML_DB_BACKUP_PATH = "BackupPath";
	private static final String XML_SAML2 = "SAML2";
	private static final String XML_SAML2_KEYSTORE = "KeyStore";
	private static final String XML_SAML2_KEYSTORE_PWD = "KeyStorePassword";
	private static final String XML_SAML2_KEY_ALIAS = "KeyAlias";
	/**
	 * Only files with this extension are listed by getConfigFiles, and exportSecurityConfig uses
	 * it for the download name.
	 */
	private static final String FILE_EXT = ".cfg";
	private static final String XML_DOMAIN = "Domain";
	private static final String XML_DOMAIN_DC = "DomainController";
	private static final String XML_DOMAIN_NAME = "DomainName";
	private static final String XML_DOMAINUSER = "DomainUser";
	/**
	 * Relative until the static block runs; after that it holds an absolute folder path ending in
	 * a separator, so callers append file names directly.
	 */
	private static String FILE_FOLDER = "incoming" + File.separator;
	static {
		// With no catalina.base property, FILE_FOLDER stays relative and resolves against the
		// process working directory.
		String path = System.getProperty("catalina.base");
		if (path != null) {
			// Starting at length-2 skips a trailing separator, so "/opt/app/tomcat" and
			// "/opt/app/tomcat/" both give the parent "/opt/app/" as baseDir.
			for (int i = path.length() - 2; i >= 0; --i) {
				if (path.charAt(i) == File.separatorChar) {
					String baseDir = path.substring(0, i + 1);
					// Candidates are tried in this order; the first existing directory wins. With
					// baseDir "/opt/app/" they are "/opt/app/incoming/", "/opt/app/sld/incoming/"
					// and "/opt/app/SLD/incoming/".
					List<String> searchDirs = new LinkedList<String>();
					searchDirs.add(baseDir + FILE_FOLDER);
					searchDirs.add(baseDir + "sld" + File.separator + FILE_FOLDER);
					searchDirs.add(baseDir + "SLD" + File.separator + FILE_FOLDER);
					// Fallback when none of the candidates exists yet; getInitData creates this
					// folder on first run.
					String configDir = baseDir + FILE_FOLDER;
					for (String j : searchDirs) {
						File dir = new File(j);
						if (dir.exists() && dir.isDirectory()) {
							configDir = j;
							break;
						}
					}
					FILE_FOLDER = configDir;
					break;
				}
			}
		}
	}

	// Parser for externally supplied XML; DOCTYPEs and entity expansion are refused.
	private static DocumentBuilder newSafeDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Package-private entry point also used by importOneSecurityConfig and importOldLicenseConfig.
	 */
	void setCurrentDKeyId(String guid) {
		SecurityConfig config = configDAO.get(ConfigOption.CUR_DKEY_ID);
		// An empty or null GUID clears the setting to "" rather than deleting the row.
		if (StringUtils.isEmpty(guid)) {
			config.setValue("");
		} else {
			guid = guid.trim();
			// A non-empty GUID must already exist as a DKey, so DKeys must be imported before the
			// setting that points at them.
			DKey key = dkeyDAO.get(guid);
			if (key == null) {
				throw new ODataServiceException(500);
			}
			// The config row is created only on this branch, when a real key is being set.
			if (config == null) {
				config = new SecurityConfig();
				config.setId(IdGenerator.getIdGenerator().getNextId(SecurityConfig.class));
				config.setName(ConfigOption.CUR_DKEY_ID.toString());
			}
			config.setValue(guid);
		}
		configDAO.persist(config);
	}

	public AlgorithmEnum getAlgorithm() {
		// Maps the stored alias in ENCRYPT_ALGORITHM to its enum constant; importOldLicenseConfig
		// uses it as the algorithm for legacy keys that carry none.
		return AlgorithmEnum.getByAlias(sinfoDAO.get(InfoOption.ENCRYPT_ALGORITHM).getValue());
	}

	public boolean isSSOEnabled() {
		String algo = sinfoDAO.get(InfoOption.SSO_ENABLED).getValue();
		// Any stored value other than "true" (case ignored) counts as disabled.
		return Boolean.parseBoolean(algo);
	}

	@WebGet
	@WebMethod(name = "GetConfigFiles")
	public List<String> getConfigFiles() {
		List<String> files = new ArrayList<String>();
		File dir = new File(FILE_FOLDER);
		// Filters on the name suffix only; the isFile check below drops directories whose names
		// end in ".cfg".
		File[] allFiles = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.getName().endsWith(FILE_EXT)) {
					return true;
				}
				return false;
			}
		});
		String fileInfo = null;
		for (int i = 0; i < allFiles.length; i++) {
			if (allFiles[i].isFile()) {
				fileInfo = allFiles[i].getAbsolutePath();
				// Each entry is "absolutePath|sizeInKB|lastModified". Integer division rounds
				// down, so a 3000-byte file shows as 2 and a file under 1024 bytes shows as 0.
				fileInfo += "|" + allFiles[i].length() / 1024 + "|" + new Date(allFiles[i].lastModified()).toString();
				files.add(fileInfo);
			}
		}
		return files;
	}

	/**
	 * The "service" binding is created before any import, so a ServiceUser element in the
	 * bootstrap file updates that row instead of adding a second one.
	 */
	public void initSLDConfig() throws Exception {
		if (serviceuserDAO.get("service") == null) {
			userService.newServiceUserBinding("service");
		}
		String configData = getInitData();
		// getInitData returns null when there is no bootstrap file, so the import is skipped and
		// only the domain defaults are applied.
		if (configData != null && configData.length() > 0) {
			importSLDConfig(configData);
		}
		setDefaultDomainOfOSUserBinding();
	}

	protected void setDefaultDomainOfOSUserBinding() {
		// Fills the SSO manager's domain name into every OS user binding whose domain is still
		// null; bindings that already have a domain are left alone.
		List<OSUserBinding> osusers = osuserDAO.getByDomain(null);
		String domain = authService.getSSOMgr().getDomainName();
		for (OSUserBinding i : osusers) {
			i.setDomain(domain);
			osuserDAO.persist(i);
		}
	}

	/**
	 * Reads only DKey elements. All four attributes GUID, Value, Algorithm and CreationTime are
	 * required, and there is no per-entry try, so one bad element stops the rest of the loop.
	 */
	public void importDKeyConfig(String xmlString) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = newSafeDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
		NodeList nodeList = doc.getElementsByTagName(XML_DKEY);
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			String guid = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_GUID).getNodeValue().trim();
			String value = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_VALUE).getNodeValue();
			String algo = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_ALGO).getNodeValue();
			String time = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_TIME).getNodeValue();
            CompanyDB companydb = null;
            if (nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_COMPANY) != null) {
                String CompanydbId = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_COMPANY).getNodeValue();
                companydb = companyDBDaoImpl.queryCompanyDBbyId(Integer.parseInt(CompanydbId.trim()));
            }
            // Date.parse uses the JDK's lenient legacy grammar, which differs from the fixed
            // patterns in importOneDKey.
            Date date = new Date(Date.parse(time));
			// Entries with an empty GUID or value are skipped. An existing GUID is updated in
			// place, so importing a key twice does not duplicate it.
			if (StringUtils.isNotEmpty(guid) && StringUtils.isNotEmpty(value)) {
				DKey existingKey = dkeyDAO.get(guid);
				if (existingKey == null) {
					DKey d = new DKey();
					d.setId(IdGenerator.getIdGenerator().getNextId(DKey.class));
					d.setGuid(guid);
					d.setValue(value);
					d.setAlgorithm(algo);
					d.setTimestamp(date);
					existingKey = d;
				} else {
					existingKey.setValue(value);
					existingKey.setAlgorithm(algo);
					existingKey.setTimestamp(date);
				}
				dkeyDAO.persist(existingKey);
			}
		}
	}

	/**
	 * Reads the one-time bootstrap file "LicenseConfig.cfg" from FILE_FOLDER and returns it as
	 * decrypted XML, or null when there is nothing to import.
	 */
	private String getInitData() throws Exception {

		String fileName = FILE_FOLDER;
		byte[] rawFileByte = null;
		long size = 0;
		File file = null;
		FileInputStream inputStream = null;
		try {
			file = new File(fileName);
			// If the folder is missing, or a plain file sits at its path, that file is deleted and
			// the folder created; the method returns null because there can be no bootstrap file
			// yet.
			if (!file.exists() || file.isFile()) {
				if (file.isFile()) {
					file.delete();
				}
				file.mkdir();
				return null;
			}
			fileName += "LicenseConfig.cfg";
			file = new File(fileName);
			size = file.length();
			// An empty or missing file has length 0; throwing here turns both cases into the null
			// result below.
			if (size == 0) {
				throw new FileNotFoundException();
			}
			inputStream = new FileInputStream(file);
			rawFileByte = new byte[(int) size];
			inputStream.read(rawFileByte, 0, (int) size);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				// Runs on success and on failure alike, so a file is renamed after any attempt and
				// is never imported twice. In the early mkdir return, file is the folder and is
				// not renamed.
				if (file.exists() && file.isFile()) {
					// The first free name wins: "LicenseConfig.cfg.backup", then
					// "LicenseConfig.cfg.backup1", "LicenseConfig.cfg.backup2" and so on.
					String backupFileName = fileName + ".backup";
					int i = 1;
					File backup = new File(backupFileName);
					while (backup.exists()) {
						backup = new File(backupFileName + i);
						i++;
					}
					file.renameTo(backup);
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		String xmlString = "";
		// The decryption depends on the host OS: Windows uses B1Native.unprotectDataByStaticKey on
		// the raw bytes, other hosts pass the bytes, decoded with the default charset, to
		// osCipher.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
			xmlString = B1Native.unprotectDataByStaticKey(rawFileByte, true);
		} else {
			xmlString = osCipher.decrypt(new String(rawFileByte));
		}
		return xmlString;
	}

	/**
	 * Imports the legacy format, chosen when the root element is not SLDConfig. Its element and
	 * attribute names differ from the XML_* constants, and most sections catch errors per entry so
	 * one bad entry does not stop the others.
	 */
	private boolean importOldLicenseConfig(Document doc) throws Exception {
		NodeList nodeList = doc.getElementsByTagName("DKey");
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				// Legacy GUIDs are trimmed and lowercased before lookup, and the current system
				// encryption algorithm is assigned because the legacy element has none.
				String guid = nodeList.item(i).getAttributes().getNamedItem("GUID").getNodeValue().trim().toLowerCase();
				String value = nodeList.item(i).getAttributes().getNamedItem("Value").getNodeValue();
				String time = nodeList.item(i).getAttributes().getNamedItem("TimeStamp").getNodeValue();
				String algo = getAlgorithm().getAlias();

				if (StringUtils.isNotEmpty(guid) && StringUtils.isNotEmpty(value)) {
					importOneDKey(guid, value, algo, time);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no CurrentDKey element the current-key setting is cleared, not left unchanged. This
		// runs after the key loop so setCurrentDKeyId can find the referenced key.
		nodeList = doc.getElementsByTagName("CurrentDKey");
		try {
			if (nodeList.getLength() > 0) {
				String cur_id = nodeList.item(0).getAttributes().getNamedItem("GUID").getNodeValue();
				setCurrentDKeyId(cur_id);
			} else {
				setCurrentDKeyId("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		nodeList = doc.getElementsByTagName("Server");
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				String serverName = nodeList.item(i).getAttributes().getNamedItem("HostName").getNodeValue();
				// The type is normalised by trimming, uppercasing and removing underscores; for
				// example " mssql_2016 " becomes "MSSQL2016".
				String serverType = nodeList.item(i).getAttributes().getNamedItem("DBType").getNodeValue().trim()
						.toUpperCase().replaceAll("_", "");

				NodeList childNodes = nodeList.item(i).getChildNodes();
				int childLen = childNodes.getLength();

				Node dbUser = null;
				Node roDBUser = null;
				// Keeps the first DBUser and the first ReadOnlyDBUser child and stops once both
				// are found.
				for (int j = 0; j < childLen; j++) {
					if (dbUser != null && roDBUser != null) {
						break;
					}
					if (childNodes.item(j).getNodeName().equalsIgnoreCase("DBUser")) {
						dbUser = childNodes.item(j);
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("ReadOnlyDBUser")) {
						roDBUser = childNodes.item(j);
					}
				}
				String username = dbUser.getAttributes().getNamedItem("Name").getNodeValue();
				String password = dbUser.getAttributes().getNamedItem("Password").getNodeValue();
				String nttrust = dbUser.getAttributes().getNamedItem("UseTrusted").getNodeValue();
				// A trusted connection is expressed as an empty username; importOneDB then sets
				// the trusted flag and blanks the stored credentials.
				if (Boolean.parseBoolean(nttrust)) {
					username = "";
				}
				String usernameRO = roDBUser.getAttributes().getNamedItem("Name").getNodeValue();
				String passwordRO = roDBUser.getAttributes().getNamedItem("Password").getNodeValue();
				importOneDB(serverName, username, password, usernameRO, passwordRO, serverType, null, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only the first Users element is read. SiteUser passwords are passed as plain passwords,
		// and this block has no try, so an error here reaches the caller.
		nodeList = doc.getElementsByTagName("Users");
		if (nodeList.getLength() > 0) {
			NodeList childNodes = nodeList.item(0).getChildNodes();
			int childLen = childNodes.getLength();
			for (int j = 0; j < childLen; j++) {
				if (childNodes.item(j).getNodeName().equalsIgnoreCase("SiteUser")) {
					String username = childNodes.item(j).getAttributes().getNamedItem("UserName").getNodeValue().trim();
					String password = childNodes.item(j).getAttributes().getNamedItem("Password").getNodeValue();
					importOneNamedUser(username, password, null);
				}
			}
		}
		return true;
	}

	/**
	 * Imports the current SLDConfig format section by section: keys, the current-key setting,
	 * domain, domain user, database instances, users, and the service user.
	 */
	public void importSLDConfig(String xmlString) throws Exception {
		DocumentBuilder builder = newSafeDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xmlString.trim())));

		// The decision is based on the first child of the document; any other root name is handed
		// to the legacy importer.
		if (!doc.getFirstChild().getNodeName().equalsIgnoreCase(XML_ROOT)) {
			importOldLicenseConfig(doc);
			return;
		}

		// Keys are imported first so that the CUR_DKEY_ID value handled below refers to a key that
		// now exists.
		NodeList nodeList = doc.getElementsByTagName(XML_DKEY);
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				String guid = nodeList.item(i).getAttributes().getNamedItem("GUID").getNodeValue().trim();
				String value = nodeList.item(i).getAttributes().getNamedItem("Value").getNodeValue();
				String algo = nodeList.item(i).getAttributes().getNamedItem("Algorithm").getNodeValue();
				String time = nodeList.item(i).getAttributes().getNamedItem("CreationTime").getNodeValue();

				if (StringUtils.isNotEmpty(guid) && StringUtils.isNotEmpty(value)) {
					importOneDKey(guid, value, algo, time);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		nodeList = doc.getElementsByTagName(XML_SECURITYCONFIG);
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				String configName = nodeList.item(i).getAttributes().getNamedItem(XML_SECURITYCONFIG_ATTR_CONFIG)
						.getNodeValue().trim();
				String configValue = nodeList.item(i).getAttributes().getNamedItem(XML_SECURITYCONFIG_ATTR_VALUE)
						.getNodeValue();
				// Only CUR_DKEY_ID is taken from SecurityConfig elements; any other config name in
				// the file is ignored.
				if (ConfigOption.CUR_DKEY_ID.toString().equalsIgnoreCase(configName)) {
					importOneSecurityConfig(configName, configValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		nodeList = doc.getElementsByTagName(XML_DOMAIN);
		if (nodeList.getLength() > 0) {
			try {
				// Only the first Domain element is read. The controller is stored as
				// GSS_KDC_ADDRESS and the domain name as GSS_REALM.
				String domainDC = nodeList.item(0).getAttributes().getNamedItem(XML_DOMAIN_DC).getNodeValue().trim();
				importOneSecurityConfig(ConfigOption.GSS_KDC_ADDRESS.toString(), domainDC);
				String domainName = nodeList.item(0).getAttributes().getNamedItem(XML_DOMAIN_NAME).getNodeValue()
						.trim();
				importOneSecurityConfig(ConfigOption.GSS_REALM.toString(), domainName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		nodeList = doc.getElementsByTagName(XML_DOMAINUSER);
		if (nodeList.getLength() > 0) {
			try {
				String spn = nodeList.item(0).getAttributes().getNamedItem(XML_SERVICEUSER_NAME).getNodeValue().trim();
				// The SPN name and its plain password are encrypted with dbCipher before storage,
				// so they are never written to the config table as plain text.
				importOneSecurityConfig(ConfigOption.GSS_SPN.toString(), dbCipher.encrypt(spn));
				String spn_password = nodeList.item(0).getAttributes().getNamedItem(XML_USER_ATTR_PLAIN_PWD)
						.getNodeValue().trim();
				importOneSecurityConfig(ConfigOption.GSS_SPN_PASSWORD.toString(), dbCipher.encrypt(spn_password));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		nodeList = doc.getElementsByTagName(XML_DB);
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				// All seven attributes are required; a missing one throws inside the try and only
				// that instance is skipped.
				String serverName = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_NAME).getNodeValue();
				String username = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_USERNAME).getNodeValue();

				String password = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_PWD).getNodeValue();
				String usernameRO = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_ROUSERNAME).getNodeValue();
				String passwordRO = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_ROPWD).getNodeValue();
				String serverType = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_TYPE).getNodeValue();
				String backupPath = nodeList.item(i).getAttributes().getNamedItem(XML_DB_BACKUP_PATH).getNodeValue();
				importOneDB(serverName, username, password, usernameRO, passwordRO, serverType, null, backupPath);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The User loop has no try, so an error on one element aborts the rest of the import,
		// including the service user section.
		nodeList = doc.getElementsByTagName(XML_USER);
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			String username = nodeList.item(i).getAttributes().getNamedItem(XML_USER_ATTR_NAME).getNodeValue().trim();
			Node node = nodeList.item(i).getAttributes().getNamedItem(XML_USER_ATTR_PLAIN_PWD);

			String plainPassword = null;
			String hashPassword = null;

			// PlainPassword takes precedence; the Password attribute is stored as an
			// already-hashed value only when PlainPassword is absent.
			if (node != null) {
				plainPassword = node.getNodeValue();
			} else {
				hashPassword = nodeList.item(i).getAttributes().getNamedItem(XML_USER_ATTR_PWD).getNodeValue();
			}
			importOneNamedUser(username, plainPassword, hashPassword);
		}

		nodeList = doc.getElementsByTagName(XML_SERVICEUSER);
		len = nodeList.getLength();

		// Only the first ServiceUser element is used. Its token overwrites the existing binding's
		// token, and the binding is created first if missing.
		if (len > 0) {
			try {
				String username = nodeList.item(0).getAttributes().getNamedItem(XML_SERVICEUSER_NAME).getNodeValue();
				String token = nodeList.item(0).getAttributes().getNamedItem(XML_SERVICEUSER_TOKEN).getNodeValue();

				ServiceUserBinding serviceuser = serviceuserDAO.get(username);
				if (serviceuser == null) {
					serviceuser = userService.newServiceUserBinding(username);
				}
				serviceuser.setToken(token);
				serviceuserDAO.persist(serviceuser);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ImportSecurityConfig", parameters = { "FileName", "Password" })
	public boolean importSecurityConfig(String fileName, String password) {
		byte[] rawFileByte = null;
		long size = 0;
		FileInputStream file = null;
		// Everything up to the last separator or '/' is removed, so only a bare name is joined to
		// FILE_FOLDER; for example "C:\\x\\a.cfg" on Windows becomes "a.cfg".
		int i = fileName.length() - 1;
		while (i >= 0) {
			if (fileName.charAt(i) == File.separatorChar || fileName.charAt(i) == '/') {
				fileName = fileName.substring(i + 1);
				break;
			}
			--i;
		}
		try {
			file = new FileInputStream(FILE_FOLDER + fileName);
			size = file.getChannel().size();
			if (size == 0) {
				return false;
			}
			rawFileByte = new byte[(int) size];
			file.read(rawFileByte, 0, (int) size);
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new ODataServiceException(500);
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e1) {

			}
		}
		DocumentBuilder builder = null;
		Document doc = null;
		NodeList nodeList = null;
		String text = null;
		try {
			builder = newSafeDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(rawFileByte));
			nodeList = doc.getElementsByTagName("ExportSecurityConfig");
			// This exception is thrown inside the try, so the catch below rethrows it with code
			// 200; callers see 200 for a missing element, bad password or malformed payload alike.
			if (nodeList.getLength() < 1) {
				throw new ODataServiceException(500);
			}
			Node config = nodeList.item(0);
			text = config.getTextContent();
			// The key is derived in three steps: digest(password) encoded as UTF-8, then
			// SLDDeriveKey, then SBODeriveKey to 192 bits for 3DES. The result matches the export
			// key only if the digest equals the exporting user's stored password value.
			byte[] key = DKeyBaseService.SBODeriveKey(
					DKeyBaseService.SLDDeriveKey(NamedUserBindingDAOImpl.digest(password).getBytes(CharacterSet.UTF8.toString())), 192);
			SecretKeySpec sessionKeySpec = new SecretKeySpec(key, AlgorithmEnum.ALG_3DES.getAlgorithm());
			// The IV is built identically here, in importDynamicKey and in exportSecurityConfig;
			// all three must change together or existing files stop decrypting.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			Cipher cipher = Cipher.getInstance(AlgorithmEnum.ALG_3DES.getMode());
			cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
			text = new String(cipher.doFinal(Base64.decodeBase64(text)),CharacterSet.UTF8.toString());
			// An empty decryption result returns false without importing anything.
			if (StringUtils.isEmpty(text)) {
				return false;
			}
			importSLDConfig(text);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ODataServiceException(200);
		}
		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ImportDynamicKey", parameters = "DynamicKeyContent")
	public boolean importDynamicKey(String dynamicKeyContent) {
		String text = null;
		NodeList nodeList = null;
		try {
			byte[] key = DKeyBaseService.SBODeriveKey(
					DKeyBaseService.SLDDeriveKey("<DYNAMIC_KEY_PASSPHRASE>".getBytes(CharacterSet.UTF8.toString())), 192);
			SecretKeySpec sessionKeySpec = new SecretKeySpec(key, AlgorithmEnum.ALG_3DES.getAlgorithm());
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			Cipher cipher = Cipher.getInstance(AlgorithmEnum.ALG_3DES.getMode());
			cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
			// The outer Base64 is decoded with the default charset, while the decrypted inner text
			// is fed to importDKeyConfig, which reads only DKey elements.
			String xmlString = new String(Base64.decodeBase64(dynamicKeyContent));
			DocumentBuilder builder = newSafeDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
			nodeList = doc.getElementsByTagName("ExportSecurityConfig");
			if (nodeList.getLength() < 1) {
				throw new ODataServiceException(500);
			}
			Node config = nodeList.item(0);
			text = config.getTextContent();
			text = new String(cipher.doFinal(Base64.decodeBase64(text)));
			if (StringUtils.isEmpty(text)) {
				return false;
			}
			importDKeyConfig(text);
		} catch (Exception e) {
			log.error(e.getMessage());
			// Every failure, including a missing ExportSecurityConfig element, is reported as code
			// 1301.
			throw new ODataServiceException(1301);
		}
		return true;
	}

	@WebGet
	@WebMethod(name = "ExportSecurityConfig")
	public String exportSecurityConfig() {
		String configXml = "";
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element config = doc.createElement(XML_ROOT);
			doc.appendChild(config);

			List<NamedUserBinding> users = new ArrayList<NamedUserBinding>();
			// Only the B1SiteUser binding is exported, with its stored password value written to
			// the Password attribute, which importSLDConfig treats as already hashed.
			NamedUserBinding siteUser = nameduserDAO.get("B1SiteUser");
			users.add(siteUser);
			if (CollectionUtils.isNotEmpty(users)) {
				for (NamedUserBinding one : users) {
					Element node1 = doc.createElement(XML_USER);
					node1.setAttribute(XML_USER_ATTR_NAME, one.getUsername());
					node1.setAttribute(XML_USER_ATTR_PWD, one.getPassword());
					config.appendChild(node1);
				}
			}
			SecurityConfig cur_dkey_id = configDAO.get(ConfigOption.CUR_DKEY_ID);
			if (cur_dkey_id != null) {
				Element node1 = doc.createElement(XML_SECURITYCONFIG);
				node1.setAttribute(XML_SECURITYCONFIG_ATTR_CONFIG, cur_dkey_id.getName());
				node1.setAttribute(XML_SECURITYCONFIG_ATTR_VALUE, cur_dkey_id.getValue());
				config.appendChild(node1);
			}

			List<DKey> dKeys = dkeyDAO.getAll();
			// Timestamps use "yyyy-MM-dd HH:mm:ss", which importOneDKey parses by default because
			// the text has no "/".
			SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (DKey key : dKeys) {
				Element node1 = doc.createElement(XML_DKEY);
				node1.setAttribute(XML_DKEY_ATTR_GUID, key.getGuid());
				node1.setAttribute(XML_DKEY_ATTR_VALUE, key.getValue());
				node1.setAttribute(XML_DKEY_ATTR_ALGO, String.valueOf(key.getAlgorithm()));
				node1.setAttribute(XML_DKEY_ATTR_TIME, stampFormat.format(key.getTimestamp()));
				config.appendChild(node1);
			}
			List<DBServerInstance> servers = dbserverDAO.getAll();
			for (DBServerInstance s : servers) {
				Element server = doc.createElement(XML_DB);
				server.setAttribute(XML_DB_ATTR_NAME, s.getName());
				server.setAttribute(XML_DB_ATTR_USERNAME, s.getUserName());
				server.setAttribute(XML_DB_ATTR_PWD, s.getPassword());
				server.setAttribute(XML_DB_ATTR_ROUSERNAME, s.getRousername());
				server.setAttribute(XML_DB_ATTR_ROPWD, s.getRopassword());
				server.setAttribute(XML_DB_ATTR_TYPE, s.getServerType());
				server.setAttribute(XML_DB_BACKUP_PATH, s.getBackupFilePath());
				config.appendChild(server);
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);

			HttpServletResponse response = WebContext.getHttpServletResponse();
			// The download name is "attachment;filename=SLDConfig_" plus the timestamp and ".cfg";
			// the space between date and time becomes "_" through replaceAll.
			StringBuffer fileName = new StringBuffer();
			fileName.append("attachment;filename=");
			fileName.append(XML_ROOT);
			Date today = new Date(System.currentTimeMillis());
			fileName.append("_");
			fileName.append(stampFormat.format(today));
			fileName.append(FILE_EXT);
			response.setHeader("Content-Disposition", fileName.toString().replaceAll(" ", "_"));
			response.setContentType("APPLICATION/OCTET-STREAM");
			response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			response.setHeader("X-Download-Options", "noopen");
			response.setHeader("X-Content-Type-Options", "nosniff");
			response.setHeader("Pragma", "public");
			// When the current user has no named binding, nothing is encrypted and the empty
			// string from the start of the method is returned.
			NamedUserBinding namedUser = nameduserDAO.namedUserBindingOfUser(authService.getCurrentUser());
			if (namedUser != null) {
				// Export derives its key from the stored password value, while
				// importSecurityConfig derives it from digest(password), so an import succeeds
				// with the password whose digest is that stored value.
				byte[] key = DKeyBaseService.SBODeriveKey(
						DKeyBaseService.SLDDeriveKey(namedUser.getPassword().getBytes(CharacterSet.UTF8.toString())), 192);
				SecretKeySpec sessionKeySpec = new SecretKeySpec(key, AlgorithmEnum.ALG_3DES.getAlgorithm());
				IvParameterSpec iv = new IvParameterSpec(new byte[8]);
				Cipher cipher = Cipher.getInstance(AlgorithmEnum.ALG_3DES.getMode());
				cipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, iv);
				configXml = Base64.encodeBase64String((cipher.doFinal(result.getWriter().toString().getBytes(CharacterSet.UTF8.toString()))));
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new ODataServiceException(202);
		}
		return configXml;
	}

	/**
	 * A name of the form "HOST\\INSTANCE" is split on the first backslash, so "DBHOST\\SQL1" gives
	 * hostname "DBHOST"; a name with no backslash is used whole.
	 */
	private LogicalMachine newMachineWithoutPersist(String serverName) {
		serverName = serverName.trim();
		String[] uris = serverName.split("\\\\", 2);
		String hostname = serverName;
		if (uris.length > 1) {
			hostname = uris[0];
		}
		LogicalMachine lm = new LogicalMachine();
		lm.setHostname(hostname);
		lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
		return lm;
	}

	public DBServerInstance newDBServerWithoutPersist(LogicalMachine lm, String serverName, String username, String password,
			String usernameRO, String passwordRO, String serverType, String backupFilePath) {
		// A null machine gives a null result, and nothing is created.
		if (lm == null) {
			return null;
		}
		DBServerInstance dbServer = new DBServerInstance();
		dbServer.setId(IdGenerator.getIdGenerator().getNextId(DBServerInstance.class));
		dbServer.setLogicalMachine(lm);
		dbServer.setName(serverName);

		// An empty username marks the server as a trusted connection and blanks both credentials,
		// whatever password was passed.
		if (StringUtils.isEmpty(username)) {
			dbServer.setIsTrustedConnection(true);
			dbServer.setUserName("");
			dbServer.setPassword("");
		} else {
			dbServer.setIsTrustedConnection(false);
			username = username.trim();
			dbServer.setUserName(username);
			dbServer.setPassword(password);
		}

		// A null read-only username is stored as ""; the read-only password is stored as given.
		if (usernameRO == null) {
			usernameRO = "";
		}
		usernameRO = usernameRO.trim();
		dbServer.setRousername(usernameRO);
		dbServer.setRopassword(passwordRO);

		dbServer.setStatus("Online");
		dbServer.setServerType(serverType);
		// The backup path is set only when not blank, so a blank argument leaves the new
		// instance's default.
		if (StringUtils.isNotBlank(backupFilePath)) {
			dbServer.setBackupFilePath(backupFilePath);
		}
		return dbServer;
	}

	/**
	 * Replaces the server's whole CommonDB list with a one-element list; importOneDB relies on
	 * this when it reads getCommonDBs().get(0).
	 */
	public CommonDB newCommonDBWithoutPersist(DBServerInstance dbServer, String commonName) {
		CommonDB commonDB = new CommonDB();
		commonDB.setDbSvrInstance(dbServer);
		commonDB.setId(IdGenerator.getIdGenerator().getNextId(CommonDB.class));
		if (StringUtils.isNotEmpty(commonName)) {
			commonDB.setName(commonName);
		}
		List<CommonDB> commonDBs = new ArrayList<CommonDB>();
		commonDBs.add(commonDB);
		dbServer.setCommonDBs(commonDBs);
		return commonDB;
	}

	@Deprecated
	private void importStaticSAML() throws Exception {
		String path = System.getProperty("catalina.base");
		if (path != null) {
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path += "conf" + File.separator + "server.xml";
			try {
				FileInputStream in = new FileInputStream(path);
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(in);

				NodeList nodeList = doc.getElementsByTagName("Connector");
				int len = nodeList.getLength();
				for (int i = 0; i < len; i++) {
					Node node = nodeList.item(i).getAttributes().getNamedItem("keystoreFile");
					if (node != null) {
						String keystorePath = node.getNodeValue();
						String keystorePass = JdpaiAdapter.getInstance().decrypt(
								nodeList.item(i).getAttributes().getNamedItem("keystorePass").getNodeValue());
						importSAML2Key(keystorePath, keystorePass, null);
						break;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (CipherException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reverses serializeSAMLCertificate: the stored value is Base64 of PEM text, which the X.509
	 * CertificateFactory accepts. Parse errors are logged and return null.
	 */
	public X509Certificate unserializeSAMLCertificate() {
		X509Certificate cert = null;
		SInfo info = sinfoDAO.get(InfoOption.SAML2_CERTIFICATE);
		if (info == null || info.getValue() == null || info.getValue().length() == 0) {
			return null;
		}
		try {
			byte[] certRaw = Base64.decodeBase64(info.getValue());
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certRaw));
		} catch (Exception e) {
			log.error("Error while unserialize SAML public certificate", e);
		}
		return cert;
	}

	/**
	 * Reverses the private-key half of serializeSAMLCertificate: dbCipher decrypt, Base64 decode,
	 * then Java deserialization. Any failure is logged and returns null.
	 */
	public PrivateKey unserializeSAMLPrivateKey() {
		PrivateKey privKey = null;
		SecurityConfig config = configDAO.get(ConfigOption.SAML2_PRIVATE_KEY);
		if (config == null || config.getValue() == null || config.getValue().length() == 0) {
			return null;
		}
		try {
			byte[] certRaw = Base64.decodeBase64(dbCipher.decrypt(config.getValue()));
			ObjectInputStream objInput = new ObjectInputStream(new ByteArrayInputStream(certRaw));
			privKey = (PrivateKey) objInput.readObject();
		} catch (Exception e) {
			log.error("Error while unserialize SAML private key", e);
		}
		return privKey;
	}

	/**
	 * Stores the certificate as Base64 of PEM text in SInfo, and the private key as
	 * Java-serialized bytes, Base64-encoded and encrypted with dbCipher, in SecurityConfig.
	 */
	public void serializeSAMLCertificate(PrivateKey privateKey, X509Certificate cert) {
		final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
		final String END_CERTIFICATE = "\n-----END CERTIFICATE-----";
		try {
			String certData = BEGIN_CERTIFICATE + Base64.encodeBase64String(cert.getEncoded()) + END_CERTIFICATE;
			importOneSInfo(InfoOption.SAML2_CERTIFICATE.toString(),
					Base64.encodeBase64String(certData.getBytes(CharacterSet.UTF8.toString())));
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objOutput = new ObjectOutputStream(byteStream);
			objOutput.writeObject(privateKey);
			importOneSecurityConfig(ConfigOption.SAML2_PRIVATE_KEY.toString(),
					dbCipher.encrypt(Base64.encodeBase64String(byteStream.toByteArray())));
		} catch (Exception e) {
			log.error("Error while serialize SAML certificate", e);
		}
	}

	/**
	 * The keystore type follows the file extension: ".p12" or ".pfx" means PKCS12, anything else
	 * JCEKS. An empty path does nothing, and the same password opens the store and the key.
	 */
	public void importSAML2Key(String keystorePath, String keystorePwd, String keyAlias) {
		String type = "JCEKS";
		if (keystorePath != null && keystorePath.length() > 0) {
			if (keystorePath.endsWith(".p12") || keystorePath.endsWith(".pfx")) {
				type = "PKCS12";
			}
			FileInputStream in = null;
			try {
				in = new FileInputStream(keystorePath);
				KeyStore keystore = KeyStore.getInstance(type);
				keystore.load(in, keystorePwd.toCharArray());
				X509Certificate cert = null;
				// Without an alias the first alias from the keystore enumeration is used, and an
				// empty keystore throws.
				if (keyAlias == null || keyAlias.length() == 0) {
					Enumeration<String> allAlias = keystore.aliases();
					keyAlias = allAlias.nextElement();
				}
				cert = (X509Certificate) keystore.getCertificate(keyAlias);

				PrivateKey privateKey = (PrivateKey) keystore.getKey(keyAlias, keystorePwd.toCharArray());
				// Both parts are stored only when the alias yields a certificate and a private
				// key; otherwise nothing is written.
				if (cert != null && privateKey != null) {
					this.serializeSAMLCertificate(privateKey, cert);
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Upsert by option. Names that InfoOption.getOption does not recognise are ignored.
	 */
	public void importOneSInfo(String name, String value) {
		InfoOption option = InfoOption.getOption(name);
		if (option != null) {
			SInfo info = sinfoDAO.get(option);
			if (info == null) {
				info = new SInfo();
				info.setId(IdGenerator.getIdGenerator().getNextId(SInfo.class));
				info.setName(name);
			}
			info.setValue(value);
			sinfoDAO.persist(info);
		}
	}

	/**
	 * Unknown option names are ignored. CUR_DKEY_ID goes through setCurrentDKeyId, which checks
	 * that the key exists; its errors are logged, not thrown, so the import continues.
	 */
	private void importOneSecurityConfig(String configName, String configValue) {
		ConfigOption option = ConfigOption.getOption(configName);
		if (option != null) {
			SecurityConfig sc = configDAO.get(option);
			if (configName.equalsIgnoreCase(ConfigOption.CUR_DKEY_ID.toString())) {
				try {
					setCurrentDKeyId(configValue);
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			} else {
				if (sc == null) {
					sc = new SecurityConfig();
					sc.setId(IdGenerator.getIdGenerator().getNextId(SecurityConfig.class));
					sc.setName(configName);
				}
				sc.setValue(configValue);
				configDAO.persist(sc);
			}
		}
	}

	private void importOneDKey(String guid, String value, String algo, String time) {
		DKey existingKey = dkeyDAO.get(guid);
		SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A "/" after the first character selects "MM/dd/yyyy HH:mm:ss", with runs of whitespace
		// collapsed first; otherwise the export format "yyyy-MM-dd HH:mm:ss" is expected.
		if (time.indexOf("/") > 0) {
			time = time.replaceAll("\\s+", " ");
			stampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		}
		Date date = null;
		try {
			date = stampFormat.parse(time);
		} catch (ParseException e) {
			// An unparseable timestamp becomes the current time instead of failing the key import.
			date = new Date(System.currentTimeMillis());
		}
		if (existingKey == null) {
			DKey d = new DKey();
			d.setId(IdGenerator.getIdGenerator().getNextId(DKey.class));
			d.setGuid(guid);
			d.setValue(value);
			d.setAlgorithm(algo);
			d.setTimestamp(date);
			existingKey = d;
		} else {
			existingKey.setValue(value);
			existingKey.setAlgorithm(algo);
			existingKey.setTimestamp(date);
		}
		dkeyDAO.persist(existingKey);
	}

	/**
	 * Upserts a database server by name, creating its machine and a single CommonDB when new, and
	 * then makes sure that CommonDB has a service unit.
	 */
	public DBServerInstance importOneDB(String serverName, String username, String password, String usernameRO,
			String passwordRO, String serverType, String commonName, String backupFilePath) {
		DBServerInstance dbServer = dbserverDAO.get(serverName);
		if (dbServer == null) {
			// An existing machine with this server name is reused; persist order is machine, then
			// server, then CommonDB, since each new object refers to the one before it.
			LogicalMachine lm = machineDAO.get(serverName);
			if (lm == null) {
				lm = newMachineWithoutPersist(serverName);
			}
			machineDAO.persist(lm);
			dbServer = newDBServerWithoutPersist(lm, serverName, username, password, usernameRO, passwordRO, serverType,
					backupFilePath);
			dbserverDAO.persist(dbServer);
			CommonDB commondb = newCommonDBWithoutPersist(dbServer, commonName);
			commonDao.persist(commondb);
		} else {

			// Same trusted-connection rule as newDBServerWithoutPersist. commonName is not applied
			// on this update path, and backupFilePath is overwritten even when null or blank.
			if (StringUtils.isEmpty(username)) {
				dbServer.setIsTrustedConnection(true);
				dbServer.setUserName("");
				dbServer.setPassword("");
			} else {
				dbServer.setIsTrustedConnection(false);
				username = username.trim();
				dbServer.setUserName(username);
				dbServer.setPassword(password);
			}
			dbServer.setRousername(usernameRO);
			dbServer.setRopassword(passwordRO);
			dbServer.setServerType(serverType);
			dbServer.setBackupFilePath(backupFilePath);
			dbserverDAO.persist(dbServer);
		}

		// Only the first CommonDB is considered, matching the single-element list made by
		// newCommonDBWithoutPersist.
		CommonDB commondb = dbServer.getCommonDBs().get(0);

		SUnit su = sunitDAO.getServiceUnitByCommonDB(commondb.getId());
		// A service unit is created only when missing. It takes the first license server and the
		// first mailer overall, and the first B1ah server and XApp service on this server's
		// machine; any of them may be null.
		if (su == null) {
			LicenseServer license = null;
			B1ahServer b1a = null;
			XAppService xapp = null;
			MailerService mailer = null;

			LogicalMachine lm = dbServer.getLogicalMachine();
			su = new SUnit();
			su.setId(IdGenerator.getIdGenerator().getNextId(SUnit.class));
			su.setCreationDate(new Date());
			List<LicenseServer> licenses = licenseDAO.getAllLicenseServer();
			List<B1ahServer> b1as = b1aDAO.getByMachine(lm);
			List<MailerService> mailers = mailerDAO.getAll();
			List<XAppService> xapps = xappDAO.getByMachine(lm);
			if (licenses != null && licenses.size() > 0) {
				license = licenses.get(0);
			}
			if (b1as != null && b1as.size() > 0) {
				b1a = b1as.get(0);
			}
			if (mailers != null && mailers.size() > 0) {
				mailer = mailers.get(0);
			}
			if (xapps != null && xapps.size() > 0) {
				xapp = xapps.get(0);
			}
			su.setLicenseServer(license);
			su.setB1ahServer(b1a);
			su.setMailerService(mailer);
			su.setXappService(xapp);
			su.setName(dbServer.getName());
			su.setCommonDB(commondb);
			su.setVersion(commondb.getVersion());
			sunitDAO.persist(su);
		}
		return dbServer;
	}

	/**
	 * Updates only the backup path of an existing server, using merge. The other parameters are
	 * not used, and an unknown name returns null without creating anything.
	 */
	public DBServerInstance addBackupPathToDbServerInstance(String serverName, String username, String password, String usernameRO,
			String passwordRO, String serverType, String commonName, String backupFilePath) {
		DBServerInstance dbServer = dbserverDAO.get(serverName);
		if (dbServer != null) {
			dbServer.setBackupFilePath(backupFilePath);
			dbserverDAO.merge(dbServer);
		}
		return dbServer;
	}

	private void importOneNamedUser(String username, String password, String hashPassword) {
		// New named users always join the "Cloud Operator" group; the new user is persisted before
		// the group.
		Grp group = groupDAO.getByName("Cloud Operator");
		NamedUserBinding namedUser = nameduserDAO.get(username);
		if (namedUser == null) {
			User user = UserBaseService.newUserWithoutPersist(group);
			userDAO.persist(user);
			groupDAO.persist(group);
			namedUser = UserBaseService.newNamedUserWithoutPersist(username, password, user);
		}
		// A plain password is applied through setNamedUserPassword; otherwise a supplied hash is
		// stored as is. With both null an existing user's password is left unchanged.
		if (password != null) {
			NamedUserBindingDAOImpl.setNamedUserPassword(namedUser, password);
		} else if (hashPassword != null) {
			namedUser.setPassword(hashPassword);
		}
		nameduserDAO.persist(namedUser);
	}
}
