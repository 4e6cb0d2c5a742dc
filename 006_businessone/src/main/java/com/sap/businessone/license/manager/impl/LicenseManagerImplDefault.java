/*
 * Connects to one license server through a LicenseServerAdapter, keeps its license files mirrored
 * in JPA entities, and reads or edits the per-user module assignments stored on that server. Most
 * operations first call ping, which builds the adapter and service and shakes hands once, then
 * caches isConnected until disconnect clears it. An upload checks the file's hardware key against
 * the stored LicenseServer entity and checks that a re-uploaded file does not shrink modules
 * already in use. It then loads the content on the server and records it through syncLicInfo2DB.
 * Assignment methods read every user's modules from the server, edit them in memory per user and
 * push the edited users back in one call.
 */
package com.sap.businessone.license.manager.impl;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.model.LicenseInformation;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.license.server.LicenseServerAdapter;
import com.sap.businessone.license.LicenseServerInfo;
import com.sap.businessone.license.server.LicenseService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.businessmodel.LicenseFileAssignmentParam;
import com.sap.businessone.sld.changelog.DefaultChangeLogPersistence;
import com.sap.businessone.sld.dao.impl.LicenseFileDaoImpl;
import com.sap.businessone.sld.function.CustomerService;
import com.sap.businessone.sld.function.LicenseFileService;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.ac.auth.IAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default LicenseManager implementation
 */
public class LicenseManagerImplDefault extends LicenseManager {
		
