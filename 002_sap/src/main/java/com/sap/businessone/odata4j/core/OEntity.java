/*
 * Describes the view of an entity that callers read: its set and type from the metadata, its
 * entity tag and its links. A default reports no bound function imports, so an implementation
 * overrides it only when it has some.
 */
package com.sap.businessone.odata4j.core;

import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An entity of an entity set: key, properties and links, and the function imports that can be
 * called on it.
 */
public interface OEntity extends OEntityId, OStructuralObject, OExtensible<OEntity> {

	EdmEntitySet getEntitySet();

	EdmEntityType getEntityType();

	String getEntityTag();

	List<OLink> getLinks();

	<T extends OLink> T getLink(String title, Class<T> linkClass);

	/**
	 * The function imports bound to this entity in particular; entities made by OEntities have
	 * none of their own (those bound to the whole entity set come with the feed,
	 * EntitiesResponse.getBindingFunctions).
	 */
	default Collection<EdmFunctionImport> getBindingFunctions() {
		// The list is the shared immutable empty list, so a caller that tries to add to it gets
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
}
