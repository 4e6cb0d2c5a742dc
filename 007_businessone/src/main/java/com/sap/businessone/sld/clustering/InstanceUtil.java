/*
 * Marks the local host as the active cluster instance in the database and reports whether it is
 * active, keyed by the host's canonical name. activateInstance works inside one JPA transaction
 * from JPASession and then starts TaskManager if needed, while isInstanceActive only reads.
 */
package com.sap.businessone.sld.clustering;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.ClusterInstance;
import com.sap.businessone.sld.model.ClusterInstance.Status;
import com.sap.businessone.sld.taskframework.core.TaskManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceUtil {
	private static Logger logger = LoggerFactory.getLogger(InstanceUtil.class);

	public static void activateInstance(){
		try {
			String name = InetAddress.getLocalHost().getCanonicalHostName();
			EntityManager em = JPASession.currentEntityManager();
			JPASession.beginTransaction();
			// Every row is reset before this host's row is handled, so the one set Active below is
			// the only row this call leaves active.
			em.createQuery("Update ClusterInstance ci SET ci.status=?1").setParameter(1, Status.Inactive).executeUpdate();
			List<ClusterInstance> instances = em.createQuery("SELECT ci From ClusterInstance ci WHERE ci.name=?1", ClusterInstance.class).setParameter(1, name).getResultList();
			if(instances.size()>0){
				// The found entity is managed, so this status change is written on commit; with
				// several rows for this name only the first is activated.
				instances.get(0).setStatus(Status.Active);
				logger.debug("Found instance: " +name+ ", now it's up");
			} else {
				ClusterInstance instance = new ClusterInstance();
				instance.setName(name);
				instance.setStatus(Status.Active);
				em.persist(instance);
				logger.debug("Instance: " + name + " now is up");
				
			}
			JPASession.commitTransaction();
			// Reached only after the commit succeeds; the check keeps a repeated activation from
			// calling init a second time.
			if (!TaskManager.INSTANCE.isInitialized()) {
				TaskManager.INSTANCE.init();
			}
		} catch (UnknownHostException e) {
			logger.error("Exception:", e);
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isInstanceActive(){
		try {
			EntityManager em = JPASession.currentEntityManager();
			String name = InetAddress.getLocalHost().getCanonicalHostName();
			List<ClusterInstance> instances = em.createQuery("SELECT ci From ClusterInstance ci WHERE ci.name=?1 and ci.status=?2", ClusterInstance.class).setParameter(1, name).setParameter(2, Status.Active).getResultList();
			// True when at least one row for this host name has Active status.
			if(instances.size()<=0)
				return false;
			else
				return true;
		} catch (UnknownHostException e) {
			logger.error("Exception:", e);
			throw new RuntimeException(e);
		}
	}
	
}
