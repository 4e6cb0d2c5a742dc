package com.sap.odataframework.config;

import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.annotation.Find;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

/**
 * some tool methods and utils
 *
 */
public class ConfigUtils {
	/** 
	 * Generate known CRUD collection
	 *
	 */	
	private final static Set<String> CRUD_METHODS = new HashSet<String>();
	static {
		// toString gives the lower-case method name, so this set holds "find", "merge", "persist"
		// and "delete".
		for(OperationType type : OperationType.values()) {
			CRUD_METHODS.add(type.toString());
		}
	}
	
	/**
	 * check if it is known CRUD method
	 * @param method
	 * @return
	 */
	public static boolean isCrudMethod(Method method) {
		// Names must match exactly and case matters: "find" counts, "Find" does not.
		return CRUD_METHODS.contains(method.getName());
	}

	/**
	 * check if it is valid CRUD method
	 * @param entityType
	 * @param m
	 * @return
	 */
	public static boolean isValidCrudMethod(Class<?> entityType, Method m){
		boolean hasEntity = false;
		// The return type must be void or exactly the entity class. A subclass is rejected.
		if(m.getReturnType() != void.class && m.getReturnType() != entityType)
			return false;
		Class<?>[] types = m.getParameterTypes();
		if(types.length == 1 && types[0] == Object.class){
			return true;
		}
		int index = -1;
		for(Type genericParamType:m.getGenericParameterTypes()){
			
			Class<?> paramType = null;
			index++;
			//if paramters is generic
			if(ParameterizedType.class.isAssignableFrom(genericParamType.getClass()) && 
					m.getName().equalsIgnoreCase(Find.class.getSimpleName())){
				// For a method named like the Find annotation, in any case, a generic parameter is
				// checked by its first type argument. find(List<Object>, Object) passes here at
				// once.
				ParameterizedType pt = (ParameterizedType)genericParamType;
				if(pt.getActualTypeArguments()[0] instanceof Class){
					paramType = (Class<?>)pt.getActualTypeArguments()[0];
					if(types.length == 2 && paramType == Object.class 
							&& (types[1] == Object.class)){
						return true;
					}
				}
			}else{
				paramType = types[index];
			}
			//the entity type may appear only once in the parameters
			if(paramType == entityType && !hasEntity)
				hasEntity = true;
			else if(paramType == entityType && hasEntity)
				return false;
			else{	
				// For parameters other than the entity, find needs Object as its second parameter.
				// Other methods need a type that ClassUtil.isODataSupportType accepts.
				Class<?> paramComponentType = ClassUtil.getComponentType(m, index);
				if(m.getName().equalsIgnoreCase(Find.class.getSimpleName()) 
						&& (types.length < 2 || types[1] != Object.class)){
					return false;
				}else if(!m.getName().equalsIgnoreCase(Find.class.getSimpleName()) && 
							!ClassUtil.isODataSupportType(paramComponentType)){
					return false;
				}
			}
		}
		// A method with no parameters and a valid return type also ends here as valid.
		return true;
	}

}
