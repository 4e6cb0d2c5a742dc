/*
 * Imports, activates and deletes information models through the modeler SDK for one company's
 * deployment context. importAll loads each model's XML into a new SDK object, creates it and keeps
 * the object on the model. activate then activates those objects in up to ten cycles and, when
 * more than one cycle was needed, saves the success sequence through OrderProvider as the order
 * for later runs. delete removes models in reverse of their stored order, also retrying in cycles.
 * If models are left, it uses summarizeError to find the views that use them and log a message per
 * model to the monitor before failing. Results are published as named context parameters.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.log.MonitoryLogger;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.context.OrderProvider;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.resource.HANAModelResourceDao;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.ndb.studio.bi.sdk.ISDKInput;
import com.sap.ndb.studio.bi.sdk.SDK;
import com.sap.ndb.studio.bi.sdk.SDKFactory;
import com.sap.ndb.studio.bi.sdk.exception.SDKResourceNotFoundException;
import com.sap.ndb.studio.bi.sdk.resource.ISDKObject;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidInputException;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDKModelManager implements IModelManager {

	private static final Log logger = LogFactory.getLogger(SDKModelManager.class);

	private SDK sdk;

	private DeployContext context;

	private ISDKInput sdkInput = null;

	private HANAModelResourceDao resourceDao;
	
	private B1ModelMetaDao b1MetaDao;
	
	private OrderProvider orderProvider;
	
	/**
	 * One monitor logger is shared by every instance, and this class writes to it instead of to
	 * the context's monitor logger.
	 */
	private static final MonitoryLogger MONITOR = new MonitoryLogger();
	
	public SDKModelManager(DeployContext context)
			throws AuthorizationException {
		this(context,false);		
	}
	
	/**
	 * isSuperSDKInput selects the super input instead of the tenant input, and every SDK call of
	 * this instance then runs with that input.
	 */
	public SDKModelManager(DeployContext context, boolean isSuperSDKInput)
			throws AuthorizationException {
		this.context = context;
		if(isSuperSDKInput){
			this.sdkInput = context.getSuperSDKInput();
		}else{
			this.sdkInput = context.getTenantSDKInput();
		}
		sdk = SDKFactory.getSDK(sdkInput);
		this.resourceDao = context.getModelResourceDao();
		this.b1MetaDao = context.getB1ModelMetaDao();
		this.orderProvider = new OrderProvider(context);
		
		// A failure while getting or refreshing the repository is only logged, so construction
		// still succeeds and later SDK calls meet any problem.
		try {			
			IRepository repos = sdk.getRepository();
			if (repos != null) {
				repos.getRootFolder().refresh(true);
			}
		} catch (Throwable t) {
			logger.error("Get repository failed", t);
		}
	}

	/**
	 * @see		summarizeError
	 */
	@Override
	public void delete(List<Model> modelList) {
		// A null or empty list returns at once.
		if (modelList != null && modelList.size() !=0) {	
			//get models' order first
			for(Model model:modelList){
				model.setOrder(orderProvider.getOrder(model));
			}
			//sort the order by the cycle number which is set in the order column
			Collections.sort(modelList);
			
			final int maxTryCnt = 10;
			int toDelModelCnt = modelList.size();
			int totalModel = modelList.size();
			// There are up to ten passes. Each pass walks the sorted list from end to start, so
			// models later in the stored order are deleted before earlier ones; deleted entries
			// become null and later passes skip them.
			for (int tryNum = 0; tryNum < maxTryCnt && toDelModelCnt > 0; tryNum++) {	
				//backward delete
				logger.info(String.format("The [%s] remove cycle is triggered to delete [%d] models for company [%s]",getNumberStr(tryNum + 1), toDelModelCnt, context.getSchemaName()));
				for (int i=modelList.size()-1;i>=0;i--) {
					Model model = modelList.get(i);
					if (model != null) {
						ISDKObject sdkObject = model.getInnerSDKObject();
						// A model without an SDK object is looked up by type, name and package. If
						// the SDK reports no such resource, the model counts as already deleted.
						if(sdkObject==null){
							//load the model again from HANA if the Model object is retrieved from the DAO and the SDK object is not created
							try {
								sdkObject = getSDKObject(model);
							} catch (SDKResourceNotFoundException e) {
								logger.warn(String.format("No SDKObject exists in HANA for model [%s] in delete scope", model.getFullName()));
								//consider the model is deleted already
								toDelModelCnt--;
								modelList.set(i, null);
								continue;
							}
						}
						
						String objName = sdkObject.getName();
						long start = System.currentTimeMillis();
						// On failure the model stays in the list for the next pass, and only the
						// time spent is logged at debug level.
						IStatusMessage statMsg = sdkObject.delete();
						if (statMsg.getStatus() != IStatusMessage.StatusType.ERROR) {
							modelList.set(i, null);
							toDelModelCnt--;
						}else{
							long end = System.currentTimeMillis();
							logger.debug(String.format("Delete model [%s] completed in %d ms for company [%s]", objName, end - start, context.getSchemaName()));
						}
					}
				}
				logger.info(String.format("The [%s] remove cycle removed %d out of %d models for company [%s]", getNumberStr(tryNum + 1), (totalModel-toDelModelCnt), totalModel, context.getSchemaName()));
			}

			// Reached after ten passes with models left. summarizeError writes messages for them
			// to the monitor, then a ModelException always ends the deploy, wrapping the
			// SQLException if the lookup itself failed.
			if (toDelModelCnt > 0) {
				//search the Where-Used relationship to put right error message to user
				try {
					summarizeError(modelList);
				} catch (SQLException e) {
					throw new ModelException(e);
				}
				//if any model cannot be deleted, then throw ModelException to end the deploy
				throw new ModelException(String.format("Failed to delete models for company [%s].", context.getSchemaName()));
			}
		}
	}

	@Override
	public void activate(List<Model> modelList) throws IOException,
			InvalidInputException {
		
		// A null or empty list returns at once without setting the context parameter.
		if (modelList != null && modelList.size()!=0) {
			//over-write order by which cycle the model is deployed
			List<Model> deployedList = new ArrayList<Model>();
			
			// Orders from OrderProvider replace each model's order, then the list is sorted in
			// place by that order.
			for(Model model:modelList){
				model.setOrder(orderProvider.getOrder(model));
			}
			//sort order by the cycle number which is set in the order column
			Collections.sort(modelList);
			
			// sortIndex counts successes across cycles. Example: with four models where only the
			// third fails in cycle 1, the others get 1, 2 and 3 and the third gets 4 in cycle 2.
			int sortIndex = 1;
			int executedCycle = 0;
			final int maxTryCnt = 10;
			int toDeployModels = modelList.size();
			int totalModel = modelList.size();
			for (int tryNum = 0; tryNum < maxTryCnt && toDeployModels > 0; tryNum++) {
				logger.info(String.format("The [%s] activation cycle is triggered to activate [%d] models for company [%s]", 
						getNumberStr(tryNum + 1), toDeployModels, context.getSchemaName()));
				for (int i = 0; i < modelList.size(); i++) {
					Model model = modelList.get(i);
					if (model != null) {
						// Expects importAll to have set the SDK object on every model; unlike
						// delete, no lookup is done here.
						ISDKObject sdkObject = model.getInnerSDKObject();
						String objName = sdkObject.getName();
						
						long start = System.currentTimeMillis();
						IStatusMessage statMsg = sdkObject.activate();
						// A failed activation stays in place for the next cycle without a log
						// line; only successes log their time.
						if (statMsg.getStatus() != IStatusMessage.StatusType.ERROR) {
							modelList.set(i, null);
							toDeployModels--;
							model.setOrder(sortIndex);
							deployedList.add(model);
							sortIndex++;
							long end = System.currentTimeMillis();
							logger.info(String.format("activation model [%s] completed in [%d] ms for company [%s]", objName, end - start, context.getSchemaName()));
						}
					}
				}
				executedCycle++;
				logger.info(String.format("The [%s] activation cycle activated [%d] out of [%d] models for company [%s]", 
						getNumberStr(tryNum + 1), (totalModel-toDeployModels), totalModel, context.getSchemaName()));
			}
			// Throws on the first model still left, so the monitor gets one message. That message
			// names the inactive models it uses when resourceDao finds any.
			if (toDeployModels > 0) {
				for (Model model : modelList) {
					if (model == null)
						continue;
					try {
						List<Model> inactiveUsingModels = resourceDao.getInactiveUsing(model);
						String errmsg = "";
						if(inactiveUsingModels.size()>0){
							errmsg = String.format("Cannot activate model [%s] which references some retired views: %s ; turn on the compatibility mode or remove the dependencies. For more information, see SAP Note 2000521",
									model.getFullName(), ContentPackageUtil.format(inactiveUsingModels));							
						}else{
							errmsg = String.format("Fail to activate model [%s]", model.getFullName());
						}							
						MONITOR.addOperationLog(context.getSchemaName(), MonitoryLogger.MONITOR_ERROR.CM_ACTIVATE_MODEL_FAILED, errmsg);
						throw new ModelException(errmsg);
					} catch (SQLException e) {
						throw new ModelException(e, e.getMessage());
					}
				}
			}else{//save the new order if the models were not all deployed in the same cycle
				// executedCycle is 1 when every model activated in the first pass, and then the
				// stored order is kept unchanged.
				if(executedCycle>1){
					//deployedList holds the models in deploy sequence, which is stored in the order field
					logger.info(String.format("Model activation took [%d] cycles to complete for package [%s] in company [%s], optimize order.", 
							executedCycle, context.getConfig().getPackageId(), context.getSchemaName()));
					orderProvider.save(deployedList);
				}
			}
			// Reached only when all models activated, since the failure branch always throws.
			context.setContextParam("ACTIVATED_MODEL_LIST", deployedList);
		}
	}

	@Override
	public void importAll(List<Model> modelList) throws SDKResourceNotFoundException, IOException {
		List<Model> importedFiles = new ArrayList<Model>();
		// Models are handled in list order without sorting. The first load or create failure
		// throws, leaving earlier models created and the context parameter unset.
		for (Model model : modelList) {
			ISDKObject sdkObj = sdk.getModelerObject(model.getModelType().getSDKResourceType(), model.getModelName(), model.getPackageName(), true);
			// The XML string is encoded as UTF-8 before loading.
			IStatusMessage message = sdkObj.loadFromXML(new ByteArrayInputStream(model.getXmlStr().getBytes("UTF8")));
			if (message.getStatus() != IStatusMessage.StatusType.ERROR) {
				IStatusMessage status = sdkObj.create();
				if (status.getStatus() == IStatusMessage.StatusType.ERROR) {
					logger.error(String.format("Failed to create model [%s] in package [%s]", model.getModelName(), model.getPackageName()));
					throw new ModelException(status.getMessage());
				}
				model.setInnerSDKObject(sdkObj);
				importedFiles.add(model);
			} else {
				logger.error(String.format("Failed to create model [%s] in package [%s]", model.getModelName(), model.getPackageName()));
				throw new ModelException(message.getMessage());
			}
		}
		context.setContextParam("IMPORTED_SDK_MODEL_LIST", importedFiles);
	}
	
	/**
	 * Same lookup as importAll but with the last flag false. delete relies on the declared
	 * SDKResourceNotFoundException to treat a model as already gone.
	 */
	private ISDKObject getSDKObject(Model model) throws SDKResourceNotFoundException{
		return sdk.getModelerObject(model.getModelType().getSDKResourceType(), model.getModelName(), model.getPackageName(), false);
	}

	/**
	 * Convert the int number to its English description, such as 1st, 2nd and 3rd
	 * @param number
	 * @return
	 */
	private String getNumberStr(int number){
		// Example: 1 gives "1st" and 11 gives "11th"; values below 1 give an empty string.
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
	
	/**
	 * Get the models whose package is outside the company's root package.
	 * @param models
	 * @return
	 */
	private List<Model> getIllegalReferences(List<Model> models){
		// Because contains is used, a package holding the root name anywhere, not only as a
		// prefix, counts as inside.
		String namespace = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
		List<Model> illegalModels = new ArrayList<Model>();
		for(Model model:models){
			if(!model.getPackageName().contains(namespace)){
				illegalModels.add(model);
			}
		}
		return illegalModels;
	}

	private void summarizeError(List<Model> models) throws SQLException{
		// Dependents found in this list are not counted as customized; only the rest are. A
		// SQLException here propagates to delete.
		List<Model> sapModels = b1MetaDao.getModelsInB1("1");
		for (Model model : models) {
			if (model == null)
				continue;
			try {
				//check whether any model cannot be deleted because it is referenced by customizing model views
				List<Model> dependedViews = resourceDao.getWhereUsed(model);
				String errmsg = "";
				// With no dependents, the failure is logged to the monitor with advice to delete
				// manually, and the next model is checked.
				if (dependedViews.size() == 0) {
					errmsg = String.format("Fail to delete model [%s], please try it in HANA manually.",model.getFullName());
					MONITOR.addOperationLog(context.getSchemaName(), MonitoryLogger.MONITOR_ERROR.CM_DEL_MODEL_FAILED,errmsg);
					continue;
				} else {
					logger.warn(String.format("Can not remove view [%s] which is referenced by views [%s]", model.getFullName(), dependedViews));
				}
				
				List<Model> customizedViews = new ArrayList<Model>();
				for (Model customizedView : dependedViews) {
					// contains relies on Model's equals to match a dependent against the list.
					if(!sapModels.contains(customizedView)){
						customizedViews.add(customizedView);
					}
				}
				
				// If every dependent is in that list, only the warning above is logged, and no
				// monitor entry is written for this model.
				if (customizedViews.size() > 0) {
					List<Model> illegalModels = getIllegalReferences(customizedViews);
					// When any customized dependent lies outside the company root package, the
					// message names that root; otherwise it suggests compatibility mode. Both
					// messages list all dependents, not only the customized ones.
					if(illegalModels.size()>0){
						errmsg = String.format("Cannot remove view [%s] which is referenced by customized views %s outside SAP namespace [%s], remove the dependencies first. For more information, see SAP Note 2000521.",
											model.getFullName(), ContentPackageUtil.format(dependedViews), ContentPackageUtil.getCmpRootPkgName(context.getSchemaName()));
					}else{
						errmsg = String.format("Cannot remove view [%s] which is referenced by customized views %s ; turn on the compatibility mode or remove the dependencies. For more information, see SAP Note 2000521",
											model.getFullName(), ContentPackageUtil.format(dependedViews));												
					}					
					MONITOR.addOperationLog(context.getSchemaName(), MonitoryLogger.MONITOR_ERROR.CM_DEL_MODEL_FAILED, errmsg);
				}
			} catch (SQLException e) {
				throw new ModelException(e, e.getMessage());
			}
		}
	}
}
