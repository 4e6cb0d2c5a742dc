/*
 * Keeps a per-thread stack of EntityManagers and exposes them through one Spring AOP proxy. On
 * every call the proxy forwards to the top of the calling thread's stack or, when that stack is
 * empty, to the default given to wrapWithStackProxy. Callers scope an override with with(em) in
 * try-with-resources, and the releaser pops on close. Nested scopes must therefore close in
 * reverse order.
 */
package com.sap.odataframework.spring;

import com.sap.odataframework.ac.jpa.IRowDataAccessControlEntityManager;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.persistence.EntityManager;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.ProxyFactory;

public class StackedEntityManagerHolderImpl implements StackedEntityManagerHolder,TargetSource {

	/**
	 * One deque per thread, created lazily by stack().
	 */
	private final ThreadLocal<Deque<EntityManager>> stackThreadLocal = new ThreadLocal<Deque<EntityManager>>();
	
	private EntityManager defaultEntityManager;
	
	private Deque<EntityManager> stack() {
		Deque<EntityManager> stack = stackThreadLocal.get();

		if (stack == null) {
			stackThreadLocal.set(stack = new ArrayDeque<EntityManager>());
		}

		return stack;
	}

	public EntityManager popEntityManager() {
		// ArrayDeque.pop throws NoSuchElementException when this thread has nothing pushed.
		return stack().pop();
	}

	public void pushEntityManager(EntityManager entityManager) {
		stack().push(entityManager);
	}

	@Override
	public EntityManager wrapWithStackProxy(EntityManager entityManager) {
		if(defaultEntityManager != null){
			// Only one default is allowed per holder; a second call throws.
			throw new RuntimeException("Default entity manger already initialized");
		}
		defaultEntityManager = entityManager;
		ProxyFactory p = new ProxyFactory(new Class<?>[] { EntityManager.class,IRowDataAccessControlEntityManager.class });
		p.setTargetSource(this);
		return (EntityManager) p.getProxy();
	}
	
	private static class ReleaseEntityManagerFromStack implements EntityManagerReleaser{
		private final StackedEntityManagerHolderImpl holder;
		private ReleaseEntityManagerFromStack(StackedEntityManagerHolderImpl holder) {
			this.holder = holder;
		}
		@Override
		public void close() {
			holder.popEntityManager();
		}
	}

	@Override
	public EntityManagerReleaser with(EntityManager entityManager) {
		pushEntityManager(entityManager);
		return new ReleaseEntityManagerFromStack(this);
	}
	
	@Override
	public EntityManager peekStackEntityManager() {
		// Returns null on an empty stack, which currentEntityManager reads as a signal to use the
		// default.
		return stack().peek();
	}

	@Override
	public Class<?> getTargetClass() {
		return EntityManager.class;
	}

	@Override
	public boolean isStatic() {
		// A non-static target makes the proxy call getTarget before every invocation, so each call
		// sees the current thread's top manager.
		return false;
	}

	@Override
	public Object getTarget() throws Exception {
		return currentEntityManager();
	}

	private EntityManager currentEntityManager() {
		EntityManager entityManager = peekStackEntityManager();
		if(entityManager == null)
			entityManager = defaultEntityManager;
		return entityManager;
	}
	
	@Override
	public void releaseTarget(Object target) throws Exception {
	}

}
