/*
 * Keeps a SAML2 IdP configuration per HTTP session in the database, keyed by the session id. One
 * IdpConfigEntity row holds the configuration, and TrustedSPEntity rows carrying the same sid hold
 * its trusted service providers. createNewIdpConfiguration stores defaults from EndpointUtils, and
 * getIdPConfiguration rebuilds the configuration together with its SPs. updateIdPConfiguration
 * replaces the SP rows and merges the configuration, and destroyIdPConfiguration deletes both.
 * Write failures are logged and rolled back, not thrown, so callers are not told that a write
 * failed.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.saml2.idp.EndpointUtils;
import com.sap.businessone.sld.saml2.idp.IdpConfigService;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.saml2.idp.model.IdpConfigEntity;
import com.sap.businessone.sld.saml2.idp.model.TrustedSPEntity;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpConfigServiceDBImpl implements IdpConfigService {
    private static final Logger logger = LoggerFactory.getLogger(IdpConfigServiceDBImpl.class);
    
    /**
     * Returns null when no configuration row exists for this session. Otherwise the entity is
     * converted, and every SP row with a matching sid is added back through addSP.
     */
    @Override
    public SAML2IdPConfigurationCustomImpl getIdPConfiguration(HttpServletRequest httpRequest) {
        String id = httpRequest.getSession().getId();
        IdpConfigEntity entity = JPASession.currentEntityManager().find(IdpConfigEntity.class, id);
        if (entity == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Can't find IDP config entity by session ID: " + id);
            }
            
            return null;
        }
        
        List<TrustedSPEntity> trustedSPs = JPASession.currentEntityManager()
                                                     .createQuery("select d from TrustedSPEntity d where d.sid=:sid", TrustedSPEntity.class)
                                                         .setParameter("sid", id)
                                                         .getResultList();
        SAML2IdPConfigurationCustomImpl idpConfig = SAML2IdPConfigurationCustomImpl.fromEntity(entity);
        // An empty result list skips this branch and the loop below adds no SPs.
        if (trustedSPs == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Empty trusted SP list retrieved by id: " + id);
            }
            
            return idpConfig;
        }
        
        for (TrustedSPEntity spEntity : trustedSPs) {
            idpConfig.addSP(spEntity.getName(), spEntity.getAcsUrl(), spEntity.getSloUrl());
        }

        return idpConfig;
    }

    /**
     * Works as replace-all: the session's SP rows are deleted, the current list is inserted and
     * the configuration is merged, all in one transaction. A failure therefore rolls back to the
     * previous rows. Every SP gets creationTime set to now on each update, and that value is what
     * age-based cleanup compares against.
     */
    @Override
    public void updateIdPConfiguration(HttpServletRequest httpRequest, SAML2IdPConfigurationCustomImpl idpConfig) {
        String id = httpRequest.getSession().getId();
        Collection<SAML2TrustedSP> spList = idpConfig.getAllTrustedSPs();
        Collection<TrustedSPEntity> spEntities = new ArrayList<>();
        for (SAML2TrustedSP sp : spList) {
            TrustedSPEntity tSP = TrustedSPEntity.toEntity(sp);
            tSP.setSid(id);
            tSP.setCreationTime(System.currentTimeMillis());
            spEntities.add(tSP);
        }
        
        IdpConfigEntity idpConfigEntity = idpConfig.toEntity();
        idpConfigEntity.setId(id);
        EntityManager em = JPASession.currentEntityManager();
        EntityTransaction et = em.getTransaction();
        
        try {
            et.begin();
            em.createQuery("delete from TrustedSPEntity d where d.sid=:sid", TrustedSPEntity.class)
              .setParameter("sid", id)
              .executeUpdate();
            
            for (TrustedSPEntity sp : spEntities) {
                em.persist(sp);    
            }
            
            // merge updates the row stored under this session id or inserts it when absent.
            em.merge(idpConfigEntity);
            
            et.commit();
        } catch (Exception e) {
            logger.error("Failed to update idp config", e);
            et.rollback();
        }
    }

    /**
     * A missing configuration row is only logged, and the SP rows for the session are still
     * deleted in the same transaction.
     */
    @Override
    public void destroyIdPConfiguration(HttpServletRequest httpRequest) {
        String id = httpRequest.getSession().getId();
        IdpConfigEntity idpConfigEntity = JPASession.currentEntityManager()
                            .find(IdpConfigEntity.class, id);
         
        try {
            JPASession.beginTransaction();
            if (idpConfigEntity == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("IDP config entity with id [%s] can't be found;skip deleting", id));
                }
            } else {
                JPASession.currentEntityManager()
                          .remove(idpConfigEntity);
            }
            
            JPASession.currentEntityManager()
                      .createQuery("delete from TrustedSPEntity d where d.sid=:sid", TrustedSPEntity.class)
                      .setParameter("sid", id)
                      .executeUpdate();
            
            JPASession.commitTransaction();
        } catch (Exception e) {
            logger.error("Failed to update idp config", e);
            JPASession.rollbackTransaction();
        }
    }
    
    /**
     * Stamps creationTime at creation time; merge overwrites any row already stored for this
     * session id.
     */
    private void persistIdpConfiguration(SAML2IdPConfigurationCustomImpl idpConfig, String id) {
        IdpConfigEntity idpConfigEntity = idpConfig.toEntity();
        idpConfigEntity.setId(id);
        idpConfigEntity.setCreationTime(System.currentTimeMillis());
        
        try {
            JPASession.beginTransaction();
            JPASession.currentEntityManager().merge(idpConfigEntity);
            JPASession.commitTransaction();
        } catch (Exception e) {
            logger.error("Failed to persist idp config", e);
            JPASession.rollbackTransaction();
        }
    }

    /**
     * The configuration is returned even if persisting it failed, since persistIdpConfiguration
     * only logs errors.
     */
    @Override
    public SAML2IdPConfigurationCustomImpl createNewIdpConfiguration(String hostURLWithContextPath, HttpServletRequest httpRequest) {
        SAML2IdPConfigurationCustomImpl idpConfig = EndpointUtils.newSAML2IdPConfiguration(hostURLWithContextPath);
        persistIdpConfiguration(idpConfig, httpRequest.getSession().getId());
        return idpConfig;
    }
}
