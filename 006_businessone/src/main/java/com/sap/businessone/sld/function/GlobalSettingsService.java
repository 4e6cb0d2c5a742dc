/*
 * Spring service publishing global settings as OData functions, backed by SettingsDaoImpl. Reads
 * return DAO entities or a GlobalSettingParam copy, writes go through the DAO, and a query
 * interceptor limits what callers without a user can see. Writing a single setting also pushes
 * selected values into live state: agent heartbeats on all known workstations and GenericCommand's
 * static timeouts.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.model.GlobalSetting;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.uiadapter.GlobalSettingParam;

import java.util.List;

import org.core4j.Predicate1;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("GlobalSettingsService")
public final class GlobalSettingsService {
	@Autowired
	private AuthenticationService authService;
	@Autowired
	private SettingsDaoImpl settingsDao;


    /**
     * Returns null for an unknown name; otherwise a new parameter object filled from the setting's
     * fields.
     */
    public GlobalSettingParam getGlobalSetting(String parameter) {
        GlobalSetting setting = settingsDao.getGlobalSetting(parameter);
        if(null == setting)
            return null;
        GlobalSettingParam param = new GlobalSettingParam();
        param.setName(setting.getName());
        param.setDisplayedName(setting.getDisplayedName());
        param.setDescription(setting.getDescription());
        param.setValue(setting.getValue());
        param.setType(setting.getType());
        param.setDescription(setting.getDescription());
        return param;

    }

    public void setSettingsDao(SettingsDaoImpl settingsDao) {
        this.settingsDao = settingsDao;
    }

	@WebMethod(name = "GetGlobalSettings", parameters = { "Parameter" }, isBindable = false, isSideEffecting = false)
	public List<GlobalSetting> getGlobalSettings(final String parameter) {
		return settingsDao.getGlobalSettings(parameter);
	}

	/**
	 * Unlike getGlobalSetting, an unknown name yields an empty string rather than null.
	 */
	@WebMethod(name = "GetGlobalSettingValue", parameters = { "Parameter" }, isBindable = false, isSideEffecting = false)
	public String getGlobalSettingValue(final String parameter) {
	    final GlobalSetting setting = settingsDao.getGlobalSetting(parameter);
	    return setting == null ? "" : setting.getValue();
	}

	/**
	 * Applied to each setting on queries: with no current user only
	 * Global.EnableSecurityCodeAuthentication passes, while any logged-in user sees all settings.
	 */
	@QueryInterceptor(GlobalSetting.class)
	public Predicate1<GlobalSetting> filterGlobalSetting() {
	    return new Predicate1<GlobalSetting>() {

	        @Override
	        public boolean apply(GlobalSetting instance) {
	            User user = authService.getCurrentUser();
	            if (user == null && !"Global.EnableSecurityCodeAuthentication".toString().equals(instance.getName())) {
	                 return false;
	            } else {
	                return true;
	            }
	        }
	    };
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "SetGlobalSettings", parameters = { "Parameters" }, isBindable = false, isSideEffecting = true)
	public void setGlobalSettings(List<GlobalSettingParam> params) {
		settingsDao.setGlobalSettings(params);
	}

	/**
	 * Returns false and applies nothing to live state when the DAO reports the write failed.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "SetGlobalSetting", parameters = { "Name", "Value" }, isBindable = false, isSideEffecting = false)
	public boolean setGlobalSetting(final String name, final String value) {
	    if (!settingsDao.setGlobalSetting(name, value)) {
	        return false;
	    }

	    // Matches on the text after the first dot, e.g. CentralDeployment.SLDAgentOperationTimeout
	    // selects SLDAgentOperationTimeout; a name without a dot is matched whole, since indexOf
	    // gives -1 and the substring starts at 0. Other names are only stored.
	    switch (name.substring(name.indexOf('.') + 1)) {
	    case "SLDAgentHeartbeatTimeout":
	        // The value is parsed as an integer and applied to every workstation known at this
	        // moment.
	        WorkstationManager.INSTANCE.retrieveWorkstations().forEach(station -> station.setHeartbeat(Integer.parseInt(value)));
	        break;
	    // The value is taken as minutes and updates both GenericCommand timeouts for all later
	    // commands.
	    case "SLDAgentOperationTimeout":
	        // Set global timeout
	        GenericCommand.setDefaultCommandTimeout(Integer.parseInt(value));
	        break;
	    }

	    return true;
	}
}
