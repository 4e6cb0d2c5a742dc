/*
 * Reports the state of an object within the EclipseLink unit of work behind the JPA entity manager
 * given at construction. When the object is neither deleted nor registered, the result reflects
 * whether the unit of work has any pending changes at all, falling back to Retrieve.
 */
package com.sap.businessone.odata4j.jpa.eclipselink;

import com.sap.businessone.odata4j.jpa.EntityState;
import com.sap.businessone.odata4j.jpa.EntityStateManager;

import javax.persistence.EntityManager;

import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;

public class EclipseLinkEntityStateManager implements EntityStateManager {

	private EntityManager entityManager;
	
	public EclipseLinkEntityStateManager(EntityManager entityManager) {
		super();
		
		this.entityManager = entityManager;
	}

	@Override
	public EntityState getEntityState(Object obj) {
		// The cast requires the EclipseLink implementation; any other EntityManager throws
		// ClassCastException here.
		EntityManagerImpl entityManagerImpl = (EntityManagerImpl)entityManager;
		UnitOfWorkImpl uow = (UnitOfWorkImpl)entityManagerImpl.getUnitOfWork();
		
		// The first matching check wins, so deletion takes precedence over registration;
		// hasChanges() covers the whole unit of work, not only obj.
		if (uow.isObjectDeleted(obj)) {
			return EntityState.Delete;
		}
		else if (uow.isObjectRegistered(obj)) {
			return EntityState.Persist;
		}
		else if (uow.hasChanges()) {
			return EntityState.Merge;
		}
		else {
			return EntityState.Retrieve;
		}
	}

}
