/*
 * Holds the metadata of a service as lists of schemas and namespaces, and answers lookups by
 * walking them. Every find or get method flattens the schemas' types, containers, entity sets or
 * function imports into a fresh list on each call and scans it in order, so the first match wins
 * and each lookup takes linear time. Instances are made by the Builder (or EMPTY), which builds
 * each schema builder and then attaches the ODataService, the one field set after construction.
 * newBuilder(metadata) turns built metadata back into builders so that it can be edited and built
 * again.
 */
package com.sap.businessone.odata4j.edm;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.core.ImmutableList;
import com.sap.businessone.odata4j.core.ODataVersion;
import com.sap.businessone.odata4j.core.PrefixedNamespace;
import com.sap.businessone.odata4j.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The metadata of one OData service: its schemas (types, associations, entity containers) and
 * the configured ODataService it was generated from, which the request layer reaches through
 * getODataService().
 */
public class EdmDataServices {

	/**
	 * Has no version, schemas or namespaces: getVersion returns null, every find method returns
	 * null because there is nothing to scan, and its ODataService is null.
	 */
	public static final EdmDataServices EMPTY = new EdmDataServices(null, ImmutableList.<EdmSchema> create(),
			ImmutableList.<PrefixedNamespace> create());

	/**
	 * May be null, as in EMPTY; the Builder starts from V1 unless told otherwise.
	 */
	private final ODataVersion version;
	private final ImmutableList<EdmSchema> schemas;
	private final ImmutableList<PrefixedNamespace> namespaces;
	/**
	 * Not final because build() sets it after the constructor has run; it is null when the builder
	 * never had one.
	 */
	private ODataService oDataService;

	protected EdmDataServices(ODataVersion version, ImmutableList<EdmSchema> schemas,
			ImmutableList<PrefixedNamespace> namespaces) {
		this.version = version;
		this.schemas = schemas;
		this.namespaces = namespaces;
	}

	public ODataService getODataService() {
		return oDataService;
	}

	/**
	 * The version as written in the DataServiceVersion attribute ("1.0", "2.0"), or null.
	 */
	public String getVersion() {
		return version == null ? null : version.asString;
	}

	public ImmutableList<EdmSchema> getSchemas() {
		return schemas;
	}

	public ImmutableList<PrefixedNamespace> getNamespaces() {
		return namespaces;
	}

	/**
	 * Like findEdmEntitySet, but an unknown name throws NotFoundException.
	 */
	public EdmEntitySet getEdmEntitySet(String entitySetName) {
		EdmEntitySet entitySet = findEdmEntitySet(entitySetName);
		if (entitySet == null) {
			throw new NotFoundException("EdmEntitySet " + entitySetName + " not found");
		}
		return entitySet;
	}

	/**
	 * The entity set of the given entity type; NotFoundException when no set has that type.
	 */
	public EdmEntitySet getEdmEntitySet(EdmEntityType entityType) {
		// Compares each set's type with equals in schema and then container order, so when two
		// sets share a type the first of them is returned.
		for (EdmEntitySet entitySet : getEntitySets()) {
			if (entitySet.getType().equals(entityType)) {
				return entitySet;
			}
		}
		// A null entityType matches no set and then reaches this line, where reading its name
		// throws NullPointerException instead of NotFoundException.
		throw new NotFoundException("EdmEntitySet of type " + entityType.getFullyQualifiedTypeName() + " not found");
	}

	/**
	 * The match is exact and case-sensitive; a null name matches no set, and the result is then
	 * null.
	 */
	public EdmEntitySet findEdmEntitySet(String entitySetName) {
		for (EdmEntitySet entitySet : getEntitySets()) {
			if (entitySet.getName().equals(entitySetName)) {
				return entitySet;
			}
		}
		return null;
	}

	/**
	 * Scans the function imports of every container of every schema and returns the first with
	 * exactly that name, or null.
	 */
	public EdmFunctionImport findEdmFunctionImport(String functionImportName) {
		for (EdmFunctionImport functionImport : getFunctionImports()) {
			if (functionImport.getName().equals(functionImportName)) {
				return functionImport;
			}
		}
		return null;
	}

	/**
	 * The bindable function imports whose binding entity set is the given one.
	 */
	public List<EdmFunctionImport> getStaticBindingFunctions(String entitySetName) {
		List<EdmFunctionImport> functions = new ArrayList<EdmFunctionImport>();
		for (EdmFunctionImport functionImport : getFunctionImports()) {
			// The null check keeps a null name from matching imports whose binding set name is
			// also null. The result is an empty list when nothing matches, never null.
			if (functionImport.IsBindable() && entitySetName != null
					&& entitySetName.equals(functionImport.getBindingEntitySetName())) {
				functions.add(functionImport);
			}
		}
		return functions;
	}

