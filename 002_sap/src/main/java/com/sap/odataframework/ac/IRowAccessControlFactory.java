/*
 * Turns a raw EntityManagerFactory into the one the application should use.
 */
package com.sap.odataframework.ac;

import javax.persistence.EntityManagerFactory;

public interface IRowAccessControlFactory {
	EntityManagerFactory getEntityManagerFactory(EntityManagerFactory raw);
}
