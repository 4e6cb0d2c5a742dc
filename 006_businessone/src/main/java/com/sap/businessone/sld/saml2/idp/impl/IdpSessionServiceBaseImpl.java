/*
 * Builds in-memory service-provider and identity-provider session objects for subclasses that
 * decide where IdP sessions are kept. createNewSPSession only builds an SP session and does not
 * store it. getNewIdpSession is the shared factory that subclasses call before saving the result.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import com.sap.businessone.sld.saml2.idp.IdpSessionService;
import com.sap.businessone.sld.saml2.idp.servlets.SLDIdPSessionImpl;
import com.sap.businessone.sld.saml2.idp.servlets.SLDSPSessionImpl;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;

import java.util.Date;

public abstract class IdpSessionServiceBaseImpl implements IdpSessionService{
	
	@Override
	public SLDSPSessionImpl createNewSPSession(String spName, String userName){
		
		SLDSPSessionImpl newSPSession = new SLDSPSessionImpl();
		
		// Each call takes a new session index from the generator, so two SP sessions never reuse
		// one by way of this method.
		newSPSession.setSessionIndex(SAML2IDGenerator.generateSPSessionIndex());
		newSPSession.setSPName(spName);
		newSPSession.setSubjectNameId(userName);
		newSPSession.setStatus(6);
		
		return newSPSession;
	}	
	
	protected SLDIdPSessionImpl getNewIdpSession(String sessionID, String subjectName, String clientIP){
		SLDIdPSessionImpl newIdPSession = new SLDIdPSessionImpl();
		
		newIdPSession.setSessionId(sessionID);
		newIdPSession.setSubjectId(subjectName);
		newIdPSession.setClientIP(clientIP);
		// The creation date is the moment of this call, not of the later save.
		newIdPSession.setCreationDate(new Date());
		newIdPSession.setStatus(1);		
		return newIdPSession;
	}
}
