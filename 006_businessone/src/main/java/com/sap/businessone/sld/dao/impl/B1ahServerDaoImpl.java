/*
 * Manages B1ahServer entities and their links to service units. On premise, persist and merge bind
 * the server to a service unit. If no unit already refers to it, the first unbound unit whose
 * common database runs on the same logical machine takes this server. Delete clears every unit's
 * reference and the bind detail rows before removing the entity, in either deployment mode.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.system.SystemGlobalSetting;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("B1ahServerDAO")
public class B1ahServerDaoImpl extends ServiceProviderGenericDaoImpl<B1ahServer> {
	
	private final Logger logger = LoggerFactory.getLogger(B1ahServerDaoImpl.class);

	public B1ahServerDaoImpl(){
		// Registers duplicate error code 20000 for this entity's canonical class name.
		registerDuplicationErrorCode(B1ahServer.class.getCanonicalName(), 		
				20000);
	}

	@Override
	public void persist(B1ahServer b1ah) {
		if (b1ah.getName() != null) {
			b1ah.setName(b1ah.getName().trim());
		}
		
		// The server is saved before binding, so the bind lookup by its ID runs against a stored
		// row.
		super.persist(b1ah);
		if(SystemGlobalSetting.isOnPremise()) {
			bindSUnit(b1ah);
		}
		logger.warn("an Analytics Service id:{} name:{} is added successfully.", b1ah.getId(), b1ah.getName());
	}
	
	@Override
	public B1ahServer merge(B1ahServer b1ah) {
		if (b1ah.getName() != null) {
			b1ah.setName(b1ah.getName().trim());
		}
		
		if(SystemGlobalSetting.isOnPremise()) {
			// Binding happens before the merge, using the incoming instance's ID and machine.
			bindSUnit(b1ah);
		}
		return super.merge(b1ah);
	}

	@Override
	public void delete(B1ahServer b1ah) {
		// Unit references are cleared first so no service unit is left pointing at the deleted
		// server.
		unbindSUnit(b1ah);
		removeBindDetailInfo(b1ah);
		super.delete(b1ah);
		logger.warn("Analytics Service id:{} name:{} is deleted successfully.", b1ah.getId(), b1ah.getName());
	}

	private void unbindSUnit(B1ahServer b1a) {
		List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.b1ahServer.id=:id", SUnit.class)
				.setParameter("id", b1a.getId())
				.getResultList();
		if (!CollectionUtils.isEmpty(sunits)) {
			for (SUnit s : sunits) {
				s.setB1ahServer(null);
				em.persist(s);
			}
		}
	}

	private void bindSUnit(B1ahServer b1a) {
		List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.b1ahServer.id=:id", SUnit.class)
				.setParameter("id", b1a.getId())
				.getResultList();
		// An existing binding is kept; only when no unit refers to this server is a new one
		// sought, and at most one unit is bound.
		if (CollectionUtils.isEmpty(sunits)) {
			sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.b1ahServer is NULL and s.commonDB.dbSvrInstance.logicalMachine.id=:id", SUnit.class)
					.setParameter("id", b1a.getLogicalMachine().getId())
					.getResultList();
			if (!CollectionUtils.isEmpty(sunits)) {
				sunits.get(0).setB1ahServer(b1a);
				em.persist(sunits.get(0));
			}
		}
	}

	private void removeBindDetailInfo(B1ahServer b1ah) {
		em.createQuery("delete from B1ahServerDetail bd where bd.ahServer = :b1ahServer")
				.setParameter("b1ahServer", b1ah)
				.executeUpdate();
	}

	public List<B1ahServer> getAll() {
		return em.createQuery("select t from B1ahServer t",
				B1ahServer.class).getResultList();
	}

	public List<B1ahServer> getByMachine(LogicalMachine lm) {
		return em.createQuery("SELECT b FROM B1ahServer b WHERE b.logicalMachine.id=:id", B1ahServer.class)
				.setParameter("id", lm.getId()).getResultList();
	}
	
	public List<B1ahServer> getByHostname(String hostname) {
		return em.createQuery("select t from B1ahServer t where t.logicalMachine.hostname = :hostname",
				B1ahServer.class).setParameter("hostname", hostname).getResultList();
	}
}
