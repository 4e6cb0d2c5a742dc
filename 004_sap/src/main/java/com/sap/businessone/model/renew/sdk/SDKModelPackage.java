/*
 * Manages one modeler package in the repository through an SDK built from either the super or the
 * tenant SDK input of the DeployContext, chosen by a constructor flag that is also passed to the
 * model manager. exists, create and saveOrUpdate act on the package itself. activateAll and
 * cascade delete gather the views of this package and all its sub packages through
 * getChildObjects, wrap each as a Model and hand the list to the model manager. Cascade delete
 * removes views first, then sub packages, then the package itself; a failed package delete is
 * retried once after the context's DAO removes inactive models.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.log.MonitoryLogger;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.ndb.studio.bi.sdk.ISDKInput;
import com.sap.ndb.studio.bi.sdk.SDK;
import com.sap.ndb.studio.bi.sdk.SDKFactory;
import com.sap.ndb.studio.bi.sdk.exception.SDKResourceNotFoundException;
import com.sap.ndb.studio.bi.sdk.resource.ISDKObject;
import com.sap.ndb.studio.bi.sdk.resource.ISDKPackage;
import com.sap.ndb.studio.bi.sdk.resource.ISDKResource;
import com.sap.ndb.studio.modeler.sdk.resource.SDKResourceType;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The SDKModelPackage is responsible for all package management, use
 * it ONLY for modeler package/folder handling
 * </p>
 * 
 */
public class SDKModelPackage
{
	private static final Log logger = LogFactory.getLogger(SDKModelPackage.class);
	/**
	 * Built from the input chosen in the constructor; every lookup, find and delete in this class
	 * goes through it.
	 */
	private SDK sdk;

	private String packageName;
	private ISDKInput sdkInput = null;
	private DeployContext context;
	private IModelManager modelManager;
	private static final MonitoryLogger MONITOR = new MonitoryLogger();

	/**
	 * <p>constructor to initialize this modeler package manager</p>
	 * 
	 * @param context
	 * @param packageName
	 * @param isSuperSDKInput
	 * @throws AuthorizationException
	 * @throws SDKResourceNotFoundException
	 */
	public SDKModelPackage(DeployContext context, String packageName, boolean isSuperSDKInput) throws AuthorizationException, SDKResourceNotFoundException
	{
		this.packageName = packageName;
		this.context = context;
		// Receives the same flag that selects the SDK input below.
		this.modelManager = new SDKModelManager(context,isSuperSDKInput);
		if (isSuperSDKInput) 
		{
			this.sdkInput = context.getSuperSDKInput();
		} 
		else 
		{
			this.sdkInput = context.getTenantSDKInput();
		}
		this.sdk = SDKFactory.getSDK(this.sdkInput);
		
		// refresh the repository root folder
		try
		{
			// Any failure while refreshing is caught as Throwable and only logged, so construction
			// still succeeds; a null repository skips the refresh.
			IRepository repos = sdk.getRepository();
			if(repos != null)
			{
				repos.getRootFolder().refresh(true);
			}
		}
		catch(Throwable t)
		{
			logger.error("Get repository failed", t);
		}
		
	}
	/**
	 * check if package exists
	 * @return
	 */
	public boolean exists()
	{
		try
		{
			// The lookup passes false, and only SDKResourceNotFoundException is read as absence;
			// any other exception propagates to the caller.
			sdk.getModelerPackage(packageName, false);
			return true;
		} 
		catch (SDKResourceNotFoundException e)
		{
			return false;
		}
	}
	
	
	/**
	 * create Model Package
	 * 
	 * @param desc
	 */
	public void create(String desc) throws SDKResourceNotFoundException
	{
		// Unlike exists, the lookup passes true before create is called. An ERROR status is logged
		// and thrown as ModelException; a WARNING status is accepted and logged as success.
		ISDKPackage sdkPackage = sdk.getModelerPackage(this.packageName, true);
		sdkPackage.setDescription(desc);
		
		IStatusMessage message = sdkPackage.create();
		if (message.getStatus() == IStatusMessage.StatusType.ERROR) 
		{
			logger.error(String.format("Create package [%s] failed due to [%s]", packageName, message.getMessage()));
			throw new ModelException(message.getMessage());
		}
		logger.info(String.format("Package [%s] created with description [%s]", packageName, desc));
	}
	
