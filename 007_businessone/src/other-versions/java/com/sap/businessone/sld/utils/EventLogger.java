/*
 * Saves audit events and their detail rows, each through its own entity manager and in its own
 * committed transaction. logEvent stores an Event stamped with the current time, this machine's
 * host name and the creating user if found, and returns its id; logEventDetail attaches an
 * EventDetail at a given level to an existing event looked up by that id. Both write methods are
 * synchronized on the class, so writes from this JVM happen one at a time.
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
    public enum Level{ Info, Warn, Error}
    public enum Category {Provisioning, Upgrading, Migrating, Login, Trail, LicenseImport, DeployLicenseSerevr, DeploySBOClient, DuplicateTenant,Others};

    private final static Logger logger = LoggerFactory.getLogger(EventLogger.class);
    /**
     * Set once when the class loads; if the local host name cannot be resolved it stays null, and
     * events then store a null server.
     */
    private final static String localHostName = getLocalHostName();

    /**
     * Converts the entity class to its OData entity name and passes it to the string overload.
     */
    public static Integer logEvent(Class<? extends BaseObject> source, Integer sourceId, Category category, String description, Integer createdById, Integer transactionId){
        return logEvent(TaskUtil.getODataEntityName(source), sourceId, category, description, createdById, transactionId);
    }

    public static synchronized Integer logEvent(String source, Integer sourceId, Category category, String description, Integer createdById, Integer transactionId) {
        EntityManager em = JPASession.getEntityManagerFactory().createEntityManager();
        try {
            Event event = new Event();
            event.setCategory(category.name());
            event.setDescription(description);
            event.setSource(source);
            event.setSourceId(sourceId);
            event.setTimestamp(new Date());

            // An id with no matching User leaves the event's user unset instead of failing.
            User createdBy = em.find(User.class, createdById);
            if (createdBy != null)
                event.setUser(createdBy);
            event.setTransId(transactionId);
            
            event.setServer(localHostName);
            em.getTransaction().begin();
            em.persist(event);
            em.getTransaction().commit();
            return event.getId();
        } finally {
            em.close();
        }
    }

    public static synchronized void logEventDetail(Level level, Integer eventId, String general, String details, String reference){
        // An id of zero or below skips the write, as does an id with no stored Event; neither case
        // is reported to the caller.
        if(eventId>0) {
            EntityManager em = JPASession.getEntityManagerFactory().createEntityManager();
            try {
                Event event = em.find(Event.class, eventId);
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
                em.close();
            }
        }
    }

    private static String getLocalHostName() {
        String localhostname = null;
        try {
            localhostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("getLocalHostName: ", e);
        }
        return localhostname;
    }
}
