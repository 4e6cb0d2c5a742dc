/*
 * Builds an ODataServiceConfigImpl by hand from definitions for the small Greeter bean and checks
 * its lookups. Each of Greeter's two methods returns its own class, so each function import owns
 * one complex type through the owner method. Excluding one import must drop both that import and
 * its complex type, while the other pair stays. The remaining tests check that an entity
 * registered with no CRUD methods gives null for a CRUD lookup, and that an AOP type with nothing
 * registered gives an empty result.
 */
package com.sap.odataframework.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.DefaultInstanceMethodDefinition;
import com.sap.odataframework.config.definition.EntityDefinition;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * A service config built the way XmlODataServiceConfigFactory builds it: every function import of
 * a bean, one of them excluded by name.
 */
class ODataServiceConfigImplTest {

	public static class Reply {
	}

	public static class Wave {
	}

	public static class Greeter {
		public Reply greet() {
			return new Reply();
		}

		public Wave wave() {
			return new Wave();
		}
	}

	/**
	 * The service name is the name findFunImportInfoByServiceName looks up. The return component
	 * type is the method's return class, the same class the matching complex definition is built
	 * for.
	 */
	private static InstanceMethodDefinition function(String serviceName, Method method) {
		return DefaultInstanceMethodDefinition.newBuilder().setServiceName(serviceName).setOwnerType(Greeter.class)
				.setInvokMethod(method).setReturnComponentType(method.getReturnType()).build();
	}

	private static ComplexDefinition complex(Class<?> type, Method ownerMethod) {
		ComplexDefinition.Builder builder = ComplexDefinition.newBuilder();
		builder.setType(type);
		// The complex type's service name is the class's simple name, for example Reply, and its
		// owner method is the function that returns it.
		return builder.setServiceName(type.getSimpleName()).setOwnerMethod(ownerMethod).build();
	}

	@Test
	void complexTypeOfAnExcludedFunctionIsLeftOut() throws Exception {
		Method greet = Greeter.class.getMethod("greet");
		Method wave = Greeter.class.getMethod("wave");
		InstanceMethodDefinition greetFunction = function("Greet", greet);
		ODataServiceConfigImpl.Builder builder = ODataServiceConfigImpl.newBuilder();
		builder.setServiceId("greetings");
		builder.addFunImportDefinition(greetFunction);
		builder.addFunImportDefinition(function("Wave", wave));
		builder.addComplexDefinition(complex(Reply.class, greet));
		builder.addComplexDefinition(complex(Wave.class, wave));
		// The exclusion is given the very definition object that was added for Greet, while the
		// Wave import stays in.
		builder.addExcludeFunImportDefinition(greetFunction);

		ODataServiceConfig config = builder.build();

		assertNull(config.findFunImportInfoByServiceName("Greet"));
		assertNull(config.findComplexDefinitionByType(Reply.class));
		assertNotNull(config.findComplexDefinitionByType(Wave.class));
		// The count of 1 shows the Reply complex type is removed from the full list too, not only
		// missing from the lookup by type.
		assertEquals(1, config.findComplexDefinitions().size());
	}

	@Test
	void entityWithoutCrudMethodsHasNoCrudMethodDefinition() {
		// an entity added with no CRUD method definitions at all
		EntityDefinition.Builder entity = EntityDefinition.newBuilder().setEntityName("Reply").setEntitySetName("Replies");
		entity.setType(Reply.class);
		ODataServiceConfigImpl.Builder builder = ODataServiceConfigImpl.newBuilder();
		builder.addEntityDefinition(entity.build());

		ODataServiceConfig config = builder.build();

		// The entity has no CRUD definitions at all, and the Find lookup then returns null instead
		// of throwing.
		assertNull(config.findCrudMethodDefinition(Reply.class, OperationType.Find));
	}

	@Test
	void aopTypeWithoutDefinitionsHasNone() {
		// no AOP method definitions added for any type
		ODataServiceConfig config = ODataServiceConfigImpl.newBuilder().build();

		// With nothing registered, the lookup gives an empty collection rather than null.
		assertTrue(config.findAopMethodDefinitionByType(ODataAOPType.BeforeHandle).isEmpty());
	}
}
