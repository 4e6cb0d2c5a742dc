/*
 * Checks that EntityManagerProxy.merge hands back the entity the DAO returned, over fifty calls on
 * one task entity manager. Before each test, the JPA session gets a factory whose manager finds
 * user 1 for any find, answers queries with an empty list and reports no active transaction. The
 * Spring context holds a UserBaseService whose role lookup yields one role. The registered OData
 * service returns, for every entity type, a DAO whose merge returns mergedCopy. After each test
 * all of this static state is cleared in reverse order.
 */
package com.sap.businessone.sld.taskframework.jpa;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.UserBaseService;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.utils.BaseUserManager;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The entity manager of a task, whose writes run on its own worker thread. The server's database,
 * the user's roles and the entity's DAO are stand-ins: the user (id 1) has one role, and the DAO
 * answers a merge with its own copy of the entity.
 */
class EntityManagerProxyTest {
	/**
	 * The exact object the DAO's merge returns; the test compares results against it with
	 * assertSame.
	 */
	private final Grp mergedCopy = new Grp();

	@BeforeEach
	void startTheServer() throws Exception {
		User user = new User();
		user.setId(1);
		user.setGrps(new ArrayList<Grp>());
		Role role = new Role();
		role.setId(1);
		// setParameter returns the query itself so chained calls keep working; getResultList is
		// empty.
		TypedQuery<?> noBindings = stub(TypedQuery.class, (query, method, args) ->
				method.getName().equals("setParameter") ? query : method.getName().equals("getResultList") ? Collections.emptyList() : null);
		// Any transaction reports itself inactive; its other calls return null.
		EntityTransaction noTransaction = stub(EntityTransaction.class, (tx, method, args) -> method.getName().equals("isActive") ? false : null);
		// find returns user 1 for any class and key.
		EntityManager em = stub(EntityManager.class, (proxy, method, args) -> method.getName().equals("find") ? user
				: method.getName().equals("createQuery") ? noBindings : method.getName().equals("getTransaction") ? noTransaction : null);
		// The JPASession instances are dropped at once, so what these setters store must outlive
		// them; stopTheServer undoes it the same way.
		new JPASession().setProps(new PropertiesResources());
		new JPASession().setEntityManagerFactory(
				stub(EntityManagerFactory.class, (proxy, method, args) -> method.getName().equals("createEntityManager") ? em : null));

		UserBaseService users = new UserBaseService();
		// baseUserManager is private; replacing it makes getUserRoles return the one role for any
		// user id.
		Field roles = UserBaseService.class.getDeclaredField("baseUserManager");
		roles.setAccessible(true);
		roles.set(users, new BaseUserManager() {
			@Override
			public List<Role> getUserRoles(int userID) {
				return Collections.singletonList(role);
			}
		});
		GenericApplicationContext server = new GenericApplicationContext();
		// The supplier returns the prepared instance, so the context hands out that exact object
		// with its replaced role manager.
		server.registerBean(UserBaseService.class, () -> users);
		server.refresh();
		WebContext.setApplicationContext(server);

		GenericDAO<?> dao = stub(GenericDAO.class, (proxy, method, args) -> method.getName().equals("merge") ? mergedCopy : null);
		// Only getEntityOperator is overridden; it returns the same DAO for any entity type.
		WebContext.putODataService(new ODataService("sld", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, null, null) {
			@SuppressWarnings("unchecked")
			@Override
			public <T> GenericDAO<T> getEntityOperator(Class<T> entityType) {
				return (GenericDAO<T>) dao;
			}
		});
	}

	@AfterEach
	void stopTheServer() {
		WebContext.putODataService(null);
		WebContext.setApplicationContext(null);
		new JPASession().setEntityManagerFactory(null);
		new JPASession().setProps(null);
	}

	/** An interface whose calls the given handler answers; toString names the stand-in. */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<?> type, InvocationHandler answer) {
		// toString is answered here so printing a proxy, in logs or assertion messages, does not
		// reach handlers that return null for it.
		return (T) Proxy.newProxyInstance(EntityManagerProxyTest.class.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> method.getName().equals("toString") ? "stand-in " + type.getSimpleName()
						: answer.invoke(proxy, method, args));
	}

	@Test
	void mergeReturnsTheMergedEntity() {
		EntityManagerProxy em = EntityManagerProxy.newInstance(1, "UpdateGroup", "1", "Update");
		try {
			// Each call passes a fresh Grp; on every one of the fifty calls the result must be the
			// DAO's copy, never the argument.
			for (int i = 0; i < 50; i++) {
				assertSame(mergedCopy, em.merge(new Grp()));
			}
		} finally {
			// Closed in finally so the proxy is shut down even when an assertion fails.
			em.close();
		}
	}
}
