/*
 * Groups the entity types, complex types and function imports of one OData service and maps each
 * entity or complex class to the GenericDAO that serves it. The constructor first points each
 * entity and complex type info back at this service, then resolves entity DAOs from the Spring
 * BeanFactory or by reflection, then complex DAOs by bean name only. Parent function imports and
 * complex types can be merged in later, so the lists passed in must accept additions. Lookups by
 * class, name or entity set scan the lists and return the first match or null.
 */
package com.sap.businessone.odata4j.config;

import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;

public class ODataService {

	private String serviceId;
	private List<EntityTypeInfo> entityTypeInfos;
	private List<ComplexTypeInfo> complexTypeInfos;
	private List<FunImportInfo> funImportInfos;
	private EntityTypeFinder finder;

	private BeanFactory beanFactory;
	private ConfigHandler configHandler;
	private Map<Class<?>, GenericDAO<?>> operators = new HashMap<Class<?>, GenericDAO<?>>();

	public ODataService(String serviceId, List<EntityTypeInfo> entityTypeInfos, List<ComplexTypeInfo> complexTypeInfos,
			List<FunImportInfo> funImportInfos, 

			EntityTypeFinder finder, BeanFactory beanFactory, ConfigHandler configHandler) {

		this.serviceId = serviceId;
		this.beanFactory = beanFactory;
		this.entityTypeInfos = entityTypeInfos;
		this.funImportInfos = funImportInfos;
		this.finder = finder;
		this.complexTypeInfos = complexTypeInfos;

		this.configHandler = configHandler;

		entityTypeInfoCallback();
		complexTypeInfoCallback();
		initOperators();
                initComplexOperators();

	}

	public ConfigHandler getConfigHandler() {
		return this.configHandler;
	}

