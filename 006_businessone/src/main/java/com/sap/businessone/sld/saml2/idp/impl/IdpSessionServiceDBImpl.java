/*
 * Stores IdP sessions and SAML2 SSO requests through the current JPA entity manager instead of the
 * HTTP session. IdP session rows are keyed by the servlet session ID and hold the session object
 * in serialized form. SSO request rows are keyed by their own id. Each write runs in its own
 * begin/commit transaction and rolls back on any exception. Failures are logged and reported to
 * the caller only as a null result or not at all.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.saml2.idp.model.IdpSessionEntity;
import com.sap.businessone.sld.saml2.idp.model.SAML2SSORequestEntity;
import com.sap.businessone.sld.saml2.idp.servlets.SLDIdPSessionImpl;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpSessionServiceDBImpl extends IdpSessionServiceBaseImpl{
	private static final Logger logger = LoggerFactory.getLogger(IdpSessionServiceDBImpl.class);	
	
	@Override
	public SLDIdPSessionImpl getIdPSession(HttpServletRequest httpRequest) {
		// The servlet session ID is the primary key, so each HTTP session maps to at most one
		// stored IdP session.
		String id = httpRequest.getSession().getId();		
		IdpSessionEntity entity = JPASession.currentEntityManager()
				.find(IdpSessionEntity.class, id);
		if( entity == null ){
			if( logger.isInfoEnabled() ){
				logger.info("Can't find IDP config entity by session ID: " + id);
			}
			return null;
		}
		try {
			// A deserialization failure also yields null, so callers cannot tell a broken row from
			// a missing one.
			return entity.toObject();
		} catch (ClassNotFoundException | IOException e) {
			logger.error("Error on deserialize Idp config", e);
			return null;
		}
	}

	@Override
	public void updateIdPSession(HttpServletRequest httpRequest,
			SLDIdPSessionImpl idpSession) {
		String id = httpRequest.getSession().getId();
		
		IdpSessionEntity sessionEntity = null;
		try {
			// A serialization failure returns before any transaction starts, so the stored row
			// stays unchanged.
			sessionEntity = IdpSessionEntity.toEntity(id, idpSession);
		} catch (IOException e) {
			logger.error("Error on serialize Idp config", e);
			return ;
		}
        
        try{                    
                JPASession.beginTransaction();
                // merge inserts the row or overwrites the one with the same session ID.
                JPASession.currentEntityManager().merge(sessionEntity);
                JPASession.commitTransaction();
                
        }catch(Exception e){
                logger.error("Failed to update idp config", e);
                // The caller is not told of the failure; only the log records it.
                JPASession.rollbackTransaction();
        }		
	}

	@Override
	public void destroyIdPSession(HttpServletRequest httpRequest) {		
		String id = httpRequest.getSession().getId();		
				
		IdpSessionEntity idpSessionEntity = JPASession.currentEntityManager()
				.find(IdpSessionEntity.class, id);
		
		// A missing row is treated as already deleted, and no transaction is opened.
		if( idpSessionEntity == null )
		{
			if( logger.isDebugEnabled() ){
				logger.debug(String.format("IDP session entity with id [%s] can't be found;skip deleting", id));
			}						
			return ;
		}
		try{			
			JPASession.beginTransaction();
			JPASession.currentEntityManager().remove(idpSessionEntity);				
			JPASession.commitTransaction();
		}catch(Exception e){
			logger.error("Failed to update idp config", e);
			JPASession.rollbackTransaction();
		}
	}

	@Override
	public SLDIdPSessionImpl createNewIdPSession(HttpServletRequest httpRequest, String userName) {
		String id = httpRequest.getSession().getId();
		SLDIdPSessionImpl newIdPSession = getNewIdpSession(id, userName, httpRequest.getRemoteAddr());
		
		IdpSessionEntity idpSessionEntity = null;
		try {
			idpSessionEntity = IdpSessionEntity.toEntity(id, newIdPSession);
		} catch (IOException e) {
			logger.error("Error on serialize Idp config", e);
			return null;
		}
		// Creation time is stored in epoch milliseconds on the entity, separate from the Date set
		// inside the session object.
		idpSessionEntity.setCreationTime(System.currentTimeMillis());
		try{                                                
			JPASession.beginTransaction();
			// Using merge rather than persist lets a second call in the same HTTP session
			// overwrite the earlier row instead of failing on a duplicate key.
			JPASession.currentEntityManager().merge(idpSessionEntity);
				
			JPASession.commitTransaction();
		}catch(Exception e){
				logger.error("Failed to persist idp config", e);
				JPASession.rollbackTransaction();
				return null;
		}
		   
		// The new session is returned only when it was stored; a failure is logged and null is
		// returned.
		return newIdPSession;
	}

	@Override
	public SAML2SSORequestEntity getSAML2SSORequest(HttpServletRequest httpRequest,
			String id) {
		// The lookup runs outside a transaction and returns null when no request has this id.
		SAML2SSORequestEntity entity = JPASession.currentEntityManager().find(SAML2SSORequestEntity.class, id);
		if( entity == null && logger.isInfoEnabled())
			logger.info("Can't find SAML2 SSO request entity by ID: " + id);
		
		return entity;
	}

	@Override
	public void destroySAML2SSORequest(HttpServletRequest httpRequest,
			String id) {		
		try{
			JPASession.beginTransaction();
			// A bulk JPQL delete, so an unknown id removes zero rows without raising an error.
			JPASession.currentEntityManager()
			.createQuery("delete from SAML2SSORequestEntity d where d.id=:sid", SAML2SSORequestEntity.class)
			.setParameter("sid", id).executeUpdate();				
			JPASession.commitTransaction();                
		}catch(Exception e){
			logger.error("Failed to delete SAML2 SSO request", e);
			JPASession.rollbackTransaction();
		}		
	}

	@Override
	public SAML2SSORequestEntity createNewSAML2SSORequest(
			HttpServletRequest httpRequest, SAML2SSORequestEntity ssoReq) {
		// A caller-supplied id is kept; only a null id is replaced by a random UUID.
		if( ssoReq.getId() == null )
			ssoReq.setId(UUID.randomUUID().toString());
		ssoReq.setCreationTime(System.currentTimeMillis());
		
		try{                                                
			JPASession.beginTransaction();
			// persist fails if a row with this id already exists. The request is still returned
			// with its id and time set, even though it was not stored.
			JPASession.currentEntityManager().persist(ssoReq);				
			JPASession.commitTransaction();
		}catch(Exception e){
			logger.error("Failed to persist idp config", e);
			JPASession.rollbackTransaction();
		}
		
		return ssoReq;
	}

}