	/**
	 * By fully qualified name, e.g. "SalesModel.Address".
	 */
	public EdmComplexType findEdmComplexType(String complexTypeFQName) {
		for (EdmComplexType complexType : getComplexTypes()) {
			if (complexType.getFullyQualifiedTypeName().equals(complexTypeFQName)) {
				return complexType;
			}
		}
		return null;
	}

	/**
	 * By fully qualified name, e.g. "SalesModel.Order".
	 */
	public EdmType findEdmEntityType(String entityTypeFQName) {
		for (EdmEntityType entityType : getEntityTypes()) {
			if (entityType.getFullyQualifiedTypeName().equals(entityTypeFQName)) {
				return entityType;
			}
		}
		return null;
	}

	/**
	 * The first property or navigation property of any entity type with that name.
	 */
	public EdmPropertyBase findEdmProperty(String propName) {
		// Within one entity type a structural property wins over a navigation property of the same
		// name; across types, schema order decides, so a name used by two types always yields the
		// first type's property.
		for (EdmEntityType entityType : getEntityTypes()) {
			EdmPropertyBase property = entityType.findProperty(propName);
			if (property == null) {
				property = entityType.findNavigationProperty(propName);
			}
			if (property != null) {
				return property;
			}
		}
		return null;
	}

	public Iterable<EdmEntityType> getEntityTypes() {
		// A new list is made on every call, so changing it leaves the schemas alone, but a loop
		// that calls this repeatedly rebuilds it each time.
		List<EdmEntityType> types = new ArrayList<EdmEntityType>();
		for (EdmSchema schema : schemas) {
			types.addAll(schema.getEntityTypes());
		}
		return types;
	}

	public Iterable<EdmComplexType> getComplexTypes() {
		List<EdmComplexType> types = new ArrayList<EdmComplexType>();
		for (EdmSchema schema : schemas) {
			types.addAll(schema.getComplexTypes());
		}
		return types;
	}

	public Iterable<EdmStructuralType> getStructuralTypes() {
		List<EdmStructuralType> types = new ArrayList<EdmStructuralType>();
		// Entity types come before complex types, and getSubTypes returns its results in this same
		// order.
		for (EdmEntityType entityType : getEntityTypes()) {
			types.add(entityType);
		}
		for (EdmComplexType complexType : getComplexTypes()) {
			types.add(complexType);
		}
		return types;
	}

	public Iterable<EdmAssociation> getAssociations() {
		List<EdmAssociation> associations = new ArrayList<EdmAssociation>();
		for (EdmSchema schema : schemas) {
			associations.addAll(schema.getAssociations());
		}
		return associations;
	}

	public Iterable<EdmEntitySet> getEntitySets() {
		List<EdmEntitySet> entitySets = new ArrayList<EdmEntitySet>();
		for (EdmSchema schema : schemas) {
			// Entity sets are gathered in schema order and then container order; this order
			// decides which set findEdmEntitySet and getEdmEntitySet return when names or types
			// repeat.
			for (EdmEntityContainer container : schema.getEntityContainers()) {
				entitySets.addAll(container.getEntitySets());
			}
		}
		return entitySets;
	}

	/**
	 * Reached through findEdmFunctionImport and getStaticBindingFunctions.
	 */
	private List<EdmFunctionImport> getFunctionImports() {
		List<EdmFunctionImport> functionImports = new ArrayList<EdmFunctionImport>();
		for (EdmSchema schema : schemas) {
			for (EdmEntityContainer container : schema.getEntityContainers()) {
				functionImports.addAll(container.getFunctionImports());
			}
		}
		return functionImports;
	}

	/**
	 * Returns the first schema whose namespace equals the argument, or null.
	 */
	public EdmSchema findSchema(String namespace) {
		for (EdmSchema schema : schemas) {
			if (schema.getNamespace().equals(namespace)) {
				return schema;
			}
		}
		return null;
	}

	/**
	 * The structural types whose base type is the given one.
	 */
	public Iterable<EdmStructuralType> getSubTypes(EdmStructuralType type) {
		List<EdmStructuralType> subTypes = new ArrayList<EdmStructuralType>();
		for (EdmStructuralType candidate : getStructuralTypes()) {
			// Only direct subtypes are collected: a type whose base type has the given type as its
			// own base is left out. equals is called on the argument, so a candidate with no base
			// type is skipped, but a null argument throws.
			if (type.equals(candidate.getBaseType())) {
				subTypes.add(candidate);
			}
		}
		return subTypes;
	}

