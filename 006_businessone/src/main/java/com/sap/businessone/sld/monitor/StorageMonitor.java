/*
 * Checks whether seven kinds of storage entity are reachable by testing that their stored path
 * exists. There are two web methods, each taking a storage type name plus either a path or an ID.
 * The path variant looks up the matching row's ID with a JPQL query and passes it to the ID
 * variant. The ID variant loads the entities and runs each one through the inherited
 * updateMonitoringStatus, and checkMonitoringStatus is the override that does the check for one
 * entity. The mapping from kind to entity is written out separately in getStorageId, getPath,
 * getStorageComponentType and getEntity, so a new storage kind needs a branch in all four.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.constants.StorageType;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.model.ImplementationRepository;
import com.sap.businessone.sld.model.SharedFolder;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("StorageMonitor")
public class StorageMonitor extends AbstractMonitor {

	/**
	 * Message codes for this monitor. 12400 is also thrown for an unknown storage type name, 12401
	 * is merged after a successful check, and 12402 is both merged for a missing path and thrown
	 * when an entity has no path at all.
	 */
	@Override
	protected Integer getMessageCode4HasError() {
		return new Integer(12400);
	}

	@Override
	protected Integer getMessageCode4Available() {
		return new Integer(12401);
	};
	
	@Override
	protected Integer getMessageCode4NotReachableWithMessage() {
		return new Integer(12402);
	};
	
	
	/**
	 * Builds the status for one entity: it resolves the path, tests that the path exists, and
	 * merges AVAILABLE with the entity's kind label only if that test recorded nothing. An entity
	 * of a kind that getPath does not know has a null path, so it throws 12402 instead of
	 * returning a status.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if(entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);	
		}
		
		String path = getPath(entity);
		
		if(path == null) {
			throw new ODataServiceException(12402);
		}
			
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		// getId must not return null here, because intValue is called on it.
		statusParam.setId(entity.getId().intValue());
				
		statusParam = checkPath(path, statusParam);
		// A null or empty message list counts as "no problem found", so AVAILABLE is merged only
		// when checkPath merged nothing.
		if(CollectionUtils.isEmpty(statusParam.getMessages())) {
			statusParam.merge(MonitoringStatus.AVAILABLE, 
					getMessageCode4Available(), asSentenseHead(getStorageComponentType(entity)));
		}
		
		return statusParam;
	}
	
	// Keeps the first word as is and lower-cases the rest of the text
	private String asSentenseHead(String inputStr) {
		// Example: in "Users Storage Area" the first blank is at index 5, so the result is "Users
		// " plus "storage area". Text without a blank comes back unchanged, and a null input
		// throws NullPointerException.
		int firstBlankIdx = inputStr.indexOf(" ", 0);
		
		if((firstBlankIdx != -1) && (firstBlankIdx + 1) <= inputStr.length())
			return inputStr.substring(0, firstBlankIdx + 1).concat(
					inputStr.substring(firstBlankIdx + 1).toLowerCase());
		else
			return inputStr;
	}

	/**
	 * Merges NOT_REACHABLE with 12402 when SBOSharedFolderUtil reports that the path does not
	 * exist. Otherwise it leaves the status as it was and returns the same object it was given.
	 */
	private MonitoringStatusParam checkPath(String path,
			MonitoringStatusParam statusParam) {
		if(!SBOSharedFolderUtil.exists(path)) {
			statusParam.merge(MonitoringStatus.NOT_REACHABLE, 
					getMessageCode4NotReachableWithMessage());
		}
		
		return statusParam;
	}


	/**
	 * Both arguments must be non-empty, or ParameterNotFound is thrown. An unknown type name
	 * throws 12400, and a path with no matching row throws 500. Otherwise the ID that was found
	 * goes to checkStorageStatusById, which resolves the type name again.
	 */
	@WebGet
	@WebMethod(name = "CheckStorageStatus", 
			parameters = { "StorageType", "StoragePath", "CacheMode" })
	public List<MonitoringStatusParam> checkStorageStatusByPath(
			String storageType, String storagePath, Integer cacheMode) {
		if(!StringUtils.isEmpty(storageType) && !StringUtils.isEmpty(storagePath)) {
			StorageType enumType = StorageType.getByName(storageType);
			if(enumType == null) {
				throw new ODataServiceException(
						this.getMessageCode4HasError().intValue());	//$NON-NLS-1$
			}
			
			String id = getStorageId(enumType, storagePath);
			if(StringUtils.isEmpty(id)) {
				throw new ODataServiceException(500);	//$NON-NLS-1$
			}
			
			return checkStorageStatusById(storageType, id, cacheMode);
		} else {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);	
		}
	}
	
	/**
	 * An empty type name throws ParameterNotFound and an unknown one throws 12400. Each entity
	 * from getEntity goes through updateMonitoringStatus with the converted cache mode, and null
	 * results are dropped, so the list can be shorter than the entity list or empty.
	 */
	@WebGet
	@WebMethod(name = "CheckStorageStatusByID", 
			parameters = { "StorageType", "ID", "CacheMode" })
	public List<MonitoringStatusParam> checkStorageStatusById(
			String storageType, String id, Integer cacheMode) {
		
		if(StringUtils.isEmpty(storageType)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);	
		}
		
		StorageType enumType = StorageType.getByName(storageType);
		if(enumType == null) {
			throw new ODataServiceException(
					this.getMessageCode4HasError().intValue());	//$NON-NLS-1$
		}
		
		List<Monitorable> entityList = getEntity(enumType, id);
		
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		
		for(Monitorable entity: entityList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(entity, getCacheMode(cacheMode));
			if(statusParam != null) {
				resultList.add(statusParam);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Finds a storage's ID by exact match on its stored path: rootURI for SOFTWARE_REPOSITORY and
	 * uri for the other six kinds. If several rows match, the first row's ID is returned as a
	 * string. It returns null when nothing matches or the type has no branch, and a null type or
	 * empty path throws ParameterNotFound.
	 */
	private String getStorageId(StorageType storageType, String path) {
		if(storageType != null && !StringUtils.isEmpty(path)) {	

			String id = null;
			
			List<Integer> results = null;
			TypedQuery<Integer> query = null;
			
			if(storageType.equals(StorageType.SHARED_FOLDER)) {
				query = entityManager.createQuery(
					"select t.id from SharedFolder t where t.uri = :path",  Integer.class);
			} else if(storageType.equals(StorageType.USERS_STORAGE)) {
				query = entityManager.createQuery(
					"select t.id from UsersStorage t where t.uri = :path",  Integer.class);
			} else if(storageType.equals(StorageType.COMPANY_TEMPLATE_REPOSITORY)) {
				query = entityManager.createQuery(
					"select t.id from CompanyTemplateRepository t where t.uri = :path",  Integer.class);
			}  else if(storageType.equals(StorageType.IMPLEMENTATION_REPOSITORY)) {
				query = entityManager.createQuery(
					"select t.id from ImplementationRepository t where t.uri = :path",  Integer.class);
			} else if(storageType.equals(StorageType.SOFTWARE_REPOSITORY)) {
				query = entityManager.createQuery(
					"select t.id from B1InstallationPackageRepository t where t.rootURI = :path",  Integer.class);
			} else if(storageType.equals(StorageType.TENANTS_STORAGE)) {
				query = entityManager.createQuery(
					"select t.id from TenantsStorage t where t.uri = :path",  Integer.class);
			} else if(storageType.equals(StorageType.SBO_SHARED_FOLDER)) {
				query = entityManager.createQuery(
					"select t.id from B1SharedFolder t where t.uri = :path",  Integer.class);
			}
			
			if(query != null) {
				results = query.setParameter("path", path).getResultList();
				if(!CollectionUtils.isEmpty(results)) {
					id = Integer.toString(results.get(0));
				}
			}
			
			return id;
		} else {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);	
		}
	}
	
	/**
	 * Returns the path that checkPath tests, using the same field per kind that getStorageId
	 * queries. Any other Monitorable kind gives null.
	 */
	private String getPath(Monitorable storage) {
		if(storage == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		if(storage instanceof SharedFolder) {
			return ((SharedFolder) storage).getUri();
		} else if(storage instanceof UsersStorage) {
			return ((UsersStorage) storage).getUri();
		} else if(storage instanceof CompanyTemplateRepository) {
			return ((CompanyTemplateRepository) storage).getUri();
		} else if(storage instanceof ImplementationRepository) {
			return ((ImplementationRepository) storage).getUri();
		} else if(storage instanceof B1InstallationPackageRepository) {
			return ((B1InstallationPackageRepository) storage).getRootURI();
		} else if(storage instanceof TenantsStorage) {
			return ((TenantsStorage) storage).getUri();
		} else if(storage instanceof B1SharedFolder) {
			return ((B1SharedFolder) storage).getUri();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a label for the entity's kind, read from ErrorProperties under a fixed message code
	 * per kind. Other kinds give null and a null entity throws ParameterNotFound.
	 * checkMonitoringStatus passes the label through asSentenseHead before merging it.
	 */
	public String getStorageComponentType(Monitorable storage) {
		if(storage == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		if(storage instanceof SharedFolder) {
			return ErrorProperties.getInstance().getErrorMessage(12108).getMessage();
		} else if(storage instanceof UsersStorage) {
			return ErrorProperties.getInstance().getErrorMessage(12112).getMessage();
		} else if(storage instanceof CompanyTemplateRepository) {
			return ErrorProperties.getInstance().getErrorMessage(12111).getMessage();
		} else if(storage instanceof ImplementationRepository) {
			return ErrorProperties.getInstance().getErrorMessage(12110).getMessage();
		} else if(storage instanceof B1InstallationPackageRepository) {
			return ErrorProperties.getInstance().getErrorMessage(12113).getMessage();
		} else if(storage instanceof TenantsStorage) {
			return ErrorProperties.getInstance().getErrorMessage(12109).getMessage();
		} else if(storage instanceof B1SharedFolder) {
			return ErrorProperties.getInstance().getErrorMessage(12114).getMessage();
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Loads entities of the class that matches the storage type through the inherited
	 * getEntity(Class, id) overload and collects them as Monitorable. A type without a branch
	 * yields an empty list, and checkStorageStatusById then returns an empty result.
	 */
	private List<Monitorable> getEntity(StorageType storageType, String id) {
		if(storageType == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);	
		}
		
		List<Monitorable> entities = new ArrayList<>();
		
		if(storageType.equals(StorageType.SHARED_FOLDER)) {
			List<SharedFolder> results =  getEntity(SharedFolder.class, id);
			entities.addAll(results);
		} else if(storageType.equals(StorageType.USERS_STORAGE)){
			List<UsersStorage> results = getEntity(UsersStorage.class, id);
			entities.addAll(results);
		} else if(storageType.equals(StorageType.COMPANY_TEMPLATE_REPOSITORY)) {
			List<CompanyTemplateRepository> results = getEntity(CompanyTemplateRepository.class, id);
			entities.addAll(results);
		} else if(storageType.equals(StorageType.IMPLEMENTATION_REPOSITORY)){
			List<ImplementationRepository> results = getEntity(ImplementationRepository.class, id);
			entities.addAll(results);
		} else if(storageType.equals(StorageType.SOFTWARE_REPOSITORY)){
			List<B1InstallationPackageRepository> results = getEntity(B1InstallationPackageRepository.class, id);
			entities.addAll(results);
		} else if(storageType.equals(StorageType.TENANTS_STORAGE)){
			List<TenantsStorage> results = getEntity(TenantsStorage.class, id);
			entities.addAll(results);
		} else if(storageType.equals(StorageType.SBO_SHARED_FOLDER)){
			List<B1SharedFolder> results = getEntity(B1SharedFolder.class, id);
			entities.addAll(results);
		}
		
		return entities;
	}
	
}
