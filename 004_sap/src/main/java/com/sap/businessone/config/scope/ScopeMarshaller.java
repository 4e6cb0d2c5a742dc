/*
 * Binds ReplicationScopeConf to and from XML through the generic XmlMarshaller, passing it a
 * schema URL found on the classpath. The URL is looked up once when the class loads, using the
 * thread's context class loader. If the schema is missing, a warning is logged and null is passed
 * on. Both overrides only delegate.
 */
package com.sap.businessone.config.scope;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.marshall.XmlMarshaller;

import java.net.URL;

public class ScopeMarshaller extends XmlMarshaller<ReplicationScopeConf> {
	private static final String SCHEMA_FILE = "conf/ReplicationScope.xsd";
	private static URL schema = null;
	private static final Log log = LogFactory.getLogger(ScopeMarshaller.class);

	static {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		schema = classLoader.getResource(SCHEMA_FILE);
		if (schema == null) {
			log.warn("Could not load metadata schema file " + SCHEMA_FILE);
		}
	}

	public ScopeMarshaller() {
		super(schema, ReplicationScopeConf.class);
	}

	@Override
	public String marshall(ReplicationScopeConf scope) throws Exception {
		return super.marshall(scope);
	}

	@Override
	public ReplicationScopeConf unmarshall(String xmlResource) throws Exception {
		return super.unmarshall(xmlResource);
	}
}
