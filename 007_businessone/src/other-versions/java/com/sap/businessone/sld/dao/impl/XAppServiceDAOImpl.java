/*
 * Keeps XApp services linked to service units when they are written and unlinked when they are
 * removed. Persist and merge first run bindSUnit, which leaves an existing link alone and
 * otherwise attaches the first unlinked service unit whose common database runs on the service's
 * logical machine. Delete removes the attached SAML SP metadata, clears each service unit's
 * reference to the service, and then deletes the service itself. It also lists all services, or
 * those on one logical machine.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.SAMLSPMetadata;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.XAppService;
import com.sap.businessone.sld.saml2.idp.servlets.EndPointUtil;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("XAppServiceDAO")
public class XAppServiceDAOImpl extends GenericDAOImpl<XAppService> {

	private static Logger logger = LoggerFactory.getLogger(XAppServiceDAOImpl.class);

	public List<XAppService> getAll() {
		return em.createQuery("SELECT x FROM XAppService x", XAppService.class).getResultList();
	}
	
	public List<XAppService> getByMachine(LogicalMachine lm) {
		List<XAppService> xapps = em.createQuery("SELECT b FROM XAppService b WHERE b.logicalMachine.id=:id", XAppService.class)
				.setParameter("id", lm.getId()).getResultList();
		return xapps;
	}

	@Override
	public void persist(XAppService xapp) {
		bindSUnit(xapp);
		super.persist(xapp);
	}

	@Override
	public XAppService merge(XAppService xapp) {
		bindSUnit(xapp);
		return super.merge(xapp);
	}

	@Override
	public void delete(XAppService xapp) {
		// Metadata is removed only when present; a service without it goes straight to unbinding.
		SAMLSPMetadata sp = xapp.getSamlsp();
		if (sp != null) {
			em.remove(sp);
		}
		// Units are detached before the delete so none is left pointing at the removed service.
		unbindSUnit(xapp);
		super.delete(xapp);
	}

	private void unbindSUnit(XAppService xapp) {
		List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.xappService.id=:id", SUnit.class)
				.setParameter("id", xapp.getId()).getResultList();
		if (!CollectionUtils.isEmpty(sunits)) {
			for (SUnit u : sunits) {
				u.setXappService(null);
				em.persist(u);
			}
		}
	}

	private void bindSUnit(XAppService xapp) {
		List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.xappService.id=:id", SUnit.class)
				.setParameter("id", xapp.getId()).getResultList();
		// A new unit is chosen only when no unit already references this service, so repeated
		// merges do not add extra links.
		if (CollectionUtils.isEmpty(sunits)) {
			sunits = em.createQuery(
					"SELECT s FROM SUnit s WHERE s.xappService is NULL and s.commonDB.dbSvrInstance.logicalMachine.id=:id",
					SUnit.class).setParameter("id", xapp.getLogicalMachine().getId()).getResultList();
			if (!CollectionUtils.isEmpty(sunits)) {
				// Only the first returned unit is bound, even if several qualify; when none is
				// found the service stays unbound.
				sunits.get(0).setXappService(xapp);
				em.persist(sunits.get(0));
			}
		}
	}

	private void updateSAMLSP(XAppService xapp) {
		if (StringUtils.isEmpty(xapp.getMetadataPath())) {
			xapp.setMetadataPath("/sap/hana/xs/saml/info.xscfunc"); //set default value
		}

		SAMLSPMetadata sp = xapp.getSamlsp();
		if (sp == null) {
			sp = new SAMLSPMetadata();
			sp.setId(IdGenerator.getIdGenerator().getNextId(SAMLSPMetadata.class));
			sp.setIssuer(xapp.getIssuer());
			sp.setRole(xapp.getRole());
			xapp.setSamlsp(sp);
		}

		try {
			sp.setMetadata(EndPointUtil.getMetadata(xapp.getIssuer() + xapp.getMetadataPath()));
		} catch (IOException e) {
			logger.error("Can not get metadata of XApp", e);
			throw new ODataServiceException(1401, e);
		}
		em.persist(sp);
	}
}
