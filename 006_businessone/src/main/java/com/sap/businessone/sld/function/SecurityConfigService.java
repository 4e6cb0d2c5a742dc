/*
 * Imports and exports the SLD security configuration: decryption keys (DKeys), the current-key
 * pointer, domain settings, database server instances with their credentials, site users and the
 * service user. At startup initSLDConfig makes sure a "service" binding exists, then takes a
 * one-shot config blob either from SecurityConfig row id 0 (deleted once read) or from
 * LicenseConfig.cfg in FILE_FOLDER (renamed to a backup once read), decrypts it and hands the XML
 * to importSLDConfig. That method sends XML without an SLDConfig root to the old-format parser and
 * otherwise walks each element kind through the importOne* upsert helpers and the DAOs. Web
 * methods list the .cfg files, import a password-encrypted config or dynamic-key file, and export
 * the config encrypted with the current user's stored password. Query interceptors enrich or drop
 * rows of OData query results.
 */
package com.sap.businessone.sld.function;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.SymmetricCipherAdapter;
import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sbo.dag.LightDAG;
import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.businessone.sld.cipher.CipherAdapterFactory;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.DKeyDAOImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.dao.impl.NamedUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl.InfoOption;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl.ConfigOption;
import com.sap.businessone.sld.dao.impl.ServiceUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.ChangeLogDetail;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.DKey;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.SInfo;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.sharedFolder.ShareFolderParam;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.annotation.Mock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.core4j.Predicate1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * SLD Security Config Service
 * 
 */

@Mock
@Service
public class SecurityConfigService {
	private static final Logger		logger						= LoggerFactory.getLogger(SecurityConfigService.class);

	// the config folder is searched in the parent of catalina.base:
	// <dir>/, sld/, SLD/ or "../System Landscape Directory/"
	private static String					FILE_FOLDER					= "incoming" + File.separator;

	static {
		// Runs once at class load and resolves FILE_FOLDER against the parent of catalina.base;
		// when the property is unset, FILE_FOLDER stays the relative "incoming" plus separator.
		String path = System.getProperty("catalina.base");
		if (path != null) {
			// Starting at length-2 skips a trailing separator. For example, "/opt/sld/tomcat" and
			// "/opt/sld/tomcat/" both stop at index 8 and give the parent "/opt/sld/".
			int i = path.length() - 2;
			for (; i >= 0; --i) {
				if (path.charAt(i) == File.separatorChar) {
					path = path.substring(0, i + 1);
					List<String> dirPaths = new LinkedList<>();					
					dirPaths.add(path + FILE_FOLDER);
					dirPaths.add(path + "sld" + File.separator + FILE_FOLDER);
					dirPaths.add(path + "SLD" + File.separator + FILE_FOLDER);
					dirPaths.add(path + ".." + File.separator + "System Landscape Directory"  + File.separator + FILE_FOLDER);
					// Used when none of the four candidates exists as a directory, so
					// getInitDataFromFile can later create the folder at this path.
					String dirDefault = path + FILE_FOLDER;
					// Candidates are tried in list order and the first existing directory wins, so
					// a parent-level "incoming" shadows the sld/ and SLD/ variants.
					for (String dirPath : dirPaths) {
						File dir = new File(dirPath);
						if (dir.exists() && dir.isDirectory()) {
							dirDefault = dirPath;
							break;
						}
					}
					FILE_FOLDER = dirDefault;
					// Only the nearest separator is used; higher ancestors are never searched.
					break;
				}
			}
		}
	}

	
	@Autowired
	private SUnitDaoImpl					sunitDAO;

	@Autowired
	private NamedUserBindingDAOImpl			nameduserDAO;
	@Autowired
	private UserBaseService					userService;
	@Autowired
	@Qualifier("AuthenticationService")
	private AuthenticationService			authService;
	@Autowired
	private DBServerInstanceDaoImpl			dbserverDAO;
	@Autowired
	private LogicalMachineDaoImpl			machineDAO;
	@Autowired
	private SecurityConfigDAOImpl			configDAO;
	@Autowired
	private SInfoDAOImpl					sinfoDAO;
	@Autowired
	private ServiceUserBindingDAOImpl		serviceuserDAO;
	@Autowired
	private OSUserBindingDaoImpl			osuserDAO;
	@Autowired
	private GrpDAOImpl						groupDAO;

	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl						userDAO;

	@Autowired
	private DKeyDAOImpl						dkeyDAO;
	@Autowired
	private CommonDBBaseDaoImpl				commonDao;
	@Autowired
	private CompanyDBOperationHelper		companyhelper;

	/**
	 * Decrypts LicenseConfig.cfg on hosts that are not Windows; see getInitDataFromFile.
	 */
	private CipherAdapter<String, String>	osCipher					= CipherAdapterFactory.getInstance();
	
	/**
	 * Encrypts the domain user name and password before they are stored as GSS_SPN and
	 * GSS_SPN_PASSWORD in importSLDConfig.
	 */
	private CipherHandler					dbCipher					= new CipherHandler();

	/**
	 * Element and attribute names shared by ExportSecurityConfig and importSLDConfig. Renaming one
	 * breaks re-import of previously exported files. Note that site users are written with
	 * XML_USER_ATTR_NAME and read back with XML_DB_ATTR_USERNAME; both are "Username".
	 */
	private static final String				XML_ROOT					= "SLDConfig";
	private static final String				XML_SECURITYCONFIG			= "SecurityConfig";
	private static final String				XML_SECURITYCONFIG_ATTR_CONFIG	= "Config";
	private static final String				XML_SECURITYCONFIG_ATTR_VALUE	= "Value";
	private static final String				XML_USER					= "User";
	private static final String				XML_SERVICEUSER				= "ServiceUser";
	private static final String				XML_SERVICEUSER_NAME		= "Username";
	private static final String				XML_SERVICEUSER_TOKEN		= "Token";
	private static final String				XML_USER_ATTR_NAME			= "Username";
	private static final String				XML_USER_ATTR_PWD			= "Password";
	private static final String				XML_USER_ATTR_PLAIN_PWD		= "PlainPassword";
	private static final String				XML_DKEY					= "DKey";
	private static final String				XML_DKEY_ATTR_GUID			= "GUID";
	private static final String				XML_DKEY_ATTR_VALUE			= "Value";
	private static final String				XML_DKEY_ATTR_ALGO			= "Algorithm";
	private static final String				XML_DKEY_ATTR_TIME			= "CreationTime";
	private static final String				XML_DB						= "DatabaseInstance";
	private static final String				XML_DB_ATTR_NAME			= "Name";
	private static final String				XML_DB_ATTR_USERNAME		= "Username";
	private static final String				XML_DB_ATTR_PWD				= "Password";
	private static final String				XML_DB_ATTR_ROUSERNAME		= "ROUsername";
	private static final String				XML_DB_ATTR_ROPWD			= "ROPassword";
	private static final String				XML_DB_ATTR_TYPE			= "DBType";
	private static final String				XML_DB_BACKUP_PATH			= "BackupPath";
	/**
	 * Used both as the GetConfigFiles filter and as the suffix of the exported file name, so an
	 * exported file copied into FILE_FOLDER shows up in the list.
	 */
	private static final String				FILE_EXT					= ".cfg";

