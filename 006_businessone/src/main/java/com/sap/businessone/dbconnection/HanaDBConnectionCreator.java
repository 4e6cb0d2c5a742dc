/*
 * Opens JDBC connections to SAP HANA servers, either plainly or over TLS with a truststore file
 * written from the server's Base64 TLS key. The truststore lives under META-INF below the
 * classpath root, named after the server, so every call for the same server uses the same file.
 * createConnection keeps an existing file unless the server asks for a refresh. testConnection
 * always writes a fresh file under a separate "test_" name and schedules its deletion.
 * cleanupConnection deletes the main file synchronously, and only when TLS is on.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaDBConnectionCreator implements DBConnectionCreator
{
	private final Logger logger = LoggerFactory.getLogger(HanaDBConnectionCreator.class);

	/**
	 * Loading the driver class lets DriverManager find it; a failure is only printed, so later
	 * getConnection calls fail instead.
	 */
	static
	{
		try
		{
			Class.forName("com.sap.db.jdbc.Driver");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void cleanupConnection(DBServerInstance dbserver)
	{
		if (!dbserver.isTLSEnabled())
		{
			logger.debug("Do nothing if TLS connection is not enabled");
			return;
		}

		File keyFile = new File(getKeyStorePath(dbserver));
		deleteKeyStore(keyFile);
	}

	@Override
	public Connection createConnection(DBServerInstance dbserver, String dbname, int timeout) throws SQLException
	{

		// A null dbname becomes the SYSTEM schema in the currentschema URL parameter.
		if (dbname == null)
		{
			dbname = "SYSTEM";
		}

		// check keyStore
		DriverManager.setLoginTimeout(timeout);
		Connection conn = null;
		String uri = null;
//		with SSL connection
		String keystorePath = getKeyStorePath(dbserver);
		// DriverManager.setLoginTimeout above is JVM-wide and so also changes the timeout for
		// other drivers.
		if (logger.isDebugEnabled())
			logger.debug("keyStore path: " + keystorePath);

		File keyFile = new File(keystorePath);
		if (dbserver.isTLSEnabled())
		{
			//refresh
			if (dbserver.refreshKeyStore())
			{
				// Deleting here forces the exists check below to rewrite the file from the current
				// TLS key.
				deleteKeyStore(keyFile);
			}

			//check whether the key store exists
			if (!keyFile.exists())
			{
				//generate key store file
				generateKeyStore(keyFile, Base64.decodeBase64(dbserver.getTlsKey()));
			}
			uri = String.format("jdbc:sap://%s?reconnect=on&currentschema=\"%s\"&encrypt=true&validateCertificate=true&trustStore=%s",
				DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname, keystorePath);
		}
		else
		{
			// Without TLS, a leftover truststore is removed in the background and the connection
			// does not wait for it.
			deleteKeyStoreAsync(keyFile);
			uri = String.format("jdbc:sap://%s?reconnect=on&currentschema=\"%s\"",
				DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
		}

		// A failed login throws out of the method before the delete-on-exit step, so the
		// truststore stays on disk.
		conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());

		logger.info("Connect to DB Successfully!");

		//clean up the key store once connected, if requested
		if (dbserver.getDeleteKeyStoreOnExit())
		{
			deleteKeyStoreAsync(keyFile);
		}

		return conn;
	}

	private void deleteKeyStoreAsync(final File file)
	{
		ExecutionManager.submit(new Runnable()
		{
			@Override
			public void run()
			{
				deleteKeyStore(file);
			}
		});
	}

	/**
	 * Tries File.delete up to 51 times with no pause: the first attempt plus 50 retries, because
	 * retryCount is incremented before the comparison. A file that does not exist also fails every
	 * attempt.
	 */
	private boolean deleteKeyStore(final File file)
	{
		boolean result = false;
		int retryCount = 0;
		do
		{
			result = file.delete();
			if (result)
			{
				return true;
			}
		}
		while (!result && ++retryCount <= 50);

		return false;
	}

	/**
	 * Overwrites any existing file. Write errors are only logged, so the caller still builds the
	 * TLS URL with that path.
	 */
	private void generateKeyStore(File file, byte[] data)
	{
		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(file, false);
			fOut.write(data);
			fOut.flush();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		finally
		{
			if (fOut != null)
			{
				try
				{
					fOut.close();
				}
				catch (IOException e)
				{
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * For server name "host:30015" this gives <classpath
	 * root>/META-INF/saphana_host_30015_tls.keystore; colons become underscores.
	 */
	private String getKeyStorePath(DBServerInstance dbserver)
	{
		return new StringBuilder()
			.append(getClassBuildPath())
			.append("/META-INF/")
			.append("saphana_")
			.append(dbserver.getName().replace(":", "_"))
			.append("_tls").append(".keystore").toString();
	}

	/**
	 * The "test_" prefix keeps testConnection's file apart from the one createConnection reuses,
	 * so the test's cleanup never removes a live truststore.
	 */
	private String getTempKeyStorePath(DBServerInstance dbserver)
	{
		return new StringBuilder()
			.append(getClassBuildPath())
			.append("/META-INF/")
			.append("test_saphana_")
			.append(dbserver.getName().replace(":", "_"))
			.append("_tls").append(".keystore").toString();
	}

	private String getClassBuildPath()
	{
		// The URL is decoded so escapes such as %20 become real characters in the file path; on
		// failure the undecoded string is returned.
		URL url = this.getClass().getResource("/");
		String strURL = url.getFile().toString();
		try
		{
			strURL = URLDecoder.decode(strURL, "UTF-8");
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		return strURL;
	}

//test connection
	@Override
	public boolean testConnection(DBServerInstance dbserver, int timeout)
	{
		String dbname = "SYSTEM";

		// check keyStore
		String keystorePath = getTempKeyStorePath(dbserver);
		if (logger.isDebugEnabled())
			logger.debug("temp keyStore path: " + keystorePath);

		File keyFile = new File(keystorePath);
		String uri = null;
		if (dbserver.isTLSEnabled())
		{
			//check whether the key store exists
			if (keyFile.exists())
			{
				deleteKeyStore(keyFile);
			}
			// Unlike createConnection, the test always rewrites the truststore so it reflects the
			// key being tested.
			generateKeyStore(keyFile, Base64.decodeBase64(dbserver.getTlsKey()));
			uri = String.format("jdbc:sap://%s?reconnect=on&currentschema=\"%s\"&encrypt=true&validateCertificate=true&trustStore=%s",
				DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname, keystorePath);
		}
		else
		{
			deleteKeyStoreAsync(keyFile);
			uri = String.format("jdbc:sap://%s?reconnect=on&currentschema=\"%s\"",
				DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
		}

		Connection conn = null;
		try
		{
			DriverManager.setLoginTimeout(timeout);
			conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());
			logger.info("Connect to DB Successfully!");
			// Returns true only if login succeeds and isValid confirms the connection within the
			// same timeout.
			return conn.isValid(timeout);
		}
		catch (Exception e)
		{
			// Any failure, including a driver or truststore problem, is logged and reported as
			// false.
			logger.error("Error on connecting to " + dbserver.getName(), e);

			return false;
		}
		finally
		{
			// Runs on success and on failure, so the temporary truststore is always scheduled for
			// deletion.
			deleteKeyStoreAsync(keyFile);
			JDBCUtils.close(conn);
		}
	}
}
