package com.sap.businessone.odata4j.jpa.eclipselink;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.sequencing.TableSequence;
import org.eclipse.persistence.sessions.Session;

/**
 * class used to configure ID generation
 *
 */
public class IDgeneratorSessionCustomizer implements SessionCustomizer {

	/**
	 * remove any table qualifier from the table sequences of the session
	 * @param session
	 * @throws Exception
	 */
	@Override
	public void customize(Session session) throws Exception {
		// what we do here is remove the table qualifier from sequence generator
		Map sequences = session.getDatasourcePlatform().getSequences();
	    Object obj;
	    // Only TableSequence entries are changed; other sequence kinds keep their configuration.
	    for(Iterator obs = sequences.values().iterator(); obs.hasNext();) {
	         obj = obs.next();
	         if(obj instanceof TableSequence) {
	        	 TableSequence seq = (TableSequence)obj;
	        	 DatabaseTable table = seq.getTable();
	        	 // Sequences without a table are skipped; for the rest the qualifier is cleared,
	        	 // so every table sequence uses the bare table name.
	        	 if(table != null)
	        		 table.setTableQualifier("");
	         }
	    }
	}

}
