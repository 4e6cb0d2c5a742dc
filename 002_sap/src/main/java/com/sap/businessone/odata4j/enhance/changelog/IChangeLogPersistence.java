/*
 * Four callbacks, one for each kind of entity operation, each receiving the entity object itself.
 */
package com.sap.businessone.odata4j.enhance.changelog;

/**
 * Records what the generic DAO does to entities (named in the service XML by
 * &lt;changelogpersistence class="..."/&gt;).
 */
public interface IChangeLogPersistence {

	void onPersist(Object entity);

	void onMerge(Object entity);

	void onDelete(Object entity);

	void onRead(Object entity);
}
