/*
 * Builds complex-type definitions from classes whose fields carry DataServiceColumn and registers
 * each one in the read context. It recurses into the component type of each field when that type
 * is not an OData-supported type, so nested classes get their own definitions. The caches set and
 * the entity and complex lookups at the start of parse keep a type from being processed twice, or
 * as both an entity and a complex type. The same checks stop the recursion from cycling between
 * classes that refer to each other.
 */
package com.sap.odataframework.config.parser;

import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.EntityPropertyDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ComplexParser implements TypeParser {
	
	private static PropertiesResources prop = WebContext.getODataProperties();
	
	/**
	 * Whether throw the exception when a kind of ComplexType's field is named 'id'
	 */
	private static final boolean IS_COMPLEX_ID_THROWING = prop.getBoolean("odata4j.complex.id.throwing", new Object[0]);
	
	private static final String COMPLEX_ID = "id";
	
	private static final Logger LOG = LoggerFactory.getLogger(CrudTypeParser.class);
	
	private Set<Class<?>> caches = new HashSet<Class<?>>();

	@Override
	public void parse(ODataReadContext context, Class<?> type) {
		// The type is marked before its fields are read, which is what ends the recursion: a field
		// whose component type leads back to this class finds it in caches and returns at once.
		if ((!caches.contains(type)) && (context.findEntityDefinition(type) == null)) {
			caches.add(type);
		} else {
			return;
		}
		if (context.findComplexDefinition(type) != null) {
			return;
		}
		ComplexDefinition.Builder builder = getComplexDefinition(type);
		for (Field field : ClassUtil.getVisibleFields(type)) {
			DataServiceColumn dsc = field.getAnnotation(DataServiceColumn.class);
			if (dsc == null) {
				continue;
			}
			builder.addPropertyDefinition(getEntityPropertyDefinition(context, field, dsc, type).build());
		}
		context.addComplexDefinition(builder.build());
	}
	
	protected EntityPropertyDefinition.Builder getEntityPropertyDefinition(ODataReadContext context, Field field, DataServiceColumn dsc, Class<?> type) {
		EntityPropertyDefinition.Builder pBuilder = EntityPropertyDefinition.newBuilder();
		String name = field.getName();
		String serviceName = StringUtils.isBlank(dsc.name()) ? name : dsc.name();
		// The check uses the resolved service name and ignores case. A field named key whose
		// annotation name is ID therefore trips it, while a field named id renamed to code through
		// the annotation passes.
		if (COMPLEX_ID.equalsIgnoreCase(serviceName)) {
			if (IS_COMPLEX_ID_THROWING) {
				throw new SystemException("P132S336", new Object[]{type});
			} else {
				LOG.warn("One field can\'t be named  as 'id' in ComplexType<{}>, please change the name", new Object[]{type});
			}
		}
		pBuilder.setType(field.getType());
		Class<?> componentType = ClassUtil.getComponentType(field);
		pBuilder.setComponentType(componentType);
		pBuilder.setMaxLength(dsc.maxLength());
		pBuilder.setServiceName(serviceName);
		pBuilder.setNullable(dsc.nullable());
		pBuilder.setUpdatable(dsc.updatable());
		pBuilder.setName(name);
		
		// This recursion runs after the builder is filled but before it is returned. The nested
		// definition is therefore added to the context ahead of the enclosing one.
		if (!ClassUtil.isODataSupportType(componentType)) {
			parse(context, componentType);
		}
		return pBuilder;
	}
	
	private ComplexDefinition.Builder getComplexDefinition(Class<?> type) {
		ComplexDefinition.Builder builder = ComplexDefinition.newBuilder();
		builder.setType(type);
		ComplexType ct = type.getAnnotation(ComplexType.class);
		if (ct != null) {
			// A blank annotation name falls back to the simple class name, the same result as
			// having no annotation at all.
			String serviceName = StringUtils.isBlank(ct.name()) ? type.getSimpleName() : ct.name();
			builder.setServiceName(serviceName);
		} else {
			builder.setServiceName(type.getSimpleName());
		}
		return builder;
	}

}
