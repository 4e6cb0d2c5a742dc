/*
 * Builds a JDK dynamic proxy typed as both EntityManager and EntityManagerProxy. Every call on it
 * is routed to a new EntityManagerInvocationHandler created with the flag true.
 */
package com.sap.businessone.odata4j.jpa;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Creates an container managed EntityManager.
 */
public abstract class ManagedEntityManagerCreator{
	public static EntityManager createContainerManagedEntityManager(){
        // The LinkedHashSet fixes the interface order and drops repeats; newProxyInstance rejects
        // duplicate interfaces.
        Set<Class<?>> interfaces=new LinkedHashSet<Class<?>>();
        interfaces.add(EntityManager.class);
        interfaces.add(EntityManagerProxy.class);
		return (EntityManager)Proxy.newProxyInstance(ManagedEntityManagerCreator.class.getClassLoader(),
		                                             interfaces.toArray(new Class[interfaces.size()]),
		                                             new EntityManagerInvocationHandler(true));		
	}	
}
