/*
 * Turns each @WebMethod method into a function-import definition on the read context, and parses
 * any complex types that its parameters or return value need. parseMethod picks either an entity
 * function or a service operation. Both paths end in parseFunDefiniton, which fills the shared
 * builder fields and adds one parameter definition per Java parameter. It then registers the built
 * definition through addFunImportMethodDefinition. The two getComponentType overloads reduce a
 * collection, array or plain type to its element class, and one complex parser instance serves
 * every call.
 */
package com.sap.odataframework.config.parser;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.XMLConfigHandler;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.DefaultInstanceMethodDefinition;
import com.sap.odataframework.config.definition.DefaultParamDefinition;
import com.sap.odataframework.config.definition.EntityFunDefinition;
import com.sap.odataframework.config.definition.ServiceOperationDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javassist.NotFoundException;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpMethod;

public class WebMethodParser extends AbstractMethodParser {
	private static Logger LOG=LoggerFactory.getLogger(XMLConfigHandler.class);
	private ComplexParser complexParser = new ComplexParser();
	public WebMethodParser() {
		acceptAnnotations.add(WebMethod.class);
	}

	@Override
	public void parseMethod(ODataReadContext reader, Class<?> clazz, Method method) {
		
		WebMethod webMethod = method.getAnnotation(WebMethod.class);
		// Process Method annotated by @WebMethod
		Class<?> entityType = webMethod.entityType();
		Class<?>[] paramTypes = method.getParameterTypes();
		// An entity function is chosen when the annotation names an entity type other than the
		// Object default, or when the first parameter's class is already registered as an entity.
		// The second test only sees entities added before this method is read. Everything else,
		// including a method with no parameters and no entityType, becomes a service operation.
		if(entityType!=Object.class){
			//Process Entity Method
			this.parseEntityFunDefinition(reader,clazz, method);
		}else if( paramTypes.length>0 && reader.findEntityDefinition(paramTypes[0])!=null ){
			//Process Entity Method
			this.parseEntityFunDefinition(reader,clazz, method);
		}else{
			//Process ServiceOperation
			this.parseServiceOperation(reader, clazz, method);
		}
		
		// For a return type such as List<Order>, the element class Order is checked. A void return
		// or a type the OData layer supports directly needs no definition, and a class already
		// known as complex or entity is not parsed again.
		Class<?> returnComponentType = getComponentType(method);
		if (returnComponentType != void.class && !ClassUtil.isODataSupportType(returnComponentType)) {
			if (reader.findComplexDefinition(returnComponentType) == null
				&& reader.findEntityDefinition(returnComponentType) == null) {
				complexParser.parse(reader, returnComponentType);
			
				ComplexDefinition cDef = reader.findComplexDefinition(returnComponentType);
				if(cDef!=null){
					ComplexDefinition.Builder cBuilder= ComplexDefinition.newBuilder(cDef);
					cBuilder.setOwnerMethod(method);
				}
			}

		}
	}
	
	private String getServiceName(Method method,WebMethod webMethod){
		return StringUtils.isNotBlank(webMethod.name()) ? webMethod.name() : method.getName();
	}
	private void parseServiceOperation(ODataReadContext reader,Class<?> clazz,Method method){
		ServiceOperationDefinition.Builder builder = ServiceOperationDefinition.newBuilder();
		WebGet webGet = method.getAnnotation(WebGet.class);
		WebInvoke webInvoke = method.getAnnotation(WebInvoke.class);
		String httpMethod = null;
		// No HTTP annotation means GET, and @WebGet wins when both annotations are present. Only a
		// lone @WebInvoke supplies its own HTTP method.
		if(webGet==null && webInvoke==null){
			//Default is GET
			httpMethod = HttpMethod.GET.toString();
		}else{
			httpMethod = webGet==null ? webInvoke.method().toString():HttpMethod.GET.toString();
		}
		builder.setHttpMethod(httpMethod);
		parseFunDefiniton(reader, builder, clazz, method);
	}
	private void parseEntityFunDefinition(ODataReadContext reader,Class<?> clazz,Method method){
		com.sap.odataframework.config.definition.EntityFunDefinition.Builder builder = 
				EntityFunDefinition.newBuilder();
		WebMethod webMethod = method.getAnnotation(WebMethod.class);
		builder.setIsBindable(webMethod.isBindable());
		builder.setIsSideEffecting(webMethod.isSideEffecting());
		parseFunDefiniton(reader, builder, clazz, method);
	}
	
