/*
 * Handles calls on an entity manager proxy. Object methods are answered on the proxy itself. Every
 * other call is sent to the entity manager that JPASession gives for the calling thread, looked up
 * afresh on each call. The proxy-only methods getTargetEntityManager and getEntityStateManager are
 * answered here. Queries that come back are wrapped in new proxies, so later calls on them go
 * through the query handlers.
 */
package com.sap.businessone.odata4j.jpa;

import com.sap.businessone.odata4j.enhance.JPASession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Behind the container-managed entity manager (EntityManager + EntityManagerProxy): every call
 * goes to the entity manager of the current thread's JPA session. Queries come back wrapped
 * (QueryProxy / TypedQueryProxy), so their result lists are plain copies. A container-managed
 * manager is not closed by its users; the session closes the real one.
 */
public class EntityManagerInvocationHandler implements InvocationHandler {

	private final boolean containerManaged;

	public EntityManagerInvocationHandler(boolean containerManaged) {
		this.containerManaged = containerManaged;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		// Identity semantics on the proxy, without touching the session.
		if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("toString")) {
			return "Container-managed EntityManager of the current JPA session";
		}
		// The proxy follows whichever entity manager is current on the calling thread at each
		// call.
		EntityManager target = JPASession.currentEntityManager();
		if (name.equals("getTargetEntityManager")) {
			return target;
		} else if (name.equals("getEntityStateManager")) {
			// Null when the current entity manager is not itself a proxy that knows a state
			// manager.
			return target instanceof EntityManagerProxy ? ((EntityManagerProxy) target).getEntityStateManager() : null;
		} else if (name.equals("close") && containerManaged) {
			return null;
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the entity manager's own exception.
			throw e.getTargetException();
		}
		// TypedQuery is checked first because it extends Query; otherwise typed queries would get
		// only the untyped wrapper.
		if (result instanceof TypedQuery) {
			return Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { TypedQuery.class, TypedQueryProxy.class },
					new TypedQueryInvocationHandler<Object>((TypedQuery<Object>) result));
		} else if (result instanceof Query) {
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Query.class, QueryProxy.class },
					new QueryInvocationHandler((Query) result));
		}
		return result;
	}
}
