/*
 * Before login, sets the session's write connector and its read connection pool connector to look
 * up JNDI data sources by plain string name, leaving driver-based connectors untouched.
 */
package com.sap.businessone.odata4j.jpa.eclipselink;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Connector;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.DefaultConnector;
import org.eclipse.persistence.sessions.JNDIConnector;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.server.ServerSession;

/**
 * Configure Eclipselink to support read-write database
 *
 */
public class JPAEclipseLinkSessionCustomizer implements SessionCustomizer {

	@Override
	public void customize(Session session) throws Exception{
		Connector connector = null;
	    Context context = null;
	    
		try {
			context = new InitialContext();
			if (null == context) {
		        throw new Exception("_JPAEclipseLinkSessionCustomizer: Context is null");
			}
		    connector = session.getLogin().getConnector();
	        // A DefaultConnector connects without JNDI, so there is no lookup type to set.
	        if ( connector instanceof DefaultConnector ) {
	        	return;
	        }
	        // Setup Write Datasource
	        JNDIConnector conn = (JNDIConnector)connector;
	        conn.setLookupType(JNDIConnector.STRING_LOOKUP);
	        // Setup Read Datasource
	        JNDIConnector readConnector = (JNDIConnector)((DatabaseLogin)((ServerSession)session).getReadConnectionPool().getLogin() ).getConnector();
	        // The read pool has its own login and connector, so it needs the same lookup type; the
	        // cast requires a ServerSession.
	        readConnector.setLookupType(JNDIConnector.STRING_LOOKUP);
		} catch (Exception e) {
			// Any failure is only printed, so the session proceeds with whatever was set before
			// it.
			e.printStackTrace();
		}
	}	

}