	/**
	 * create or update Model Package
	 * 
	 * @param desc
	 */
	public void saveOrUpdate(String desc) throws SDKResourceNotFoundException
	{
		// Existence is checked first and the package is then fetched again, so an update costs two
		// lookups.
		if(exists())
		{
			ISDKPackage sdkPackage = sdk.getModelerPackage(this.packageName, false);
			sdkPackage.setDescription(desc);
			
			IStatusMessage message = sdkPackage.update();
			if (message.getStatus() == IStatusMessage.StatusType.ERROR)
			{
				logger.error(String.format("Update package [%s] failed due to [%s]", packageName, message.getMessage()));
				throw new ModelException(message.getMessage());
			}
			logger.info(String.format("Package [%s] updated with description [%s]", packageName, desc));
		}
		else
		{
			create(desc);
		}
	}
	/**
	 * <p>delete the model package from workspace</p>
	 * 
	 * @param isCascade
	 * @throws Throwable
	 */
	public void delete(boolean isCascade) throws Throwable
	{
		// Order matters: views go before sub packages, and sub packages before this package, so
		// the final non-cascade delete runs only after its contents have been cleared.
		if (isCascade)
		{
			logger.info(String.format("Cascade delete package [%s] begin", packageName));
			deleteChildObjects();
			deleteChildPackages();
			delete(false);
			logger.info(String.format("Cascade delete package [%s] end", packageName));
		} 
		else 
		{
			logger.info("delete() begin: " + packageName);
			ISDKPackage sdkPackage = sdk.getModelerPackage(packageName, false);
			IStatusMessage statMsg = sdkPackage.delete();
			if (statMsg.getStatus() == IStatusMessage.StatusType.ERROR)
			{
				// clean up inactive models and retry once
				logger.warn(String.format("First time to delete package [%s] failed with reason [%s], scan inactive objects to clean up and retry...", sdkPackage,statMsg.getMessage()));
				// Removes inactive models recorded for this package name, then retries the delete
				// exactly once; a second ERROR is written to the monitor log under the schema name
				// and thrown.
				context.getModelResourceDao().deleteInActiveModels(this.packageName);
				statMsg = sdkPackage.delete();
				if (statMsg.getStatus() == IStatusMessage.StatusType.ERROR) 
				{
					String errmsg = String.format("Delete Package [%s] Failed due to [%s]", packageName,statMsg.getMessage());
					MONITOR.addOperationLog(context.getSchemaName(),MonitoryLogger.MONITOR_ERROR.CM_DEL_MODEL_FAILED, errmsg);
					throw new ModelException(errmsg);
				}
				else
				{
					logger.info(String.format("Package [%s] has been deleted", packageName));
				}
			}
			else
			{
				logger.info(String.format("Package [%s] has been deleted", packageName));
			}

		}
	}
	/**
	 * activate all views under this package
	 * 
	 */
	public void activateAll() throws Throwable
	{
		// Each Model takes its package from the SDK object rather than this.packageName, so views
		// found in sub packages keep their own package names.
		List<Model> modelList = new ArrayList<Model>();
		List<ISDKObject> viewObjects = getChildObjects(true);
		for (ISDKObject viewObject : viewObjects)
		{
			String packageName = viewObject.getPackage();
			String viewName = viewObject.getName();
			ModelType viewType = ModelType.valueOf(viewObject.getResourceType());
			Model model = new Model(context.getSchemaName(), packageName, viewName, viewType);
			model.setInnerSDKObject(viewObject);
			modelList.add(model);
		}
		modelManager.activate(modelList);
		
	}
	
	
	//*********************************************************************//
	   //////////////////////////////////////////////////////////////////////
	  //////////////////////Private Member Functions////////////////////////
	 //////////////////////////////////////////////////////////////////////
    //*********************************************************************//
	private void deleteChildPackages() throws SQLException
	{
		// Sub packages are deleted in repeated passes so that a delete that fails in one pass can
		// be tried again once other packages are gone. Deleted entries are set to null so later
		// passes skip them. Example: list [a.b, a.b.c]; if a.b fails twice in pass 1 while a.b.c
		// succeeds, pass 2 tries a.b again.
		List<ISDKPackage> packageList = getChildPackages();
		// clean up the packages in the packageList
		// going through the list up to 4 times to resolve
		// the dependencies between packages
		int maxCycle = 5;
		int toDeleteCount = packageList.size();
		// The cycle runs 1 to 4 because of the strict less-than 5, and the loop stops early once
		// toDeleteCount reaches zero.
		for (int cycle = 1; cycle < maxCycle && toDeleteCount > 0; cycle++) 
		{
			for (int i = 0; i < packageList.size(); i++) 
			{
				ISDKPackage subPackage = packageList.get(i);
				if (subPackage != null) 
				{
					String subPackageName = subPackage.getName();
					IStatusMessage statMsg = subPackage.delete();
					if (statMsg.getStatus() == IStatusMessage.StatusType.ERROR) 
					{
						logger.debug(String.format("Delete package [%s] failed with reason [%s], scan inactive objects to clean up and retry...", subPackageName, statMsg.getMessage()));
						context.getModelResourceDao().deleteInActiveModels(subPackageName);
						statMsg = subPackage.delete();
						// After the retry, only OK or WARNING counts as deleted; on the first
						// attempt, any status other than ERROR counts.
						if ((statMsg.getStatus() == IStatusMessage.StatusType.OK) || (statMsg.getStatus() == IStatusMessage.StatusType.WARNING)) 
						{
							toDeleteCount--;
							packageList.set(i, null);
							logger.info(String.format("Package [%s] has been deleted", subPackageName));
						}
					} 
					else 
					{
						toDeleteCount--;
						packageList.set(i, null);
						logger.info(String.format("Package [%s] has been deleted", subPackageName));
					}
				}
			}
		}
		
		// Entries that are still non-null are the packages that failed; their names are joined
		// with a trailing comma, for example "[a.b,]".
		if(toDeleteCount > 0)
		{
			StringBuffer sb = new StringBuffer("[");
			for(ISDKPackage subPackage : packageList)
			{
				if(subPackage != null)
				{
					sb.append(subPackage.getName());
					sb.append(",");
				}
			}
			sb.append("]");
			throw new ModelException(String.format("Failed to delete model packages [%s] for company [%s].", sb.toString(), context.getSchemaName()));
		}
	}
	