	/**
	 * A simple type ("Edm.String"), or an entity or complex type by fully qualified name; null if
	 * none.
	 */
	public EdmType resolveType(String fqTypeName) {
		// Simple types are tried first, so a schema type named like one, such as "Edm.String", is
		// never found here; after that an entity type wins over a complex type of the same name.
		EdmType type = EdmType.getSimple(fqTypeName);
		if (type == null) {
			type = findEdmEntityType(fqTypeName);
		}
		if (type == null) {
			type = findEdmComplexType(fqTypeName);
		}
		return type;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * A builder holding builders of all the schemas of the given metadata.
	 */
	public static Builder newBuilder(EdmDataServices metadata) {
		Builder builder = new Builder();
		// One context, created with this builder, is handed to every EdmSchema.newBuilder call
		// below.
		EdmItem.BuilderContext context = new EdmItem.BuilderContext(builder);
		for (EdmSchema schema : metadata.schemas) {
			builder.schemas.add(EdmSchema.newBuilder(schema, context));
		}
		// The version is copied as is, null included (as from EMPTY), and replaces the Builder's
		// V1 default.
		builder.version = metadata.version;
		builder.namespaces.addAll(metadata.namespaces);
		// Carrying the ODataService over means metadata that is edited and built again keeps it.
		builder.oDataService = metadata.oDataService;
		return builder;
	}

	public static class Builder {

		/**
		 * Used when setVersion is never called.
		 */
		private ODataVersion version = ODataVersion.V1;
		private final List<EdmSchema.Builder> schemas = new ArrayList<EdmSchema.Builder>();
		private final List<PrefixedNamespace> namespaces = new ArrayList<PrefixedNamespace>();
		private ODataService oDataService;

		public EdmDataServices build() {
			// Each call builds every schema builder again and returns a new instance.
			List<EdmSchema> builtSchemas = new ArrayList<EdmSchema>();
			for (EdmSchema.Builder schema : schemas) {
				builtSchemas.add(schema.build());
			}
			EdmDataServices metadata = new EdmDataServices(version, ImmutableList.copyOf(builtSchemas),
					ImmutableList.copyOf(namespaces));
			// Set here because the constructor does not take it.
			metadata.oDataService = oDataService;
			return metadata;
		}

		public Builder setODataService(ODataService oDataService) {
			this.oDataService = oDataService;
			return this;
		}

		/**
		 * Null is accepted and makes getVersion return null on the built metadata.
		 */
		public Builder setVersion(ODataVersion version) {
			this.version = version;
			return this;
		}

		/**
		 * The builders themselves are added, not copies, so changing one afterwards changes what
		 * build() produces.
		 */
		public Builder addSchemas(List<EdmSchema.Builder> schemas) {
			this.schemas.addAll(schemas);
			return this;
		}

		public Builder addSchemas(EdmSchema.Builder... schemas) {
			return addSchemas(Arrays.asList(schemas));
		}

		public Builder addNamespaces(List<PrefixedNamespace> namespaces) {
			// A null list is ignored here, whereas addSchemas with a null list throws
			// NullPointerException from addAll.
			if (namespaces != null) {
				this.namespaces.addAll(namespaces);
			}
			return this;
		}

		/**
		 * Returns the live list, so adding to it adds schemas to the next build().
		 */
		public List<EdmSchema.Builder> getSchemas() {
			return schemas;
		}

		/**
		 * Searches the complex type builders of all schemas in order and returns the first match,
		 * or null.
		 */
		public EdmComplexType.Builder findEdmComplexType(String complexTypeFQName) {
			for (EdmSchema.Builder schema : schemas) {
				for (EdmComplexType.Builder complexType : schema.getComplexTypes()) {
					if (complexType.getFullyQualifiedTypeName().equals(complexTypeFQName)) {
						return complexType;
					}
				}
			}
			return null;
		}

		public Iterable<EdmEntityType.Builder> getEntityTypes() {
			List<EdmEntityType.Builder> types = new ArrayList<EdmEntityType.Builder>();
			for (EdmSchema.Builder schema : schemas) {
				types.addAll(schema.getEntityTypes());
			}
			return types;
		}

		public Iterable<EdmAssociation.Builder> getAssociations() {
			List<EdmAssociation.Builder> associations = new ArrayList<EdmAssociation.Builder>();
			for (EdmSchema.Builder schema : schemas) {
				associations.addAll(schema.getAssociations());
			}
			return associations;
		}

		public EdmEntityType.Builder findEdmEntityType(String entityTypeFQName) {
			for (EdmEntityType.Builder entityType : getEntityTypes()) {
				if (entityType.getFullyQualifiedTypeName().equals(entityTypeFQName)) {
					return entityType;
				}
			}
			return null;
		}

		public EdmSchema.Builder findSchema(String namespace) {
			for (EdmSchema.Builder schema : schemas) {
				if (schema.getNamespace().equals(namespace)) {
					return schema;
				}
			}
			return null;
		}

		/**
		 * A builder of the simple, entity or complex type of that name; null if none.
		 */
		public EdmType.Builder<?, ?> resolveType(String fqTypeName) {
			// A simple type gets a new builder that wraps it, while entity and complex type
			// builders are returned as held, so changing the result changes the type this builder
			// will build.
			EdmSimpleType<?> simple = EdmType.getSimple(fqTypeName);
			if (simple != null) {
				return EdmSimpleType.newBuilder(simple);
			}
			EdmType.Builder<?, ?> type = findEdmEntityType(fqTypeName);
			return type != null ? type : findEdmComplexType(fqTypeName);
		}
	}
}