	private static final String				XML_DOMAIN					= "Domain";
	private static final String				XML_DOMAIN_DC				= "DomainController";
	private static final String				XML_DOMAIN_NAME				= "DomainName";
	private static final String				XML_DOMAINUSER				= "DomainUser";

	/**
	 * Per-server share-log attributes. The import path requires all four on every DatabaseInstance
	 * element.
	 */
	private static final String				XML_DB_SHR_LOG_ENABLE		= "B1ShrLogsEnabled";
	private static final String				XML_DB_SHR_LOG_PATH			= "B1ShrPath";
	private static final String				XML_DB_SHR_LOG_USER			= "B1ShrUser";
	private static final String				XML_DB_SHR_LOG_PASSWD		= "B1ShrPwd";

	/**
	 * When true, importSLDConfig fills the service token from the local token file if the config
	 * has no ServiceUser element.
	 */
	private static final boolean			dynamicServiceToken4Docker = false;
	/**
	 * properties in black list, it will not be shown in ChangeLogDetail
	 * 
	 */
	private static final Set<String>		PropertyBlackList			= new HashSet<String>();

	static {
		// Entries are stored lower-cased because filterChangeLogDetail lower-cases the property
		// name before the lookup, which makes the match case-insensitive.
		PropertyBlackList.add(XML_DB_SHR_LOG_PASSWD.toLowerCase());
		PropertyBlackList.add("UserPassword".toLowerCase());
		PropertyBlackList.add("CertPass".toLowerCase());
		PropertyBlackList.add("Tessera".toLowerCase());
		PropertyBlackList.add(XML_DB_ATTR_PWD.toLowerCase());
		PropertyBlackList.add(XML_DB_ATTR_ROPWD.toLowerCase());
	}

	/**
	 * query interceptor for B1UserBinding
	 * 
	 * @return
	 */
	@QueryInterceptor(B1UserBinding.class)
	public Predicate1<B1UserBinding> filterB1UserBindings() {
		// The predicate always returns true, so no binding is removed; it only sets the super-user
		// and power-user flags on each row.
		return new Predicate1<B1UserBinding>() {
			@Override
			public boolean apply(B1UserBinding input) {
				// Each row costs two company-DB lookups. Each passes a one-element user-name array
				// and reads element 0 of the result.
				input.setIsSuperUser(companyhelper.isSuperUser(input.getCompanydb(), new String[] { input.getB1UserName() })[0]);
				input.setIsPowerUser(companyhelper.isPowerUser(input.getCompanydb(), new String[] { input.getB1UserName() })[0]);
				return true;
			}
		};
	}

	/**
	 * remove some entries from ChangeLogDetail
	 * 
	 * @return
	 */
	@QueryInterceptor(ChangeLogDetail.class)
	public Predicate1<ChangeLogDetail> filterChangeLogDetail() {
		return new Predicate1<ChangeLogDetail>() {
			@Override
			public boolean apply(ChangeLogDetail instance) {
				// Expects a non-null property name. Matching rows are hidden from ChangeLogDetail
				// query results only and are not deleted.
				if (PropertyBlackList.contains(instance.getPropertyName().toLowerCase())) return false;
				return true;
			}
		};
	}

	/**
	 * query interceptor for SecurityConfig;
	 * add Option SAML2_PRIVATE_KEY to skip output
	 * 
	 * @return
	 */
	@QueryInterceptor(SecurityConfig.class)
	public Predicate1<SecurityConfig> filterSecurityConfig() {
		return new Predicate1<SecurityConfig>() {
			@Override
			public boolean apply(SecurityConfig securityConfig) {
				// SAML2 private-key rows are excluded from every SecurityConfig query result. The
				// row stays in the table and configDAO still returns it.
				if (securityConfig.getName().equalsIgnoreCase(ConfigOption.SAML2_PRIVATE_KEY.toString())) return false;
				return true;
			}
		};
	}


	/**
	 * Set the current key Guid
	 * 
	 * @param guid
	 */
	void setCurrentDKeyId(String guid) {
		// Upserts the CUR_DKEY_ID row. importOldLicenseConfig and importOneSecurityConfig call it
		// while importing configuration.
		SecurityConfig config = configDAO.get(ConfigOption.CUR_DKEY_ID);
		boolean isNew = false;
		if (config == null) {
			config = new SecurityConfig();
			isNew = true;
			config.setId(IdGenerator.getIdGenerator().getNextId(SecurityConfig.class));
			config.setName(ConfigOption.CUR_DKEY_ID.toString());
		}
		// An empty or null guid clears the pointer to "" instead of deleting the row.
		if (StringUtils.isEmpty(guid)) {
			config.setValue("");
		} else {
			// The guid is normalised before the lookup, so " ABC " is stored as "abc". It must
			// name an existing DKey; otherwise 500 is thrown and nothing is written.
			guid = guid.trim().toLowerCase();
			DKey key = dkeyDAO.get(guid);
			if (key == null) {
				throw new ODataServiceException(500);
			}
			config.setValue(guid);
		}
		// A newly created row is persisted, while an existing row is merged.
		if (isNew) {
			configDAO.persist(config);
		} else {
			configDAO.merge(config);
		}
	}

	/**
	 * Get the current encryption algorithm (no authentication required)
	 * 
	 * @return
	 */
	public AlgorithmEnum getAlgorithm() {
		// Maps the stored ENCRYPT_ALGORITHM alias to its enum. importOldLicenseConfig uses it as
		// the algorithm for keys that carry none.
		return AlgorithmEnum.getByAlias(sinfoDAO.get(InfoOption.ENCRYPT_ALGORITHM).getValue());
	}
	
	/**
	 * to check SSO is enabled or not
	 * 
	 * @return
	 */
	public boolean isSSOEnabled() {
		String algo = sinfoDAO.get(InfoOption.SSO_ENABLED).getValue();
		// Boolean.parseBoolean yields true only for "true" in any case; any other value, null
		// included, counts as disabled.
		return Boolean.parseBoolean(algo);
	}

