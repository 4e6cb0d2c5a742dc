package org.apache.tomcat;

import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Helper class for DataSource properties
 */
public class DataSourcePropertyHelper {
	private static final Log logger = LogFactory.getLog(DataSourcePropertyHelper.class);

	/**
	 * The prefix match is case-sensitive and runs on the untrimmed URL, so a leading space counts
	 * as unknown.
	 */
	private static boolean isHANADB(String url) {
		if (url == null || url.isEmpty())
			throw new RuntimeException("JDBC Url can't be Null");
		if (url.startsWith("jdbc:sap://")) {
			return true;
		} else if (url.startsWith("jdbc:sqlserver://") || url.startsWith("jdbc:microsoft:sqlserver://")) {
			return false;
		} else {
			throw new RuntimeException("Unknown JDBC URL: " + url);
		}

	}

	/**
	 * True only for "XX" or "template" in any case; null gives false.
	 */
	public static boolean isDummyData(String data) {
		if (data != null && (data.equalsIgnoreCase("XX") || (data.equalsIgnoreCase("template"))))
			return true;

		return false;
	}

	public static String refineJDBCURL4HANA(String url) {
		if (!isHANADB(url)) { // for mssql
			return url;
		}

		String ip = null, port = null,defaultSchema=null;
		// Trimming keeps trailing spaces out of the schema, e.g. "/currentschema=SLDDATA " yields
		// SLDDATA.
		StringBuilder sb = new StringBuilder(url.trim());

		// remove the "jdbc:sap://" prefix.
		int index = sb.indexOf("jdbc:sap://");
		if (index > -1) {
			sb.delete(0, index + "jdbc:sap://".length());
		}

		// get the last character of the remaining String
		index = -1;
		char c;
		// Scans backwards for the last character that is not '/', '?' or ':', stopping before
		// index 0.
		for (int i = sb.length() - 1; i > 0; i--) {
			c = sb.charAt(i); // get one char from last
			if (c != '/' && c != '?' && c != ':') {
				index = i;
				break;
			}
		}

		if (index < 0) {
			throw new RuntimeException("Invalid JDBC URL: " + url);
		}

		// delete the characters between the last non-"/:?" character and the final character
		if (index < (sb.length() - 1)) {
			sb.delete(index + 1, sb.length() - 1);
		}

		// check if the URL has schema:/?
		int mIndex = sb.indexOf(":"); // firstIndexOf ":"
		int sIndex = sb.indexOf("/"); // first "/"
		int qIndex = sb.indexOf("?"); // frist "?"
		// Host and port end at the first '/' or '?', whichever comes first; with neither, they end
		// at the end of the text or before a final ':'.
		int zeroIndex = -1; // end of the host and port part

		if (sIndex > 0) { // exist '/'
			if (qIndex < 0) {
				zeroIndex = sIndex; // no '?'
			} else {
				zeroIndex = (sIndex <= qIndex) ? sIndex : qIndex; // get the first index
			}
		} else {
			if (qIndex < 0) {
				// E.g. "host" gives zeroIndex 4, so ip is "host" and, lacking ':', port defaults
				// to 30015.
				zeroIndex = (sb.charAt(sb.length() - 1) == ':') ? sb.length() - 1 : sb.length(); // no '?', no '/'
			} else {
				zeroIndex = qIndex; // no '/'
			}
		}

		if (mIndex > 0) {
			ip = sb.substring(0, mIndex);
			port = sb.substring(mIndex + 1, zeroIndex);
		} else {
			ip = sb.substring(0, zeroIndex);
			port = "30015";
		}

		// If the database name is not defined, then use "SYSTEM".
		if (zeroIndex >= sb.length() - 1) {
			defaultSchema="SYSTEM";
			String newUrl = "jdbc:sap://" + ip + ":" + port + "?currentschema=" + defaultSchema ;
			return addReconnectParameter(newUrl);
		}

		// sb = "ip:port/databasename=DB?option1=xx&option2=xx"
		sb.delete(0, zeroIndex + 1); // sb = "databasename=DB?option1=xx&option2=xx"

		// get the first non-":?/" character
		index = -1;
		for (int i = 0; i < sb.length(); i++) {
			c = sb.charAt(i);
			if (c != '/' && c != '?' && c != ':') {
				index = i;
				break;
			}
		}
		if (index < 0) {
			throw new RuntimeException("Invalid JDBC URL: " + url);
		}

		// delete the characters before the first non-":?/" character
		sb.delete(0, index);
		// Stays null unless an ampersand occurs past the first character, which selects the
		// single-value branch below.
		String[] paramsAndSchema = null;
		if (sb.indexOf("&amp;") > 0) {
			paramsAndSchema = sb.toString().split("&amp;");
		}

		if (sb.indexOf("&") > 0) {
			paramsAndSchema = sb.toString().split("&");
		}

		// A lone value is the schema, e.g. "SLDData". A single key=value pair must use
		// currentschema or databasename, in any case, or the URL is rejected.
		if (paramsAndSchema == null) {
			if (sb.indexOf("=") < 0) { //only schema
				defaultSchema = sb.toString();
				String newUrl = "jdbc:sap://" + ip + ":" + port + "?" + "currentschema" + "=" + defaultSchema;
				return addReconnectParameter(newUrl);
			} else {
				String[] dbAttrs = sb.toString().split("=");
				if (dbAttrs[0].equalsIgnoreCase("currentschema") || dbAttrs[0].equalsIgnoreCase("databasename")) {
					defaultSchema = dbAttrs[1];
					String newUrl = "jdbc:sap://" + ip + ":" + port + "?" + "currentschema" + "=" + defaultSchema;
					return addReconnectParameter(newUrl);
				} else
					throw new RuntimeException("Invalid JDBC URL: " + url);
			}
		} else { //array 
			// E.g. "currentschema=DB&encrypt=true" gives schema DB and sb1 "&encrypt=true", so the
			// schema moves to the front. Every other piece, including any not split into exactly
			// two parts, is kept in order.
			int schemaIndex=-1;
			StringBuilder sb1=new StringBuilder();
			for (int i = 0; i < paramsAndSchema.length; i++) {
				String[] keyAndValue = paramsAndSchema[i].split("=");
				if (keyAndValue.length == 2 && (keyAndValue[0].equalsIgnoreCase("currentschema") || keyAndValue[0].equalsIgnoreCase("databasename"))) {
					defaultSchema = keyAndValue[1];
					schemaIndex=i;
				} else {
					sb1.append("&").append(paramsAndSchema[i]);
				}
			}
			
			// Without a schema key, the original untrimmed URL is kept and "&currentschema=SYSTEM"
			// is appended.
			if (schemaIndex<0) {
				logger.debug("There is NO schema defined; using default one \"SYSTEM\"");
				return addReconnectParameter(url + "&currentschema=SYSTEM");
			}
			
			String newUrl = "jdbc:sap://" + ip + ":" + port + "?" + "currentschema" + "=" +defaultSchema + sb1.toString();
			return addReconnectParameter(newUrl);
			
		}
	}

