/*
 * Acts as a client for a remote backup service. Each public method builds a parameter object from
 * a company database or a database server instance, serializes it to JSON with Jackson, and sends
 * it to a named endpoint through a BackupServiceConnector made from the service's link. It then
 * either ignores the response or deserializes it. Every call creates its own connector and mapper,
 * so the methods share no state beyond the injected factory and logger. IOExceptions, and a null
 * response stream in all methods except getBackupStatusList, are logged and turned into an
 * ODataServiceException with a per-operation code and a host name among its message arguments.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.binding.BackupCreateParam;
import com.sap.businessone.sld.binding.BackupListParam;
import com.sap.businessone.sld.binding.BackupLogParam;
import com.sap.businessone.sld.binding.BackupLogResult;
import com.sap.businessone.sld.binding.BackupRestoreParam;
import com.sap.businessone.sld.binding.BackupScheduleParam;
import com.sap.businessone.sld.binding.BackupStatusResult;
import com.sap.businessone.sld.binding.RSPStatus;
import com.sap.businessone.sld.binding.UploadParam;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.BackupServiceConnector;
import com.sap.businessone.sld.utils.BackupServiceConnectorFactory;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.util.ISO8601DateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean under the name "BackupServiceService". The connector factory is
 * injected by field injection and is the only collaborator the shown methods use.
 */
@Service("BackupServiceService")
public class BackupServiceService {

	private final Logger logger = LoggerFactory.getLogger(BackupServiceService.class);

	@Autowired
	BackupServiceDaoImpl backupServiceDAO;
	
	/**
	 * Turns a backup service link into a connector. Every method asks for a new connector per
	 * request instead of keeping one, so nothing here ties a connector to an earlier call.
	 */
	@Autowired
	private BackupServiceConnectorFactory backupServiceConnectorFactory;

	/**
	 * Builds a fresh mapper on every call and sets the ISO-8601 date format, so Date fields are
	 * written and read as ISO-8601 text rather than Jackson's default numeric timestamps. The
	 * restore, count and list methods use a plain new ObjectMapper() instead, so they do not get
	 * this date setting.
	 */
	private ObjectMapper objectMapper() {
		ObjectMapper mapper = new ObjectMapper();
	    mapper.setDateFormat(new ISO8601DateFormat());
	    return mapper;
	}
	
	/**
	 * Shorthand for a plain schema backup: empty zip and GUID, and other sessions are left open.
	 */
	public void createBackup(CompanyDB companyDB, BackupService backupService) {
		createBackup(companyDB, backupService, "", "", false);
	}
	
	/**
	 * Same as the shorthand above, but the caller chooses whether other sessions are killed.
	 */
	public void createBackup(CompanyDB companyDB, BackupService backupService, boolean killOtherSessions) {
		createBackup(companyDB, backupService, "", "", killOtherSessions);
	}
	
    /**
     * Passes zip and GUID through and keeps other sessions open.
     */
    public void createBackup(CompanyDB companyDB, BackupService backupService, String zip, String GUID) {
        createBackup(companyDB, backupService, zip, GUID, false);
    }
	
