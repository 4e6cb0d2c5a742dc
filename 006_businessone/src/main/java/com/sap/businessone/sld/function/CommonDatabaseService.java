/*
 * Exposes COMMON database operations as OData functions and actions. List queries and version
 * retrieval go through CommonDBOperationHelper, and database records come from
 * CommonDBBaseDaoImpl. Creation runs asynchronously as an executor task that is logged as a
 * provisioning event. A packaged configuration file decides whether the database name is editable.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.dboperation.CommonDBOperationHelper;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.CreateCommonAndRegisterTask;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("CommonDatabaseService")
public class CommonDatabaseService {

    private static final Logger logger = LoggerFactory.getLogger(CommonDatabaseService.class);

	@Autowired
	private CommonDBOperationHelper commonHelper;
	@Autowired
	private CommonDBBaseDaoImpl commonDBDao;

	private static final String COMMONDB_NAME_EDITABLE = "CommonDB.name.editable";

	//Action: GetLocalizationList
	@WebMethod(name = "GetLocalizationList", parameters = "CommonDatabase", isBindable = true, isSideEffecting = false)
	public List<String> getLocalizationList(CommonDB commonDB) {
		return commonHelper.getLocalizationList(commonDB);
	}

	//Action: GetChartOfAccountList
	@WebMethod(name = "GetChartOfAccountList", parameters = { "CommonDatabase", "Localization" }, isBindable = true, isSideEffecting = false)
	public List<String> getChartOfAccountList(CommonDB commonDB, String localization) {
		return commonHelper.getChartOfAccountList(commonDB, localization);
	}

	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name = "GetCommonDatabaseVersion", entityType = CommonDB.class, parameters = {"DBInstance", "CommonDB"}, isBindable=true, isSideEffecting=true)
	public String getCommonDatabaseVersion(String serverName, String commonDBName) {
		// Both names are required and trimmed before the lookup; otherwise a ParameterNotFound
		// error is thrown.
		if(!StringUtils.isEmpty(serverName) && !StringUtils.isEmpty(commonDBName)){
			CommonDB commonDB = commonDBDao.get(serverName.trim(), commonDBName.trim());
			String version = commonHelper.retrieveCommonDBVersion(commonDB);
			Integer id = commonDB.getId();
			if(SystemGlobalSetting.isOnPremise()){
				// On premise, only the first two dotted parts of the version are kept and joined
				// with no separator; for example "10.0.190" becomes "100".
				String[] verArray = version.split("\\.");
				version = verArray[0] + verArray[1];
			}
			if(!commonDB.getVersion().equals(version)){
				// When the retrieved version differs from the stored one, the entity is reloaded
				// by id and given the new version; no explicit save call is made here.
				CommonDB tmp = commonDBDao.find(CommonDB.class, id);
				tmp.setVersion(version);
			}
			return version;
		}
		else{
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
	}

	@WebInvoke
    @WebMethod(name = "CreateCommonDatabaseAsync", entityType = CommonDB.class, parameters = { "DBName", "DBInstanceID", "SoftwareRepositoryID", "Description" }, isBindable = true, isSideEffecting = true)
	public Integer createCommonDatabase(String dbName, Integer dbInstanceID, Integer ipr, String description) {
		Integer commonDbId = IdGenerator.getIdGenerator().getNextId(CommonDB.class);
		ExecutorTask task = CreateCommonAndRegisterTask.create(commonDbId, dbName, dbInstanceID, ipr, description, null, getSessionUser().getId());
		Integer eventId = EventLogger.logEvent(CommonDB.class, commonDbId, EventLogger.Category.Provisioning, "Create COMMON database.", getSessionUser().getId(), task.getTaskId());
		task.setEventId(eventId);
		TaskManager.INSTANCE.submitExecutorTask(task);

		return task.getTaskId();
	}

	@WebMethod(name = "IsEditableCommonDatabaseName", entityType = CommonDB.class, isBindable = true, isSideEffecting = false)
	public Boolean isEditableCommonDatabaseName() {
	    // Defaults to false: a failed load, for example when the resource is missing, or an absent
	    // property leaves it false.
	    Boolean isEditable = false;
        Properties config = new Properties();
        boolean success = false;
        try {
            config.load(CommonDatabaseService.class.getResourceAsStream("/META-INF/configuration.properties"));
            success = true;
        }
        catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "loading config failed::", e);
        }

        if (success) {
            String property = config.getProperty(COMMONDB_NAME_EDITABLE);
            if (null != property) {
                // After trimming, only "true" in any letter case gives true, so " TRUE " yields
                // true and any other text yields false.
                isEditable = Boolean.parseBoolean(property.trim());
            }
        }
		return isEditable;
	}

	private BaseUser getSessionUser() {
		// Assumes the session's user info object is a BaseUser; the cast fails otherwise.
		return (BaseUser) UserInfoHelper.getUserInfo();
	}
}
