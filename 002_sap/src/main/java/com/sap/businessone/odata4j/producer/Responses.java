/*
 * Builds the result objects that producers hand to the format writers. Most are anonymous classes
 * that return the captured arguments unchanged; none copy or check them. The count result also
 * serves as a raw value, and entity-id results record whether one or many ids were returned.
 */
package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OCollection;
import com.sap.businessone.odata4j.core.OComplexObject;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.core.OObject;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Creates the results of the commands, which the producers hand to the format writers.
 */
public class Responses {

	/**
	 * Only static factories; no instances.
	 */
	private Responses() {
	}

	/**
	 * A feed: the entities, the inline count and skip token of the query, and the function
	 * imports bound to the entity set.
	 */
	public static EntitiesResponse entities(final List<OEntity> entities, final EdmEntitySet entitySet,
			final Integer inlineCount, final String skipToken, final Collection<EdmFunctionImport> bindingFunctions) {
		return new EntitiesResponse() {
			@Override
			public EdmEntitySet getEntitySet() {
				return entitySet;
			}

			@Override
			public List<OEntity> getEntities() {
				return entities;
			}

			@Override
			public Integer getInlineCount() {
				return inlineCount;
			}

			@Override
			public String getSkipToken() {
				return skipToken;
			}

			@Override
			public Collection<EdmFunctionImport> getBindingFunctions() {
				// Never returns null: a missing collection of bound functions becomes an empty
				// list.
				return bindingFunctions == null ? Collections.<EdmFunctionImport> emptyList() : bindingFunctions;
			}
		};
	}

	public static EntityResponse entity(final OEntity entity) {
		return new EntityResponse() {
			@Override
			public OEntity getEntity() {
				return entity;
			}
		};
	}

	public static PropertyResponse property(final OProperty<?> property) {
		return new PropertyResponse() {
			@Override
			public OProperty<?> getProperty() {
				return property;
			}
		};
	}

	/**
	 * A count, answered like a raw value: the number as plain text.
	 */
	public static CountResponse count(final long count) {
		// Returns a CountValueResponse, which is also a ValueResponse, so code that handles raw
		// values can write the count.
		return new CountValueResponse(count);
	}

	private static class CountValueResponse implements CountResponse, ValueResponse<Long> {

		private final long count;

		CountValueResponse(long count) {
			this.count = count;
		}

		@Override
		public long getCount() {
			return count;
		}

		@Override
		public Long getValue() {
			// Boxed from the same long, e.g. a count of 42 is returned as Long 42.
			return count;
		}
	}

	/**
	 * A raw value, answered as plain text.
	 */
	public static ValueResponse<String> value(final String value) {
		return new ValueResponse<String>() {
			@Override
			public String getValue() {
				return value;
			}
		};
	}

	/**
	 * A complex object returned by the function import of the given name.
	 */
	public static ComplexObjectResponse complexObject(final OComplexObject complexObject, final String name) {
		return new ComplexObjectResponse() {
			@Override
			public OComplexObject getObject() {
				return complexObject;
			}

			@Override
			public String getResponseName() {
				return name;
			}
		};
	}

	/**
	 * A collection returned by the function import of the given name.
	 */
	public static <T extends OObject> CollectionResponse<T> collection(final OCollection<T> collection, final String name) {
		return new CollectionResponse<T>() {
			@Override
			public OCollection<T> getCollection() {
				return collection;
			}

			@Override
			public String getResponseName() {
				return name;
			}
		};
	}

	public static <T extends OEntityId> EntityIdResponse singleId(T entity) {
		// Marked ONE, with the single entity wrapped in a one-element list.
		return ids(EdmMultiplicity.ONE, Collections.<OEntityId> singletonList(entity));
	}

	public static <T extends OEntityId> EntityIdResponse multipleIds(Iterable<T> entities) {
		// Copies the iterable into a list, because ids needs a Collection.
		List<OEntityId> ids = new ArrayList<OEntityId>();
		for (T entity : entities) {
			ids.add(entity);
		}
		// Marked MANY whatever the number of ids, even zero or one.
		return ids(EdmMultiplicity.MANY, ids);
	}

	private static EntityIdResponse ids(final EdmMultiplicity multiplicity, final Collection<OEntityId> ids) {
		return new EntityIdResponse() {
			@Override
			public EdmMultiplicity getMultiplicity() {
				return multiplicity;
			}

			@Override
			public Collection<OEntityId> getEntities() {
				return ids;
			}
		};
	}
}
