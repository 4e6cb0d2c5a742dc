/*
 * Keeps service-layer records linked to a logical machine and queries them. On merge, the host
 * part of the access URL is looked up among stored logical machines. The first match is reused;
 * otherwise a new machine with a generated id and that hostname is attached before the parent
 * merge runs. Lookups return all records, those hosted by a given unit, or those whose machine has
 * a given hostname. Persist and delete call the parent first and log only after it returns.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.B1ServiceLayer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.SUnit;

import java.util.List;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("B1ServiceLayerDAO")
public class B1ServiceLayerDaoImpl extends ServiceProviderGenericDaoImpl<B1ServiceLayer> {

	private final Logger logger = LoggerFactory.getLogger(B1ServiceLayerDaoImpl.class);
	
	public B1ServiceLayerDaoImpl() {
		// Registers 20011 with the parent as the duplication error code for this entity's
		// canonical class name.
		registerDuplicationErrorCode(B1ServiceLayer.class.getCanonicalName(), 20011);
	}
	
	@Override
	public B1ServiceLayer merge(B1ServiceLayer serviceLayer) {
		
		if(serviceLayer.getAccessUrl()!=null){
			String accessUrl = serviceLayer.getAccessUrl();
			int slashIndex = accessUrl.indexOf("//");
			if(slashIndex != -1)
			{
				accessUrl = accessUrl.substring(slashIndex+2);
			}
			String hostname = accessUrl.split(":")[0];
			
			String querySql = "select u from LogicalMachine u where u.hostname = :hostname";
			TypedQuery<LogicalMachine> query = em.createQuery(querySql, LogicalMachine.class).
					setParameter("hostname", hostname);
			List<LogicalMachine> result = null; 
			// If several machines share the hostname, the first query result is used.
			if(query!=null && query.getResultList().size()>0){
			     result = query.getResultList();
			     serviceLayer.setLogicalMachine(result.get(0));
			}
			else
			{
				// The new machine is only attached to the service layer here; this method never
				// persists it directly.
				LogicalMachine lm = new LogicalMachine();
				lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
				lm.setHostname(hostname);
				serviceLayer.setLogicalMachine(lm);
			}
		}
		
		serviceLayer = super.merge(serviceLayer);
		return serviceLayer;
	}
	
	public List<B1ServiceLayer> getServiceLayers() {
		 TypedQuery<B1ServiceLayer> query = getEntityManager().createQuery("select sls from B1ServiceLayer sls", B1ServiceLayer.class);
		 return query.getResultList();
	}
	
	public List<B1ServiceLayer> getServiceLayers(SUnit su) {
		 TypedQuery<B1ServiceLayer> query = getEntityManager().createQuery("select sls from B1ServiceLayer sls where sls.hostingUnit = :hostingUnit", B1ServiceLayer.class).
				 setParameter("hostingUnit", su);
		 return query.getResultList();
	}
	
	public List<B1ServiceLayer> getServiceLayers(String  hostname) {
		 TypedQuery<B1ServiceLayer> query = getEntityManager().createQuery("select sls from B1ServiceLayer sls where sls.logicalMachine.hostname = :hostname", B1ServiceLayer.class).
				 setParameter("hostname", hostname);
		 return query.getResultList();
	}
	
	public void persist(B1ServiceLayer instance) {
		super.persist(instance);
		logger.warn("a B1ServiceLayer id:{} name:{} is added successfully.", instance.getId(),instance.getName());
	}
	public void delete(B1ServiceLayer instance) {
		super.delete(instance);
		logger.warn("B1ServiceLayer id:{} name:{} is deleted successfully.", instance.getId(),instance.getName());
	}
}