	/**
	 * Adds "&reconnect=on" unless that text already appears anywhere in the URL, so repeated calls
	 * do not duplicate it.
	 */
	private static String addReconnectParameter(String url){
		if(url.indexOf("reconnect=on")<0){
			return url+"&reconnect=on";
		}else{
			return url;
		}
	}
	
	 
	
	public static String getHANATLSConfig(Properties prop){
		if (!isHANADB(prop.getProperty("url"))) { // for mssql
			return "";
		}
		
		String isTlsEnabled=prop.getProperty(DBConstants.PROP_HANA_TLS_ENABLED);
		if(logger.isDebugEnabled()){
			logger.debug("TLS configure: "+isTlsEnabled);
		}
		if(isTlsEnabled==null){//not config
			return "";
		}
		
		boolean tlsEnabled=false;
		isTlsEnabled=isTlsEnabled.trim();
		// Only "1", "true" or "on", ignoring case and surrounding spaces, switch TLS on; any other
		// value returns an empty string.
		if(isTlsEnabled.equals("1")||isTlsEnabled.equalsIgnoreCase("true")||isTlsEnabled.equalsIgnoreCase("on")){
			tlsEnabled=true;
		}
		if(!tlsEnabled){ 
			return "";
		}
		
		String truststore=prop.getProperty(DBConstants.PROP_HANA_TLS_TRUST_STORE);
		String hostInCertificate=prop.getProperty(DBConstants.PROP_HANA_TLS_HOSTNAME_CERT);
		
		// Checked only once TLS is on; hostNameInCertificate stays optional.
		if(truststore==null){
			throw new RuntimeException("Trust store is mandatory when HANA TLS is enabled");
		}
		
		// Each part starts with '&' so the suffix can follow an existing query string.
		StringBuilder sb=new StringBuilder();
		sb.append("&").append(DBConstants.PROP_HANA_TLS_ENCRYPT).append("=").append("true");
		sb.append("&").append(DBConstants.PROP_HANA_TLS_VALIDATE_CERT).append("=").append("true");
		if(hostInCertificate!=null)
			sb.append("&").append(DBConstants.PROP_HANA_TLS_HOSTNAME_CERT).append("=").append(hostInCertificate);
		
		sb.append("&").append(DBConstants.PROP_HANA_TLS_TRUST_STORE).append("=").append(truststore);
		String tlsPart=sb.toString();
		if(logger.isDebugEnabled()){
			logger.debug("JDBC URL part for HANA TLS: "+tlsPart);
		}
		
		return tlsPart;
	}
	
