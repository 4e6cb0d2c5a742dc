/*
 * Generates and caches, per entity class, a runtime subclass that implements EntityProxy and holds
 * two instances of that entity: the live one and a snapshot taken at proxy creation.
 * getEntityProxy's caller gets a proxy whose inherited fields are filled by copying the entity's
 * non-static, non-transient visible fields. The snapshot is filled the same way into a fresh
 * instance. Generated setters write to both the held live entity and the proxy itself. Generated
 * getters read from the live entity. So getEntity reflects changes made through the proxy, while
 * getOldEntity keeps the values from creation time. Copies are shallow: field references are
 * shared, not cloned.
 */
package com.sap.businessone.odata4j.jpa;

import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.apache.commons.lang.StringUtils;

public class EntityInvocationHandler {
	private static final Logger logger = LoggerFactory.getLogger(EntityInvocationHandler.class);
	/**
	 * Shared by every handler instance; each entity class's proxy class is generated at most once,
	 * since insertion happens only under the lock after a recheck.
	 */
	private final static Map<Class<?>, Class<?>> proxyMap = new ConcurrentHashMap<Class<?>, Class<?>>();

	private Object entity;

	public EntityInvocationHandler(Object entity) {
		this.entity = entity;
	}

	/**
	 * @return the proxy of the entity
	 */
	public Object getProxyEntity() {
		try {
			Class<?> entityClass = entity.getClass();
			Class<?> proxyClass = null;
			// The fast path reads without locking; on a miss the lock is taken and the map checked
			// again, because another thread may have generated the class in between.
			if (proxyMap.containsKey(entityClass)) {
				proxyClass = proxyMap.get(entityClass);
			} else {
				synchronized (proxyMap) {
					proxyClass = proxyMap.get(entityClass);
					if (proxyClass == null) {
						proxyClass = getProxyClass(entityClass);
						proxyMap.put(entityClass, proxyClass);
					}
				}
			}

			// The entity class needs an accessible no-arg constructor, both for this snapshot
			// instance and because the proxy subclasses it.
			Object oldEntity = entity.getClass().newInstance();
			// snapshot the current field values into the old entity
			copyFieldsValue(entity, oldEntity);
			// The proxy gets the live entity as its current value and the snapshot as its old
			// value. The copy below writes the proxy's inherited fields directly, bypassing the
			// generated setters, so the live entity is not touched.
			Object proxyEntity = proxyClass.getConstructor(entityClass,
					entityClass).newInstance(entity, oldEntity);
			// copy the current field values into the proxy
			copyFieldsValue(entity, proxyEntity);
			return proxyEntity;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fields come from the source's class, so the target must be that class or a subclass. A field
	 * that fails to copy is printed and skipped, which can leave a partial copy.
	 */
	private void copyFieldsValue(Object source, Object target)
			throws InstantiationException, IllegalAccessException {
		Class<?> clz = source.getClass();
		List<Field> fields = ClassUtil.getVisibleFields(clz);
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())
					|| Modifier.isTransient(field.getModifiers()))
				continue;
			field.setAccessible(true);
			try {
				Object value = field.get(source);
				field.set(target, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The subclass must be findable in the default class pool by the entity's canonical name, and
	 * the entity must have a public setX/getX pair for each copied field.
	 */
	private Class<?> getProxyClass(Class<?> clazz) {
		ClassPool cp = ClassPool.getDefault();
		try {
			CtClass proxy = cp
					.makeClass("com.sap.businessone.sld.model.enhance.Assist"
							+ clazz.getSimpleName());
			CtClass prototype = cp.get(clazz.getCanonicalName());
			List<CtClass> interfaces = new ArrayList<CtClass>();
			// Existing interfaces are kept, and EntityProxy is appended to them.
			for (CtClass face : proxy.getInterfaces()) {
				interfaces.add(face);
			}
			CtClass entityProxy = cp.getCtClass(EntityProxy.class
					.getCanonicalName());
			interfaces.add(entityProxy);
			proxy.setInterfaces(interfaces.toArray(new CtClass[interfaces
					.size()]));
			proxy.setSuperclass(prototype);
			CtField currentField = CtField.make(" private "
					+ clazz.getCanonicalName() + "  $current$Value;", proxy);
			proxy.addField(currentField);
			CtField oldField = CtField.make(" private "
					+ clazz.getCanonicalName() + "  $old$Value;", proxy);
			proxy.addField(oldField);
			List<Field> fields = ClassUtil.getVisibleFields(clazz);
			// For a String field named "name", the generated code is "public void
			// setName(java.lang.String object){ this.$current$Value.setName(object);
			// super.setName(object);}" plus a getName that returns $current$Value.getName().
			for (Field field : fields) {
				if (Modifier.isStatic(field.getModifiers())
						|| Modifier.isTransient(field.getModifiers()))
					continue;
				StringBuilder sb = new StringBuilder();
				String fieldName = StringUtils.capitalize(field.getName());
				String setMethod = "set" + fieldName + "("
						+ field.getType().getCanonicalName() + " object)";
				sb.append("public void " + setMethod + "{");
				sb.append(" this.$current$Value.set" + fieldName
						+ "(object);");
				sb.append(" super.set" + fieldName + "(object);");
				sb.append("}");
				CtMethod set = CtNewMethod.make(sb.toString(), proxy);
				proxy.addMethod(set);

				sb = new StringBuilder();
				String getMethod = field.getType().getCanonicalName() + " get"
						+ fieldName + "()";
				sb.append("public " + getMethod + "{");
				sb.append(" return this.$current$Value.get" + fieldName
						+ "();");
				sb.append("}");
				CtMethod get = CtNewMethod.make(sb.toString(), proxy);
				proxy.addMethod(get);
			}

			// getEntity
			StringBuffer sb = new StringBuffer();
			sb.append("public Object getEntity(){");
			sb.append(" return this.$current$Value;");
			sb.append("}");
			CtMethod method = CtNewMethod.make(sb.toString(), proxy);
			proxy.addMethod(method);
			// get old entity
			sb = new StringBuffer();
			sb.append("public Object getOldEntity(){");
			sb.append(" return this.$old$Value;");
			sb.append("}");
			method = CtNewMethod.make(sb.toString(), proxy);
			proxy.addMethod(method);

			// $1 and $2 are the constructor's first and second parameters, so argument order is
			// current, then old.
			CtConstructor constructor = new CtConstructor(new CtClass[] {
					prototype, prototype }, proxy);
			constructor.setBody("{this.$current$Value=$1;this.$old$Value=$2;}");
			proxy.addConstructor(constructor);
			return proxy.toClass();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}

}
