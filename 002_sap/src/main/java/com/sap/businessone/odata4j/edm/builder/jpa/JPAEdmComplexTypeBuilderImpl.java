/*
 * Turns one complex type description into an EDM complex type in the model namespace, with one
 * property for each described property whose component Java type maps to an EDM simple type.
 * Properties that refer to other complex types are left out here; JPAEdmComplexTypesBuilderImpl
 * adds them afterwards.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.ComplexTypeInfo;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.edm.builder.EdmComplexTypeBuilder;

import java.util.ArrayList;
import java.util.List;

public class JPAEdmComplexTypeBuilderImpl implements EdmComplexTypeBuilder {

	private String modelNamespace;

	public JPAEdmComplexTypeBuilderImpl(String modelNamespace) {
		this.modelNamespace = modelNamespace;
	}

	@Override
	public EdmComplexType.Builder build(ComplexTypeInfo cti) {
		List<EdmProperty.Builder> properties = getProperties(modelNamespace,
				cti);

		EdmComplexType.Builder eet = EdmComplexType.newBuilder()
				.setNamespace(modelNamespace).setName(cti.getName())
				.addProperties(properties);

		return eet;
	}

	private List<EdmProperty.Builder> getProperties(String modelNamespace,
			ComplexTypeInfo cti) {
		List<EdmProperty.Builder> properties = new ArrayList<EdmProperty.Builder>();

		for (PropInfo propInfo : cti.getProperties()) {
			
			EdmType type = null;
			// forJavaType returns null for a type with no simple mapping, such as another complex
			// type's class, and the check further down drops that property.
			type = EdmSimpleType.forJavaType(propInfo.getComponentType());

                        // The same service name is used for both the property name and the
                        // destination name.
                        EdmProperty.Builder builder = EdmProperty.newBuilder(propInfo.getServiceName()).setDstName(propInfo.getServiceName()).setNullable(
					propInfo.isNullable());
                        
                        if (propInfo.getComponentType() == String.class) {
                        }
                        
                        // Collection-valued properties keep the element type and are marked with
                        // the Collection kind instead.
                        if (propInfo.isCollection()) {
                            builder.setCollectionKind(EdmProperty.CollectionKind.Collection);
                        }
                        
			// The property builder is only added once a simple type has been found, so unmapped
			// properties are not part of the result.
			if (type != null) {
				builder.setType(type); 
				properties.add(builder);
			}
		}

		return properties;
	}

}