	/**
	 * DAO instances are shared per operator class: the first entity type using a class creates the
	 * DAO through createDao, and every later entity type with that class reuses it, so a later
	 * type's own operator id or bean name is not consulted. A reflective failure is printed and
	 * leaves that entity class without an entry, so getEntityOperator returns null for it; a
	 * SystemException from createDao propagates out of the constructor.
	 */
	private void initOperators() {

		Map<Class<? extends GenericDAO<?>>, GenericDAO<?>> operatorTypes = new HashMap<Class<? extends GenericDAO<?>>, GenericDAO<?>>();

		for (EntityTypeInfo eti : entityTypeInfos) {

			Class<? extends GenericDAO<?>> operatorType = eti.getOperatorType();

			try {

				if (!operatorTypes.containsKey(operatorType)) {
					GenericDAO<?> dao = this.createDao(operatorType,eti);

					operators.put(eti.getTypeInfo().getType(), dao);
					operatorTypes.put(operatorType, dao);
				} else {
					operators.put(eti.getTypeInfo().getType(), operatorTypes.get(operatorType));
				}

			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A complex type gets a DAO only when a bean named after its class exists, e.g. Address needs
	 * a bean AddressDAO; otherwise no entry is made.
	 */
	private void initComplexOperators() {

		for (ComplexTypeInfo eti : complexTypeInfos) {

			String daoName = eti.getTypeInfo().getType().getSimpleName() + "DAO";

			if (beanFactory.containsBean(daoName)) {
				GenericDAO<?> dao = (GenericDAO<?>) beanFactory.getBean(daoName);
				operators.put(eti.getTypeInfo().getType(), dao);
			}
		}

	}
	
	/**
	 * Appends the declared fields of every superclass of type, nearest first, to fields and
	 * returns that same list.
	 */
	private List<Field> getVisibleFields (List<Field> fields,Class<?> type){
		
		if(type.getSuperclass() != null)
		{
			fields.addAll(Arrays.asList(type.getSuperclass().getDeclaredFields()));
			return getVisibleFields(fields,type.getSuperclass());
		}
		else
			return fields;
		
	}
	
	private void initAnnotation(Object dao){
List<Field> allFields = new ArrayList<Field>();
allFields.addAll(Arrays.asList(dao.getClass().getDeclaredFields()));
		for(Field field : getVisibleFields(allFields,dao.getClass())){
		}
		
		
	}

	/**
	 * Resolution order: the bean named by the entity's operator id, or, when that is null, the
	 * simple class name plus DAO (Order gives OrderDAO); then the defaultDAO bean when
	 * operatorType is exactly its class; then a new instance from a public no-argument
	 * constructor. Without such a constructor a SystemException carrying the class name is thrown.
	 * The defaultDAO bean must exist, since it is fetched whenever the named bean is missing.
	 */
	private GenericDAO<?> createDao(Class<? extends GenericDAO<?>> operatorType, EntityTypeInfo entityTypeInfo) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		String beanName = entityTypeInfo.getOperatorId();
		
		if (beanName==null){
			beanName = entityTypeInfo.getTypeInfo().getType().getSimpleName() + "DAO";
		}
		
		if (beanFactory.containsBean(beanName)) {
			
			initAnnotation(beanFactory.getBean(beanName));
			return (GenericDAO<?>) beanFactory.getBean(beanName);
		}	
		
		if (operatorType == beanFactory.getBean("defaultDAO").getClass()) {
			initAnnotation(beanFactory.getBean("defaultDAO"));
			return (GenericDAO<?>)beanFactory.getBean("defaultDAO");
		}
		
		int type = -1;
		for (Constructor<?> constructor : operatorType.getConstructors()) {
			Class<?>[] classes = constructor.getParameterTypes();
			if (classes.length == 0) {
				type = 0;
				break;
			}

		}	
		
		GenericDAO<?> dao = null;
		if (type == 0) {
			dao = operatorType.newInstance();
			initAnnotation(dao);
			return dao;
		} else {
			throw new SystemException("P132S339", operatorType.getName());
		}
	}

	private void entityTypeInfoCallback() {
		for (EntityTypeInfo info : entityTypeInfos) {
			info.setODataService(this);
		}
	}

	private void complexTypeInfoCallback() {
		for (ComplexTypeInfo info : complexTypeInfos) {
			info.setODataService(this);
		}
	}

	public String getServiceId() {
		return serviceId;
	}

	/**
	 * Function imports whose service name is already present are skipped, so this service's own
	 * imports win over the parent's.
	 */
	void addFunImportInfos(Collection<FunImportInfo> parentFunImportInfos) {
            for (FunImportInfo funImportInfo : parentFunImportInfos) {
                if (this.findFunImportInfoByServiceName(funImportInfo.getServiceName()) == null) {
                    this.funImportInfos.add(funImportInfo);
                }
            }
	}

	/**
	 * Complex types whose class is already present are skipped, and DAOs are then resolved again
	 * for the whole list, so newly added types get theirs.
	 */
	void addComplexTypeInfos(Collection<ComplexTypeInfo> parentComplexTypeInfos) {
		for (ComplexTypeInfo complexTypeInfo : parentComplexTypeInfos) {
			if (this.getComplexTypeInfoByClass(complexTypeInfo.getTypeInfo().getType()) == null) {
				this.complexTypeInfos.add(complexTypeInfo);
			}
		}
		this.initComplexOperators();
	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public Collection<EntityTypeInfo> getEntityTypeInfos() {
		return Collections.unmodifiableCollection(entityTypeInfos);
	}

	public Collection<FunImportInfo> getFunImportInfos() {
		return Collections.unmodifiableCollection(funImportInfos);
	}

	public Collection<ComplexTypeInfo> getComplexTypeInfos() {
		return Collections.unmodifiableCollection(complexTypeInfos);
	}

	public FunImportInfo findFunImportInfoByServiceName(String name) {
		for (FunImportInfo funImport : funImportInfos) {
			if (funImport.getServiceName().equals(name)) {
				return funImport;
			}
		}
		return null;
	}

	public EntityTypeFinder getEntityTypeFinder() {
		return finder;
	}

	/**
	 * The class passes through ClassUtil.toPureTypeIfDynaEnhance before an identity comparison,
	 * whereas getEntityOperator looks up the exact class given.
	 */
	public EntityTypeInfo getEntityTypeInfoByClass(Class<?> type) {

		Class<?> clazz = ClassUtil.toPureTypeIfDynaEnhance(type);

		for (EntityTypeInfo eType : entityTypeInfos) {
			if (eType.getTypeInfo().getType() == clazz) {
				return eType;
			}
		}
		return null;
	}

	public ComplexTypeInfo getComplexTypeInfoByClass(Class<?> type) {

		for (ComplexTypeInfo cType : complexTypeInfos) {
			if (cType.getTypeInfo().getType() == type) {
				return cType;
			}
		}
		return null;
	}

	public ComplexTypeInfo getComplexTypeInfoByName(String name) {

		for (ComplexTypeInfo cType : complexTypeInfos) {
			if (cType.getName().equals(name)) {
				return cType;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> GenericDAO<T> getEntityOperator(Class<T> entityType) {

		return (GenericDAO<T>) this.operators.get(entityType);

	}

	public EntityTypeInfo getEntityTypeInfoByName(String name) {

		for (EntityTypeInfo eType : entityTypeInfos) {
			if (eType.getName().equals(name)) {
				return eType;
			}
		}
		return null;
	}

	public EntityTypeInfo getEntityTypeInfoByEntitySetName(String entitySetName) {

		for (EntityTypeInfo eType : entityTypeInfos) {
			if (eType.getEntitySetName().equals(entitySetName)) {
				return eType;
			}
		}
		return null;
	}

}
