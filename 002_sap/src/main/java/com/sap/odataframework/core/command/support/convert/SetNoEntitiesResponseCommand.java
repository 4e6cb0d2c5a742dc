/*
 * Builds the response of a function import whose return type is not an entity list, turning the
 * plain Java result into OData collection, simple or complex values. execute returns early when a
 * response already exists, when the return type is RESULT_TYPE_ENTITY_LIST, or when there is no
 * result. It then dispatches on the function import's declared EDM return type. The private
 * helpers recurse into each other. getOPropertyList reads each instance field by reflection and
 * maps it, through its EDM property, to a collection, simple or complex OProperty. getOComplex and
 * getOCollection call back into it for nested complex values.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.config.ServiceMethod;
import com.sap.businessone.odata4j.core.OCollection;
import com.sap.businessone.odata4j.core.OCollections;
import com.sap.businessone.odata4j.core.OComplexObject;
import com.sap.businessone.odata4j.core.OComplexObjects;
import com.sap.businessone.odata4j.core.OObject;
import com.sap.businessone.odata4j.core.OProperties;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.core.OSimpleObjects;
import com.sap.businessone.odata4j.edm.EdmCollectionType;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmStructuralType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;
import com.sap.odataframework.core.command.context.support.FunctionContextImpl;
import com.sap.odataframework.core.command.support.CommandSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public class SetNoEntitiesResponseCommand extends CommandSupport implements Command{

	@Override
	public boolean execute(CommandContext _context) {
		FunctionContext context = (FunctionContext)_context;
		if(context.getResponse() != null) {
			return false;
		}
		
		String returnType = context.getReturnType();
		// Entity lists are answered by SetOEntitiesResponseCommand instead.
		if ("RESULT_TYPE_ENTITY_LIST".equals(returnType)) {
			return false;
		}
		
		ServiceMethod serviceMethod = context.getServiceMethod();
		Object returnValue = context.getResults();
		if (returnValue == null) {
			return false;
		}
		EdmFunctionImport funImport = context.getFunctionImport();
		EdmType edmType = funImport.getReturnType();
		String serviceName = serviceMethod.getServiceName();
		
		// Return types other than collection, simple or complex leave the response unset.
		if (edmType instanceof EdmCollectionType) {
			EdmProperty.CollectionKind collkind = ((EdmCollectionType) edmType).getCollectionKind();
			// The collection is built without a property name; only its OCollection value goes
			// into the response.
			OProperty<?> op = getOCollection(null, collkind, ((EdmCollectionType) edmType).getItemType(), returnValue);
			OCollection<? extends OObject> oc = (OCollection<? extends OObject>)op.getValue();
			((FunctionContextImpl)context).setResponse(Responses.collection(oc, serviceName));
		}else if (edmType instanceof EdmSimpleType) {
			// The service name becomes the property name of the single simple value.
			OProperty<?> op = getSimpleType(edmType, serviceName, returnValue);
			((FunctionContextImpl)context).setResponse(Responses.property(op));
		}else if (edmType instanceof EdmComplexType) {
			List<OProperty<?>> properties = getOPropertyList((EdmComplexType)edmType, returnValue);
			OComplexObject ocomplexObj = OComplexObjects.create((EdmComplexType)edmType, properties);
			((FunctionContextImpl)context).setResponse(Responses.complexObject(ocomplexObj, serviceName));
		}
		return false;
	}
	
	private OProperty<List<OProperty<?>>> getOComplex(String name, EdmComplexType edmType, Object obj){
		
		List<OProperty<?>> list = getOPropertyList(edmType, obj);
		return OProperties.complex(name, edmType, list);
	}
	
	/**
	 * Each element of obj, which must be a Collection, becomes an OSimpleObject or an
	 * OComplexObject depending on the item type; elements of any other item type are skipped. The
	 * result is wrapped in an OProperty of a new EdmCollectionType built from collkind and the
	 * item type.
	 */
	private OProperty<OCollection<? extends OObject>> getOCollection(String name, EdmProperty.CollectionKind collkind, EdmType edmType, Object obj){
		
		OCollection.Builder<OObject> coll = OCollections.newBuilder(edmType);
		for(Object o : (Collection<?>)obj){
			if(edmType instanceof EdmSimpleType){
				// The simple type comes from each element's own Java class, not from the declared
				// item type, so a collection holding both Integer and String elements gets a
				// different simple type for each.
				EdmSimpleType<?> returnType = EdmSimpleType.forJavaType(o.getClass());
				OSimpleObject<?> oo = OSimpleObjects.create(returnType, o);
				coll.add(oo);
			}else if (edmType instanceof EdmComplexType) {
				// Only the property list is used; the intermediate OProperty and its name are
				// discarded.
				OProperty<List<OProperty<?>>> op = getOComplex(name, (EdmComplexType)edmType, o);
				OComplexObject ocomplexObj = OComplexObjects.create((EdmComplexType)edmType, op.getValue());
				coll.add(ocomplexObj);
			}
		}
		OProperty<OCollection<? extends OObject>> op = OProperties.collection(name, 
				new EdmCollectionType(collkind, edmType),
				coll.build());
		return op;
	}
	
	private OProperty<?> getSimpleType(EdmType edmType, String name, Object obj){
		return OProperties.simple(name, (EdmSimpleType<?>) edmType, obj);
	}

	/**
	 * Walks the visible fields of obj's class, skipping static and transient ones. The EDM name is
	 * the DataServiceColumn annotation's name when present, otherwise the field name. The value,
	 * however, is always read through the bean getter named after the Java field.
	 */
	private List<OProperty<?>> getOPropertyList(EdmStructuralType edmType, Object obj) {
		List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
		Class<?> classz = obj.getClass();
		List<Field> fields = ClassUtil.getVisibleFields(classz);
		for(Field field : fields) {
			field.setAccessible(true);
			if(Modifier.isStatic(field.getModifiers())
					|| Modifier.isTransient(field.getModifiers())){
				continue;
			}
			String name = null;
			DataServiceColumn anno = field.getAnnotation(DataServiceColumn.class);
			if(anno != null){
				name = anno.name();
			}else{
				name = field.getName();
			}
			Object propobj = null;
			EdmProperty edmProp = edmType.findProperty(name);
			try {
				propobj = PropertyUtils.getProperty(obj, field.getName());
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// Fields whose value is null, or that have no matching EDM property, are omitted from
			// the result.
			if(propobj == null || edmProp == null ) continue;
			OProperty<?> op = null;
			EdmType fieldEdmType = edmProp.getType();
			EdmProperty.CollectionKind collkind = edmProp.getCollectionKind();
			// A declared collection kind takes precedence over the element type; otherwise any
			// non-simple type is treated as complex.
			if(!collkind.equals(EdmProperty.CollectionKind.NONE)){
				op = getOCollection(name, collkind, fieldEdmType, propobj);
			}else if(fieldEdmType instanceof EdmSimpleType){
				op = getSimpleType(fieldEdmType, name, propobj);
			}else{
				op = getOComplex(name, (EdmComplexType)fieldEdmType, propobj);
			}
			properties.add(op);
		}
		return properties;
	}

	
}