	/**
	 * getConfigFiles: get this file list from the configuration.
	 * 
	 * @return
	 */
	@WebGet
	@WebMethod(name = "GetConfigFiles")
	public List<String> getConfigFiles() {
		// Each entry has the form "absolutePath|sizeInKB|lastModified". The size uses integer
		// division, so a 2500-byte file shows 2 and anything under 1024 bytes shows 0.
		List<String> files = new ArrayList<String>();
		File dir = new File(FILE_FOLDER);		
		File[] allFiles = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// The suffix match is case-sensitive, so "X.CFG" is not listed. Directories
					// whose names end in .cfg pass this filter but are dropped by the isFile check
					// below.
					if (pathname.getName().endsWith(FILE_EXT)) return true;
					return false;
				}
			});
		String fileInfo = null;
		for (int i = 0; i < allFiles.length; i++) {
			if (allFiles[i].isFile()) {
				fileInfo = allFiles[i].getAbsolutePath();
				fileInfo += "|" + ((allFiles[i].length() / 1024) + "|" + ((new Date(allFiles[i].lastModified())).toString()));
				files.add(fileInfo);
			}
		}
		return files;
	}

	/**
	 * this is a hack business logic
	 * get token from local, so as to keep consistent with contents in incoming/*.cfg
	 * this shall be called after importing cfg from incoming/ folder
	 */
	private void syncServiceUserBindingFromLocalFile() {

		// Skipped on Windows; the token file is read only on other systems.
		if (SystemGlobalSetting.isWindowsOS()) {
			logger.debug("skip dynamic service token on Windows");
			return;
		}

		String userName = "service";
		String tokenValue = null;

		//get service account token
		Path token = Paths.get("/var", "run", "secrets", "kubernetes.io", "serviceaccount", "token").normalize();
		if (logger.isDebugEnabled())
			logger.debug("token file: " + token.toUri());

		if (Files.exists(token, LinkOption.NOFOLLOW_LINKS)) {
			try {
				List<String> content = Files.readAllLines(token);
				// Only the first line of the token file is used as the token.
				tokenValue = content.get(0);
				logger.debug("reading token completed");
			} catch (Exception e) {
				logger.error("Error on reading token file", e);
				// On a read failure the existing binding is left untouched.
				return;
			}

			//update or create token
			ServiceUserBinding serviceuser = serviceuserDAO.get(userName);
			if (serviceuser == null) {
				// When the binding is missing, it is created through userService before the token
				// is set, and the same object is then persisted.
				serviceuser = userService.newServiceUserBinding(userName);
			}
			serviceuser.setToken(tokenValue);

			serviceuserDAO.persist(serviceuser);
			logger.debug("token saved via JPA");
		} else {
			logger.debug("token file not found");
			return;
		}

	}

	/**
	 * initServiceUserBinding
	 */
	private void initServiceUserBinding() {
		// Ensures the "service" binding exists before any config import, so later token updates
		// find an existing row.
		createNewServiceUserIfNotExist("service");
	}

	/** 
	 * create new service user token if it is not found
	 * @param userName
	 */
	private void createNewServiceUserIfNotExist(String userName) {
		// Creates the binding only when it is missing; an existing binding and its token are left
		// as they are.
		ServiceUserBinding sub = serviceuserDAO.get(userName);
		if (sub == null) {
			userService.newServiceUserBinding(userName);
		}
	}


	/**
	 * initSLDConfig : the main function for config initialization
	 * - from DB	: SLDDataStore DB - SecurityConfig table
	 * - from file	: \System Landscape Directory\incoming\LicenseConfig.cfg
	 * 
	 * @throws Exception
	 */
	public void initSLDConfig() throws Exception {
		//init service user
		initServiceUserBinding();

		// The DB staging row takes priority over the file; see getInitData.
		String configData = getInitData();
		if (configData != null && configData.length() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("LicenseConfig.cfg loaded, length: " + configData.length());
			}
			importSLDConfig(configData);
		}
		// Runs whether or not any config data was found, so OS users without a domain get the SSO
		// domain at every startup.
		setDefaultDomainOfOSUserBinding();
	}
	
	/**
	 * Set the SSO domain on OS users that have no domain
	 */
	private void setDefaultDomainOfOSUserBinding() {
		// Fetches the OS user bindings whose domain is null. If the SSO manager reports no domain,
		// none of them is changed.
		List<OSUserBinding> osusers = osuserDAO.getByDomain(null);
		String domain = authService.getSSOMgr().getDomainName();
		if (domain == null || domain.trim().isEmpty()) {
			logger.info("Null domain info had been encountered;skip DB persistence");
			return;
		}
		for (OSUserBinding i : osusers) {
			i.setDomain(domain);
			osuserDAO.persist(i);
		}
	}

	private Optional<String> getInitDataFromDB() {
		// load init config data from DB if available
		List<SecurityConfig> secureConfigs = configDAO.getAll();

		// The SecurityConfig row with id 0 serves as a staging slot for encrypted init data. Its
		// value is decrypted with SymmetricCipherAdapter.
		Optional<SecurityConfig> configData = secureConfigs.stream().filter(sc -> (sc.getId() == 0)).findAny();

		if (!configData.isPresent()) return Optional.empty();

		logger.debug("found config data from SLD DB");

		String configDataTxt = SymmetricCipherAdapter.getInstance().decrypt(configData.get().getValue());
		if (logger.isDebugEnabled()) {
			logger.debug("Config Data from DB decrypted");
		}

		Optional<String> result = Optional.of(configDataTxt);

		// remove the config data as it is not needed anymore
		JPASession.currentEntityManager().createQuery("delete from SecurityConfig sc where sc.id=0").executeUpdate();

		return result;

	}

	private String getInitData() {
		// load init data from DB if possible
		Optional<String> configInDB = getInitDataFromDB();

		// orElseGet reads the file lazily, so the file is read, and renamed to a backup, only when
		// the DB has no staging row.
		return configInDB.orElseGet(() -> getInitDataFromFile());

	}

	private String getInitDataFromFile() {
		String fileName = FILE_FOLDER;
		byte[] rawFileByte = null;
		long size = 0;
		File file = null;
		FileInputStream inputStream = null;
		try {
			file = new File(fileName);
			// On first run the folder is missing, or a plain file sits at its path; the file is
			// deleted, a directory is created, and null means there is nothing to import.
			if (!file.exists() || file.isFile()) {
				if (file.isFile()) file.delete();
				file.mkdir();
				return null;
			}
			fileName += "LicenseConfig.cfg";
			file = new File(fileName);
			// File.length() returns 0 for a missing file too, so a missing file and an empty file
			// are both skipped.
			size = file.length();
			if (size == 0) {
				if (logger.isInfoEnabled()) {
					logger.info(fileName + " does not exist;skip loading");
				}
				return null;
			}

			inputStream = new FileInputStream(file);
			// The whole file is read into one array sized by the int-cast length.
			rawFileByte = new byte[(int) size];
			inputStream.read(rawFileByte, 0, (int) size);

			// if it is a file (possibly import successfully before) rename it
			if (file.exists() && file.isFile()) {
				// naming: configfile.backup, configfile.backup1,
				// configfile.backup2 ...
				String backupFileName = fileName + ".backup";
				// Finds the first free backup name. If LicenseConfig.cfg.backup and .backup1
				// exist, the loop moves to .backup1 and then .backup2, and the file is renamed to
				// .backup2. After the rename the next startup will not import the file again.
				int i = 1;
				File backup = new File(backupFileName);
				while (backup.exists()) {
					backup = new File(backupFileName + i);
					++i;
				}
				file.renameTo(backup);
			}
		} catch (Exception e) {
			// Any I/O failure returns null, so initSLDConfig skips the import instead of failing
			// startup.
			logger.warn(LogUtils.getCurMethod() + "file " + fileName + " IO operation failed::", e);
			return null;
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "Input stream close failed for file: " + fileName + "::", e);
			}
		}

		String xmlString = "";
		// On Windows the raw bytes go to B1Native.unprotectDataByStaticKey. On other systems the
		// bytes are turned into a String in the default charset and decrypted by osCipher.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
			xmlString = B1Native.unprotectDataByStaticKey(rawFileByte, true);
		} else {
			xmlString = osCipher.decrypt(new String(rawFileByte));
		}

		return xmlString;
	}

	/**
	 * Parses the old-format layout: DKey elements with a TimeStamp attribute, a CurrentDKey
	 * element, Server elements with DBUser and ReadOnlyDBUser children, and Users/SiteUser
	 * elements. It always returns true.
	 */
	private boolean importOldLicenseConfig(Document doc) throws Exception {
		NodeList nodeList = doc.getElementsByTagName(XML_DKEY);
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				// Old-format GUIDs are lower-cased. Each key sits in its own try, so one malformed
				// key is logged and skipped without stopping the rest.
				String guid = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_GUID).getNodeValue().trim().toLowerCase();
				String value = nodeList.item(i).getAttributes().getNamedItem("Value").getNodeValue();
				String time = nodeList.item(i).getAttributes().getNamedItem("TimeStamp").getNodeValue();
				// Old files carry no algorithm, so the currently configured ENCRYPT_ALGORITHM
				// alias is applied to every imported key.
				String algo = getAlgorithm().getAlias();
				if (StringUtils.isNotEmpty(guid) && StringUtils.isNotEmpty(value)) {
					importOneDKey(guid, value, algo, time);
				}
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_DKEY + " failed::", e);
			}
		}

		// import CurrentDKey
		nodeList = doc.getElementsByTagName("CurrentDKey");
		try {
			if (nodeList.getLength() > 0) {
				String cur_id = nodeList.item(0).getAttributes().getNamedItem(XML_DKEY_ATTR_GUID).getNodeValue();
				setCurrentDKeyId(cur_id);
			} else {
				// Without a CurrentDKey element the current key pointer is cleared to "".
				setCurrentDKeyId("");
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "config parsing element " + "CurrentDKey" + " failed::", e);
		}

		// import server
		nodeList = doc.getElementsByTagName("Server");
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				String serverName = nodeList.item(i).getAttributes().getNamedItem("HostName").getNodeValue();
				// DBType is trimmed, upper-cased and stripped of underscores, so "ab_c " becomes
				// "ABC".
				String serverType = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_TYPE).getNodeValue().trim().toUpperCase().replaceAll("_", "");
				NodeList childNodes = nodeList.item(i).getChildNodes();
				int childLen = childNodes.getLength();
				Node dbUser = null;
				Node roDBUser = null;
				// Keeps the first DBUser and the first ReadOnlyDBUser child and stops early once
				// both are found. A Server element that lacks either child fails inside this try
				// and is skipped.
				for (int j = 0; j < childLen; j++) {
					if (dbUser != null && roDBUser != null) break;

					if (childNodes.item(j).getNodeName().equalsIgnoreCase("DBUser")) {
						dbUser = childNodes.item(j);
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("ReadOnlyDBUser")) {
						roDBUser = childNodes.item(j);
					}
				}
				String username = dbUser.getAttributes().getNamedItem(XML_DB_ATTR_NAME).getNodeValue();
				String password = dbUser.getAttributes().getNamedItem("Password").getNodeValue();
				String nttrust = dbUser.getAttributes().getNamedItem("UseTrusted").getNodeValue();
				// With UseTrusted true the user name becomes "". For a server that already exists,
				// importOneDB turns an empty user name into a trusted connection with cleared
				// credentials.
				if (Boolean.parseBoolean(nttrust)) {
					username = "";
				}
				String usernameRO = roDBUser.getAttributes().getNamedItem(XML_DB_ATTR_NAME).getNodeValue();
				String passwordRO = roDBUser.getAttributes().getNamedItem("Password").getNodeValue();
				// Old-format servers carry no backup path or share-log settings, so importOneDB
				// receives null for those and for the common DB name.
				importOneDB(serverName, username, password, usernameRO, passwordRO, serverType, null, null, null);
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + "Server" + " failed::", e);
			}
		}
		// import site user
		nodeList = doc.getElementsByTagName("Users");
		// Only the first Users element is read. Its SiteUser passwords go to importOneNamedUser as
		// plain passwords. This loop has no try, so a SiteUser without UserName or Password aborts
		// the remaining import with an exception.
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
	 * importDKeyConfig : imports the DKeys of the given xml
	 * 
	 * @throws Exception
	 * 
	 */
	public void importDKeyConfig(String xmlString) throws Exception {
		// Parses with DOCTYPE declarations disallowed and external general entities disabled.
		// Unlike importSLDConfig, a malformed DKey element aborts the whole call, and keys already
		// written before it stay written.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.parse(new org.xml.sax.InputSource(new StringReader(xmlString)));
		NodeList nodeList = doc.getElementsByTagName(XML_DKEY);
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			String guid = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_GUID).getNodeValue().trim().toLowerCase();
			String value = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_VALUE).getNodeValue();
			String algo = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_ALGO).getNodeValue();
			String time = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_TIME).getNodeValue();
			// The CreationTime text is parsed with the deprecated Date.parse, not with the
			// SimpleDateFormat used by importOneDKey.
			Date date = new Date(Date.parse(time));
			if (StringUtils.isNotEmpty(guid) && StringUtils.isNotEmpty(value)) {
				// Upsert keyed by the lower-cased GUID: a new key gets an id from IdGenerator and
				// is persisted, while an existing key is merged with the new value, algorithm and
				// timestamp.
				DKey dkey = dkeyDAO.get(guid);
				if (dkey == null) {
					dkey = new DKey();
					dkey.setId(IdGenerator.getIdGenerator().getNextId(DKey.class));
					dkey.setGuid(guid);
					dkey.setValue(value);
					dkey.setAlgorithm(algo);
					dkey.setTimestamp(date);
					dkeyDAO.persist(dkey);
				} else {
					dkey.setValue(value);
					dkey.setAlgorithm(algo);
					dkey.setTimestamp(date);
					dkeyDAO.merge(dkey);
				}
			}
		}
	}

	/**
	 * importSLDConfig : imports the SLD config xml;
	 * an xml without SLDConfig root is handled as old license config
	 * 
	 * @throws Exception
	 * 
	 */
	public void importSLDConfig(String xmlString) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		// The input is trimmed before parsing, because leading whitespace before an XML
		// declaration makes the parser reject the document.
		Document doc = builder.parse(new org.xml.sax.InputSource(new StringReader(xmlString.trim())));
		// The first child's name is compared without regard to case. Anything other than SLDConfig
		// is treated as the old license format.
		if (!doc.getFirstChild().getNodeName().equalsIgnoreCase(XML_ROOT)) {
			//old format
			importOldLicenseConfig(doc);
			return;
		}

		NodeList nodeList = doc.getElementsByTagName(XML_DKEY);
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				// New-format GUIDs are trimmed but not lower-cased, unlike the old format and
				// importDKeyConfig, so they are stored in the case given.
				String guid = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_GUID).getNodeValue().trim();
				String value = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_VALUE).getNodeValue();
				String algo = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_ALGO).getNodeValue();
				String time = nodeList.item(i).getAttributes().getNamedItem(XML_DKEY_ATTR_TIME).getNodeValue();
				if (StringUtils.isNotEmpty(guid) && StringUtils.isNotEmpty(value)) {
					importOneDKey(guid, value, algo, time);
				}
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_DKEY + " failed::", e);
			}
		}
		// import SecurityConfig
		nodeList = doc.getElementsByTagName(XML_SECURITYCONFIG);
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				String configName = nodeList.item(i).getAttributes().getNamedItem(XML_SECURITYCONFIG_ATTR_CONFIG).getNodeValue().trim();
				String configValue = nodeList.item(i).getAttributes().getNamedItem(XML_SECURITYCONFIG_ATTR_VALUE).getNodeValue();
				// Only the CUR_DKEY_ID entry is imported from SecurityConfig elements; all other
				// config names are ignored. That entry should follow the DKey import above,
				// because setCurrentDKeyId requires the key to exist.
				if (ConfigOption.CUR_DKEY_ID.toString().equalsIgnoreCase(configName)) {
					importOneSecurityConfig(configName, configValue);
				}
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_SECURITYCONFIG + " failed::", e);
			}
		}

		// import domain
		nodeList = doc.getElementsByTagName(XML_DOMAIN);
		if (nodeList.getLength() > 0) {
			try {
				// Only the first Domain element is read. The domain controller is stored as
				// GSS_KDC_ADDRESS before DomainName is read, so a missing DomainName leaves the
				// KDC address stored and the realm unchanged.
				String domainDC = nodeList.item(0).getAttributes().getNamedItem(XML_DOMAIN_DC).getNodeValue().trim();
				importOneSecurityConfig(ConfigOption.GSS_KDC_ADDRESS.toString(), domainDC);
				String domainName = nodeList.item(0).getAttributes().getNamedItem(XML_DOMAIN_NAME).getNodeValue().trim();
				importOneSecurityConfig(ConfigOption.GSS_REALM.toString(), domainName);
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_DOMAIN + " failed::", e);
			}
		}
		// import domain user
		nodeList = doc.getElementsByTagName(XML_DOMAINUSER);
		if (nodeList.getLength() > 0) {
			try {
				String spn = nodeList.item(0).getAttributes().getNamedItem(XML_DB_ATTR_USERNAME).getNodeValue().trim();
				// The domain user name is encrypted with dbCipher before storage. The password
				// comes from the PlainPassword attribute and is encrypted in the same way.
				importOneSecurityConfig(ConfigOption.GSS_SPN.toString(), dbCipher.encrypt(spn));
				String spn_password = nodeList.item(0).getAttributes().getNamedItem(XML_USER_ATTR_PLAIN_PWD).getNodeValue().trim();
				importOneSecurityConfig(ConfigOption.GSS_SPN_PASSWORD.toString(), dbCipher.encrypt(spn_password));

			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_DOMAINUSER + " failed::", e);
			}
		}

		// import server
		nodeList = doc.getElementsByTagName(XML_DB);
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			try {
				// Every attribute is required, because getNamedItem returns null for a missing one
				// and the resulting failure skips that DatabaseInstance element.
				// ExportSecurityConfig writes all of them, so exported files round-trip.
				String serverName = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_NAME).getNodeValue();
				String username = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_USERNAME).getNodeValue();
				String password = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_PWD).getNodeValue();
				String usernameRO = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_ROUSERNAME).getNodeValue();
				String passwordRO = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_ROPWD).getNodeValue();
				String serverType = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_TYPE).getNodeValue();
				String backupPath = nodeList.item(i).getAttributes().getNamedItem(XML_DB_BACKUP_PATH).getNodeValue();

				String shrLogEnabled = nodeList.item(i).getAttributes().getNamedItem(XML_DB_SHR_LOG_ENABLE).getNodeValue();
				String shrPath = nodeList.item(i).getAttributes().getNamedItem(XML_DB_SHR_LOG_PATH).getNodeValue();
				String shrUser = nodeList.item(i).getAttributes().getNamedItem(XML_DB_SHR_LOG_USER).getNodeValue();
				String shrPassword = nodeList.item(i).getAttributes().getNamedItem(XML_DB_SHR_LOG_PASSWD).getNodeValue();
				ShareFolderParam shrParam = new ShareFolderParam();
				shrParam.setLogEnabled(shrLogEnabled);
				shrParam.setPath(shrPath);
				shrParam.setUserName(shrUser);
				shrParam.setUserPassword(shrPassword);

				// The common DB name is passed as null, so importOneDB derives it from the server.
				importOneDB(serverName, username, password, usernameRO, passwordRO, serverType, null, backupPath, shrParam);
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_DB + " failed::", e);
			}
		}

		// import site user
		nodeList = doc.getElementsByTagName(XML_USER);
		len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			// This loop has no try, so a User element without Username aborts the remaining
			// import, service user included. PlainPassword takes priority; without it the stored
			// Password hash is copied as it stands.
			String username = nodeList.item(i).getAttributes().getNamedItem(XML_DB_ATTR_USERNAME).getNodeValue().trim();
			Node node = nodeList.item(i).getAttributes().getNamedItem(XML_USER_ATTR_PLAIN_PWD);
			String plainPassword = null;
			String hashPassword = null;
			if (node != null) {
				plainPassword = node.getNodeValue();
			} else {
				hashPassword = nodeList.item(i).getAttributes().getNamedItem(XML_USER_ATTR_PWD).getNodeValue();
			}

			importOneNamedUser(username, plainPassword, hashPassword);
		}

		// import service user
		nodeList = doc.getElementsByTagName(XML_SERVICEUSER);
		len = nodeList.getLength();

		//if service user node is found, import it to proper binding
		//otherwise, sync it from local file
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
				logger.error(LogUtils.getCurMethod() + "config parsing element " + XML_SERVICEUSER + " failed::", e);
			}			
		} else {
			if (dynamicServiceToken4Docker) {
				syncServiceUserBindingFromLocalFile();
			}
		}
	}


	private LogicalMachine newMachineWithoutPersist(String serverName) {
		serverName = serverName.trim();
		// Splits at the first backslash only, so "dbhost\INST01" yields the host name "dbhost",
		// while a name without a backslash is kept whole after trimming.
		String[] uris = serverName.split("\\\\", 2);
		String hostname = serverName;
		if (uris.length > 1) hostname = uris[0];

		LogicalMachine lm = new LogicalMachine();
		lm.setHostname(hostname);
		// The id is assigned here, but persisting the machine is left to the caller, which is
		// importOneDB.
		lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
		return lm;
	}

	/**
	 * newDBServerWithoutPersist
	 * @param lm
	 * @param serverName
	 * @param username
	 * @param password
	 * @param usernameRO
	 * @param passwordRO
	 * @param serverType
	 * @param backupFilePath
	 * @param shrParam
	 * @return
	 */
	public DBServerInstance newDBServerWithoutPersist(LogicalMachine lm, String serverName, String username, 
														String password, String usernameRO, String passwordRO, 
														String serverType, String backupFilePath, ShareFolderParam shrParam) {
		// Returns null when there is no logical machine to attach the server to.
		if (lm == null) return null;
		DBServerInstance dbServer = DBServerInstance.newDBServerInstance(lm, serverName, serverType, username, password);
		// A null read-only user name is stored as "" and the value is trimmed; the read-only
		// password is stored as given.
		if (usernameRO == null) usernameRO = "";
		usernameRO = usernameRO.trim();
		dbServer.setRousername(usernameRO);
		dbServer.setRopassword(passwordRO);
		if (shrParam != null) {
			dbServer.setB1ShrLogsEnabled(shrParam.getLogEnabled());
			dbServer.setB1ShrPath(shrParam.getPath());
			dbServer.setB1ShrUser(shrParam.getUserName());
			dbServer.setB1ShrPwd(shrParam.getUserPassword());
		}
		// The backup path is set only when it is not blank, so a blank value keeps whatever
		// default the new instance has.
		if (StringUtils.isNotBlank(backupFilePath)) {
			dbServer.setBackupFilePath(backupFilePath);
		}
		return dbServer;
	}

	/**
	 * ImportSecurityConfig
	 * 
	 * @param fileName
	 * @param password
	 * @return
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ImportSecurityConfig", parameters = { "FileName", "Password" })
	public boolean importSecurityConfig(String fileName, String password) {

		// avoid access file system
		// by prohibiting something like "~/xx"
		FileInputStream file = null;
		// Keeps only the text after the last platform separator or '/', so "../x/y.cfg" becomes
		// "y.cfg" and is always opened inside FILE_FOLDER.
		for (int i = fileName.length() - 1; i >= 0; --i) {
			if (fileName.charAt(i) == File.separatorChar || fileName.charAt(i) == '/') {
				fileName = fileName.substring(i + 1);
				break;
			}
		}
		byte[] rawFileByte = null;
		long size = 0;
		try {
			file = new FileInputStream(FILE_FOLDER + fileName);
			size = file.getChannel().size();
			// An empty file returns false, not an error; a missing or unreadable file becomes a
			// 500.
			if (size == 0) {
				return false;
			}
			rawFileByte = new byte[(int) size];
			file.read(rawFileByte, 0, (int) size);
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			// File not found or IO failed
			throw new ODataServiceException(500);
		} finally {
			try {
				if (file != null) file.close();
			} catch (IOException e) {
				logger.error(LogUtils.getCurMethod() + "IO failed for: " + fileName + "::", e);
			}
		}
		DocumentBuilder builder = null;
		Document doc = null;
		NodeList nodeList = null;
		String text = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = dbf.newDocumentBuilder();
			// The file must hold an ExportSecurityConfig element whose text is Base64 ciphertext.
			doc = builder.parse(new ByteArrayInputStream(rawFileByte));
			nodeList = doc.getElementsByTagName("ExportSecurityConfig");
			// This 500 is thrown inside the try, so the catch below turns it into 200 like any
			// other parse or decrypt failure.
			if (nodeList.getLength() < 1) { throw new ODataServiceException(500); }
			Node config = nodeList.item(0);
			text = config.getTextContent();
			// The key is the digest of the password, run through SLDDeriveKey and then
			// SBODeriveKey to 192 bits for 3DES. ExportSecurityConfig derives its key from the
			// stored password value, so a file decrypts only when the digest of the given password
			// equals the exporting user's stored password.
			byte[] key = DKeyBaseService.SBODeriveKey(DKeyBaseService.SLDDeriveKey(NamedUserBindingDAOImpl.digest(password).getBytes(CharacterSet.UTF8.toString())), 192);
			SecretKeySpec sessionKeySpec = new SecretKeySpec(key, AlgorithmEnum.ALG_3DES.getAlgorithm());
			// The IV is 8 zero bytes, the same as on export, so both sides agree without storing
			// an IV.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			final Cipher cipher = javax.crypto.Cipher.getInstance(AlgorithmEnum.ALG_3DES.getMode());
			cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
			text = new String(cipher.doFinal(Base64.decodeBase64(text)), CharacterSet.UTF8.toString());
			if (StringUtils.isEmpty(text)) return false;
			importSLDConfig(text);
			return true;
		} catch (Exception e) {
			// Parsing failed
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw new ODataServiceException(200);
		}
	}

	/**
	 * ImportDynamicKey
	 * 
	 * @param dynamicKeyContent
	 * @param password
	 * @return
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ImportDynamicKey", parameters = { "DynamicKeyContent", "Password" })
	public boolean importDynamicKey(String dynamicKeyContent, String password) {

		// The input is Base64 of an XML wrapper whose ExportSecurityConfig text is itself Base64
		// 3DES ciphertext, and the decrypted result is handed to importDKeyConfig.
		String text = null;
		NodeList nodeList = null;
		String keyStr = null;
		try {
			// In on-demand mode the key comes from the digest of the caller's password. Otherwise
			// a fixed passphrase is used and the password argument is ignored.
			if(SystemGlobalSetting.isOnDemand()){
				keyStr = NamedUserBindingDAOImpl.digest(password);
			}
			else{
				keyStr = "<DYNAMIC_KEY_PASSPHRASE>";
			}
			byte[] key = DKeyBaseService.SBODeriveKey(DKeyBaseService.SLDDeriveKey(keyStr.getBytes(CharacterSet.UTF8.toString())), 192);
			SecretKeySpec sessionKeySpec = new SecretKeySpec(key, AlgorithmEnum.ALG_3DES.getAlgorithm());
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			final Cipher cipher = javax.crypto.Cipher.getInstance(AlgorithmEnum.ALG_3DES.getMode());
			cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
		
			// The outer Base64 and the decrypted bytes are both turned into Strings in the
			// platform default charset, while importSecurityConfig uses UTF-8.
			String xmlString = new String(Base64.decodeBase64(dynamicKeyContent));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new org.xml.sax.InputSource(new StringReader(xmlString)));
			nodeList = doc.getElementsByTagName("ExportSecurityConfig");
			if (nodeList.getLength() < 1) { throw new ODataServiceException(500); }
			Node config = nodeList.item(0);
			text = config.getTextContent();

			text = new String(cipher.doFinal(Base64.decodeBase64(text)));
			if (StringUtils.isEmpty(text)) return false;
			importDKeyConfig(text);
			return true;
		} catch (Exception e) {
			// Parsing failed
			logger.error(LogUtils.getCurMethod() + "::", e);
			// Every failure, including a missing ExportSecurityConfig element and an empty-file
			// decrypt error, is reported as 1301.
			throw new ODataServiceException(1301);
		}
	}

	/**
	 * ExportSecurityConfig 
	 * 
	 */
	@WebGet
	@WebMethod(name = "ExportSecurityConfig")
	public String ExportSecurityConfig() {
		String configXml = "";
		try {
            // Builds an SLDConfig document holding the site user, the current key pointer, all
            // DKeys and all DB servers, serialises it, and encrypts it for the current user.
            Document doc   = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element config = doc.createElement(XML_ROOT);
            doc.appendChild(config);

            List<NamedUserBinding> users = new ArrayList<NamedUserBinding>();
            // Only the B1SiteUser binding is exported, with its stored password value in the
            // Password attribute, which importSLDConfig copies back unchanged.
            NamedUserBinding siteUser = nameduserDAO.get("B1SiteUser");
            users.add(siteUser);

            if(users != null && !users.isEmpty()){
                for(NamedUserBinding one : users){
                    Element node1 = doc.createElement(XML_USER);
                    node1.setAttribute(XML_USER_ATTR_NAME, one.getUsername());
                    node1.setAttribute(XML_USER_ATTR_PWD, one.getPassword());
                    config.appendChild(node1);
                }
            }

            SecurityConfig cur_dkey_id = configDAO.get(ConfigOption.CUR_DKEY_ID);
            if(cur_dkey_id != null){
                Element node1 = doc.createElement(XML_SECURITYCONFIG);
                node1.setAttribute(XML_SECURITYCONFIG_ATTR_CONFIG, cur_dkey_id.getName());
                node1.setAttribute(XML_SECURITYCONFIG_ATTR_VALUE, cur_dkey_id.getValue());
                config.appendChild(node1);
            }

            List<DKey> dKeys = dkeyDAO.getAll();
            // This format matches the default pattern in importOneDKey, so exported key timestamps
            // parse back exactly. The same formatter also stamps the file name.
            SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for(DKey key : dKeys){
                Element node1 = doc.createElement(XML_DKEY);
                node1.setAttribute(XML_DKEY_ATTR_GUID, key.getGuid());
                node1.setAttribute(XML_DKEY_ATTR_VALUE, key.getValue());
                node1.setAttribute(XML_DKEY_ATTR_ALGO, String.valueOf(key.getAlgorithm()));
                node1.setAttribute(XML_DKEY_ATTR_TIME, stampFormat.format(key.getTimestamp()));
                config.appendChild(node1);
            }

            List<DBServerInstance> servers = dbserverDAO.getAll();
            for(DBServerInstance s : servers){
                Element server = doc.createElement(XML_DB);
                server.setAttribute(XML_DB_ATTR_NAME, s.getName());
                server.setAttribute(XML_DB_ATTR_USERNAME, s.getUserName());
                // Server credentials and share-log settings are written as stored on the entity,
                // so the exported XML carries them before the whole document is encrypted.
                server.setAttribute(XML_DB_ATTR_PWD, s.getPassword());
                server.setAttribute(XML_DB_ATTR_ROUSERNAME, s.getRousername());
                server.setAttribute(XML_DB_ATTR_ROPWD, s.getRopassword());
                server.setAttribute(XML_DB_ATTR_TYPE, s.getServerType());
                server.setAttribute(XML_DB_BACKUP_PATH, s.getBackupFilePath());
                server.setAttribute(XML_DB_SHR_LOG_ENABLE, s.getB1ShrLogsEnabled());
                server.setAttribute(XML_DB_SHR_LOG_PATH, s.getB1ShrPath());
                server.setAttribute(XML_DB_SHR_LOG_USER, s.getB1ShrUser());
                server.setAttribute(XML_DB_SHR_LOG_PASSWD, s.getB1ShrPwd());
                config.appendChild(server);
            }
            
    	    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    	    Transformer transformer = transformerFactory.newTransformer();
            StreamResult result = new StreamResult(new StringWriter());			
            transformer.transform(new DOMSource(doc), result);
            
            HttpServletResponse response = com.sap.businessone.odata4j.enhance.WebContext.getHttpServletResponse();
            StringBuffer fileName=new StringBuffer();
            fileName.append("attachment;filename=");
            fileName.append(XML_ROOT);
            Date today = new Date(System.currentTimeMillis());
            fileName.append("_");
            fileName.append(stampFormat.format(today));
            fileName.append(FILE_EXT);
            // The file name is "SLDConfig_" plus the formatted time plus ".cfg", with spaces
            // replaced by underscores; the colons of the time part remain.
            response.setHeader("Content-Disposition", fileName.toString().replaceAll(" ", "_"));
            response.setContentType("APPLICATION/OCTET-STREAM"); 
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("X-Download-Options", "noopen");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("Pragma", "public");
            
            //need to handle cases where user login not via DB
            NamedUserBinding namedUser = nameduserDAO.get(authService.getCurrentUser());
            if( namedUser != null) {
                // The key is derived from the stored password string directly, without digesting
                // it again; importSecurityConfig digests the typed password to reach the same
                // bytes.
                byte[] key = DKeyBaseService.SBODeriveKey(DKeyBaseService.SLDDeriveKey(namedUser.getPassword().getBytes(CharacterSet.UTF8.toString())), 192);
                SecretKeySpec sessionKeySpec = new SecretKeySpec(key, AlgorithmEnum.ALG_3DES.getAlgorithm());
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);   
                final Cipher cipher = javax.crypto.Cipher.getInstance(AlgorithmEnum.ALG_3DES.getMode()); 
                cipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, iv);
                configXml = Base64.encodeBase64String(cipher.doFinal(result.getWriter().toString().getBytes(CharacterSet.UTF8.toString())));
            }
           
		} catch (Exception e) {
            logger.error(e.getMessage());
			// Any failure during building, serialising or encrypting is logged by message only and
			// reported as 202.
			throw new ODataServiceException(202);
		}

		return configXml;

	}

	/**
	 * create a CommonDB without persisting it
	 * 
	 * @param dbServer
	 * @param commonName
	 * @return
	 */
	public CommonDB newCommonDBWithoutPersist(DBServerInstance dbServer, String commonName) {
		// Assigns an id but leaves the name unset when commonName is empty; nothing is persisted
		// here.
		CommonDB commonDB = new CommonDB();
		commonDB.setDbSvrInstance(dbServer);
		commonDB.setId(IdGenerator.getIdGenerator().getNextId(CommonDB.class));
		if (StringUtils.isNotEmpty(commonName)) {
			commonDB.setName(commonName);
		}

		return commonDB;
	}

	/**
	 * import SInfo to DB
	 * 
	 */
	public void importOneSInfo(String name, String value) {
		// Names that InfoOption does not recognise are ignored. Known names are upserted, and new
		// rows get an IdGenerator id.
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
	 * import SecurityConfig to DB
	 * 
	 */
	private void importOneSecurityConfig(String configName, String configValue) {
		// Unknown config names are ignored. CUR_DKEY_ID goes through setCurrentDKeyId, where an
		// unknown key is logged and not rethrown; every other option is upserted directly.
		ConfigOption option = ConfigOption.getOption(configName);
		if (option != null) {
			SecurityConfig sc = configDAO.get(option);
			if (configName.equalsIgnoreCase(ConfigOption.CUR_DKEY_ID.toString())) {
				try {
					setCurrentDKeyId(configValue);
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod() + "set current DKey id error::", e);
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

	/**
	 * Import DKey to DB
	 * 
	 */
	private void importOneDKey(String guid, String value, String algo, String time) {
		DKey existingKey = dkeyDAO.get(guid);
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A '/' after the first character switches to the "MM/dd/yyyy HH:mm:ss" pattern and
		// collapses runs of whitespace, so a double space between date and time still parses.
		if (time.indexOf("/") > 0) {
			time = time.replaceAll("\\s+", " ");
			date_format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		}
		Date date = null;
		try {
			date = date_format.parse(time);
		} catch (ParseException e) {
			logger.warn(LogUtils.getCurMethod() + "time format invalid::", e);
			// An unparseable time falls back to the current time instead of rejecting the key.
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
		// persist is used for both new and existing keys, unlike importDKeyConfig, which merges
		// existing ones.
		dkeyDAO.persist(existingKey);

	}

	/**
	 * Only serverName and backupFilePath are used; the other parameters are ignored. Returns null,
	 * with nothing changed, when no server of that name exists.
	 */
	public DBServerInstance addBackupPathToDbServerInstance(String serverName, String username, String password, String usernameRO, String passwordRO, String serverType, String commonName,
			String backupFilePath) {
		DBServerInstance dbServer = dbserverDAO.get(serverName);
		if (dbServer != null) {
			dbServer.setBackupFilePath(backupFilePath);
			dbserverDAO.merge(dbServer);
		}
		return dbServer;
	}

	/**
	 * import DB server to DB
	 * 
	 */
	public DBServerInstance importOneDB(String serverName, String username, String password, String usernameRO, String passwordRO, String serverType, String commonName, String backupFilePath,
			ShareFolderParam shrParam) {
		// Upserts a DB server by name and ends by calling createDefaultSU for both the new and the
		// existing case.
		DBServerInstance dbServer = dbserverDAO.get(serverName);
		if (dbServer == null) {
			LogicalMachine lm = machineDAO.get(serverName);
			if (lm == null) {
				lm = newMachineWithoutPersist(serverName);
			}
			// The logical machine is persisted whether it was found or newly built, before the
			// server instance that refers to it.
			machineDAO.persist(lm);

			dbServer = newDBServerWithoutPersist(lm, serverName, username, password, usernameRO, passwordRO, serverType, backupFilePath, shrParam);
			// An empty common name or the SBO-COMMON/SBOCOMMON aliases are replaced by the name
			// commonDao derives for this server.
			if (commonName == null || commonName.length() == 0 || "SBO-COMMON".equalsIgnoreCase(commonName) || "SBOCOMMON".equalsIgnoreCase(commonName)) {
				commonName = commonDao.GetCommonDBName(dbServer);
			}
			CommonDB commondb = newCommonDBWithoutPersist(dbServer, commonName);
			// in case Common DB does not exist physically or in old common
			// existing on other servers, just persist it the DB server
			if (!commonDao.exists(serverName, commonName) && !commonDao.existOldCommon(commondb)) {
				dbserverDAO.persistWithoutCommonDB(dbServer);
			} else {
				// update log shr path
				dbServer.setB1ShrPath(retrieveCommonDBShrPath(dbServer, commonName));
				// otherwise, persist it too.
				commonDao.persist(commondb);
				dbServer.setCommonDBs(Arrays.asList(commondb));
				dbserverDAO.persist(dbServer);
			}
		} else {
			// An empty user name switches an existing server to a trusted connection and clears
			// the stored user name and password.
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
			if (commonName == null || commonName.length() == 0 || "SBO-COMMON".equalsIgnoreCase(commonName) || "SBOCOMMON".equalsIgnoreCase(commonName)) {
				commonName = commonDao.GetCommonDBName(dbServer);
			}
			if (shrParam != null) {
				dbServer.setB1ShrLogsEnabled(shrParam.getLogEnabled());
				// should not set path to null
				String shrPath = shrParam.hasPath() ? shrParam.getPath() : retrieveCommonDBShrPath(dbServer, commonName);
				dbServer.setB1ShrPath(shrPath);
				dbServer.setB1ShrUser(shrParam.getUserName());
				dbServer.setB1ShrPwd(shrParam.getUserPassword());
			}
			dbserverDAO.persist(dbServer);
		}
		createDefaultSU(dbServer);
		return dbServer;
	}

	/**
	 * create default schema user if the first common DB of the server exists
	 * 
	 * @param dbServer
	 */
	public void createDefaultSU(DBServerInstance dbServer) {
		// Only the first common DB is considered, and the default unit is created only when that
		// DB physically exists on the server.
		List<CommonDB> commonDBs = dbServer.getCommonDBs();
		if (commonDBs.isEmpty()) return;
		CommonDB commondb = commonDBs.get(0);
		if (commondb == null) return;
		if (commonDao.exists(dbServer.getName(), commondb.getName())) {
			sunitDAO.createDefault(dbServer, commondb);
		}
	}

	/**
	 * Import named user binding to DB
	 * 
	 */
	private void importOneNamedUser(String username, String password, String hashPassword) {
		// New users are put into the "Cloud Operator" group. The User and the group are persisted
		// before the binding is built so that the binding refers to stored entities.
		Grp group = groupDAO.findGroupByName("Cloud Operator");
		NamedUserBinding namedUser = nameduserDAO.get(username);
		if (namedUser == null) {
			// Create this administrator's user
			User user = UserBaseService.newUserWithoutPersist(group);
			userDAO.persist(user);
			groupDAO.persist(group);
			namedUser = UserBaseService.newNamedUserWithoutPersist(username, password, user);
		}

		// A plain password goes through setNamedUserPassword. Otherwise a given hash is stored
		// verbatim, and with neither the existing password is kept.
		if (password != null) {
			NamedUserBindingDAOImpl.setNamedUserPassword(namedUser, password);
		} else if (hashPassword != null) {
			namedUser.setPassword(hashPassword);
		}

		nameduserDAO.persist(namedUser);
	}

	public String retrieveCommonDBShrPath(DBServerInstance server, String commonName) {
		Connection conn = null;
		try {
			// Opens a connection to the named common DB with the default timeout and returns
			// SHRPATH from the first SINF row. Any failure, an empty result included, becomes 806,
			// and the connection is closed in every case.
			conn = DBConnectionFactory.createConnection(server, commonName, DBConnectionFactory.DEFAULT_TIMEOUT);
			LightDAG dag = new LightDAG(conn);
			List<Column> fields = Arrays.asList(Column.SINF_SHRPATH);
			List<HashMap<Column, String>> result = dag.select(fields, Table.SINF, null);
			return result.get(0).get(Column.SINF_SHRPATH);
		} catch (Exception e) {
			throw new ODataServiceException(806, e);
		} finally {
			JDBCUtils.close(conn);
		}
	}

}