	/**
	 * Sends a per-schema backup request to the "backup" endpoint. The database server's name,
	 * user, password and backup path come from the company's DBServerInstance, and the schema name
	 * comes from the CompanyDB. The response body is never read; getting a non-null stream back is
	 * the only success check. The stream is closed before the method returns.
	 */
	public void createBackup(CompanyDB companyDB, BackupService backupService, String zip, String GUID, boolean killOtherSessions) {
		InputStream inputStreamResult = null;
		try {
			DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupCreateParam createParam = new BackupCreateParam();
			createParam.setDbInstance(dbSvrInstance.getName());
			createParam.setDbServerUser(dbSvrInstance.getUserName());
			createParam.setDbServerPass(dbSvrInstance.getPassword());
			createParam.setSchemaName(companyDB.getName());
			createParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			createParam.setZip(zip);
			// Per-schema backups always send "No" here. Only backupServer lets the caller choose
			// this flag, and deleteOlderBackups asks for pruning through its own endpoint.
			createParam.setDeleteOlderBackups("No");
			createParam.setGUID(GUID);
			createParam.setKillOtherSessions(killOtherSessions);
			ObjectMapper objectMapper = objectMapper();
			String createParamxJsonStr = objectMapper.writeValueAsString(createParam);

			// Do backup...
			inputStreamResult = bsc.postData("backup", createParamxJsonStr);
			// A null stream is reported with the same code and host name as an IOException, so
			// callers see one error whatever the cause.
			if (inputStreamResult == null) {
				throw new ODataServiceException(15005,
						new Object[] { backupService.getLogicalMachine().getHostname() });
			}
		} catch (IOException e) {
			// The IOException is logged with the method name and its message, then dropped: the
			// new ODataServiceException is built from the code and host name only, so this log
			// entry is the only record of the cause.
			logger.error(LogUtils.getCurMethod() + e.getMessage(), e);
			throw new ODataServiceException(15005,
					new Object[] { backupService.getLogicalMachine().getHostname() });
		} finally {
			// Closing in finally releases the response on both the success and the throwing paths.
			// A failed close is only logged, so it cannot replace the exception already leaving
			// the try block.
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
	
	/**
	 * Asks the "checkOpenSessions" endpoint about the schema. It sends only the instance name,
	 * server credentials and schema name, with no backup path, zip or GUID. It returns the boolean
	 * decoded from the response. Every failure path throws, so isOpenSession always holds a value
	 * that came from the response when it is returned.
	 */
	public boolean checkOpenSessions(CompanyDB companyDB, BackupService backupService) {
		InputStream inputStreamResult = null;
		boolean isOpenSession;
		try {
			DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupCreateParam createParam = new BackupCreateParam();
			createParam.setDbInstance(dbSvrInstance.getName());
			createParam.setDbServerUser(dbSvrInstance.getUserName());
			createParam.setDbServerPass(dbSvrInstance.getPassword());
			createParam.setSchemaName(companyDB.getName());
			ObjectMapper objectMapper = objectMapper();
			String createParamxJsonStr = objectMapper.writeValueAsString(createParam);

			inputStreamResult = bsc.postData("checkOpenSessions", createParamxJsonStr);
			if (inputStreamResult == null) {
				throw new ODataServiceException(
						15005,
						new Object[] { backupService.getLogicalMachine().getHostname() });
			}
			
			// The body must be JSON that Jackson can map to a boolean, such as true or false.
			// Jackson's parse and mapping errors are IOExceptions, so they end in the same error
			// code as a failed request.
			isOpenSession = objectMapper.readValue(inputStreamResult, boolean.class);
			
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw new ODataServiceException(15005,
					new Object[] { backupService.getLogicalMachine().getHostname() });
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
		
		return isOpenSession;
	}
	

	/**
	 * Registers a recurring backup through the "schedule" endpoint. The cron string is copied into
	 * the request unchanged and is not checked here, so the service receives whatever the caller
	 * passes. Failures use code 15002.
	 */
	public void scheduleBackup(CompanyDB companyDB, String backupCron, BackupService backupService) {
		
		InputStream inputStreamResult = null;
        try {    
        	DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupScheduleParam scheduleParam = new BackupScheduleParam();
			scheduleParam.setDbInstance(dbSvrInstance.getName());
			scheduleParam.setDbServerUser(dbSvrInstance.getUserName());
			scheduleParam.setDbServerPass(dbSvrInstance.getPassword());
			scheduleParam.setSchemaName(companyDB.getName());
			scheduleParam.setCronTimeString(backupCron);
			scheduleParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			ObjectMapper objectMapper = objectMapper();
			String scheduleParamJsonStr = objectMapper.writeValueAsString(scheduleParam);

			inputStreamResult = bsc.postData("schedule", scheduleParamJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15002, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15002, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
	/**
	 * Takes the raw link and host name instead of a BackupService, so a caller can remove a
	 * schedule with only those two values. The posted body is an empty string, so the request
	 * carries no instance, schema or credentials. The host name is used only in the error
	 * arguments.
	 */
	public void removeScheduledBackup(String backupServiceLink, String hostname) {
		InputStream inputStreamResult = null;
        try {    
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupServiceLink);
			
			String scheduleParamJsonStr = "";

			inputStreamResult = bsc.postData("removeSchedule", scheduleParamJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15007, 
        				new Object[]{hostname});
        	}
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15007, 
    				new Object[]{hostname});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}

	/**
	 * Restore without a GUID: delegates with an empty string.
	 */
	public void restoreBackup(CompanyDB companyDB, BackupService backupService, String timestamp, String renameName) {
		restoreBackup(companyDB, backupService, timestamp, renameName, "");
	}

	/**
	 * Sends a restore request to the "restore" endpoint, built from the company's server instance
	 * and schema. renameName becomes the new database name, and GUID is passed through. The
	 * response is not read; only a null stream or an IOException counts as failure, reported as
	 * code 15006.
	 */
	public void restoreBackup(CompanyDB companyDB, BackupService backupService, String timestamp, String renameName, String GUID) {
		InputStream inputStreamResult = null;
        try {
        	DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupRestoreParam restoreParam = new BackupRestoreParam();
			restoreParam.setDbInstance(dbSvrInstance.getName());
			restoreParam.setDbServerUser(dbSvrInstance.getUserName());
			restoreParam.setDbServerPass(dbSvrInstance.getPassword());
			restoreParam.setSchemaName(companyDB.getName());
			restoreParam.setNewDbName(renameName);
			restoreParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			// A null or empty timestamp leaves the field unset. For example, "" skips the setter,
			// and the request keeps whatever timestamp BackupRestoreParam has by default.
			if (timestamp != null && !timestamp.isEmpty()) {
				restoreParam.setTimestamp(timestamp);
			}
			restoreParam.setGUID(GUID);
			// A plain mapper, without the ISO-8601 date format that objectMapper() sets.
			ObjectMapper objectMapper = new ObjectMapper();
			String restoreParamxJsonStr = objectMapper.writeValueAsString(restoreParam);

			inputStreamResult = bsc.postData("restore", restoreParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15006, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15006, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
	/**
	 * Restore overload for callers that have a DBServerInstance and a schema name but no
	 * CompanyDB. It fills the same fields as the CompanyDB version except the GUID, which is never
	 * set here.
	 */
	public void restoreBackup(DBServerInstance dbInstance, String companyDB, BackupService backupService, String timestamp, String renameName) {
		InputStream inputStreamResult = null;
        try {
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupRestoreParam restoreParam = new BackupRestoreParam();
			restoreParam.setDbInstance(dbInstance.getName());
			restoreParam.setDbServerUser(dbInstance.getUserName());
			restoreParam.setDbServerPass(dbInstance.getPassword());
			restoreParam.setSchemaName(companyDB);
			restoreParam.setNewDbName(renameName);
			restoreParam.setBackupPath(dbInstance.getBackupFilePath());
			if (timestamp != null && !timestamp.isEmpty()) {
				restoreParam.setTimestamp(timestamp);
			}
			ObjectMapper objectMapper = new ObjectMapper();
			String restoreParamxJsonStr = objectMapper.writeValueAsString(restoreParam);

			inputStreamResult = bsc.postData("restore", restoreParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15006, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15006, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
	/**
	 * Asks "getBackupsCount" how many backups exist for the schema under the instance's backup
	 * path, and returns true when that count is above zero. Credentials are not sent. Failures use
	 * code 15014, with both the host name and the schema name as arguments.
	 */
	public boolean isAnyBackup(CompanyDB companyDB, BackupService backupService) {
		InputStream inputStreamResult = null;
		// The initial 0 is never returned by itself: every path that skips the parse below throws
		// instead.
		Integer count = 0;
        try {
        	DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupListParam restoreParam = new BackupListParam();
			restoreParam.setDbInstance(dbSvrInstance.getName());
			restoreParam.setSchemaName(companyDB.getName());
			restoreParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			ObjectMapper objectMapper = new ObjectMapper();
			String restoreParamxJsonStr = objectMapper.writeValueAsString(restoreParam);

			inputStreamResult = bsc.postData("getBackupsCount", restoreParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15014, 
        				new Object[]{backupService.getLogicalMachine().getHostname(),companyDB.getName()});
        	}
        	// The count comes back as a JSON string and is then parsed. For example, "3" becomes 3
        	// and the method returns true, while "0" returns false. A non-numeric string makes
        	// Integer.parseInt throw NumberFormatException, which is not an IOException, so it
        	// leaves the method as is rather than as an ODataServiceException.
        	String backupCountString = objectMapper.readValue(inputStreamResult, String.class);
        	count = Integer.parseInt(backupCountString);
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15014, 
    				new Object[]{backupService.getLogicalMachine().getHostname(),companyDB.getName()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
        return (count > 0);
	}
	
	/**
	 * Returns the response of the "getBackupsList" endpoint for the company's schema and backup
	 * path. The response is decoded as one JSON string and handed back without further parsing, so
	 * callers must interpret its content themselves. Failures use code 15015, with the host and
	 * schema names.
	 */
	public String getBackupsList(CompanyDB companyDB, BackupService backupService) {
		InputStream inputStreamResult = null;
        try {
        	DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupListParam restoreParam = new BackupListParam();
			restoreParam.setDbInstance(dbSvrInstance.getName());
			restoreParam.setSchemaName(companyDB.getName());
			restoreParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			ObjectMapper objectMapper = new ObjectMapper();
			String restoreParamxJsonStr = objectMapper.writeValueAsString(restoreParam);

			inputStreamResult = bsc.postData("getBackupsList", restoreParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15015, 
        				new Object[]{backupService.getLogicalMachine().getHostname(),companyDB.getName()});
        	}
        	// The value is returned from inside try. The finally block still runs after readValue
        	// has consumed the stream, so the stream is closed before the caller gets the string.
        	return objectMapper.readValue(inputStreamResult, String.class);
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15015, 
    				new Object[]{backupService.getLogicalMachine().getHostname(),companyDB.getName()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
	
	/**
	 * Same list request as the CompanyDB overload, for callers that hold the instance and the
	 * schema name separately. Its error arguments use the plain schema string.
	 */
	public String getBackupsList(DBServerInstance dbInstance, String companyDB, BackupService backupService) {
		InputStream inputStreamResult = null;
        try {
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupListParam restoreParam = new BackupListParam();
			restoreParam.setDbInstance(dbInstance.getName());
			restoreParam.setSchemaName(companyDB);
			restoreParam.setBackupPath(dbInstance.getBackupFilePath());
			ObjectMapper objectMapper = new ObjectMapper();
			String restoreParamxJsonStr = objectMapper.writeValueAsString(restoreParam);

			inputStreamResult = bsc.postData("getBackupsList", restoreParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15015, 
        				new Object[]{backupService.getLogicalMachine().getHostname(),companyDB});
        	}
        	return objectMapper.readValue(inputStreamResult, String.class);
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15015, 
    				new Object[]{backupService.getLogicalMachine().getHostname(),companyDB});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
	/**
	 * Requests "getBackedUpSchemaNames" for a whole server instance. The schema name is set to an
	 * empty string, while the instance name and backup path are filled in. The response is
	 * returned as a single JSON string. Failures use code 15016.
	 */
	public String getBackedUpSchemaNames(DBServerInstance dbSvrInstance, BackupService backupService) {
		InputStream inputStreamResult = null;
        try {
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupListParam listParam = new BackupListParam();
			listParam.setDbInstance(dbSvrInstance.getName());
			listParam.setSchemaName("");
			listParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			ObjectMapper objectMapper = new ObjectMapper();
			String restoreParamxJsonStr = objectMapper.writeValueAsString(listParam);

			inputStreamResult = bsc.postData("getBackedUpSchemaNames", restoreParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15016, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        	return objectMapper.readValue(inputStreamResult, String.class);
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15016, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
	}
	
    /**
     * Fetches the schema's backup log through the "getLog" endpoint and decodes the body into a
     * BackupLogResult with the ISO-8601 mapper. The request carries the instance and schema names
     * only. Any failure throws code 15004, so a null result is never returned.
     */
    public BackupLogResult getBackupLog(CompanyDB companyDB, BackupService backupService) {
    	BackupLogResult backupLogResult = null;
		InputStream backupLogResultStream = null;
    	
        try {    
        	DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupLogParam backupLogParam = new BackupLogParam();
			backupLogParam.setDbInstance(dbSvrInstance.getName());
			backupLogParam.setSchemaName(companyDB.getName());
			backupLogParam.setNumTailLines(0); // Get the entire log file
			ObjectMapper objectMapper = objectMapper();
			String logParamJsonStr = objectMapper.writeValueAsString(backupLogParam);

        	backupLogResultStream = bsc.postData("getLog", logParamJsonStr);
        	if (backupLogResultStream == null) {
        		throw new ODataServiceException(15004, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        	
        	// The mapper that serialized the request also decodes the reply, so any date fields in
        	// the log result are read with the same ISO-8601 format.
        	backupLogResult = objectMapper.readValue(backupLogResultStream, BackupLogResult.class);
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15004, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (backupLogResultStream != null) {
				try {
					backupLogResultStream.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing backup log result stream::", e);
				}
			}
		}
        
		return backupLogResult;
    }

    /**
     * Reads backup status for a whole instance with a GET instead of a POST. The instance name is
     * appended directly to the "getStatus?dbInstance=" query string. The JSON array in the
     * response is decoded into a list of BackupStatusResult. IOExceptions are logged and rethrown
     * as code 15003.
     */
    public List<BackupStatusResult> getBackupStatusList(DBServerInstance dbSvrInstance, BackupService backupService) {
    	List<BackupStatusResult> backupStatusResultList = null;
		InputStream backupStatusResultStream = null;
    	
        try {    
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			backupStatusResultStream = bsc.getData("getStatus?dbInstance=" + dbSvrInstance.getName());
			ObjectMapper objectMapper = objectMapper();
			// The collection type names the element class, so Jackson builds BackupStatusResult
			// objects; List.class alone would not tell it the element type.
			backupStatusResultList = objectMapper.readValue(
					backupStatusResultStream,
					objectMapper.getTypeFactory().constructCollectionType(List.class, BackupStatusResult.class));
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15003, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (backupStatusResultStream != null) {
				try {
					backupStatusResultStream.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing backup status result stream::", e);
				}
			}
		}
        
		return backupStatusResultList;
    }
   
    
    /**
     * Server-wide backup with the defaults: older backups are kept ("No") and the GUID is empty.
     */
    public void backupServer(DBServerInstance dbSvrInstance, BackupService backupService) {
    	backupServer(dbSvrInstance, backupService, "No", "");
    }
    
    /**
     * Posts to "backupServer" with the instance credentials and backup path but no schema name, so
     * the request names only the instance. deleteOlderBackups and GUID are passed through as
     * given. The response is not read. Failures use code 15008.
     */
    public void backupServer(DBServerInstance dbSvrInstance, BackupService backupService, String deleteOlderBackups, String GUID) {
    	InputStream inputStreamResult = null;
        
        try {    
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupCreateParam createParam = new BackupCreateParam();
			createParam.setDbInstance(dbSvrInstance.getName());
			createParam.setDbServerUser(dbSvrInstance.getUserName());
			createParam.setDbServerPass(dbSvrInstance.getPassword());
			createParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			createParam.setDeleteOlderBackups(deleteOlderBackups);
			createParam.setGUID(GUID);
			ObjectMapper objectMapper = objectMapper();
			String createParamxJsonStr = objectMapper.writeValueAsString(createParam);

        	inputStreamResult = bsc.postData("backupServer", createParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15008, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15008, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
    }
    
    /**
     * Asks "deleteOlderBackups" to prune backups for the instance. It sends the same fields as
     * backupServer minus the deleteOlderBackups flag and the GUID. Success means only that a
     * non-null response stream came back. Failures use code 15009.
     */
    public void deleteOlderBackups(DBServerInstance dbSvrInstance, BackupService backupService) {
    	InputStream inputStreamResult = null;
        try {
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupCreateParam createParam = new BackupCreateParam();
			createParam.setDbInstance(dbSvrInstance.getName());
			createParam.setDbServerUser(dbSvrInstance.getUserName());
			createParam.setDbServerPass(dbSvrInstance.getPassword());
			createParam.setBackupPath(dbSvrInstance.getBackupFilePath());
			ObjectMapper objectMapper = objectMapper();
			String createParamxJsonStr = objectMapper.writeValueAsString(createParam);

        	inputStreamResult = bsc.postData("deleteOlderBackups", createParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15009, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15009, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing input stream result::", e);
				}
			}
		}
    }

    /**
     * Fetches the instance-level backup log from "getServerLog". It sends the fixed schema name
     * "_instanceBackup" in place of a company schema, and asks for the whole file by passing a
     * tail-line count of 0. The body is decoded into a BackupLogResult. Failures use code 15010.
     */
    public BackupLogResult getBackupServerLog(DBServerInstance dbSvrInstance, BackupService backupService) {
    	BackupLogResult backupLogResult = null;
		InputStream backupLogResultStream = null;
    	
        try {    
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			BackupLogParam backupLogParam = new BackupLogParam();
			backupLogParam.setDbInstance(dbSvrInstance.getName());
			backupLogParam.setSchemaName("_instanceBackup");
			backupLogParam.setNumTailLines(0); // Get the entire log file
			ObjectMapper objectMapper = objectMapper();
			String logParamJsonStr = objectMapper.writeValueAsString(backupLogParam);

        	backupLogResultStream = bsc.postData("getServerLog", logParamJsonStr);
        	if (backupLogResultStream == null) {
        		throw new ODataServiceException(15010, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        	
        	backupLogResult = objectMapper.readValue(backupLogResultStream, BackupLogResult.class);
        } catch (IOException e) {
        	logger.error(LogUtils.getCurMethod() + "::", e);
            throw new ODataServiceException(15010, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (backupLogResultStream != null) {
				try {
					backupLogResultStream.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Closing backup log result stream::", e);
				}
			}
		}
        
		return backupLogResult;
    }

    /**
     * Asks the service to upload a file to a server share through the "uploadContent" endpoint.
     * The request carries the instance and schema names, the GUID, the share, the subfolder, the
     * share's user and password, and the path of the file. Database credentials are not sent. The
     * response is not read. Failures use code 15019, and only the exception message is logged,
     * without the method name.
     */
    public void uploadContent(CompanyDB companyDB, BackupService backupService, String GUID, String serverShare, String subFolder, String user, String password, String pathToZipFile) {
		InputStream inputStreamResult = null;
        try {
			DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());
			
			UploadParam uploadParam = new UploadParam();
			uploadParam.setDbInstance(dbSvrInstance.getName());
			uploadParam.setSchemaName(companyDB.getName());
			uploadParam.setGUID(GUID);
			uploadParam.setUser(user);
			uploadParam.setPassword(password);
			uploadParam.setServer(serverShare);
			uploadParam.setSubFolder(subFolder);
			uploadParam.setUploadFile(pathToZipFile);
			ObjectMapper objectMapper = objectMapper();
			String createParamxJsonStr = objectMapper.writeValueAsString(uploadParam);

        	inputStreamResult = bsc.postData("uploadContent", createParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15019, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        } catch (IOException e) {
        	logger.error(e.getMessage(), e);
            throw new ODataServiceException(15019, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
    }
    
    /**
     * Polls "uploadContentStatus" for the upload identified by the instance, schema and GUID, and
     * returns the decoded RSPStatus. It shares error code 15019 with uploadContent, so callers
     * cannot tell from the code alone which of the two calls failed. The stream is closed in
     * finally after the value is read.
     */
    public RSPStatus uploadContentStatus(CompanyDB companyDB, BackupService backupService, String GUID) {
		InputStream inputStreamResult = null;
        try {
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(backupService.getLink());

			DBServerInstance dbSvrInstance = companyDB.getDbSvrInstance();
			UploadParam uploadParam = new UploadParam();
			uploadParam.setDbInstance(dbSvrInstance.getName());
			uploadParam.setSchemaName(companyDB.getName());
			uploadParam.setGUID(GUID);
			ObjectMapper objectMapper = objectMapper();
			String createParamxJsonStr = objectMapper.writeValueAsString(uploadParam);

        	inputStreamResult = bsc.postData("uploadContentStatus", createParamxJsonStr);
        	if (inputStreamResult == null) {
        		throw new ODataServiceException(15019, 
        				new Object[]{backupService.getLogicalMachine().getHostname()});
        	}
        	return objectMapper.readValue(inputStreamResult, RSPStatus.class);
        } catch (IOException e) {
        	logger.error(e.getMessage(), e);
            throw new ODataServiceException(15019, 
    				new Object[]{backupService.getLogicalMachine().getHostname()});
		} finally {
			if (inputStreamResult != null) {
				try {
					inputStreamResult.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
    }
}
