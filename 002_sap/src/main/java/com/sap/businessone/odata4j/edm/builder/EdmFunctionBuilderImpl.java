/*
 * Builds function import builders from the FunImportInfo entries of an ODataService. The
 * constructor indexes the supplied entity set, entity type and complex type builders into three
 * name-keyed maps. build() walks each import's ParamInfos and classifies each parameter as an
 * entity, simple or complex type, in that order. getFunctionImport then classifies the service
 * method's return type the same way. Entity and complex types are resolved through the three maps,
 * so a name missing from a map yields null.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ComplexTypeInfo;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.FunImportInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ParamInfo;
import com.sap.businessone.odata4j.core.OFuncs;
import com.sap.businessone.odata4j.edm.EdmCollectionType;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmFunctionParameter;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.core4j.Enumerable;
import org.core4j.Func1;

public class EdmFunctionBuilderImpl implements EdmFunctionBuilder {

	private Map<String, EdmEntitySet.Builder> eesByName;
	private Map<String, EdmEntityType.Builder> eetsByName;
	private Map<String, EdmComplexType.Builder> ecsByName;

	public EdmFunctionBuilderImpl(
			List<EdmEntityType.Builder> edmEntityTypes,
			List<EdmEntitySet.Builder> entitySets,
			List<EdmComplexType.Builder> complexBuilders) {
		// The entity set and entity type maps are keyed by OFuncs.name of each builder. Later code
		// looks them up with eti.getEntitySetName() and eti.getName().
		this.eesByName = Enumerable.create(entitySets).toMap(
				OFuncs.name(EdmEntitySet.Builder.class));
		this.eetsByName = Enumerable.create(edmEntityTypes).toMap(
				OFuncs.name(EdmEntityType.Builder.class));
		// Complex builders are keyed by the text after the last dot of their fully qualified name,
		// so "Ns.Address" is stored as "Address". ComplexTypeInfo.getName() must match that short
		// form.
		this.ecsByName = Enumerable.create(complexBuilders).toMap(
				new Func1<EdmComplexType.Builder, String>() {
					@Override
					public String apply(EdmComplexType.Builder input) {
						return StringUtils.substringAfterLast(input.getFullyQualifiedTypeName(), ".");
					}
				});
	}

	@Override
	public List<EdmFunctionImport.Builder> build(ODataService oDataService) {

		List<EdmFunctionImport.Builder> functionImports = new ArrayList<EdmFunctionImport.Builder>();

		for (FunImportInfo funImportInfo : oDataService.getFunImportInfos()) {

			// Each function import starts its own parameter list, so parameters never leak between
			// imports.
			List<EdmFunctionParameter.Builder> edmParameters = new ArrayList<EdmFunctionParameter.Builder>();
			Method method = funImportInfo.getServiceMethod();

			for (ParamInfo paramInfo : funImportInfo.getParamInfos()) {
				String serviceName = paramInfo.getServiceName();

				boolean isCollection = paramInfo.isCollection();
				// For a collection parameter, the component class decides the EDM type, and
				// getEdmType wraps it as a collection.
				Class<?> componentType = paramInfo.getComponentType();

				EntityTypeInfo eti = oDataService
						.getEntityTypeInfoByClass(componentType);
				// Entity types are checked first. A class known to the service as an entity type
				// never falls through to the simple or complex branches.
				if (eti != null) {
					EdmEntityType.Builder entityType = eetsByName.get(eti
							.getName());
					// When no builder is registered under the entity type's name, no parameter is
					// added for this ParamInfo.
					if (entityType != null) {
						// The entity type builder is built here and wrapped for collection
						// parameters.
						EdmFunctionParameter.Builder param = EdmFunctionParameter
								.newBuilder().input(serviceName,
										getEdmType(isCollection, entityType.build()),
										eti.getEntitySetName());
						edmParameters.add(param);
					}
				} else {
					// A null result means the class has no simple-type mapping, which sends the
					// parameter to the complex-type branch.
					EdmType edmType = EdmSimpleType.forJavaType(componentType);
					if (edmType != null) {
						EdmFunctionParameter.Builder param = EdmFunctionParameter
								.newBuilder().input(serviceName, getEdmType(isCollection, edmType), null);
						edmParameters.add(param);
					} else {

						// neither an entity nor a simple type: treated as a complex type
						ComplexTypeInfo cti = oDataService
								.getComplexTypeInfoByClass(componentType);

						// cti is dereferenced without a check, so by this point the class must be
						// registered as a complex type.
						EdmComplexType.Builder complexType = ecsByName.get(cti
								.getName());

						// Unlike the other branches, this one skips input(). The mode and entity
						// set name stay unset, and the builder overload of setType is used, so the
						// complex type is built only when the parameter is built.
						EdmFunctionParameter.Builder param = EdmFunctionParameter
								.newBuilder().setName(serviceName);
						param.setType(getEdmType(isCollection, complexType));

						edmParameters.add(param);
					}

				}

			}

			EdmFunctionImport.Builder funI = getFunctionImport(oDataService,
					funImportInfo, edmParameters, method);
			functionImports.add(funI);
		}

		return functionImports;

	}

	/**
	 * Wraps an already built type as a Collection-kind collection type. For example, a list of
	 * Java strings with a simple mapping becomes a collection of that simple type; when
	 * isCollection is false, the type is returned unchanged.
	 */
	private EdmType getEdmType(boolean isCollection, EdmType edmType) {
		if (isCollection) {
			return EdmCollectionType.newBuilder()
					.setKind(EdmProperty.CollectionKind.Collection)
					.setCollectionType(EdmSimpleType.newBuilder(edmType)).build();
		}
		return edmType;
	}

	/**
	 * Builder overload: returns an unbuilt collection builder, so the wrapped complex type is
	 * built later together with the parameter.
	 */
	private EdmType.Builder<?, ?> getEdmType(boolean isCollection,
			EdmType.Builder<?, ?> edmType) {
		if (isCollection) {
			return EdmCollectionType.newBuilder()
					.setKind(EdmProperty.CollectionKind.Collection)
					.setCollectionType(edmType);
		}
		return edmType;
	}

	private EdmFunctionImport.Builder getFunctionImport(
			ODataService oDataService,
			FunImportInfo funImportInfo,
			List<EdmFunctionParameter.Builder> parameters, Method method) {

		Class<?> returnType = method.getReturnType();
		// The simple-type check uses the method's declared return class.
		EdmType edmReturnType = EdmSimpleType.forJavaType(method
				.getReturnType());
		EdmFunctionImport.Builder funI = null;

		// The entity and complex lookups use funImportInfo.getReturnType() rather than the
		// method's return class.
		EntityTypeInfo eti = getEntityTypeInfo(funImportInfo, oDataService);
		ComplexTypeInfo cti = oDataService.getComplexTypeInfoByClass(funImportInfo.getReturnType());

		String serviceName = funImportInfo.getServiceName();
		String httpMethod = funImportInfo.getHttpMethod();
		String bindingEntitySetName = funImportInfo.getEntitySet();
		boolean isSideEffecting = funImportInfo.IsSideEffecting();
		boolean isBindable = funImportInfo.IsBindable();
		boolean ignoreRowAccessControl = funImportInfo.ignoreRowAccessControl();

		// A void method gets an import with no return type and no entity set.
		if (returnType == void.class) {
			return getBuilder(serviceName, 
						httpMethod, parameters, 
						bindingEntitySetName, 
						isBindable, 
						isSideEffecting, 
						ignoreRowAccessControl);
		}

		// A simple-type mapping is tested before isReturnCollection, so a method whose return
		// class maps directly gets a scalar return type whatever the collection flag says.
		if (edmReturnType != null) {
			funI = getBuilder(serviceName, 
								httpMethod, 
								parameters, 
								bindingEntitySetName, 
								isBindable, 
								isSideEffecting, 
								ignoreRowAccessControl).setReturnType(edmReturnType);
		} else {
			if (returnType == void.class) {
				funI = getBuilder(serviceName, 
						httpMethod, 
						parameters, 
						bindingEntitySetName, 
						isBindable, 
						isSideEffecting, 
						ignoreRowAccessControl);
			} else {
				// Collection returns try entity, then complex, then a simple-type fallback, each
				// keyed by funImportInfo.getReturnType().
				if (funImportInfo.isReturnCollection()) {

					if (eti != null) {
						// The entity set builder is built here only to read its element type. The
						// unbuilt set builder is also attached through setEntitySet.
						EdmEntitySet.Builder entitySet = eesByName.get(eti
								.getEntitySetName());
						EdmCollectionType collectionType = EdmCollectionType
								.newBuilder()
								.setKind(EdmProperty.CollectionKind.Collection)
								.setCollectionType(EdmSimpleType.newBuilder(entitySet.build().getType())).build();
						funI = getBuilder(serviceName, 
								httpMethod, 
								parameters, 
								bindingEntitySetName, 
								isBindable, 
								isSideEffecting, 
								ignoreRowAccessControl).setEntitySet(entitySet)
								.setReturnType(collectionType);
					} else {

						// The complex builder from ecsByName is passed to the collection type
						// unbuilt, and it is built when the collection type is built.
						if (cti != null) {
							EdmCollectionType collectionType = EdmCollectionType
									.newBuilder()
									.setKind(EdmProperty.CollectionKind.Collection)
									.setCollectionType(
											ecsByName.get(cti.getName()))
									.build();
							funI = getBuilder(serviceName, 
										httpMethod, 
										parameters, 
										bindingEntitySetName, 
										isBindable, 
										isSideEffecting, 
										ignoreRowAccessControl).setReturnType(collectionType);

						} else {
							// Fallback: the element type comes from mapping the FunImportInfo
							// return class to a simple type.
							EdmCollectionType collectionType = EdmCollectionType
									.newBuilder()
									.setKind(EdmProperty.CollectionKind.Collection)
									.setCollectionType(EdmSimpleType.newBuilder(EdmSimpleType
											.forJavaType(funImportInfo
													.getReturnType()))).build();
							funI = getBuilder(serviceName, 
									httpMethod, 
									parameters, 
									bindingEntitySetName, 
									isBindable, 
									isSideEffecting, 
									ignoreRowAccessControl).setReturnType(collectionType);
						}
					}
				} else {
					// Single entity return: the return type is the entity type builder, and the
					// import is also tied to the entity's set.
					if (eti != null) {
						EdmEntityType.Builder entityType = eetsByName.get(eti
								.getName());
						EdmEntitySet.Builder entitySet = eesByName.get(eti
								.getEntitySetName());

						funI = getBuilder(serviceName, 
											httpMethod, 
											parameters, 
											bindingEntitySetName, 
											isBindable, 
											isSideEffecting, 
											ignoreRowAccessControl).setReturnType(entityType).setEntitySet(
								entitySet);

					} else {
						// A non-collection return that is neither simple nor entity is treated as
						// complex, and cti must then be non-null.
						funI = getBuilder(serviceName, 
								httpMethod, 
								parameters, 
								bindingEntitySetName, 
								isBindable, 
								isSideEffecting, 
								ignoreRowAccessControl).setReturnType(ecsByName.get(cti
								.getName()));
					}
				}
			}
		}

		return funI;
	}

	/**
	 * Creates a fresh import builder filled with the attributes shared by every branch. Callers
	 * add the return type and entity set afterwards.
	 */
	private EdmFunctionImport.Builder getBuilder(String serviceName,
												String httpMethod, 
												List<EdmFunctionParameter.Builder> parameters, 
												String bindingEntitySetName,  
												boolean isBindable, 
												boolean isSideEffecting, 
												boolean ignoreRowAccessControl) {
		 
		EdmFunctionImport.Builder builder = EdmFunctionImport.newBuilder();
		
		builder.setName(serviceName);
		builder.setHttpMethod(httpMethod);
		builder.addParameters(parameters);
		builder.setBindingEntitySetName(bindingEntitySetName);
		builder.setIsBindable(isBindable);
		builder.setIsSideEffecting(isSideEffecting);
		builder.setIgnoreRowAccessControl(ignoreRowAccessControl);
		
		return builder;
	}

	/**
	 * Resolves the entity type by the FunImportInfo return class, the same class used for the
	 * complex-type lookup.
	 */
	private EntityTypeInfo getEntityTypeInfo(FunImportInfo funImportInfo, ODataService oDataService) {
		return oDataService.getEntityTypeInfoByClass(funImportInfo
				.getReturnType());
	}

}
