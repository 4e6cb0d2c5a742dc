/*
 * Contract for building an EntityManager from an entity profile, a database server and a database
 * name.
 */
package com.sap.businessone.sbo.entitymanager;

import com.sap.businessone.sld.model.DBServerInstance;

import javax.persistence.EntityManager;

public interface SBOEntityManagerCreator {

	public EntityManager createEntityManager(SBOEntityProfile profile, DBServerInstance dbserver, String dbname);
}
