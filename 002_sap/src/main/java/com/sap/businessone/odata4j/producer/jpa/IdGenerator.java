/*
 * Holds the process-wide ID generator, chosen once at class initialisation from the
 * odata4j.id.generator setting, and gives subclasses a JPQL helper that reads an entity's highest
 * id. A blank setting or the InMemoryIdGenerator class name selects InMemoryIdGenerator. Any other
 * value is loaded by reflection, and an instantiation, access or class-lookup failure falls back
 * to the same default.
 */
package com.sap.businessone.odata4j.producer.jpa;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.sbo.common.config.PropertiesResources;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public abstract class IdGenerator {
	private static final IdGenerator instance;
	/**
	 * Declared before the static block so it is assigned before initIdGenerator reads it, since
	 * static initialisers run in textual order.
	 */
	private static PropertiesResources prop = WebContext.getODataProperties();
	static {
		instance = initIdGenerator();
	}
	
	public static IdGenerator getIdGenerator() {
		return instance;
	}
	public abstract Integer[] getNextIds(Class<?> entity, Integer numb);
	public abstract Integer[] getNextIds(String entity, Integer numb);
	public abstract Integer getNextId(Class<?> entity);
	public abstract Integer getNextId(String entity);
	public abstract Integer getCurrentMaxId(String entity);
	
	protected static Integer getMaxIdFromTable(Class<?> entityClass) {
    	return getMaxIdFromTable(entityClass.getSimpleName());
    }
    protected static Integer getMaxIdFromTable(String entityClassSimpleName) {
    	EntityManager em = JPASession.currentEntityManager();        	
    	// The simple class name serves as the JPQL entity name; on an empty table MAX returns
    	// null, which callers must handle.
    	String jpql = "select Max(e.id) from " + entityClassSimpleName + " e";
    	return em.createQuery(jpql, Integer.class).getSingleResult();
    }
  	private static IdGenerator initIdGenerator() {
    	//default strategy is using in memory query to determine maximum id
    	String generatorType = prop.getString("odata4j.id.generator");

    	if (StringUtils.isBlank(generatorType) || generatorType.equals(InMemoryIdGenerator.class.getName()) ) {
    		return new InMemoryIdGenerator();
    	}
    	else {
    		try {
    			return (IdGenerator)Class.forName(generatorType).newInstance();
    		}
    		catch (InstantiationException e) {
    			return new InMemoryIdGenerator();
    		}
    		catch (IllegalAccessException e) {
    			return new InMemoryIdGenerator();
    		}
    		catch (ClassNotFoundException e) {
    			return new InMemoryIdGenerator();
    		}		
    	}
	}
}
