/*
 * Builds every complex type the service describes and then links their properties that refer to
 * other complex types. The first pass builds each type from its simple properties only. The second
 * pass resolves each property's component class to a complex type info and adds a property typed
 * by that complex type's builder. Because every builder exists before any linking starts, a type
 * can refer to one listed later, or to itself.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.ComplexTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.builder.EdmComplexTypeBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmComplexTypesBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JPAEdmComplexTypesBuilderImpl implements EdmComplexTypesBuilder {

	private String modelNamespace;

	public JPAEdmComplexTypesBuilderImpl(String modelNamespace) {
		this.modelNamespace = modelNamespace;
	}

	@Override
	public List<EdmComplexType.Builder> build(ODataService oDataService) {
		Collection<ComplexTypeInfo> ctis = oDataService.getComplexTypeInfos();
		List<EdmComplexType.Builder> builders = new ArrayList<EdmComplexType.Builder>();
		EdmComplexTypeBuilder builder = new JPAEdmComplexTypeBuilderImpl(
				modelNamespace);
		for (ComplexTypeInfo cti : ctis) {
			builders.add(builder.build(cti));
		}
		setRefComplexType(builders, ctis);
		return builders;
	}

	/**
	 * Must run after all builders are created, because getBuilderByName throws for any name not
	 * yet built.
	 */
	private void setRefComplexType(List<EdmComplexType.Builder> builders,
			Collection<ComplexTypeInfo> ctis) {
		for (ComplexTypeInfo cti : ctis) {
			setRefProp(builders, cti);
		}
	}

	private void setRefProp(List<EdmComplexType.Builder> builders,
			ComplexTypeInfo cti) {

		for (PropInfo propInfo : cti.getProperties()) {
			// Properties whose component class is not a known complex type return null here and
			// are skipped, since they were already handled as simple properties in the first pass.
			ComplexTypeInfo propCti = cti.getODataService()
					.getComplexTypeInfoByClass(propInfo.getComponentType());

			if (propCti != null) {

				EdmComplexType.Builder refBuilder = getBuilderByName(builders,
						propCti.getName());

				// The property is typed with the referenced builder itself, not a copy, so it
				// refers to that complex type.
				EdmProperty.Builder builder = EdmProperty.newBuilder(propInfo.getServiceName()).setDstName(propInfo.getServiceName())
						.setNullable(propInfo.isNullable())
						.setType(refBuilder);
				if (propInfo.isCollection()) {
					builder.setCollectionKind(EdmProperty.CollectionKind.Collection);
				}

				EdmComplexType.Builder ownerBuilder = getBuilderByName(
						builders, cti.getName());
				ownerBuilder.addProperties(builder);
			}
		}

	}

	/**
	 * Matches on the fully qualified name, namespace plus "." plus name, so for namespace "Model"
	 * and name "Address" it looks for "Model.Address". The search is linear and throws
	 * IllegalArgumentException when nothing matches.
	 */
	private EdmComplexType.Builder getBuilderByName(
			List<EdmComplexType.Builder> builders, String name) {
		String fullyQualifiedTypeName = modelNamespace + "." + name;
		for (EdmComplexType.Builder builder : builders) {
			if (builder.getFullyQualifiedTypeName().equals(
					fullyQualifiedTypeName))
				return builder;
		}
		throw new IllegalArgumentException(fullyQualifiedTypeName
				+ " not found in Builder");
	}

}
