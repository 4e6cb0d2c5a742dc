/*
 * Spring post-processor that injects request collaborators into every bean before its init
 * callbacks run. @Autowired fields of HttpServletRequest or HttpServletResponse type receive JDK
 * proxies, @PersistenceContext fields receive a stack-aware EntityManager proxy, and
 * @PersistenceUnit fields receive the JPASession factory. The first bean processed triggers a
 * one-time setup that builds these objects, so setEntityManagerHolder must be called before any
 * bean reaches this processor. The same instances go to all beans, and the EntityManager proxy
 * picks its target through the holder on each call.
 */
package com.sap.odataframework.spring;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.jpa.ManagedEntityManagerCreator;
import com.sap.businessone.odata4j.web.HttpServletRequestHandler;
import com.sap.businessone.odata4j.web.HttpServletResponseHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class ODataBeanPostProcessor implements BeanPostProcessor {

	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Set once initialization has built the shared objects; it is checked for every bean.
	 */
	private boolean isinit = false;
	private EntityManager entityManager;
	private StackedEntityManagerHolder entityManagerHolder;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		// Lazy setup on the first bean. The holder allows wrapWithStackProxy only once, so this
		// step must not run a second time.
		if (!isinit) initialization();
		try {
			setAutowareFields(bean);

		} catch (Exception ex) {
			// Failures are only printed. The bean is still returned, possibly with some of its
			// fields already set.
			ex.printStackTrace();
		}
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}

	private void initialization(){
		request = getHttpServletRequest();
		response = getHttpServletResponse();
		// The container-managed EntityManager becomes the holder's default, used whenever the
		// current thread has nothing pushed.
		this.entityManager = entityManagerHolder.wrapWithStackProxy(ManagedEntityManagerCreator.createContainerManagedEntityManager());
		isinit = true;
	}

	private void setAutowareFields(Object obj) throws Exception {
		List<Field> allFields = new ArrayList<Field>();
		allFields.addAll(Arrays.asList(obj.getClass().getDeclaredFields()));
		// Adds the fields of every superclass up to Object, so inherited private fields are
		// injected too.
		getVisibleFields(allFields,obj.getClass());

		for (Field field : allFields) {
			field.setAccessible(true);
			int modifiers = field.getModifiers();
			// Static and transient fields are never injected.
			if (Modifier.isStatic(modifiers)
					|| Modifier.isTransient(modifiers))
				continue;
			Annotation[] annotations = field.getDeclaredAnnotations();
			// Only fields with at least one annotation reach the two setters, and each setter
			// checks for its own annotation.
			if (annotations.length == 0) continue;
			setHttpContext(obj, field);
			setPersistence(obj, field);
		}
	}

	private void setHttpContext(Object obj, Field field)
			throws IllegalAccessException {
		Autowired autowired = field.getAnnotation(Autowired.class);
		if (autowired != null) {
			// Matches when the field's type is HttpServletRequest or a subtype of it.
			if (HttpServletRequest.class.isAssignableFrom(field.getType()))
				field.set(obj, request);

			else if (HttpServletResponse.class.isAssignableFrom(field
					.getType()))
				field.set(obj, response);
		}
	}

	private void setPersistence(Object obj, Field field) throws IllegalAccessException {
		PersistenceContext pc = field.getAnnotation(PersistenceContext.class);
		PersistenceUnit    pu = field.getAnnotation(PersistenceUnit.class);
		// A field carrying both annotations ends up with the factory, because that assignment runs
		// last.
		if (pc != null) field.set(obj, entityManager);
		if (pu != null) field.set(obj, JPASession.getEntityManagerFactory());
	}
	
	/**
	 * Walks up the superclass chain recursively, appends each level's declared fields to the given
	 * list and returns that same list.
	 */
	private List<Field> getVisibleFields(List<Field> fields, Class<?> c) {
		if (c.getSuperclass() != null) {
			fields.addAll(Arrays.asList(c.getSuperclass().getDeclaredFields()));
			return getVisibleFields(fields,c.getSuperclass());
		} 
		return fields;
	}

	private HttpServletResponse getHttpServletResponse() {
		Set<Class<?>> resp_interfaces = new LinkedHashSet<Class<?>>();
		resp_interfaces.add(HttpServletResponse.class);
		// JDK dynamic proxy that implements only HttpServletResponse. Every call on it goes to a
		// new HttpServletResponseHandler.
		HttpServletResponse response = (HttpServletResponse) Proxy
				.newProxyInstance(this.getClass().getClassLoader(),
						                  resp_interfaces
								.toArray(new Class<?>[resp_interfaces.size()]),
						new HttpServletResponseHandler());
		return response;
	}

	private HttpServletRequest getHttpServletRequest() {
		Set<Class<?>> req_interfaces = new LinkedHashSet<Class<?>>();
		req_interfaces.add(HttpServletRequest.class);
		HttpServletRequest request = (HttpServletRequest) Proxy
				.newProxyInstance(this.getClass().getClassLoader(),
						                req_interfaces
								.toArray(new Class<?>[req_interfaces.size()]),
						new HttpServletRequestHandler());
		return request;
	}
	
	public void setEntityManagerHolder(StackedEntityManagerHolder entityManagerHolder){
		this.entityManagerHolder = entityManagerHolder;
	}
	
}
