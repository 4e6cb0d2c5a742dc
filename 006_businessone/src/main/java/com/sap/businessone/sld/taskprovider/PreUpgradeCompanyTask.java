/*
 * Creates one persisted remote Task entity that runs PreUpgradeCompanyDB for a company database
 * and wraps its id as a leaf executor task. Before building, it may add DBServerInstanceID and
 * AffinityGroupID to the incoming property map, so the builder sees them.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.PreUpgradeCompanyDB;

import java.util.Map;

import javax.persistence.EntityManager;

public class PreUpgradeCompanyTask  extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		// The value stays -1 when CompanyDBID is absent, and that value becomes the resource id.
		int companyDBID = -1;
		if(taskProperties.get("CompanyDBID")!=null){
			companyDBID = Integer.parseInt(taskProperties.get("CompanyDBID"));
			
			Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
			// Boolean.valueOf is never null, so this branch runs only for IsDuplicate equal to
			// "true" in any case. A duplicate needs a positive DBServerInstanceID from the caller,
			// or error 8104 is thrown; for example, "0" fails.
			if(null != isDuplicate && isDuplicate){//For duplicate tenant
				if(null == taskProperties.get("DBServerInstanceID")
						||Integer.valueOf(taskProperties.get("DBServerInstanceID")).intValue()<=0){
					throw new ODataServiceException(8104);
				}
			}else{
				// For other companies, the instance and affinity group come from the stored
				// company row, and an unknown id adds nothing. The caller's map is changed in
				// place.
				CompanyDB company = em.find(CompanyDB.class, companyDBID);
				if(company!=null){
					taskProperties.put("DBServerInstanceID", company.getDbSvrInstance().getId().toString());
					if(company.getDbSvrInstance().getLogicalMachine()!=null&&company.getDbSvrInstance().getLogicalMachine().getAffinityGroup()!=null){
						taskProperties.put("AffinityGroupID", company.getDbSvrInstance().getLogicalMachine().getAffinityGroup().getId().toString());
					}
				}
			}
		}
		Task preUpgreadeCompany = new TaskEntityBuilder(em,
				"PreupgradeCompany", taskProperties, userId)
				.description("Pre-Upgrade Company DB")
				.taskOperationName(PreUpgradeCompanyDB.class.getName()).build();
		preUpgreadeCompany.setResourceType("CompanyDB");
		preUpgreadeCompany.setResourceID(companyDBID);
		preUpgreadeCompany.setFailMode("FailAll");
		preUpgreadeCompany.setExecuteType("RemoteOperationType");
		preUpgreadeCompany.setRemote(true);
		em.persist(preUpgreadeCompany);
		return new LeafExecutorTask(preUpgreadeCompany.getId());
	}

}