	/**
	 * This is the shared tail of both definition kinds. The definition is built and registered
	 * last, so a SystemException from parameter checking leaves nothing registered for this
	 * method.
	 */
	private void parseFunDefiniton(ODataReadContext reader,DefaultInstanceMethodDefinition.Builder builder,Class<?> clazz,Method method){
		builder.setInvokMethod(method);
		WebMethod webMethod = method.getAnnotation(WebMethod.class);
		builder.setServiceName(getServiceName(method,webMethod));
		builder.setOwnerType(clazz);
		Class<?> returnComponentType = getComponentType(method);
		builder.setReturnComponentType(returnComponentType);
		
		parseParamInfosFromAnnotation(reader,builder, clazz, method);
		reader.addFunImportMethodDefinition(builder.build());
	}
	
	/**
	 * A collection parameter must be declared with a type argument, because the generic type at
	 * the same index is cast to ParameterizedType and its first argument is taken. List<Item>
	 * gives Item, Item[] gives Item, and any other type is returned unchanged.
	 */
	protected Class<?> getComponentType(Method method,int paramIndex) {
		Class<?> paramType = method.getParameterTypes()[paramIndex];
		if (Collection.class.isAssignableFrom(paramType)) {
			ParameterizedType pType = (ParameterizedType) method.getGenericParameterTypes()[paramIndex];
			return (Class<?>) pType.getActualTypeArguments()[0];
		} else if (paramType.isArray()) {
			return paramType.getComponentType();
		} else {
			return paramType;
		}
	}
	
	/**
	 * The same reduction for the return type: Set<Order> gives Order, Order[] gives Order, and
	 * void stays void.
	 */
	protected Class<?> getComponentType(Method method) {
		Class<?> returnType = method.getReturnType();
		if (Collection.class.isAssignableFrom(returnType)) {
			Type type=method.getGenericReturnType();
			ParameterizedType pt=(ParameterizedType) type;
			return (Class<?>) pt.getActualTypeArguments()[0];
		} else if (returnType.isArray()) {
			return returnType.getComponentType();
		} else {
			return returnType;
		}
	}
	private void parseParamInfosFromAnnotation(ODataReadContext reader, 
			DefaultInstanceMethodDefinition.Builder sobuilder,Class<?> clazz,Method method){
		WebMethod webMethod = method.getAnnotation(WebMethod.class);
		String[] paramServiceName = webMethod.parameters();
		// The parameters list is optional, but when present it must name every parameter. A
		// two-parameter method with one entry fails with P132S352.
		if( !(paramServiceName.length <= 0 || paramServiceName.length == method.getParameterTypes().length)){
			throw new SystemException("P132S352",new Object[]{clazz,method.getName()});
		}
		String[] paramNames =new String[]{};
		try {
			// With no service names given, the Java parameter names double as service names. If
			// the names cannot be read, both exceptions are only logged and paramNames stays
			// empty.
			paramNames = ClassUtil.getMethodParamNames(method.getDeclaringClass(), method.getName() ,method.getParameterTypes());
			if(paramServiceName.length==0 ){
				paramServiceName = paramNames;
			}
		} catch (IllegalAccessException e) {
			LOG.error("IllegalAccessException for method:{},parameterType:{}", method.getName(),method.getParameterTypes());
		} catch (NotFoundException e) {
			LOG.error("NotFoundException for method:{},parameterType:{}", method.getName(),method.getParameterTypes());
		}
		// index advances in step with the for-each, so the component type, the Java name and the
		// service name all refer to the same parameter.
		int index = 0;
		for(Class<?> paramType : method.getParameterTypes()){
			Class<?> componentType = getComponentType(method,index);
			// Unlike the return path, there is no check for an existing complex definition here.
			// The complex parser therefore sees every parameter type that is neither supported nor
			// an entity.
			if (!ClassUtil.isODataSupportType(componentType)) {
				if (reader.findEntityDefinition(componentType) == null) {
					complexParser.parse(reader, componentType);
					ComplexDefinition cDef = reader.findComplexDefinition(componentType);
					if(cDef!=null){
						ComplexDefinition.Builder cBuilder= ComplexDefinition.newBuilder(cDef);
						cBuilder.setOwnerMethod(method);
					}
					
				}
			}
			
			DefaultParamDefinition.Builder builder = DefaultParamDefinition.newBuilder();
			// A failure to set the Java name, such as when paramNames is empty, is printed and
			// skipped, and the loop goes on to the service name.
			try{
			builder.setName(paramNames[index]);
			}catch(Exception e){e.printStackTrace();}
			builder.setServiceName(paramServiceName[index]);
			builder.setNullable(true);
			builder.setType(paramType);
			builder.setComponentType(componentType);
			sobuilder.addParamDefinition(builder.build());
			index ++;
		}
	}
	
}
