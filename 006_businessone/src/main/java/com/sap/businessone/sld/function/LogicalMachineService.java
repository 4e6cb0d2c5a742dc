/*
 * Validates a request to install the SBO client on a logical machine and schedules it as an
 * asynchronous DeploySBOClientRootTask. Both the target machine and the chosen license server must
 * have status Online. The task gets the machine id, installer path, destination, license server
 * name and port, and client bitness as string properties. An event is logged and linked to the
 * task before submission, and the id of the task entity is returned.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.DeploySBOClientRootTask;
import com.sap.businessone.sld.uiadapter.binding.SBOClientDeployParam;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("LogicalMachineService")
public class LogicalMachineService{

    private final Logger logger=LoggerFactory.getLogger(LogicalMachineService.class);
	
	public Integer deploySBOClientAsync(LogicalMachine lm, String path, SBOClientDeployParam param, int bitness){
		if(lm==null || path==null || path.isEmpty()){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// A machine whose status is not Online gives error 1111, with its host name as the message
		// argument.
		if(!"Online".equals(lm.getStatus())){
			throw new ODataServiceException(1111, new Object[]{lm.getHostname()});
		}
		// The force-update flag must be set (error 1117 otherwise), though it is not put into the
		// task parameters below.
		if(param.getForceUpdate()==null){
            throw new ODataServiceException(1117);
        }
        if(param.getDestPath()==null){
            throw new ODataServiceException(1118);
        }
        Integer lsId = param.getLicenseServer().getId();
        if(lsId==null){
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // The server is reloaded by id through the current entity manager, so its status, name and
        // port come from stored data. An unknown id gives error 1000 and a status other than
        // Online gives error 1008.
        LicenseServer ls = JPASession.currentEntityManager().find(LicenseServer.class, lsId);
        if(ls==null){
            throw  new ODataServiceException(1000);
        }
        if(!"Online".equals(ls.getStatus())){
            throw new ODataServiceException(1008);
        }
        logger.info("install SBOClient from "+path+" on machine "+lm.getHostname());
		Map<String, String> params = new HashMap<>();
        params.put("MachineID", String.valueOf(lm.getId()));
        params.put("InstallerPath", path);
        params.put("DestPath", param.getDestPath());
        params.put("LicenseServerName", ls.getName());
        params.put("LicenseServerPort", String.valueOf(ls.getPort()));
        params.put("ClientBitness", String.valueOf(bitness));
         
        BaseUser user = (BaseUser) UserInfoHelper.getUserInfo();
        ExecutorTask exeTask = ExecutorTask.newInstance(DeploySBOClientRootTask.class.getName(), params, user.getId());
        // The event is created before submission so that its id can be set on the task first.
        Integer eventId = EventLogger.logEvent(LogicalMachine.class, lm.getId(), EventLogger.Category.DeploySBOClient, "Deploy SBO Client", user.getId(), exeTask.getTaskId());
        exeTask.setEventId(eventId);
        TaskManager.INSTANCE.submitExecutorTask(exeTask);
        return exeTask.getTaskEntity().getId();
	}

}
