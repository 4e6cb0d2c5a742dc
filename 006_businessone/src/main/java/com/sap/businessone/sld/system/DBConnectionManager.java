package com.sap.businessone.sld.system;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * <code>DBConnectionManager</code> Get DB Connection
 *
 */
public class DBConnectionManager {
	private static final Logger logger =  LoggerFactory.getLogger(DBConnectionManager.class);
	public static final String PROP_DRIVERCLASSNAME = "driverClassName";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_URL = "url";
	public static final String PROP_USERNAME = "username";
	private static Context ctx = null ;
	/**
	 * Replaced wholesale by setConnectionProperties; setting it to null, or leaving out any of the
	 * four keys, sends getConnection down the JNDI branch.
	 */
	private static Properties dbProperties = new Properties();
	/**
	 * Static and shared by all callers; once set, the URL is not parsed again, so targetSchema is
	 * also fixed by the first connection that sets the type.
	 */
	private static DBMServerType dbType;
	private static String targetSchema;
	private static String XML_FILE="/META-INF/schema.xml";
	
	/**
	 * Set DB Connection Properties
	 */
	public static void setConnectionProperties(Properties properties){
		dbProperties = properties;
	}
	
	/**
	 * Get DB Connection
	 */
	public static Connection getConnection(){
		Connection conn = null;
	
		// All four keys must be present; for example, properties holding url, username and
		// password but no driverClassName fall through to JNDI.
		if (dbProperties != null 
				&& dbProperties.getProperty(PROP_DRIVERCLASSNAME) != null
				&& dbProperties.getProperty(PROP_URL) != null
				&& dbProperties.getProperty(PROP_USERNAME) != null
				&& dbProperties.getProperty(PROP_PASSWORD) != null){
			try {
				// Loading the driver class lets it register itself with DriverManager before the
				// URL is resolved.
				Class.forName(dbProperties.getProperty(PROP_DRIVERCLASSNAME)); 
				
				String jdbcUrl = dbProperties.getProperty(PROP_URL);
				
				conn = DriverManager.getConnection(jdbcUrl,
										dbProperties.getProperty(PROP_USERNAME), 
										dbProperties.getProperty(PROP_PASSWORD)); 
				
				if(dbType == null){
					parseDBMetadata(jdbcUrl);
				}
				
				setDefaultSchema(conn);
				
				return conn;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			// Reached after any failure in the block above, such as an unknown driver class or a
			// refused login, which was logged instead of thrown.
			return null;

		}else{
			// A new InitialContext is made only when no context was injected through
			// setInitialContext(Context).
			if(ctx == null){
				setInitialContext();
			}			
			
			conn = getConnectionByJDNI();
			setDefaultSchema(conn);
		}
		return conn;
	}
	
	private static void setInitialContext() {
		if(logger.isDebugEnabled()){
			logger.debug("Start to initializing JDNI Context");
		}
		try {
			ctx = new InitialContext();
		} catch (NamingException e) {
			logger.error("Error on initializing JDNI Context");
			throw new RuntimeException(e);
		}
	}
	
			
	private static void parseDBMetadata(String jdbcUrl){
		dbType = JDBCUtils.getDBMServerTypeByJDBCUrl(jdbcUrl);
		// Other URLs, and on-premise mode, leave targetSchema untouched, so setDefaultSchema
		// issues no SET SCHEMA for them.
		if(jdbcUrl.startsWith("jdbc:sap://") && SystemGlobalSetting.isOnDemand()){
			DocumentBuilderFactory domFactory=DocumentBuilderFactory.newInstance();
			InputStream input=DBConnectionManager.class.getResourceAsStream(XML_FILE);
			Document doc;
			try {
				// Do not resolve external entities while reading the schema file
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	    DocumentBuilder builder=domFactory.newDocumentBuilder();
		        doc=builder.parse(input);
		        doc.getDocumentElement().normalize();
		        NodeList nodes =doc.getElementsByTagName("schema");
		        // Only the first schema element counts, and its whole text content becomes the
		        // schema name.
		        if(nodes.item(0)!=null){
		            Element eSchema =(Element)(nodes.item(0));
		            targetSchema=eSchema.getTextContent();
		            if(logger.isDebugEnabled()){
		            	logger.debug("Load OD Database Schema Name:"+targetSchema);	
		            }	            
		        }
			} catch (SAXException | IOException | ParserConfigurationException e1) {
				logger.error("Error to get OD Default Schema from XML file,",e1);
			}
			// Parse errors and a missing or empty schema element all end up here with the SLDDATA
			// fallback.
			if(targetSchema==null || targetSchema.isEmpty()){
				logger.warn("Can't get SLD schema from schema.xml, use default one: SLDDATA");
				targetSchema="SLDDATA";
			}
		}
	}
	
	private static void parseDBMetadata(Connection conn) {
		try {
			String jdbcUrl = conn.getMetaData().getURL();
			parseDBMetadata(jdbcUrl);
		} catch (Exception e) {
			logger.error("Error on retrieving JDBC URL from Connection", e);
		} 
	}

	private static void setDefaultSchema( Connection conn) {
		Statement stmt = null;
		
		// The JNDI path arrives with the type still unknown, so it is derived from the URL in the
		// connection's metadata.
		if(dbType == null){
			parseDBMetadata(conn);
		}
		
		if(dbType == DBMServerType.MSSQL){
			logger.info("No need to set target schema for MSSQL");
			return;
		}else if(targetSchema == null || targetSchema.isEmpty()){
			return;
		}
		
		try {	
			stmt = conn.createStatement();
			// The name goes through StringUtils.quote before it is joined into the statement text.
			stmt.execute("SET SCHEMA " + StringUtils.quote(targetSchema) );
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Get by JNDI
	 */
	private static Connection getConnectionByJDNI(){
		logger.debug("Retrieve DB connection from JNDI");

		try {
			// Both a failed lookup and a failed connection are logged and turn into a null return
			// below.
			DataSource ds =  (DataSource)ctx.lookup("java:comp/env/sld");  
			return ds.getConnection();
		} catch (NamingException e) {
			logger.error("Error on retrieving datasource via JDNI lookup",e);
		} catch (SQLException e) {
			logger.error("Error on retrieving DB connection from data source",e);
		}
		return null;
	}


	public static void setInitialContext(Context context) {
		ctx = context;
	}
	
}
