/*
 * Writes audit events and their detail rows to the database. Each write uses its own EntityManager
 * and transaction, so a record is committed even if the caller's work later rolls back. logEvent
 * returns the new event id, which callers pass to logEventDetail. The host name stamped on every
 * event is resolved once, when the class loads.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Event;
import com.sap.businessone.sld.model.EventDetail;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogger {
	public static enum Level {
		Info, 
		Warn, 
		Error;
	};
	
	public static enum Category {
		Provisioning, 
		Upgrading, 
		Migrating, 
		Login,
		Trail,
		LicenseImport,
		DeployLicenseSerevr,
		DeploySBOClient,
		DeployBASClient,
		DuplicateTenant,
		Others,
		Generic
	}

	private static final Logger logger = LoggerFactory.getLogger(EventLogger.class);
	
	private static final String localHostName = getLocalHostName();

	public static Integer logEvent(Class<? extends BaseObject> source, Integer sourceId,
			Category category, String description, Integer createdById, Integer transactionId) {
		return logEvent(TaskUtil.getODataEntityName(source), sourceId, category, description, createdById, transactionId);
	}
	
	/**
	 * Synchronized on the class, as is logEventDetail, so event writes from all threads are
	 * serialized. An unknown creator id leaves the event without a user instead of failing. The
	 * finally block rolls back when commit was not reached and closes the manager.
	 */
	public synchronized static Integer logEvent(String source, Integer sourceId,
			Category category, String description, Integer createdById, Integer transactionId) {
		EntityManager em = JPASession.getEntityManagerFactory().createEntityManager();
		try {
		Event event = new Event();
		event.setCategory(category.name());
		event.setDescription(description);
		event.setSource(source);
		event.setSourceId(sourceId);
		event.setTimestamp(new Date());
		final User createdBy = em.find(User.class, createdById);
		if(createdBy != null) {
			event.setUser(createdBy);
		}
		event.setTransId(transactionId);
		event.setServer(localHostName);
		
		em.getTransaction().begin();
		em.persist(event);
		em.getTransaction().commit();
		return event.getId();
		} finally {
			if(em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
	
	public synchronized static void logEventDetail(Level level, Integer eventId,
			String general, String details, String reference) { 
		// Ids of zero or less, and ids with no stored event, are silently ignored, so a skipped or
		// failed logEvent does not break detail logging.
		if(eventId > 0) {
			EntityManager em = JPASession.getEntityManagerFactory().createEntityManager();
			try {
			final Event event = em.find(Event.class, eventId);
			if(event != null) {
				EventDetail prop = new EventDetail();
				prop.setLevel(level.name());
				prop.setDetails(details);
				prop.setGeneral(general);
				prop.setTimestamp(new Date());
				prop.setEvent(event);
				em.getTransaction().begin();
				em.persist(prop);
				em.getTransaction().commit();
			}
			} finally {
				if(em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
				em.close();
			}
		}
	}
	
	
	/**
	 * Returns null when the host cannot be resolved, so events are then stored without a server
	 * name.
	 */
	private static String getLocalHostName(){
		String localhostname = null;
		try {
			localhostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.error(LogUtils.getCurMethod() + "get localhost name failed.::", e);
		}

		return localhostname;
	}
}