	private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImplDefault.class);
	/**
	 * Fetched by bean name and cast; used only by syncLicInfo2DB to persist the LicenseFile
	 * entity.
	 */
	private LicenseFileDaoImpl licDao = (LicenseFileDaoImpl)WebContext.getBeanFactory().getBean("LicenseFileDAO");
	/**
	 * Used to run JPA queries through doWithoutAccessControl, so the lookups in LoadLicenseFile
	 * and syncLicenseServer bypass the usual authorization checks.
	 */
	private AuthorizationServiceImpl auth = WebContext.getBeanFactory().getBean(AuthorizationServiceImpl.class);
	/**
	 * This service and customerService are used only in LoadLicenseFile, to read the stored
	 * modules of an earlier upload and the customer's current use of each module.
	 */
	private LicenseFileService licenseFileODService = WebContext.getBeanFactory().getBean(LicenseFileService.class);
	private CustomerService customerService = WebContext.getBeanFactory().getBean(CustomerService.class);	
	protected static final int SIZE_OF_LOCKS = 50;
	/**
	 * host and port build the LicenseServerInfo in ping and fill the error arguments; port stays
	 * 30000 unless a constructor sets it.
	 */
	protected String host;
	protected int port = 30000;
	/**
	 * Set only by the LicenseServer constructor. LoadLicenseFile reads its hardware key and both
	 * sync paths use it as a query parameter, so those methods need an instance built from an
	 * entity.
	 */
	protected LicenseServer licenseServer = null;
	/**
	 * Null until ping first builds the adapter; getProtocol checks it to decide whether to ask the
	 * live service or the adapter's static lookup.
	 */
	protected LicenseService service;
	/**
	 * Becomes true only after a successful handshake and false in disconnect; while true, ping
	 * does no network work.
	 */
	protected boolean isConnected = false;
	protected LicenseServerAdapter adapter = null;
    
	public LicenseManagerImplDefault() {}
	
	public LicenseManagerImplDefault(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Host comes from the entity's logical machine hostname, so the entity must have a logical
	 * machine attached.
	 */
	public LicenseManagerImplDefault(LicenseServer licenseServer) {
		this.licenseServer = licenseServer;
		host = this.licenseServer.getLogicalMachine().getHostname();
		port = this.licenseServer.getPort();
	}

	/**
	 * Connects only when not yet connected. If the adapter, the service lookup or the handshake
	 * throws, isConnected stays false, so the next call tries again; the failure becomes error
	 * 1024 with host and port as arguments.
	 */
	@Override
	public boolean ping() throws LicenseManagerException {
		if (!isConnected) {
			try {
				LicenseServerInfo info = new LicenseServerInfo(host, port);
				adapter = new LicenseServerAdapter(info);
				service = adapter.getLicenseService();
				service.handShake();
			} catch (Exception e) {
				logger.warn("::LicenseManagerImplDefault::ping::::", e);
				throw new LicenseManagerException(1024, "The license server is not available", new Object[]{host, String.valueOf(port)});
			}
			isConnected = true;
			if (logger.isDebugEnabled()) {
				logger.debug("Connected to the LicenseServer " + host + " Successfully ");
			}
		}
		return isConnected;
	}

	/**
	 * Does not call ping. With a service it asks the service; otherwise it asks
	 * LicenseServerAdapter by host and port, and a null answer becomes "unknown".
	 */
	@Override
	public String getProtocol() {
		if (service != null) {
			return service.getProtocol();
		}
		String protocol = LicenseServerAdapter.getProtocolByName(host, port);
		if (protocol == null) {
			return "unknown";
		}
		return protocol;
	}

	/**
	 * Clearing the flag makes the next ping build a new adapter and handshake again, even when
	 * adapter was null.
	 */
	@Override
	public void disconnect() {
		if (null != adapter) {
			adapter.disconnect();
		}
		isConnected = false;
	}

	/**
	 * ping guarantees service is set before the call; any failure of the call is wrapped as error
	 * 1026 carrying the host.
	 */
	@Override
	public String getHardwareKey() throws LicenseManagerException {
		ping();
		try {
			String hardwareKey = service.getHardwareKey();
			return hardwareKey;
		} catch (Exception e) {
			logger.warn(
					"::LicenseManagerImplDefault::getHardwareKey::::", e);
			throw new LicenseManagerException(1026,
					"Failed to get hardware key from license server", new Object[]{host});
		}
	}

	/**
	 * Same pattern as getHardwareKey, with error 1027.
	 */
	@Override
	public String getVersion() throws LicenseManagerException {
		ping();
		try {
			return service.getVersion();
		} catch (Exception e) {
			logger.warn(
					"::LicenseManagerImplDefault::getVersion::::", e);
			throw new LicenseManagerException(1027,
					"Failed to get version from license server", new Object[]{host});
		}
	}

	/**
	 * Takes the license file as Base64, validates it, loads it on the server and returns the id of
	 * the LicenseFile row that records it. An earlier row with the same installation number is
	 * reused, so the same file uploaded twice updates one row.
	 */
	@Override
	public int LoadLicenseFile(String base64Content, final String description) throws LicenseManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Upload LicenseFile to Server");
		}
		ping();

		boolean isValid = false;
		// new String(byte[]) decodes the bytes with the platform default charset.
		String licFileContent= new String(Base64.decodeBase64(base64Content));
		final LicenseFileInfo licenseFileInfo = LicenseFileInfo.parseLicenseFile(licFileContent);
		// The file's hardware key must match the one stored on the licenseServer entity, ignoring
		// case; a file with no key is rejected the same way, with error 1040.
		if(null == licenseFileInfo.getHardWareKey() || !licenseFileInfo.getHardWareKey().equalsIgnoreCase(licenseServer.getHardwareKey())){
			if (logger.isDebugEnabled()) {
				logger.debug("Missmatched hardware key, license file: " + licenseFileInfo.getHardWareKey() + " license server: " + licenseServer.getHardwareKey());
			}
			throw new LicenseManagerException(1040, "Mismatched hardware key between license file and license server", new Object[]{});
		}

		// look for a previously uploaded license file with the same installation number
		LicenseFile existedLicenseFile = null;
		// getSingleResult throws NoResultException when no row matches; that case is caught below
		// and means the upload is a new file.
		try {
			// Local copies let the anonymous IAction read them; the local licenseServer shadows
			// the field with the same value.
			LicenseServer licenseServer = this.licenseServer;
			final LicenseFileInfo licFileInfo = licenseFileInfo;
			existedLicenseFile = auth.doWithoutAccessControl(new IAction<LicenseFile>() {
				@Override
				public LicenseFile excute() {
					EntityManager em = JPASession.currentEntityManager();
					return em.createQuery("SELECT l FROM LicenseFile l WHERE l.licenseServer=?1"
							+ " AND l.installationNumber=?2", LicenseFile.class).setParameter(1, licenseServer)
							.setParameter(2, licFileInfo.getInstallationNumber()).getSingleResult();
				}
			});
		} catch (NoResultException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("No existing license file found, uploading file is a new license file");
			}
		}

		if (null != existedLicenseFile) {
			if (logger.isDebugEnabled()) {
				logger.debug("Find previous uploaded license file " + existedLicenseFile.getId());
			}
			// The in-use checks below run only when the server still lists the earlier
			// installation number, so a file already gone from the server is replaced without
			// them.
			List<String> installationNumbers = Arrays.asList(service.getInstallationNumberList().getInstallationNumbers());
			// license file has been uploaded to the server
			if (installationNumbers.contains(existedLicenseFile.getInstallationNumber())) {
				List<LicenseModule> existedLicenseModules = licenseFileODService.getLicenseModules(existedLicenseFile);
				LicenseFileAssignmentParam licenseParam = customerService.getCustomerLicenseParams(existedLicenseFile.getInstallationNumber());
				// Collects type to description for the stored modules, then removes every type the
				// new file still contains, leaving only the modules the new file drops.
				Map<String, String> map = new HashMap<>();
				for (LicenseModule module : existedLicenseModules) {
					map.put(module.getType(),module.getDescription());				
				}		
				for (AllModuleList.Modules m : licenseFileInfo.getLicenseModules()) {
					map.remove(m.getModule().getKeyType());
				}
				// modules missing from the new file must not be in use
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// A dropped module may not be in use. Example: total 10 and available 7 means
					// 3 seats assigned, so the upload fails with ODataServiceException 609 naming
					// that module's description.
					if(licenseParam.getModuleAvailable(entry.getKey()) < licenseParam.getModuleTotal(entry.getKey()))					
						throw new ODataServiceException(609,new Object[]{entry.getValue()});
				}
				
			
				// For each stored, non-fake module that has seats in use, the new file must hold
				// the same key type with at least that many licenses. Example: total 10, available
				// 4 gives 6 used; a new total of 5 fails with 1028, a new total of 6 passes.
				for (LicenseModule module : existedLicenseModules) {
					// Reset for each module so that a match found for one module does not carry
					// over to the next.
					isValid = false;
					// check if module was changed (reduce user count)
					if (!LicenseFileInfo.isFakeModule(module.getType())
							&& !Objects.equals(module.getTotal(), module.getAvailable())) {
						if (logger.isDebugEnabled()) {
							logger.debug("Checking module's user count: " + module.getType());
						}
						for (AllModuleList.Modules m : licenseFileInfo.getLicenseModules()) {
							if (m.getModule() != null && m.getModule().getKeyType() != null
									&& module.getType().equals(m.getModule().getKeyType())
									&& (((module.getTotal()-module.getAvailable()) <= m.getTotalLicenses()))) {
								if (logger.isDebugEnabled()) {
									logger.debug("Module's count, total : " + module.getTotal() + " availabe : "
											+ module.getAvailable() + " new total: " + m.getTotalLicenses());
								}
								isValid = true;
							}
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Module is valid : " + isValid);
						}
						if (!isValid) {
							logger.error("Modules of the newly uploaded license file have less user than already assigned "
									+ module.getType());
							throw new LicenseManagerException(1028,
									"Modules of the newly uploaded license file have less user than already assigned", new Object[]{module.getType()});
						}
					}
				}
			}
		}

		LicenseInformation licfileInfo = null;
		Date expirationDate = null;
		try {
			// The server load happens only after all checks pass; failure becomes 1029.
			service.loadLicenseFile(licFileContent);
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "loading license file failed::",e);
			throw new LicenseManagerException(1029,
					"Failed to upload license file to license server", new Object[]{host});
		}
		try {
			// get the installation number information from server
			licfileInfo = service
					.getLicenseInfo(licenseFileInfo.getInstallationNumber());
			expirationDate = licenseFileInfo.getLicenseModules().get(0)
					.getExpierationDate();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "getting license expiration failed::",e);
			throw new LicenseManagerException(1030,
					"Failed to retrieve license file from license server", new Object[]{host});
		}
		// existedLicenseFile is null for a new file, which makes syncLicInfo2DB create a row
		// rather than update one.
		int licFileId = syncLicInfo2DB(licfileInfo, existedLicenseFile, expirationDate, description);
		return licFileId;
	}

	/**
	 * Reconciles the database with the server. Rows whose installation number the server no longer
	 * lists are unlinked and deleted. Installation numbers the server lists without a row get a
	 * new row. Any failure becomes 1038.
	 */
	@Override
	public boolean syncLicenseServer() throws LicenseManagerException {
		boolean result = false;
		ping();
		// Taken before the loop because the anonymous IAction below reuses this same
		// EntityManager.
		EntityManager em = JPASession.currentEntityManager();
		try {			
		    List<String> installationNumbers = Arrays.asList(service.getInstallationNumberList().getInstallationNumbers());
		    List<String> existingInstallationNumbers = new ArrayList<>();
		    List<LicenseFile> licenseFiles = em.createQuery("SELECT l FROM LicenseFile l WHERE l.licenseServer=?1", LicenseFile.class)
		    		    	                             .setParameter(1, licenseServer).getResultList();
		    // Customer ids are collected across all removed files in this call, so each later bulk
		    // update also covers customers gathered for earlier files.
		    Set<Integer> customerIDList = new HashSet<Integer>();
		    for (final LicenseFile f : licenseFiles) {
		    	 if (!installationNumbers.contains(f.getInstallationNumber())) {			    		
			    	 logger.warn("License File has been removed from license server : " + f.getInstallationNumber());
			    	 List<Tenant> tenantList =auth.doWithoutAccessControl(new IAction<List<Tenant>>(){
			 			@Override
			 			public List<Tenant> excute() {			 	                                                		 		
			 				return em.createQuery("select t from Tenant t WHERE t.licenseFile=?1 ", Tenant.class)
			                         .setParameter(1, f).getResultList();					
			 			}
			 			});		    				    	
			    	 for(Tenant tenant:tenantList){		
			    		if(tenant.getCustomer() != null)			    			
			    			customerIDList.add(tenant.getCustomer().getId());		    		  
			    	 }
			    	 // Tenants are unlinked and customers' installation numbers cleared before
			    	 // em.remove, so no tenant row still points at the deleted file.
			    	 em.createQuery("Update Tenant t SET t.licenseFile = null WHERE t.licenseFile = ?1").
			    	    setParameter(1, f).executeUpdate();
			    	 em.createQuery("Update Customer c SET c.installationNumber = null WHERE c.id IN (:ids)").
			    	 	setParameter("ids", customerIDList.stream().collect(Collectors.toList())).executeUpdate();
			    	 em.remove(f);
               }
		    	 // Every database row's number is recorded, removed ones included; the loop below
		    	 // therefore adds only numbers with no row at all.
		    	 existingInstallationNumbers.add(f.getInstallationNumber());
		    }

			for(String installationNumber : installationNumbers) {
				// Null or blank numbers from the server are skipped, as are numbers that already
				// have a row.
				if (null != installationNumber && installationNumber.trim().length() != 0 && !existingInstallationNumbers.contains(installationNumber)) {
						logger.warn("License File has been loaded at license server : " + installationNumber);
						LicenseInformation licenseFileFromServer = service.getLicenseInfo(installationNumber);						
						// Expiration is the first module's date from the server's file info, the
						// same rule LoadLicenseFile applies to the uploaded file.
						Date expirationDate = service.getLicenseFilesInfo(installationNumber).getLicenseModules().get(0).getExpierationDate();
						LicenseFile licenseFile = new LicenseFile();
						// The file name is set to the installation number, as syncLicInfo2DB also
						// does.
						licenseFile.setFileName(licenseFileFromServer.getInstallationNo());
						licenseFile.setInstallationNumber(installationNumber);
						licenseFile.setLicenseServer(licenseServer);
						licenseFile.setLocalization(licenseFileFromServer.getLocalization());
						licenseFile.setSystemNumber(licenseFileFromServer.getSystemNumber());
						licenseFile.setVersion(licenseFileFromServer.getVersion());
						licenseFile.setExpirationDate(expirationDate);
						em.persist(licenseFile);						
				}
			}
		} catch (Exception e) {
			logger.error("::LicenseManagerImplDefault::syncLicenseServer::::", e);
			throw new LicenseManagerException(1038, "Failed to synchronize with license server", new Object[]{host});
		}
		return result;
	}

	/**
	 * Copies the server's license information onto the given entity, or onto a new one when it is
	 * null, binds it to licenseServer and persists it through licDao. It returns the entity id;
	 * any failure becomes 1031 with the installation number.
	 */
	protected int syncLicInfo2DB(LicenseInformation fileInfo, LicenseFile existedLicenseFile, Date expirationDate, String description) {
		if (logger.isDebugEnabled()) {
			logger.debug("Synchronize License information from LicenseServer to DB");
		}
		try {
			LicenseFile licenseFile = existedLicenseFile;			
			if (null == licenseFile) {
				licenseFile = new LicenseFile();
			}
			licenseFile.setInstallationNumber(fileInfo.getInstallationNo());
			licenseFile.setFileName(fileInfo.getInstallationNo());			
			licenseFile.setSystemNumber(fileInfo.getSystemNumber());			
			licenseFile.setLocalization(fileInfo.getLocalization());
			licenseFile.setVersion(fileInfo.getVersion());
			licenseFile.setLicenseServer(licenseServer);
			licenseFile.setExpirationDate(expirationDate);			
			licDao.persist(licenseFile);
			if (logger.isDebugEnabled()) {
				logger.debug("Updated license file");
			}

			return licenseFile.getId();
		} catch (Exception e) {
			logger.error(
					"::LicenseManagerImplDefault::LoadLicenseFile::fileInfo:{}::",
					fileInfo == null ? "null" : fileInfo.toString(), e);
			throw new LicenseManagerException(1031,
					"Failed to save license file", new Object[]{fileInfo.getInstallationNo()});
		}
	}

	/**
	 * Converts the server's module list for one installation number into LicenseModule objects,
	 * leaving out fake modules. ping failures propagate unwrapped because ping runs outside the
	 * try; anything later becomes 1034.
	 */
	@Override
	public List<LicenseModule> getAllLicenseModules(String installationNumber) throws LicenseManagerException {
		
		if(logger.isDebugEnabled())
			logger.debug("Start of Get all license modules for installation number : " + installationNumber); 
		
		ping();
		try {
			
			LicenseFileInfo licenseFileInfo = service.getLicenseFilesInfo(installationNumber);
			// The stream runs in parallel, so results go into a thread-safe queue. The output
			// order and which module gets which id depend on thread timing.
			ConcurrentLinkedQueue<LicenseModule> licenseModulesContainer = new ConcurrentLinkedQueue<>();
			AtomicInteger id = new AtomicInteger(0);
			licenseFileInfo.getLicenseModules().parallelStream().forEach((AllModuleList.Modules moduleFromServer) -> {
				
				if (LicenseFileInfo.isFakeModule(moduleFromServer.getModule().getKeyType())) {
					return;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Get license module from server: " + moduleFromServer.getModule().getKeyType() + "|" + moduleFromServer.getAvailable());
				}
				LicenseModule module = new LicenseModule();
				// The shared AtomicInteger gives ids 1, 2, 3 and so on with no repeats, counting
				// only non-fake modules.
				module.setId(id.addAndGet(1));
				module.setAvailable(moduleFromServer.getAvailable());
				module.setTotal(moduleFromServer.getTotalLicenses());
				module.setExpirationDate(moduleFromServer.getExpierationDate());
				module.setStartDate(moduleFromServer.getStartDate());
				module.setInstallationNumber(installationNumber);
				module.setType(moduleFromServer.getModule().getKeyType());
				// Expired means the expiration instant is earlier than the current time at
				// conversion; a null expiration date throws, and the error is reported as 1034.
				module.setIsExpired(module.getExpirationDate().getTime() < new Date().getTime());
				module.setDescription(moduleFromServer.getModule().getKeyDesc());
				licenseModulesContainer.add(module);
			});
			
			return licenseModulesContainer.stream().collect(Collectors.toList());
		} catch (Exception e) {
			logger.error(
					"::LicenseManagerImplDefault::getAllLicenseModules::installationNumber:{}::",
					installationNumber, e);
			throw new LicenseManagerException(1034,
					"Failed to retrieve license modules from license server", new Object[]{host});
		} finally {
			if(logger.isDebugEnabled())
				logger.debug("End of Get all license modules for installation number : " + installationNumber); 
		}
	}
	
	/**
	 * Maps each user name on the server to that user's non-fake modules, limited to
	 * installationNumber unless it is null. A user with no matching modules still gets an empty
	 * list. The method declares no checked exception, so LicenseManagerException must be
	 * unchecked.
	 */
	@Override
	public Map<String, List<LicenseModule>> getAllUsersLicenseInfo(String installationNumber) {
		ping();
		// A ConcurrentHashMap because the parallel stream puts entries from several threads; one
		// id counter is shared by all users, so ids are unique across the whole map.
		Map<String, List<LicenseModule>> result = new ConcurrentHashMap<>();
		AtomicInteger id = new AtomicInteger(0);
		try {
			List<UserList.User> allUserLicense = service.getAllUsersLicenseInfo();
			allUserLicense.parallelStream().forEach((UserList.User userLicense)->{
				List<ModuleList.Module> allModulesPerUserLicense = userLicense.getModules().getModules();
				List<LicenseModule> licenseModules = new LinkedList<>();
				for (ModuleList.Module moduleFromServer : allModulesPerUserLicense) {
					if (LicenseFileInfo.isFakeModule(moduleFromServer.getKeyType())) {
					    continue;
					}
					if(installationNumber != null && !moduleFromServer.getInstallNo().equals(installationNumber)) {
					    continue;
					}
					if (logger.isDebugEnabled()) {
					    logger.debug("Get license module from server: " + moduleFromServer.getKeyType());
					}
					LicenseModule module = new LicenseModule();
					module.setId(id.addAndGet(1));
					module.setType(moduleFromServer.getKeyType());
					module.setInstallationNumber(moduleFromServer.getInstallNo());     
					module.setDescription(moduleFromServer.getKeyDesc());
					licenseModules.add(module);
				}
				result.put(userLicense.getUserName(), licenseModules);
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new LicenseManagerException(1035, "Failed to retrieve all user license info from license server", new Object[] { host });
		}
		return result;
	}
	
	/**
	 * Passing null turns off the installation-number filter, so every user's modules from every
	 * file are returned.
	 */
	@Override
	public Map<String, List<LicenseModule>> getAllUsersLicenseInfo() {
		return getAllUsersLicenseInfo(null);
	}
	

	/**
	 * Sequential version for one user: ids count up from 1 over non-fake modules only. Example:
	 * [fake, A, B] gives A id 1 and B id 2.
	 */
	@Override
	public List<LicenseModule> getLicenseModulesByUser(String b1UserName, String installationNumber) throws LicenseManagerException {
		if(logger.isDebugEnabled())
		{
			logger.debug("Get all license modules for b1 user : " + b1UserName); 
		}
		
		ping();
	
		try {			
			List<ModuleList.Module> allModulesFromServer = service.getUserLicensedModules(b1UserName, installationNumber);
			List<LicenseModule> licenseModules = new LinkedList<>();
			LicenseModule module = null;
			int id = 1;
			for (ModuleList.Module moduleFromServer : allModulesFromServer) {
				if (LicenseFileInfo.isFakeModule(moduleFromServer.getKeyType())) {
						continue;
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug("Get license module from server: " + moduleFromServer.getKeyType());
				}
				module = new LicenseModule();
				module.setId(id);
				module.setType(moduleFromServer.getKeyType());
				module.setInstallationNumber(moduleFromServer.getInstallNo());     
				module.setDescription(moduleFromServer.getKeyDesc());
				licenseModules.add(module);
				id++;
			}
			
			return licenseModules;
		} catch (Exception e) {
			logger.error(
					"::LicenseManagerImplDefault::getLicenseModulesByUser::b1UserName:{}::",
					b1UserName, e);
			throw new LicenseManagerException(1034,
					"Failed to retrieve license modules from license server", new Object[]{host});
		}
	}

	/**
	 * Produces one assignment per user and non-fake module of the given installation number. The
	 * parallel stream is why a concurrent queue and an atomic id counter are used, and the result
	 * order is not fixed.
	 */
	@Override
	public List<LicenseAssignment> getAllLicenseAssignments(String installationNumber) throws LicenseManagerException {
		if(logger.isDebugEnabled())
			logger.debug("Start of Get all module assignments for : " + installationNumber); 
		ping();
		try {
			List<UserList.User> users = service.getAllUsersLicenseInfo();
			ConcurrentLinkedQueue<LicenseAssignment> assignmentsContainer = new ConcurrentLinkedQueue<>();
			AtomicInteger id = new AtomicInteger(0);
			users.parallelStream().forEach((UserList.User u)->{
				for (ModuleList.Module m : u.getModules().getModules()) {
					if (LicenseFileInfo.isFakeModule(m.getKeyType()) || !m.getInstallNo().equals(installationNumber)) {						
						continue;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Get license assignment from server : " + u.getUserName() + " " + m.getKeyType());
					}
					LicenseAssignment assignment = new LicenseAssignment();
					assignment.setId(id.addAndGet(1));
					assignment.setB1UserName(u.getUserName());
					assignment.setModuleType(m.getKeyType());
					assignmentsContainer.add(assignment);
					
				}
				
			});
			return assignmentsContainer.stream().collect(Collectors.toList());			
		} catch (Exception e) {
			logger.error("::LicenseManagerImplDefault::getAllLicenseAssignments::installationNumber:{}::", installationNumber, e);
			throw new LicenseManagerException(1035, "Failed to retrieve all license assignments from license server", new Object[]{host});

		} finally {
			if(logger.isDebugEnabled())
				logger.debug("End of Get all module assignments for : " + installationNumber); 
		}
	}

	/**
	 * Builds one assignment with an empty module type and routes it through the replacing
	 * assignLicenseModule without change logging. The empty type adds no module after that method
	 * drops the user's modules for this installation number, so only other files' modules stay.
	 * The result is always true; failures propagate as exceptions.
	 */
	@Override
	public boolean removeLicenseAssignmentsForB1User(String b1UserName, String installationNumber) throws LicenseManagerException {
		if(logger.isDebugEnabled())
		{
			logger.debug("Deleting license assignments for b1user: " + b1UserName);
		}
		ping();
		List<LicenseAssignment> licenseAssignments = new ArrayList<>();
		LicenseAssignment assignment = null;
		assignment = new LicenseAssignment();
		assignment.setB1UserName(b1UserName);
		assignment.setModuleType("");
		licenseAssignments.add(assignment);
		assignLicenseModule(licenseAssignments, installationNumber, false);
		return true;
	}
	
	/**
	 * Replaces, per user, all modules of this installation number with the ones listed, keeping
	 * modules of other installation numbers. An empty list returns false before any server call.
	 * The edited users are pushed in one call, and a change log can be written afterwards.
	 */
	@Override
	public boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber, boolean logLicenseAssigments) throws LicenseManagerException {
		if(logger.isDebugEnabled()) {
			logger.debug("Update module assignment to License server");
		}
		if(assignments.size() == 0)
			return false;
		
		ping();
		
		// get all modules for the licenses in the license file
		List<AllModuleList.Modules> allModules = service.getFutureExpired(Integer.MAX_VALUE, installationNumber);
		if (logger.isDebugEnabled()) {
			logger.debug("Got license modules for this file: " + allModules.size());
		}
		List<UserList.User> users = service.getAllUsersLicenseInfo();
		if (logger.isDebugEnabled()) {
			logger.debug("Got all users assignments from this license server: " + users.size());
		}
		// user name,  license
		Map<String, UserList.User> userMaps = new HashMap<String, UserList.User>();
		for (UserList.User u : users) {
			userMaps.put(u.getUserName(), u);
		}
		Map<String, ModuleList.Module> moduleMaps = new HashMap<String, ModuleList.Module>();
		for (AllModuleList.Modules m : allModules) {
			moduleMaps.put(m.getModule().getKeyType(), m.getModule());
		}
		Map<String, UserList.User> processedUsers = new HashMap<String, UserList.User>();
		Map<String, Integer> processedUserModules = new HashMap<String, Integer>();
		String userModuleKey = null;
		for (LicenseAssignment assignment : assignments) {
			// skip all fake modules received from client.
			if (LicenseFileInfo.isFakeModule(assignment.getModuleType())) {
				continue;
			}
			
			// Duplicates are found case-insensitively on installation, module type and user.
			// Example: "i1+A+Bob" and "I1+a+bob" collide, so the second is skipped with a warning.
			userModuleKey = installationNumber + "+" + assignment.getModuleType() + "+" + assignment.getB1UserName();
			if (null != processedUserModules.get(userModuleKey.toLowerCase())) {
				logger.warn("The module " + assignment.getModuleType() + " for user " + assignment.getB1UserName() 
						+ " assigned more than once, will be skiped");
				continue;
			} else {
				processedUserModules.put(userModuleKey.toLowerCase(), 1);
			}
			 
			
						
			// processedUsers caches each user after the first clean-up, so later assignments for
			// the same user add to the list rather than wipe it again. This map is keyed
			// case-sensitively, unlike the duplicate check.
			UserList.User user = processedUsers.get(assignment.getB1UserName());
			if (user == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Trying to get existing assimgnets for user  " + assignment.getB1UserName());
				}
				// get existing assignments.
				user = userMaps.get(assignment.getB1UserName());
				// A user unknown to the server starts unconnected ("0") with an empty module list.
				if (user == null) {
					user = new UserList.User();
					user.setUserName(assignment.getB1UserName());
					user.setIsConnected("0");					
					user.setModules(new ModuleList());
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Update assignments for user " + assignment.getB1UserName());
				}
				
				// remove all assignments of this installation number
				List<ModuleList.Module> existedModules = user.getModules().getModules();
				if (existedModules.size() > 0) {
					// look for existed modules, which does not belong to this file
					user.setModules(new ModuleList());
					for (ModuleList.Module m : existedModules) {
						// add modules from other installation numbers back to
						// the user, to keep them
						if (!m.getInstallNo().equals(installationNumber)) {
							if (logger.isDebugEnabled()) {
								logger.debug("Found modules of other license file " + m.getInstallNo() + "|" + m.getKeyType());
							}
							user.getModules().getModules().add(m);
						}
					}
				}
				processedUsers.put(assignment.getB1UserName(), user);
			}
			// An empty module type only triggers the clean-up above, which is how
			// removeLicenseAssignmentsForB1User clears a user.
			if (!assignment.getModuleType().equalsIgnoreCase("")) {
				processedUsers.get(assignment.getB1UserName()).getModules().getModules().add(moduleMaps.get(assignment.getModuleType()));
				if (logger.isDebugEnabled()) {
					logger.debug("Module will be assigned: " + assignment.getB1UserName() + "|" + assignment.getModuleType());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Remove all license assignments for user " + assignment.getB1UserName());
				}				
			}		
		}
		// push to license server
		try {
			List<UserList.User> uList = new LinkedList<UserList.User>();			
			for (Map.Entry<String, UserList.User> entry : processedUsers.entrySet()) {
				uList.add(entry.getValue());
			}
			UserList ul = new UserList();
			ul.setUser(uList);
			String strxml = ul.toString();
			// The push happens only when at least one user was processed, for example not when
			// every assignment was a fake module; the payload is the string form of the UserList
			// built from the processed users.
			if (uList.size() > 0) {
				service.setAllUsersLicenseInfo(null, strxml);
			}
		} catch (Exception e) {
			logger.error(
					"::LicenseManagerImplDefault::LoadLicenseFile::installationNumber:{}::",
					installationNumber, e);
			throw new LicenseManagerException(1032,
					"Failed to push license assignments to license server ", new Object[]{host});
		}
		// Writes one change-log entry per run of consecutive assignments for the same user,
		// merging module types with commas. Example: (bob,A),(bob,B),(amy,C) logs bob with "A,B",
		// then amy with "C" after the loop. A user who appears again later gets a new entry.
		if(logLicenseAssigments){
			logger.debug("Starts to persistent change log of license assignments");
			DefaultChangeLogPersistence cl = new DefaultChangeLogPersistence();
			// The first assignment of each run is mutated in place and becomes the logged record;
			// its id is set to the hash of the user name.
			LicenseAssignment licenseAssigment=assignments.get(0);
			for (LicenseAssignment las : assignments) {				
				if(licenseAssigment.getB1UserName().equals(las.getB1UserName())){
					if(!licenseAssigment.getModuleType().equals(las.getModuleType()))
					   licenseAssigment.setModuleType(licenseAssigment.getModuleType() + "," + las.getModuleType());						   						
				}else{
					licenseAssigment.setId(licenseAssigment.getB1UserName().hashCode());
					cl.onPersist(licenseAssigment);
					licenseAssigment = las;
				}				
			} 
			licenseAssigment.setId(licenseAssigment.getB1UserName().hashCode());
			cl.onPersist(licenseAssigment);
			logger.debug("Persistent change log of license assignments is completed");
		}		
		return true;
	}
	
	/**
	 * Edits incrementally instead of replacing. ASSIGN adds the module only when the user lacks
	 * the same installation number and key type, and REMOVE deletes one match. Other modules of
	 * this file are left alone, no change log is written, and an empty list returns false before
	 * ping.
	 */
	@Override
	public boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber, Enums.OP_TYPE type) throws LicenseManagerException {
		if(assignments.size() == 0)
			return false;
		
		ping();
		
		// get all modules for the licenses in the license file
		List<AllModuleList.Modules> allModules = service.getFutureExpired(Integer.MAX_VALUE, installationNumber);
		if(logger.isDebugEnabled()) 
			logger.debug("Got license modules for this file: " + allModules.size());
		List<UserList.User> users = service.getAllUsersLicenseInfo();
		
		if(logger.isDebugEnabled()) 
		{
			logger.debug("Got all users assignments from this license server: " + users.size());
		}
		
		// user name,  license
		Map<String, UserList.User> userMaps = new HashMap<String, UserList.User>();
		for(UserList.User u : users)
		{
			userMaps.put(u.getUserName(), u);
		}
		Map<String, ModuleList.Module> moduleMaps = new HashMap<String, ModuleList.Module>();
		for(AllModuleList.Modules m : allModules)
		{
			moduleMaps.put(m.getModule().getKeyType(), m.getModule());
		}
		Map<String, UserList.User> processedUsers = new HashMap<String, UserList.User>();	
		for(LicenseAssignment a : assignments){
			// skip all fake modules received from client.
			if (LicenseFileInfo.isFakeModule(a.getModuleType())) {
				continue;
			}
			
			if(null == processedUsers.get(a.getB1UserName())){		
				// Takes the server user if one exists; a null result is then replaced by a new
				// unconnected user with no modules.
				processedUsers.put(a.getB1UserName(), userMaps.get(a.getB1UserName()));
				// not exist, create new
				if(null == processedUsers.get(a.getB1UserName()))
				{
					UserList.User u = new UserList.User();
					u.setUserName(a.getB1UserName());
					u.setIsConnected("0");
					u.setModules(new ModuleList());
					processedUsers.put(a.getB1UserName(), u);
				}
			}
			if(type.equals(Enums.OP_TYPE.ASSIGN)){
				boolean isFound = false;
				// Because earlier additions are already in the user's list, a second ASSIGN of the
				// same type for the same user in one call is found here and only logged.
				for (ModuleList.Module module : processedUsers.get(a.getB1UserName()).getModules().getModules()) {
					if(module.getInstallNo().equals(installationNumber) && module.getKeyType().equals(a.getModuleType()))
						isFound =true;					
				}
				if(!isFound) {
					processedUsers.get(a.getB1UserName()).getModules().getModules().add(moduleMaps.get(a.getModuleType()));
				} else {
					logger.warn("Module for user has already assigned " + a.getB1UserName() + "|" + a.getModuleType());
				}
			}else if(type.equals(Enums.OP_TYPE.REMOVE)){
				// The index of the last matching module is removed. Example: [i1/A, i2/A, i1/A]
				// with i1 and type A gives index 2, so the first i1/A stays.
				int foundIndex = -1;
				int index = 0;
				for (ModuleList.Module module : processedUsers.get(a.getB1UserName()).getModules().getModules()) {
					if(module.getInstallNo().equals(installationNumber) && module.getKeyType().equals(a.getModuleType()))
						foundIndex =index;	
					index++;
				}
				if(foundIndex != -1){
					processedUsers.get(a.getB1UserName()).getModules().getModules().remove(foundIndex);
				} else {
					logger.warn("Can't find license module for user " + a.getB1UserName() + "|" + a.getModuleType());
				}
			}		
		}		
		// push to license server
		try {
			List<UserList.User> uList = new LinkedList<UserList.User>();			
			for (Map.Entry<String, UserList.User> entry : processedUsers.entrySet()) {
				uList.add(entry.getValue());
			}
			UserList ul = new UserList();
			ul.setUser(uList);
			String strxml = ul.toString();
			// The user was added to processedUsers even if nothing matched, so such users are
			// still part of the push.
			if(uList.size() > 0){
				service.setAllUsersLicenseInfo(null, strxml);
			}
		} catch (Exception e) {
			logger.error("::LicenseManagerImplDefault::getAllLicenseAssignments::installationNumber:{}::", installationNumber, e);
			throw new LicenseManagerException(1032,
					"Failed to push license assignments to license server ", new Object[]{host});
		}
		return true;
	}

	/**
	 * Any failure of the server query is reported as 1001.
	 */
	@Override
	public boolean isLicenseFileExist() throws LicenseManagerException {
		ping();
		try {
			return service.isLicenseFileExist();
		} catch (Exception e){
			logger.error( "::LicenseManagerImplDefault::isLicenseFileExist::::", e);
			throw new LicenseManagerException(1001, "License file not found", new Object[]{host});
		}
	}

	/**
	 * Drops null and empty entries from the server's list. Example: ["A", "", null] gives ["A"];
	 * failures after ping become 1049.
	 */
	@Override
	public List<String> getInstallationNumbers() throws LicenseManagerException{
		List<String> resultList = new ArrayList<>();
		ping();
		try {
			String[] installationNumbers = service.getInstallationNumberList().getInstallationNumbers();
			for(String installationNumber : installationNumbers) {
				if(!StringUtils.isEmpty(installationNumber)) {
					resultList.add(installationNumber);
				}
			}
			return resultList;
		} catch (Exception e) {
			logger.error("::LicenseManagerImplDefault::getInstallationNumbers::::", e);
			throw new LicenseManagerException(1049, "Cannot get installation numbers from license server", new Object[]{host});
		}
	}

}
