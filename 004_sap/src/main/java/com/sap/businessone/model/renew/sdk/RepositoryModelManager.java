/*
 * Activates and imports information models through the repository API for one tenant's deployment
 * context. importAll creates each model in the repository and stores the resulting repository file
 * on the model. activate later casts that file to an activable object and activates the models in
 * repeated cycles. Both methods publish their results into the context under named parameters.
 * When activation needed more than one cycle, activate also saves the new order through
 * OrderProvider. delete is not supported.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.log.MonitoryLogger;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.context.OrderProvider;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.resource.HANAModelResourceDao;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.IRepositoryInput;
import com.sap.ndb.studio.sdk.repository.RepositoryFactory;
import com.sap.ndb.studio.sdk.repository.capability.IActivable;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepositoryModelManager implements IModelManager {

	private static final Log logger = LogFactory.getLogger(RepositoryModelManager.class);

	private IRepository repos;

	private DeployContext context;

	private IRepositoryInput repositoryInput = null;

	private HANAModelResourceDao resourceDao;
	
	private OrderProvider orderProvider;
	
	/**
	 * Every later call works on the repository chosen from the tenant repository input. The root
	 * folder is refreshed once here, but only when a repository is returned.
	 */
	public RepositoryModelManager(DeployContext context)
			throws AuthorizationException {
		this.context = context;
		this.repositoryInput = context.getTenantRepositoryInput();
		repos = RepositoryFactory.getRepository(repositoryInput);
		this.resourceDao = context.getModelResourceDao();
		this.orderProvider = new OrderProvider(context);
		
		if (repos != null) {
			repos.getRootFolder().refresh(true);
		}
	}

	@Override
	public void delete(List<Model> modelList) throws Throwable {
		throw new UnsupportedOperationException();
	}

	@Override
	public void activate(List<Model> modelList) throws Throwable {
		// A null or empty list does nothing, and no context parameter is set.
		if (modelList != null && modelList.size()!=0) {
			//over-write order by which cycle the model is deployed
			List<Model> deployedList = new ArrayList<Model>();
			
			// Orders from OrderProvider replace each model's order before sorting, so the list
			// starts in the sequence OrderProvider returns, which save below updates.
			for(Model model:modelList){
				model.setOrder(orderProvider.getOrder(model));
			}
			//sort order by the cycle number which is set in the order column
			Collections.sort(modelList);
			
			// sortIndex numbers models in the order they succeed across all cycles. Example: with
			// three models where the second fails in cycle 1 and succeeds in cycle 2, the first
			// and third get 1 and 2 and the second gets 3.
			int sortIndex = 1;
			int executedCycle = 0;
			final int maxTryCnt = 10;
			int toDeployModels = modelList.size();
			int totalModel = modelList.size();
			// There are at most ten passes. A successful model is replaced by null, so each later
			// pass retries only the entries still non-null.
			for (int tryNum = 0; tryNum < maxTryCnt && toDeployModels > 0; tryNum++) {
				logger.info(String.format("The %s activation cycle is triggered to activate %d models for company [%s]", 
						getNumberStr(tryNum + 1), toDeployModels, context.getSchemaName()));
				for (int i = 0; i < modelList.size(); i++) {
					Model model = modelList.get(i);
					if (model != null) {
						IRepositoryFile viewFile = model.getRepositoryFile();
						String objName = viewFile.getName();
						long start = System.currentTimeMillis();
						// Requires importAll to have set the repository file on the model, and the
						// cast assumes that file implements IActivable.
						IStatusMessage statMsg = ((IActivable) viewFile).activate();
						if (statMsg.getStatus() != IStatusMessage.StatusType.ERROR) {
							modelList.set(i, null);
							toDeployModels--;
							model.setOrder(sortIndex);
							deployedList.add(model);
							sortIndex++;
						}else{
							long end = System.currentTimeMillis();
							logger.debug(String.format("activation model [%s] completed in %d ms for company [%s]", objName, end - start, context.getSchemaName()));
						}
					}
				}
				executedCycle++;
				logger.info(String.format("The %s activation cycle activated %d out of %d models for company [%s]", 
						getNumberStr(tryNum + 1), (totalModel-toDeployModels), totalModel, context.getSchemaName()));
			}

			// Any model left here ends the method with a ModelException on the first remaining
			// entry, so only that model's message reaches the monitor log.
			if (toDeployModels > 0) {
				for (Model model : modelList) {
					if (model == null)
						continue;
					try {
						// The message tells a model that uses inactive models apart from a plain
						// failure. A SQLException from this lookup is rethrown wrapped in a
						// ModelException.
						List<Model> inactiveUsingModels = resourceDao.getInactiveUsing(model);
						String errmsg = "";
						if(inactiveUsingModels.size()>0){
							errmsg = String.format("Cannot activate model [%s] which references some retired views: %s; turn on the compatibility mode or remove the dependencies. For more information, see SAP Note 2000521. ",
											model.getFullName(), ContentPackageUtil.format(inactiveUsingModels));							
						}else{
							errmsg = String.format("Fail to activate model [%s/%s]", model.getPackageName(), model.getModelName());
						}							
						context.getMonitorLogger().addOperationLog(context.getSchemaName(), MonitoryLogger.MONITOR_ERROR.CM_ACTIVATE_MODEL_FAILED, errmsg);
						throw new ModelException(errmsg);
					} catch (SQLException e) {
						throw new ModelException(e, e.getMessage());
					}
				}
			}
			// Reached only when every model activated, because any leftover model throws above.
			// More than one cycle means some model failed in the first pass, so the success
			// sequence in deployedList is saved as the new order.
			if(executedCycle>1){
				logger.info(String.format("Model activation took [%d] cycles to complete for package [%s] in company [%s], optimize order.",
						executedCycle, context.getConfig().getPackageId(), context.getSchemaName()));
				orderProvider.save(deployedList);
			}
			context.setContextParam("ACTIVATED_MODEL_LIST", deployedList);
		}
	}

	@Override
	public void importAll(List<Model> modelList) throws Throwable {
		List<Model> importedFiles = new ArrayList<Model>();
		// The caller's list is sorted in place by Model's natural ordering before any model is
		// created.
		Collections.sort(modelList);
		for(Model model:modelList){
			RepositoryModel repoModel = new RepositoryModel(context, repos, model);
			repoModel.create();
			model.setRepositoryFile(repoModel.getRepositoryFile());
			importedFiles.add(model);
		}
		context.setContextParam("IMPORTED_MODEL_LIST", importedFiles);
	}
	
	/**
	 * Convert the int number to its English description, such as 1st, 2nd and 3rd
	 * @param number
	 * @return
	 */
	private String getNumberStr(int number){
		// Example: 2 gives "2nd" and 12 gives "12th"; zero or a negative number gives an empty
		// string.
		if(number==1)
			return "1st";
		if(number==2)
			return "2nd";
		if(number==3)
			return "3rd";
		if(number>3)
			return number+"th";
		return "";
	}

}
