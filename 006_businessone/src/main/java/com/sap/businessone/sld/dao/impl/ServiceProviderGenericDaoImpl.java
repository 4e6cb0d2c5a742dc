/*
 * Base DAO for service-provider entities that runs URL validation and then a subclass hook before
 * both persist and merge. On persist it also looks for another row of the same entity with the
 * same name, ignoring case. That rejection needs an error code registered by a subclass under the
 * entity's canonical class name, in a map shared by all subclasses; without one, the duplicate is
 * persisted anyway. merge runs no duplicate check.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;
import com.sap.businessone.sld.utils.IgnoreAuthorityValidator;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;

import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProviderGenericDaoImpl<T extends ServiceProviderGenericObject>
		extends GenericDAOImpl<T> {
	private static final Logger logger = LoggerFactory.getLogger(ServiceProviderGenericDaoImpl.class);
	/**
	 * Static, so all subclasses share one map; persist reads it with getCanonicalName of the
	 * runtime class, so a code only takes effect when registered under that exact form.
	 */
	private static final Map<String, Integer> errorCode4Duplicated = new HashMap<String, Integer>();
	
	/**
	 * Registering a name a second time throws, even with the same code.
	 */
	protected void registerDuplicationErrorCode(String name, Integer code) {
		if(errorCode4Duplicated.containsKey(name)){
			throw new RuntimeException(String.format("Error code %s had already been bund with %s", code, name));
		}
		errorCode4Duplicated.put(name, code);
	}
	
	/**
	 * Searches only the fields declared on the runtime class itself and uses the first one named
	 * AccessUrl or Link in any case; a reflection error is logged and the URL check skipped.
	 * ALLOW_ALL_SCHEMES accepts any scheme, and NO_FRAGMENTS makes a URL with a # part fail with
	 * error 538.
	 */
	private void validateServiceURL(T inst) {
		String accessUrl = null;
		try {
			Field[] fields = inst.getClass().getDeclaredFields();
			for(int i=0;i<fields.length;i++){
				Field field = fields[i];
				if(field.getName().equalsIgnoreCase("AccessUrl") || field.getName().equalsIgnoreCase("Link")){
					field.setAccessible(true);
					accessUrl = (String) field.get(inst);
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Error on retrieving field value via refect", e);
		} 
		if(accessUrl != null && !accessUrl.isEmpty()) {
			UrlValidator validator = new UrlValidator(new IgnoreAuthorityValidator(), UrlValidator.ALLOW_ALL_SCHEMES | UrlValidator.NO_FRAGMENTS);
			if(!validator.isValid(accessUrl)){
				throw new ODataServiceException(538);
			}
		}
		
	}
	
	protected boolean hasDuplicated(T inst) {
		String entityName = inst.getClass().getSimpleName();
		if(entityName != null && entityName.startsWith("Assist")) return false; //skip the assistants.
		Entity entity = inst.getClass().getAnnotation(Entity.class);
		//Otherwise get the entity class from the entity proxy.
		if(entity == null && inst instanceof EntityProxy){
			Object obj = ((EntityProxy)inst).getEntity();
			entity = obj.getClass().getAnnotation(Entity.class);
		}
		if(entity == null) throw new RuntimeException("Failure on retieving entity class by " + inst.toString());
		// A non-blank @Entity name replaces the simple class name, because JPQL addresses an
		// entity by its entity name.
		if(entity.name() != null && !entity.name().trim().isEmpty()){
			entityName = entity.name();
		}
		// Query failures are logged and reported as no duplicate, so the persist still goes ahead.
		try{
			String instName = inst.getName();
			List<String> result = em.createQuery("SELECT e.name FROM " + entityName + " e WHERE LOWER(e.name) = LOWER(:name)", String.class)
				.setParameter("name", instName).getResultList();
			if(result == null || result.isEmpty()){
				return false;
			}
			return true;
		}catch (Exception e) {
			logger.error("Error on checking SP duplication by its name due to " + e.getMessage(), e);
		}
		return false;
	}
	
	protected void customizedPropertyValidation(T instance) {
		//Hook for subclasses.
	}
	
	protected void defaultPropertyValidation(T instance) {
		// 1. Validate the URL, if there are.
		validateServiceURL(instance);
	}
	
	@Override
	public void persist(T instance) {
		defaultPropertyValidation(instance);
		customizedPropertyValidation(instance);
		
		// A duplicate whose class has no registered code falls through to the plain persist.
		if(hasDuplicated(instance)) {
			Integer errorCode = errorCode4Duplicated.get(instance.getClass().getCanonicalName());
			if(errorCode != null){
				throw new ODataServiceException(errorCode, instance.getName());
			}
		}
		super.persist(instance);
	}
	
	@Override
	public T merge(T instance) {
		defaultPropertyValidation(instance);
		customizedPropertyValidation(instance);
		return super.merge(instance);
	}
	
}
