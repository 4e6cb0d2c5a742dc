/*
 * Connects to a remote license server and keeps its license files and user module assignments in
 * step with the local database. Each public operation takes the read or write half of a lock
 * shared by every manager whose host and port hash to the same slot. It then calls ping, which
 * builds the adapter and service and performs the handshake on first use, and delegates to that
 * service, wrapping failures in LicenseManagerException with a numeric code. Uploads check the
 * hardware key and existing assignments before loading the file, then write its metadata through
 * the DAO. Assignment changes read every user's assignments, rebuild the affected users' module
 * lists and push those users back as XML.
 */
package com.sap.businessone.license.manager.impl;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.license.model.AllModuleList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.model.LicenseInformation;
import com.sap.businessone.license.model.ModuleList;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.license.server.LicenseServerAdapter;
import com.sap.businessone.license.server.LicenseServerInfo;
import com.sap.businessone.license.server.LicenseService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.dao.impl.LicenseFileDaoImpl;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.odataframework.ac.auth.IAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImplDefault extends LicenseManager{
	
	private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImplDefault.class);
	
	/**
	 * Both collaborators are looked up from the web bean factory when each instance is created, so
	 * the factory must be ready before any manager is constructed.
	 */
	private LicenseFileDaoImpl licDao = (LicenseFileDaoImpl) WebContext.getBeanFactory().getBean("LicenseFileDAO");
	private AuthorizationServiceImpl auth = (AuthorizationServiceImpl) WebContext.getBeanFactory().getBean(AuthorizationServiceImpl.class);
	
	/**
	 * Number of lock slots; managers for different servers whose host:port hashes fall in the same
	 * slot share one lock and serialise against each other.
	 */
	protected final static int SIZE_OF_LOCKS = 50;
	// Locks are created lazily in getMyServerLock
	protected final static ReadWriteLock[] allServerLocks = new ReadWriteLock[SIZE_OF_LOCKS];
	
	/**
	 * Set only by the two parameterised constructors, and every locking method dereferences it, so
	 * instances used for server work must come from one of those constructors.
	 */
	protected ReadWriteLock serverLock;
	
	
	protected String host;
	/**
	 * Default used when the no-argument constructor is chosen; the other constructors overwrite
	 * it.
	 */
	protected int port = 30000;
	
	/**
	 * Only the LicenseServer constructor fills this; upload, sync and DB writes read its hardware
	 * key and use it as the owning server of LicenseFile rows.
	 */
	protected LicenseServer licenseServer = null;
	protected LicenseService service;
	/**
	 * Becomes true only after a successful handshake in ping and is reset by disconnect, so ping
	 * rebuilds the adapter and service only while it is false.
	 */
	protected boolean isConnected = false;
	

	/**
	 * Created lazily by ping; disconnect checks it for null because ping may never have run.
	 */
	protected LicenseServerAdapter adapter = null;
	
	public LicenseManagerImplDefault() {
	}
	
	public LicenseManagerImplDefault(String host, int port) {
		this.host = host;
		this.port = port;
		this.serverLock = getMyServerLock(this.host, this.port);
	}
	
	public LicenseManagerImplDefault(LicenseServer licenseServer) {
		this.licenseServer = licenseServer;
		// Host and port come from the entity so that this manager gets the same lock slot as one
		// built with the same values through the host/port constructor.
		this.host = this.licenseServer.getLogicalMachine().getHostname();
		this.port = this.licenseServer.getPort();
		this.serverLock = getMyServerLock(host, port);
	}
	
	@Override
	public boolean ping()  throws LicenseManagerException {
		// The read lock is reentrant, so callers that already hold the read or write lock can call
		// ping without blocking themselves.
		this.serverLock.readLock().lock();
		try {
			if (!this.isConnected) {
				try {
					// A fresh adapter and service are built on each reconnect; the handshake
					// proves the server answers before the connected flag is set.
					LicenseServerInfo info = new LicenseServerInfo(host, port);
					adapter = new LicenseServerAdapter(info);
					service = adapter.getLicenseService();
					service.handShake();
				} catch (Exception e) {
					logger.error("Exception happened", e);
					// Code 1024 carries host and port so that the message can name the unreachable
					// server; the original cause is only logged.
					throw new LicenseManagerException(1024, 
							"The license server is not available", 
							new Object[] {host, String.valueOf(port)});
				}
				this.isConnected = true;
				if (logger.isDebugEnabled()) {
					logger.debug("Connected to the LicenseServer " + host + " Successfully ");
				}
			}
			return this.isConnected;
		} finally {
			this.serverLock.readLock().unlock();
		}
	}
	

	@Override
	public void disconnect() {
		this.serverLock.readLock().lock();
		try {
			// If ping never succeeded there is no adapter, and only the flag is cleared.
			if (null != adapter) {
				adapter.disconnect();
			}
			this.isConnected = false;
		} finally {
			this.serverLock.readLock().unlock();
		}
	}
	

	@Override
	public String getHardwareKey() throws LicenseManagerException {
		this.serverLock.readLock().lock();
		try {
			// Ensures service is non-null before use; a connection failure surfaces as code 1024
			// rather than the 1026 used below.
			this.ping();
			try {
				String hardwareKey = service.getHardwareKey();
				return hardwareKey;
			} catch (Exception e) {
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1026, 
						"Failed to get hardware key from license server", 
						new Object[] {host});
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
	}
	

	@Override
	public String getVersion() throws LicenseManagerException {
		this.serverLock.readLock().lock();
		try {
			// Same connect-then-call pattern as getHardwareKey; only the service call's own
			// failure maps to code 1027.
			this.ping();
			try {
				String version = service.getVersion();
				return version;
			} catch (Exception e) {
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1027, 
						"Failed to get version from license server", 
						new Object[] {host});
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
	}

	/**
	 * Uploads a Base64-encoded license file and returns the database id of the matching
	 * LicenseFile row. The write lock is held throughout, and the nested ping and
	 * getAllLicenseModules calls still work because a thread holding a ReentrantReadWriteLock
	 * write lock may also take its read lock. Steps run in a fixed order: check the hardware key,
	 * look up an earlier upload for the same installation number, verify that used seats fit the
	 * new totals, load the file on the server, read back its information, then write to the
	 * database.
	 */
	@Override
	public int LoadLicenseFile(String base64Content) throws LicenseManagerException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Upload LicenseFile to Server");
		}
		this.serverLock.writeLock().lock();
		try {
			this.ping();

			boolean isValid = false;
			// The decoded bytes become a String with the platform default charset, and this text
			// is both parsed locally and sent to the server unchanged.
			String licFileContent = new String(Base64.decodeBase64(base64Content));
			LicenseFileInfo licenseFileInfo = LicenseFileInfo.parseLicenseFile(licFileContent);
			// A missing key in the file counts as a mismatch; otherwise the comparison ignores
			// case, so the keys "ab12" and "AB12" match.
			if (null == licenseFileInfo.getHardWareKey() || 
					!licenseFileInfo.getHardWareKey().equalsIgnoreCase(licenseServer.getHardwareKey())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Missmatched hardware key, license file: " + 
							licenseFileInfo.getHardWareKey() + 
						" license server: " + licenseServer.getHardwareKey());
				}
				throw new LicenseManagerException(1040,
						"Mismatched hardware key between license file and license server", new Object[0]);
			}
			LicenseFile existedLicenseFile = null;
			try {
				{
					// Copied into final locals so that the anonymous action can capture them; the
					// local name shadows the field inside this block.
					final LicenseServer licenseServer = this.licenseServer;
					final LicenseFileInfo licFileInfo = licenseFileInfo;
					// The lookup runs without access control so that a caller's authorizations
					// cannot hide an existing row; getSingleResult throws NoResultException when
					// none exists, which is caught below and leaves the variable null.
					existedLicenseFile = auth.doWithoutAccessControl(new IAction<LicenseFile>() {
						@Override
					    public LicenseFile excute() {
							EntityManager em = JPASession.currentEntityManager();
							return em.createQuery("SELECT l FROM LicenseFile l WHERE l.licenseServer=?1 AND l.installationNumber=?2", LicenseFile.class)
							.setParameter(1, licenseServer)
							.setParameter(2, licFileInfo.getInstallationNumber())
							.getSingleResult();
					    }
					});
				}
			} catch (NoResultException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("No existing license file found, uploading file is a new license file");
				}
			}
			if (null != existedLicenseFile) {
				if (logger.isDebugEnabled()) {
					logger.debug("Find previous uploaded license file " + existedLicenseFile.getId());
				}
				// Seat checks apply only when the server still lists this installation number,
				// because module counts are read from the server for it.
				List<String> installationNumbers = Arrays.asList(service.getInstallationNumberList().getInstallationNumbers());
				if (installationNumbers.contains(existedLicenseFile.getInstallationNumber())) {
					List<LicenseModule> existedLicenseModules = this.getAllLicenseModules(existedLicenseFile.getInstallationNumber());		
					for (LicenseModule module : existedLicenseModules) {
						// Reset for each module, so every module that has assignments must find
						// its own match in the new file.
						isValid = false;
						//The count already assigned must not exceed the new file's total for the module

						if ((!LicenseFileInfo.isFakeModule(module.getType())) && (!Objects.equals(module.getTotal(), module.getAvailable()))) { // No need to process it if all licenses are available
							if (logger.isDebugEnabled()) {
								logger.debug("Checking module's user count: " + module.getType());
							}
							for (AllModuleList.Modules m : licenseFileInfo.getLicenseModules()) {
				                if (m.getModule() != null && m.getModule().getKeyType() != null) {
				                    if (module.getType().equals(m.getModule().getKeyType())) {
				                        // Used seats are total minus available. Example: total 10
				                        // and available 4 means 6 used, so a new total of 6 passes
				                        // and a new total of 5 fails with code 1028. A module
				                        // missing from the new file never sets the flag and also
				                        // fails.
				                        if (module.getTotal() - module.getAvailable() <= m.getTotalLicenses()) {
				                        	if (logger.isDebugEnabled()) {
				            					logger.debug("Module's count, total : " + module.getTotal() + " availabe : " + module.getAvailable() + " new total: " + m.getTotalLicenses());
				            				}
				        					isValid = true;
				                        }
				                    }
				                }
				            }
				        	if (logger.isDebugEnabled()) {
			    				logger.debug("Module is valid : " + isValid);
			    			}
				            if (!isValid) {
				            	logger.error("Modules of the newly uploaded license file have less user than already assigned " + module.getType());
				            	throw new LicenseManagerException(1028, 
			            			"Modules of the newly uploaded license file have less user than already assigned",
		            				new Object[] {module.getType()});    
				            }
						}
					}
				}
				
			}
			LicenseInformation licfileInfo;
			Date expirationDate;

			try {					
				// Only reached after every check passed, so a rejected file is never sent to the
				// server.
				service.loadLicenseFile(licFileContent);
				licfileInfo = null;
				expirationDate = null;
			}catch(Exception e){
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1029, 
						"Failed to upload license file to license server", 
						new Object[] {host});
			}

			try {		
				// Server-side information is read by the installation number parsed from the
				// uploaded file; the expiration date is taken from that file's first module, so a
				// file without modules fails here with code 1030.
				licfileInfo = service.getLicenseInfo(licenseFileInfo.getInstallationNumber());
				expirationDate = licenseFileInfo.getLicenseModules().get(0).getExpierationDate();
			}catch(Exception e){
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1030, 
						"Failed to retrieve license file from license server", 
						new Object[] {host});
			}
			// Passing the earlier row makes the DB step update it in place instead of creating a
			// second row for the same installation.
			int licFileId = syncLicInfo2DB(licfileInfo, existedLicenseFile, expirationDate);
		
			return licFileId;
		} finally {
			this.serverLock.writeLock().unlock();
		}
	}

	@Override
	public boolean syncLicenseServer() throws LicenseManagerException {
		this.serverLock.readLock().lock();
		try {
			boolean result = false;
			this.ping();
			
			EntityManager em = JPASession.currentEntityManager();
			
			try {		
				List<String> installationNumbers = Arrays.asList(service.getInstallationNumberList().getInstallationNumbers());
				List<String> existingInstallationNumbers = new ArrayList<String>();
				List<LicenseFile> licenseFiles = em.createQuery("SELECT l FROM LicenseFile l WHERE l.licenseServer=?1", LicenseFile.class)
					.setParameter(1, this.licenseServer)
					.getResultList();
				for (LicenseFile f : licenseFiles) {
					if (!installationNumbers.contains(f.getInstallationNumber())) {
						logger.warn("License File has been removed from license server : " + f.getInstallationNumber());
						// Tenant references are cleared before the row is removed so that no
						// tenant is left pointing at a deleted license file.
						em.createQuery("Update Tenant t SET t.licenseFile = null WHERE t.licenseFile = ?1")
							.setParameter(1, f).executeUpdate();
						em.remove(f);
					}
					// Every row's number is recorded, including removed ones; a removed number is
					// not on the server list, so it is never checked against this list.
					existingInstallationNumbers.add(f.getInstallationNumber());
				}
				for (String installationNumber : installationNumbers) {
					// Null or blank entries in the server's list are ignored rather than creating
					// rows with empty installation numbers.
					if (null != installationNumber && installationNumber.trim().length() != 0) {
						if (!existingInstallationNumbers.contains(installationNumber)) {
							logger.warn("License File has been loaded at license server : " + installationNumber);
							LicenseInformation licenseFileFromServer = service.getLicenseInfo(installationNumber);
							LicenseFileInfo licenseModules = service.getLicenseFilesInfo(installationNumber);
							
							// As in uploads, the expiration date of the first module stands for
							// the whole file.
							Date expirationDate = licenseModules.getLicenseModules().get(0).getExpierationDate();
							LicenseFile licenseFile = new LicenseFile();							
							
							licenseFile.setFileName(licenseFileFromServer.getInstallationNo());
							licenseFile.setInstallationNumber(installationNumber);
							licenseFile.setLicenseServer(this.licenseServer);
							licenseFile.setLocalization(licenseFileFromServer.getLocalization());
							licenseFile.setSystemNumber(licenseFileFromServer.getSystemNumber());
							licenseFile.setVersion(licenseFileFromServer.getVersion());
							licenseFile.setExpirationDate(expirationDate);
							
							em.persist(licenseFile);
						}
					}
				}
				
			}catch(Exception e){
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1038, 
						"Failed to synchronize with license server", 
						new Object[] {host});
			}
			return result;
		} finally {
			this.serverLock.readLock().unlock();
		}
	}

	
	/**
	 * Copies server-reported file information onto the given entity, or onto a new one when null,
	 * links it to this manager's server and persists it through the DAO. Any failure, including a
	 * null fileInfo, becomes code 1031; the returned id is read after persist.
	 */
	protected int syncLicInfo2DB(
			LicenseInformation fileInfo, 
			LicenseFile existedLicenseFile,
			Date expirationDate){
		if (logger.isDebugEnabled()) {
			logger.debug("Synchronize License information from LicenseServer to DB");
		}
		try {
			//If existed, then use it
			LicenseFile licenseFile = existedLicenseFile;
			if (null == licenseFile) {
				licenseFile = new LicenseFile(); 
			}
			licenseFile.setInstallationNumber(fileInfo.getInstallationNo());
			// The installation number also serves as the file name because the uploaded content
			// carries no name here.
			licenseFile.setFileName(fileInfo.getInstallationNo());//dummy filename
			licenseFile.setSystemNumber(fileInfo.getSystemNumber());
			licenseFile.setLocalization(fileInfo.getLocalization());
			licenseFile.setVersion(fileInfo.getVersion());
			licenseFile.setLicenseServer(this.licenseServer);
			licenseFile.setExpirationDate(expirationDate);
			
			licDao.persist(licenseFile);
			if (logger.isDebugEnabled()) {
				logger.debug("Updated license file");
			}
			return licenseFile.getId(); 
		}
		catch(Exception e) {
			logger.error("Exception happened", e);
			throw new LicenseManagerException(1031, 
					"Failed to save license file", 
					new Object[] {fileInfo.getInstallationNo()});    
		}
	}
	
	/**
	 * Replaces this installation's module set for each user named in the assignments. For each
	 * user touched, modules from other installations are kept, modules of this installation are
	 * dropped, and the listed module types are added back. An assignment with an empty module type
	 * adds nothing, so it leaves that user with no modules from this installation. An empty list
	 * returns false before any lock or server call.
	 */
	@Override
	public boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber)
			throws LicenseManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Update module assignment to License server");
		}
		if (assignments.size() == 0) {
			return false;
		}		
		this.serverLock.writeLock().lock();
		try {
			this.ping();
			boolean result = true;
	
			// Fetches this installation's modules to map each key type to the module object that
			// is placed in user lists.
			List<AllModuleList.Modules> allModules = service.getFutureExpired(Integer.MAX_VALUE, installationNumber);
			if (logger.isDebugEnabled()) {
				logger.debug("Got license modules for this file: " + allModules.size());
			}
			
			List<UserList.User> users = service.getAllUsersLicenseInfo();
			if (logger.isDebugEnabled()) {
				logger.debug("Got all users assignments from this license server: " + users.size());
			}
			
			Map<String, UserList.User> userMaps = new HashMap<String, UserList.User>();
			// Usernames are map keys as they are, so later lookups are case-sensitive; a repeated
			// name keeps the last user the server returned.
			for (UserList.User u : users) {
				userMaps.put(u.getUserName(), u);
			}
			
			Map<String, ModuleList.Module> moduleMaps = new HashMap<String, ModuleList.Module>();
			for (AllModuleList.Modules m :allModules) {
				moduleMaps.put(m.getModule().getKeyType(), m.getModule());
			}
			
			Map<String, UserList.User> processedUsers = new HashMap<String, UserList.User>();
			Map<String, Integer> processedUserModules = new HashMap<String, Integer>();
			
			for (LicenseAssignment assignment : assignments){
				if (LicenseFileInfo.isFakeModule(assignment.getModuleType())) {
					continue;
				}
				// The deduplication key is lower-cased, so "X+CRM+anna" followed by "X+crm+Anna"
				// skips the second entry, even though the user maps below treat the two names as
				// different users.
				String userModuleKey = installationNumber + "+" + assignment.getModuleType() + "+" + assignment.getB1UserName();
				
				if (null != processedUserModules.get(userModuleKey.toLowerCase())) {
					logger.warn("The module " + assignment.getModuleType() + " for user " + assignment.getB1UserName() + " assigned more than once, will be skiped");
					continue;
				}
				processedUserModules.put(userModuleKey.toLowerCase(), 1);
				
				// Each user's existing modules are stripped of this installation only the first
				// time the user is seen, so later assignments for the same user add to the rebuilt
				// list instead of wiping it again.
				if (null == processedUsers.get(assignment.getB1UserName())) {
					if (logger.isDebugEnabled()) {
						logger.debug("Trying to get existing assimgnets for user  " + assignment.getB1UserName());
					}
					processedUsers.put(assignment.getB1UserName(), userMaps.get(assignment.getB1UserName()));

					// A user unknown to the server gets a fresh, disconnected entry with an empty
					// module list.
					if (null == processedUsers.get(assignment.getB1UserName())) {
						UserList.User u = new UserList.User();
						u.setUserName(assignment.getB1UserName());
						u.setIsConnected("0");
						u.setModules(new ModuleList());
						processedUsers.put(assignment.getB1UserName(), u);
					}
					
					if (logger.isDebugEnabled()) {
						logger.debug("Update assignments for user " + assignment.getB1UserName());
					}
					//update assignment
					List<ModuleList.Module> existedModules = processedUsers.get(assignment.getB1UserName()).getModules().getModules();
					if (existedModules.size() > 0) {
						// The old module list is iterated after a new empty one is installed; only
						// entries whose installation number differs from the target are copied
						// back.
						processedUsers.get(assignment.getB1UserName()).setModules(new ModuleList());
						for (ModuleList.Module m : existedModules) {
							if (!m.getInstallNo().equals(installationNumber)) {//Add existing modules of other license files
								if (logger.isDebugEnabled()) {
									logger.debug("Found modules of other license file " + m.getInstallNo() + "|" + m.getKeyType());
								}
								processedUsers.get(assignment.getB1UserName()).getModules().getModules().add(m);
							}
						}
					}
				}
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
			
			try {
				List<UserList.User> uList = new ArrayList<UserList.User>();
				// Only the users touched in this call are sent; the XML comes from
				// UserList.toString.
				for (Map.Entry<String, UserList.User> entry : processedUsers.entrySet()) {
					uList.add(entry.getValue());
				}
				UserList ul = new UserList();
				ul.setUser(uList);

				String strxml = ul.toString();
				// Nothing is pushed when every assignment was skipped, for example when all module
				// types are fake.
				if (uList.size() > 0) {
					service.setAllUsersLicenseInfo(null, strxml);
				}
			}catch(Exception e){
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1032, 
						"Failed to push license assignments to license server ", new Object[] {host});
			}
			
			// True for any non-empty input that gets here, even if every entry was skipped.
			return result;
		} finally {
			this.serverLock.writeLock().unlock();
		}
	}
	
	@Override
	public List<LicenseModule> getAllLicenseModules(String installationNumber)
			throws LicenseManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Get all license modules for installation number : " + installationNumber);
		}
		this.serverLock.readLock().lock();
		try {
			this.ping();
			try {
				LicenseFileInfo licenseFileInfo = service.getLicenseFilesInfo(installationNumber);					
				
				List<LicenseModule> licenseModules = new ArrayList<LicenseModule>();
				LicenseModule module = null;
				int id = 1;
				for (AllModuleList.Modules moduleFromServer : licenseFileInfo.getLicenseModules()) {
					if (LicenseFileInfo.isFakeModule(moduleFromServer.getModule().getKeyType())) {
						continue;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Get license module from server: " + moduleFromServer.getModule().getKeyType() + "|" + moduleFromServer.getAvailable());
					}
					module = new LicenseModule();
					module.setId(id);
					module.setAvailable(moduleFromServer.getAvailable());
					module.setTotal(moduleFromServer.getTotalLicenses());
					module.setExpirationDate(moduleFromServer.getExpierationDate());
					module.setStartDate(moduleFromServer.getStartDate());
					module.setInstallationNumber(installationNumber);
					module.setType(moduleFromServer.getModule().getKeyType());
					module.setIsExpired(module.getExpirationDate().getTime() < (new Date()).getTime());
					module.setDescription(moduleFromServer.getModule().getKeyDesc());
					
					licenseModules.add(module);
					id++;
				}
				return licenseModules;
			}catch(Exception e){
				logger.error("Exception occured", e);
				throw new LicenseManagerException(1034, 
						"Failed to retrieve license modules from license server", 
						new Object[] {host});
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
	}
	
	@Override
	public List<LicenseModule> getLicenseModulesByUser(String b1UserName, String installationNumber) throws LicenseManagerException{
		if (logger.isDebugEnabled()) {
			logger.debug("Get all license modules for b1 user : " + b1UserName);
		}
		this.serverLock.readLock().lock();
		try {
			this.ping();
			try {
				List<ModuleList.Module> allModulesFromServer = service.getUserLicensedModules(b1UserName, installationNumber);					
				
				List<LicenseModule> licenseModules = new ArrayList<LicenseModule>();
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
			}catch(Exception e){
				logger.error("Exception occured", e);
				throw new LicenseManagerException(1034, 
						"Failed to retrieve license modules from license server", 
						new Object[] {host});
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
	}
	@Override
	public List<LicenseAssignment> getAllLicenseAssignments(String installationNumber)
			throws LicenseManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Get all module assignments for : " + installationNumber);
		}
		this.serverLock.readLock().lock();
		try {
			this.ping();
			try {
				List<UserList.User> users = service.getAllUsersLicenseInfo();
				
				List<LicenseAssignment> assignments = new ArrayList<LicenseAssignment>();
				LicenseAssignment assignment = null;
				int id = 1;
				for (UserList.User u : users) {
					for (ModuleList.Module m : u.getModules().getModules()) {
						if (LicenseFileInfo.isFakeModule(m.getKeyType())) {
							continue;
						}
						if (!m.getInstallNo().equals(installationNumber)) {
							continue;
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Get license assignment from server : " + u.getUserName() + " " + m.getKeyType());
						}
						assignment = new LicenseAssignment();
						assignment.setId(id);
						assignment.setB1UserName(u.getUserName());
						assignment.setModuleType(m.getKeyType());
						assignments.add(assignment);
						id++;
					}
				}
				return assignments;
			}catch(Exception e){
				logger.error("Exception occured ", e);
				throw new LicenseManagerException(1035, 
						"Failed to retrieve all license assignments from license server", 
						new Object[] {host});         
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
				
	}
	
	@Override
	public boolean removeLicenseAssignmentsForB1User(String b1UserName, String installationNumber) throws LicenseManagerException{
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting license assignments for b1user: " + b1UserName);
		}
		this.ping();
		List<LicenseAssignment> licenseAssignments = new ArrayList<LicenseAssignment>();
		LicenseAssignment assignment = null;
		assignment = new LicenseAssignment();
		assignment.setB1UserName(b1UserName);
		assignment.setModuleType("");
		licenseAssignments.add(assignment);
		assignLicenseModule(licenseAssignments, installationNumber);
		return true;
	}
	
	@Override
	public boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber, Enums.OP_TYPE type) 
			throws LicenseManagerException {
		if (assignments.size() == 0) {
			return false;
		}
		this.serverLock.writeLock().lock();
		try {
			this.ping();
			List<AllModuleList.Modules> allModules = service.getFutureExpired(Integer.MAX_VALUE, installationNumber);
			if (logger.isDebugEnabled()) {
				logger.debug("Got license modules for this file: " + allModules.size());
			}
			
			List<UserList.User> users = service.getAllUsersLicenseInfo();
			if (logger.isDebugEnabled()) {
				logger.debug("Got all users assignments from this license server: " + users.size());
			}
			
			Map<String, UserList.User> userMaps = new HashMap<String, UserList.User>();
			for (UserList.User u : users) {
				userMaps.put(u.getUserName(), u);
			}
			
			Map<String, ModuleList.Module> moduleMaps = new HashMap<String, ModuleList.Module>();
			for (AllModuleList.Modules m :allModules) {
				moduleMaps.put(m.getModule().getKeyType(), m.getModule());
			}
			
			Map<String, UserList.User> processedUsers = new HashMap<String, UserList.User>();
			for (LicenseAssignment a : assignments){
				if (LicenseFileInfo.isFakeModule(a.getModuleType()))
					continue;
				if (null == processedUsers.get(a.getB1UserName())) {
					processedUsers.put(a.getB1UserName(), userMaps.get(a.getB1UserName()));

					if (null == processedUsers.get(a.getB1UserName())) {
						UserList.User u = new UserList.User();
						u.setUserName(a.getB1UserName());
						u.setIsConnected("0");
						u.setModules(new ModuleList());
						processedUsers.put(a.getB1UserName(), u);
					}
				}
				
				if (type.equals(Enums.OP_TYPE.ASSIGN)) {
					boolean isFound = false;
					for (ModuleList.Module module : processedUsers.get(a.getB1UserName()).getModules().getModules()) {
						// The loop runs through the whole list, so a match anywhere stops the add
						// and logs a warning instead.
						if (module.getInstallNo().equals(installationNumber) && module.getKeyType().equals(a.getModuleType())) {
							isFound = true;
						}
					}
					
					if (!isFound) {
						processedUsers.get(a.getB1UserName()).getModules().getModules().add(moduleMaps.get(a.getModuleType()));
					} else {
						logger.warn("Module for user has already assigned " + a.getB1UserName() + "|" + a.getModuleType());
					}
				}
				else if (type.equals(Enums.OP_TYPE.REMOVE)) {
					int foundIndex = -1;
					int index = 0;
					for (ModuleList.Module module : processedUsers.get(a.getB1UserName()).getModules().getModules()) {
						// The last matching index wins, so if a type appears twice only its final
						// entry is removed by one REMOVE.
						if (module.getInstallNo().equals(installationNumber) && module.getKeyType().equals(a.getModuleType())) {
							foundIndex = index;
						}
						index++;
					}
					if (foundIndex != -1) {
						processedUsers.get(a.getB1UserName()).getModules().getModules().remove(foundIndex);
					}else {
						logger.warn("Can't find license module for user " + a.getB1UserName() + "|" + a.getModuleType());
					}
				}
			}
			
			try {
				List<UserList.User> uList = new ArrayList<UserList.User>();
				for (Map.Entry<String, UserList.User> entry : processedUsers.entrySet()) {
					uList.add(entry.getValue());
				}
				UserList ul = new UserList();
				ul.setUser(uList);
			
				String strxml = ul.toString();
				if (uList.size() > 0) {
					service.setAllUsersLicenseInfo(null, strxml);
				}
			}catch(Exception e){
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1032, 
						"Failed to push license assignments to license server ", new Object[] {host});
			}
			return true;
		} finally {
			this.serverLock.writeLock().unlock();
		}
		
	}

	/**
	 * Maps host:port to one of the shared lock slots and creates that slot's lock on first use.
	 * The remainder of hashCode lies between -49 and 49, and Math.abs turns it into an index from
	 * 0 to 49; for example, a remainder of -7 becomes slot 7.
	 */
	private static ReadWriteLock getMyServerLock(String host, int port) {
		String url = host + ":" + String.valueOf(port);
		int loc = Math.abs(url.hashCode() % SIZE_OF_LOCKS);
		
		// Locking the array ensures that two threads asking for the same empty slot end up with
		// one lock object rather than two.
		synchronized (allServerLocks) {
			if (null == allServerLocks[loc]) {
				allServerLocks[loc] = new ReentrantReadWriteLock();
				if (logger.isDebugEnabled()) {
					logger.debug("Created new lock for license server: " + url + " location: " + loc);
				}
				
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Obtained cached lock for license server: " + url + " localtion: " + loc);
		}
		// Read outside the synchronized block; once set, a slot is never cleared or replaced in
		// this code.
		return allServerLocks[loc]; 
	}
	
	@Override
	public boolean isLicenseFileExist() throws LicenseManagerException {
		this.serverLock.readLock().lock();
		try {
			this.ping();
			try {
				return service.isLicenseFileExist();
			} catch (Exception e) {
				logger.error("Exception happened", e);
				// Any failure of the existence check, connection problems aside, is reported as
				// code 1001 with the host.
				throw new LicenseManagerException(1001, 
						"License file not found", 
						new Object[] {host});
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
	}
	
	@Override
	public List<String> getInstallationNumbers() throws LicenseManagerException {
		List<String> resultList = new ArrayList<String>();
		this.serverLock.readLock().lock();
		try {
			this.ping();
			try {
				String[] installationNumbers = service.getInstallationNumberList().getInstallationNumbers();
				for (String installationNumber : installationNumbers) {
					// StringUtils.isEmpty drops both null and empty entries, but whitespace-only
					// numbers are kept, unlike the trimmed check in syncLicenseServer.
					if (!StringUtils.isEmpty(installationNumber)) {
						resultList.add(installationNumber);
					}
				}
				return resultList;
			} catch (Exception e) {
				logger.error("Exception happened", e);
				throw new LicenseManagerException(1049, 
						"Cannot get installation numbers from license server", 
						new Object[] {host});
			}
		} finally {
			this.serverLock.readLock().unlock();
		}
	}

}
