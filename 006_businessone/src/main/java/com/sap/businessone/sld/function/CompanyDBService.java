/*
 * Exposes company-database operations as bindable, side-effecting POST actions, plus a query
 * filter over CompanyDB results. When SSO is enabled, the filter hides companies that a
 * non-administrator has no B1 user binding on. The credential actions require a current user and,
 * for non-administrators, a confirmed binding, and they return passwords re-encoded with the
 * session ID and the configured algorithm. Every backup action first looks up the backup service
 * registered for the company's DB server instance and delegates to BackupServiceService, failing
 * with error 601 when there is none.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.binding.BackupLogResult;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.userManagement.SHRPathCredentials;
import com.sap.odataframework.annotation.Mock;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.core4j.Predicate1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Mock
@Service
public class CompanyDBService {

	private final Logger logger = LoggerFactory
			.getLogger(CompanyDBService.class);

	/**
	 * Injection is optional, so this field is null outside a servlet request;
	 * DropDatabaseValidation checks for that before reading parameters.
	 */
	@Autowired(required = false)
	HttpServletRequest request;
	@Autowired
	private DBMgrService dbMgr;
	@Autowired
	private MessageService msgService;
	@Autowired
	private CompanyDBCredentialDAOImpl credentialDAO;
	@Autowired
	private SecurityConfigDAOImpl configDAO;
	@Autowired
	@Qualifier("AuthenticationService")
	private AuthenticationService authService;
	@Autowired
	private SecurityConfigService configService;
	@Autowired
	private UserBaseService userService;
	@Autowired
	private GrpDAOImpl groupDAO;
	@Autowired
	private CompanyDBDaoImpl companyDAO;
	@Autowired
	private B1UserBindingDaoImpl b1userDAO;
	@Autowired
	private DBLoginService dbservice;

	@Autowired
	private DBServerInstanceDaoImpl dbServerInstanceDAO;

	@Autowired
	private BackupServiceDaoImpl backupServiceDAO;

	@Autowired
	private SInfoDAOImpl sinfoDao;

	@Autowired
	private DatabaseInstanceService dbInstanceService;

    @Autowired
	private BackupServiceService backupServiceService;
	
    /**
     * findBackupServiceByCompanyDB reads from this field, so every backup action depends on it.
     */
    @Autowired
	private BackupServiceDaoImpl backupServiceDao;
	
	/**
	 * Deletes the named database only when a request is present and it carries DeleteDB=true;
	 * otherwise it does nothing.
	 */
	public void DropDatabaseValidation(String instanceName,String databaseName) {
		// equalsIgnoreCase accepts "TRUE" or "True"; a missing parameter yields null, which
		// equalsIgnoreCase treats as no match.
		if ( request != null &&
			 "true".equalsIgnoreCase(request.getParameter("DeleteDB")) ){
			// A failed delete is only logged and raised as a system warning, so callers never see
			// an exception or a return value for it.
			if (!dbMgr.deleteDatabase(dbServerInstanceDAO.get(instanceName), databaseName)) {
				logger.warn( "Delete database " +
								databaseName +
								" on " +
								instanceName +
								" failed"
						    );
				msgService.warn( MessageCategory.SYSTEM,
								 "Delete database " +
								 databaseName +
								 " on " +
								 instanceName +
								 " failed"
						   	   );
			}
		}
	}


	// filter the company databases by current user
	@QueryInterceptor(CompanyDB.class)
	public Predicate1<CompanyDB> filterCompanyDB() {
		// The anonymous predicate reads the injected services through this captured reference when
		// the interceptor applies it to each row.
		final CompanyDBService that = this;
		return new Predicate1<CompanyDB>() {
			@Override
			public boolean apply(CompanyDB instance) {
				// With SSO disabled, or for an administrator, every company passes; only
				// non-administrators under SSO are restricted.
				if (that.configService.isSSOEnabled()) {
					User user = that.authService.getCurrentUser();
					if (!UserBaseService.isAdministrator(user)) {
						// Any binding passes, confirmed or not; the credential actions below
						// additionally require getConfirmed().
						return B1UserBindingDaoImpl.b1userBindingOfUserOnCompany(user,
								instance) != null;
					}
				}
				return true;

			}
		};
	}

	// Company Database Only
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetNotitiaMandatum", parameters = { "CompanyDatabase",
			"Readonly" }, isBindable = true, isSideEffecting = true)
	public CompanyDBCredential getCompanyDatabaseCredential(
			CompanyDB companyDB, Boolean readonly) {

		// A missing current user aborts with error 200 before any other check runs.
		User user = authService.getCurrentUser();
		if (user == null)
			throw new ODataServiceException(200);
		// A null Readonly argument is treated as a read-write request.
		if (readonly==null)
			readonly=false;
			
		DBServerInstance dbServerInstance = companyDB.getDbSvrInstance();
		CompanyDBCredential cred = null;
		Date today = new Date(System.currentTimeMillis());

		B1UserBinding b1userBinding = null;
		// Administrators skip the binding check, so b1userBinding stays null and the DAO call
		// receives a null B1 user name.
		if (!UserBaseService.isAdministrator(user)) {
			b1userBinding = B1UserBindingDaoImpl.b1userBindingOfUserOnCompany(user,
					companyDB);
			if (b1userBinding == null || !b1userBinding.getConfirmed()) {
				throw new ODataServiceException(1006);
			}
		}

		// a trusted connection needs no stored credential, so return a
		// placeholder with ID 0
		if (dbServerInstance.getIsTrustedConnection()) {
			cred = new CompanyDBCredential();
			cred.setId(0);
			cred.setLastupdate(today);
			cred.setReadonly(readonly);
			return cred;
		}

		// The DAO picks and updates the stored credential according to the company's credential
		// level and the readonly flag; its result is dereferenced without a null check.
		cred = credentialDAO.getAndUpdateCredentialByCredentialLevel(companyDB,
				b1userBinding != null ? b1userBinding.getB1UserName() : null,
				readonly);

		CompanyDBCredential credCopy = new CompanyDBCredential();

		// The password is re-encoded for the caller's session; an empty or null password skips
		// encoding and is copied as is.
		String base64cipher = cred.getPassword();
		if (!StringUtils.isEmpty(base64cipher)) {
			try {
				// The UTF-8 bytes are encoded with the current session ID and the algorithm from
				// SecurityConfigService, so the result is tied to this session.
				base64cipher = DKeyBaseService.marshallToBase64(base64cipher
						.getBytes(CharacterSet.UTF8.toString()),
						AuthenticationService.getSessionID(),
						configService.getAlgorithm());
			} catch (Exception e) {
				// Any encoding failure is logged and the caller receives an empty password instead
				// of an error.
				logger.error(e.getMessage());
				base64cipher = "";
			}
		}
		// A fresh object carries only the update time, ID, encoded password and user name, so the
		// entity returned by the DAO is never handed out.
		credCopy.setLastupdate(cred.getLastupdate());
		credCopy.setId(cred.getId());
		credCopy.setPassword(base64cipher);
		credCopy.setUsername(cred.getUsername());

		return credCopy;

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetShrPathCredentials", parameters = { "CompanyDatabase" }, isBindable = true, isSideEffecting = true)
	public SHRPathCredentials getCompanyShrPathCredential(CompanyDB companyDB) {

		// Applies the same user and confirmed-binding checks as the database credential action,
		// with the same error codes.
		User user = authService.getCurrentUser();
		if (user == null)
			throw new ODataServiceException(200);
		B1UserBinding b1userBinding = null;
		if (!UserBaseService.isAdministrator(user)) {
			b1userBinding = B1UserBindingDaoImpl.b1userBindingOfUserOnCompany(user,
					companyDB);
			if (b1userBinding == null || !b1userBinding.getConfirmed()) {
				throw new ODataServiceException(1006);
			}
		}

		// The share path settings come straight from the company's DB server instance rather than
		// from a per-company credential.
		DBServerInstance dbServerInstance = companyDB
				.getDbSvrInstance();
		SHRPathCredentials cred = new SHRPathCredentials();

		cred.setB1ShrLogsEnabled(dbServerInstance.getB1ShrLogsEnabled());
		cred.setB1ShrPath(dbServerInstance.getB1ShrPath());
		cred.setB1ShrUser(dbServerInstance.getB1ShrUser());

		// Encoded the same way as the database password: empty is passed through, and a failure is
		// logged and yields an empty string.
		String base64cipher = dbServerInstance.getB1ShrPwd();
		if (!StringUtils.isEmpty(base64cipher)) {
			try {
				base64cipher = DKeyBaseService
						.marshallToBase64(
								base64cipher
										.getBytes(CharacterSet.UTF8.toString()),
								AuthenticationService.getSessionID(),
								configService.getAlgorithm());
			} catch (Exception e) {
				logger.error(e.getMessage());
				base64cipher = "";
			}
		}
		cred.setB1ShrPwd(base64cipher);

		return cred;

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "SetupNotitiaMandatum", parameters = { "CompanyDatabase",
			"Level" }, isBindable = true, isSideEffecting = true)
	public boolean setUpCompanyDatabaseCredential(CompanyDB companyDB, int level) {
		// Any negative level becomes 1. For example, level -5 is treated as 1 and returns true at
		// once when the company is already at level 1.
		if (level < 0)
			level = 1;
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"Target credential levle: %s, "
							+ "current credential level for company %s: %s",
					CompanyDBCredential.getCredentialLevelNameByID(level),
					companyDB.getName(),
					CompanyDBCredential
							.getCredentialLevelNameByID(companyDB
									.getCredentialLevel())));
		}
		// An unchanged level returns true before the trusted-connection check, so nothing is
		// persisted.
		if (companyDB.getCredentialLevel() == level) {
			return true;
		}
		DBServerInstance dbServerInstance = null;
		dbServerInstance = companyDB.getDbSvrInstance();
		// Trusted connections hold no stored credential, so the change is refused with false
		// rather than an exception.
		if (dbServerInstance.getIsTrustedConnection()) {
			logger.info(String.format("Skip setting credential "
					+ "for company %s, since DB %s is using "
					+ "NT trust connection", companyDB.getName(),
					dbServerInstance.getName()));
			return false;
		}
		// Only levels 0 to 2 are stored; a level such as 5 leaves the company unchanged and still
		// returns true.
		if (level >= 0
				&& level < 3) {
			companyDB.setCredentialLevel(level);
			companyDAO.persist(companyDB);
		}
		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CheckOpenSessions", parameters = { "CompanyDatabase" }, isBindable = true, isSideEffecting = true)
	public boolean checkOpenSessions(CompanyDB companyDB) throws IOException {

		// The backup service is found via the company's DB server instance; when there is none,
		// every backup action throws 601 with the logical machine's host name as argument.
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			return backupServiceService.checkOpenSessions(companyDB,
					backupService);
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateBackup", parameters = { "CompanyDatabase" }, isBindable = true, isSideEffecting = true)
	public boolean createBackup(CompanyDB companyDB) throws IOException {
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			backupServiceService.createBackup(companyDB, backupService);
			return true;
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateBackupKillOtherSessions", parameters = {
			"CompanyDatabase", "KillOtherSessions" }, isBindable = true, isSideEffecting = true)
	public boolean createBackupKillOtherSessions(CompanyDB companyDB,
			boolean killOtherSessions) throws IOException {
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			// The killOtherSessions flag is forwarded to BackupServiceService; createBackup above
			// uses the overload without it.
			backupServiceService.createBackup(companyDB, backupService,
					killOtherSessions);
			return true;
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RestoreBackup", parameters = { "CompanyDatabase",
			"timestamp", "renameName" }, isBindable = true, isSideEffecting = true)
	public boolean restoreBackup(CompanyDB companyDB, String timestamp,
			String renameName) throws IOException {
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			// timestamp and renameName are passed through unchecked; BackupServiceService
			// interprets them.
			backupServiceService.restoreBackup(companyDB, backupService,
					timestamp, renameName);
			return true;
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "IsAnyBackup", parameters = { "CompanyDatabase" }, isBindable = true, isSideEffecting = true)
	public boolean isAnyBackup(CompanyDB companyDB) throws IOException {
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			return backupServiceService.isAnyBackup(companyDB, backupService);
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackupsList", parameters = { "CompanyDatabase" }, isBindable = true, isSideEffecting = true)
	public String getBackupsList(CompanyDB companyDB) throws IOException {
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			return backupServiceService.getBackupsList(companyDB, backupService);
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ScheduleBackup", parameters = { "CompanyDatabase",
			"BackupCron" }, isBindable = true, isSideEffecting = true)
	public boolean scheduleBackup(CompanyDB companyDB, String backupCron)
			throws IOException {
		
		// A blank cron skips validation and clears the schedule; a non-blank one must pass
		// isValidCronString.
		if ((StringUtils.isNotBlank(backupCron)) && (!isValidCronString(backupCron))){
			throw new ODataServiceException(600/*INVALID_CRON*/,
					"",new Object[]{backupCron});
		}
		
		// A blank cron is stored as null, which removes the saved schedule.
		companyDB.setBackupCron(StringUtils.isBlank(backupCron)?null:backupCron);
		// The merge runs before the backup service lookup, so the new cron is stored even when
		// error 601 follows.
		companyDAO.merge(companyDB);

		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			// The scheduler receives the raw argument, so a blank string reaches it rather than
			// the null that was stored.
			backupServiceService.scheduleBackup(companyDB, backupCron, backupService);
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}
		
		return true;
	}	

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackupLog", parameters = { "CompanyDatabase" }, isBindable = true, isSideEffecting = true)
	public String getBackupLog(CompanyDB companyDB) {
		BackupService backupService = findBackupServiceByCompanyDB(companyDB);
		if (backupService != null) {
			  // A null result or null log content becomes an empty string, so callers never
			  // receive null.
			  BackupLogResult backupLogResult = backupServiceService.getBackupLog(companyDB, backupService);
			  String backupLog = "";
		      if ((backupLogResult != null) && (backupLogResult.getLogContent() != null)) {
		  	     backupLog = backupLogResult.getLogContent();
		      }
			return  backupLog;
		} else {
			throw new ODataServiceException(601,
					"",
					new Object[] { companyDB.getDbSvrInstance()
							.getLogicalMachine().getHostnameOnly() });
		}
	}


	/* private routines */
	
	private BackupService findBackupServiceByCompanyDB(CompanyDB companyDB) {
		// The lookup key is the DB server instance, so all companies on one instance share one
		// backup service.
		return backupServiceDao.getBackupServiceByDBInstance(companyDB
				.getDbSvrInstance());
	}	
	
	// five cron fields: minute, hour, day of month, month, day of week
	private boolean isValidCronString(String cron){
		Pattern p = Pattern.compile("^((\\d{1,2}|\\*)\\s){4}(\\d{1,2}|\\*)$");
        Matcher m = p.matcher(cron);
        if (!m.matches()) {
           return false; 	
        }	
        
        // Each field is checked against the same index in minval and maxval, so field order
        // matters.
        String []cron_split = cron.split(" ");
        // Bounds per field: minute 0–59, hour 0–23, day of month 1–31, month 1–12, day of week
        // 0–6.
        int[] minval = { 0, 0, 1, 1, 0 };
        int[] maxval = { 59, 23, 31, 12, 6 };
        Integer v = null;
        for (int i = 0; i < cron_split.length; i++) {
       	   if (!cron_split[i].equals("*")){
       	       try {
       	    	   v = Integer.valueOf(cron_split[i]);
    	       } catch (NumberFormatException e) {
    	           return false;
    	       }
               // For example, "30 2 * * 7" fails because 7 exceeds 6, "0 24 * * *" fails on the
               // hour, and "5 4 1 12 0" passes.
               if ((v==null) || (v.intValue() < minval[i]) || (v.intValue() > maxval[i])) {
            	   return false;
               }
       	   }
        }	    
        return true;		
	}

}