	/**
	 * The comparison ignores case, so a result with SLDDATA matches a target with SLDData.
	 */
	private static void printout(String target,String result,String given){
		System.out.println("Given : " + given);
		System.out.println("Result: " + result);
		System.out.println("Target: " + target);
		if (result.equalsIgnoreCase(target))
			System.out.println("Correct");
		else
			System.out.println("Incorrect");
	}
	/**
	 * The second case reuses the first target. The later ones cover a bare path schema, a missing
	 * port, and a URL that already carries TLS parameters.
	 */
	public static void main(String[] args) throws Exception {
		String target = null;
		String test = null;
		String result = null;
		
		target = "jdbc:sap://10.58.132.186:30015?currentschema=SLDData&reconnect=on";
		test = "jdbc:sap://10.58.132.186:30015?currentschema=SLDData";
		result = refineJDBCURL4HANA(test);
		printout(target, result, test);

		test = "jdbc:sap://10.58.132.186:30015/DatabaseName=SLDDATA";
		result = refineJDBCURL4HANA(test);
		printout(target, result, test);

		target = "jdbc:sap://10.58.1.97:30015?currentschema=SLDData&reconnect=on";
		test = "jdbc:sap://10.58.1.97:30015/currentschema=SLDDATA ";
		result = refineJDBCURL4HANA(test);
		printout(target, result, test);

		target = "jdbc:sap://hana-host-1.example:30215?currentschema=SLDData&reconnect=on";
		test = "jdbc:sap://hana-host-1.example:30215/SLDData";
		result = refineJDBCURL4HANA(test);
		printout(target, result, test);

		target = "jdbc:sap://hana-host-1.example:30015?currentschema=SLDData&reconnect=on";
		test = "jdbc:sap://hana-host-1.example/SLDData";
		result = refineJDBCURL4HANA(test);
		printout(target, result, test);
		
		target="jdbc:sap://10.58.132.248:30015?currentschema=SLDDATA&encrypt=true&validateCertificate=true&trustStore=/home/win.keystore&hostNameInCertificate=hana-host-2.example&reconnect=on";
		test="jdbc:sap://10.58.132.248:30015?currentschema=SLDDATA&encrypt=true&validateCertificate=true&trustStore=/home/win.keystore&hostNameInCertificate=hana-host-2.example";
		result=refineJDBCURL4HANA(test);
		printout(target, result, test);
		
	}

}