	private void deleteChildObjects() throws Throwable
	{
		// Builds the same Model list as activateAll but passes it to the manager's delete.
		List<Model> modelList = new ArrayList<Model>();
		List<ISDKObject> viewObjects = getChildObjects(true);
		for (ISDKObject viewObject : viewObjects)
		{
			String packageName = viewObject.getPackage();
			String viewName = viewObject.getName();
			ModelType viewType = ModelType.valueOf(viewObject.getResourceType());
			Model model = new Model(context.getSchemaName(), packageName, viewName, viewType);
			model.setInnerSDKObject(viewObject);
			modelList.add(model);
		}
		modelManager.delete(modelList);
	}
	
	
	/**
	 * <p>retrieve the packages under the model package</p> 
	 *
	 * @return
	 */
	private List<ISDKPackage> getChildPackages() 
	{
		List<ISDKPackage> subPackageList = new ArrayList<ISDKPackage>();
		// find the packages by name and keep only the sub packages
		ArrayList<SDKResourceType> resTypes = new ArrayList<SDKResourceType>();
		resTypes.add(SDKResourceType.Package);
		// The find results are filtered with isSubPackage, so only names beginning with this
		// package name plus a dot are kept; the package itself is excluded.
		List<ISDKResource> resources = sdk.find(resTypes, packageName);

		for (ISDKResource res : resources) 
		{
			if (res instanceof ISDKPackage)
			{
				ISDKPackage resPack = (ISDKPackage) res;
				String subPackage = resPack.getName();
				logger.debug(String.format("Package [%s] has been found", resPack.getName()));
				if (isSubPackage(subPackage)) 
				{
					subPackageList.add(resPack);
				}
			}
		}
		
		return subPackageList;
	}
	
	/**
	 * 
	 * <p>retrieve the object list under the package with option of cascade</p> 
	 *
	 * @return
	 */
	private List<ISDKObject> getChildObjects(boolean isCascade) throws SDKResourceNotFoundException
	{
		if(isCascade)
		{
			List<ISDKObject> modelList = new ArrayList<ISDKObject>();
			// collect the objects of this package and all its sub packages
			ArrayList<SDKResourceType> resTypes = new ArrayList<SDKResourceType>();
			resTypes.add(SDKResourceType.Package);
			List<ISDKResource> resources = sdk.find(resTypes, packageName);
	
			for (ISDKResource res : resources) 
			{
				if (res instanceof ISDKPackage)
				{
					ISDKPackage resPack = (ISDKPackage) res;
					String subPackage = res.getName();
					
					// Unlike getChildPackages, the package itself is also included here, so its
					// own views are collected together with those of every sub package.
					if(subPackage.equals(this.packageName) || isSubPackage(subPackage))
					{
						List<ISDKObject> models = resPack.getChildObjects();
						modelList.addAll(models);
					}
				}
			}
		
			return modelList;
		}
		else
		{
			// The non-cascade path returns only the direct children of this package and throws if
			// the package is not found.
			ISDKPackage sdkPackage = sdk.getModelerPackage(packageName, false);
			return sdkPackage.getChildObjects();
		}
	}
	
	/**
	 * 
	 * <p>check if the given package is a sub package of this package</p> 
	 *
	 * @param subPackage
	 * @return
	 */
	private boolean isSubPackage(String subPackage) 
	{
		// Requires the dot after the prefix. Example with packageName "sap.c1": "sap.c1.sales" is
		// true, "sap.c10" is false, and "sap.c1" is false.
		return !subPackage.equals(packageName)&& subPackage.indexOf(packageName + ".") == 0;
	}

}
