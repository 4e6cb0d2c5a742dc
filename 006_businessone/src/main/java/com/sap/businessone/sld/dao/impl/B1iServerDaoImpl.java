/*
 * Stores B1iServer entities with trimmed names and looks them up, either all of them or by machine
 * hostname. Delete first clears the server reference on each service unit that points to it and
 * merges that unit. It then removes the server, so no unit refers to a deleted row.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.B1iServer;
import com.sap.businessone.sld.model.SUnit;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("B1iServerDAO")
public class B1iServerDaoImpl extends ServiceProviderGenericDaoImpl<B1iServer>{
	public B1iServerDaoImpl(){
		// Registers duplicate error code 20010 for this entity's canonical class name.
		registerDuplicationErrorCode(B1iServer.class.getCanonicalName(),
				20010);
	}
	
	public List<B1iServer> getAll(){
		return em.createQuery("select t from B1iServer t",
				B1iServer.class).getResultList();
	}
	
	public List<B1iServer> getByHostname(String hostname){
		return em.createQuery("select t from B1iServer t where t.logicalMachine.hostname = :hostname",
				B1iServer.class).setParameter("hostname", hostname).getResultList();
	}

	@Override
	public void persist(B1iServer b1i) {
		if (b1i.getName() != null) {
			b1i.setName(b1i.getName().trim());
		}
		super.persist(b1i);
	}

	@Override
	public B1iServer merge(B1iServer b1i) {
		if (b1i.getName() != null) {
			b1i.setName(b1i.getName().trim());
		}
		return super.merge(b1i);
	}

	@Override
	public void delete(B1iServer b1i) {
		List<SUnit> sunits = em.createQuery("select t from SUnit t where t.b1iServer.id=:id", SUnit.class)
				.setParameter("id", b1i.getId())
				.getResultList();
		if (CollectionUtils.isNotEmpty(sunits)) {
			for (SUnit su : sunits) {
				su.setB1iServer(null);
				em.merge(su);
			}
		}
		super.delete(b1i);
	}
}
