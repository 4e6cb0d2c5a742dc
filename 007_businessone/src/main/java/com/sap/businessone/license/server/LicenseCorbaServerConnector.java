/*
 * Connects to a CORBA naming service on a given host and port and resolves license servants from
 * it by name. The constructor must run first, because it creates the ORB and the root naming
 * context that every lookup uses. getLicenseServerFactory and getLicenseInfo resolve and narrow
 * their servants. disconnect shuts the ORB down. Naming and lookup failures are rethrown as
 * LicenseServerException of type CorbaError.
 */
package com.sap.businessone.license.server;

import com.sap.businessone.license.LicenseServerInfo;
import com.sap.businessone.license.corba.LicenseClientUTFType;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseInfoHelper;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.LicenseServerFactory;
import com.sap.businessone.license.corba.LicenseServerFactoryHelper;
import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.exception.LicenseServerException;

import java.lang.reflect.Method;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class LicenseCorbaServerConnector {
	
	private ORB orb;

	private NamingContextExt rootContext;

	public static final String LICENSE_SERVER_FACTORY_SERVERANT_NAME = "B1LicenseServerFactory";

	public static final String LICENSE_SERVER_FACTORY_SERVERANT_NAME_2008 = "B1LicenseServer2008Factory";

	public static final String LICENSE_INFO_SERVERANT_NAME = "B1LicenseInfo";

	public static final String DEFAULT_PORT = "30000";

	
	/**
	 * The ORB gets "-ORBInitialPort <port> -ORBInitialHost <host>". A port of zero or less falls
	 * back to 30000, so host "h" with port 0 gives "corbaloc::1.2@h:30000/NameService".
	 */
	public LicenseCorbaServerConnector(LicenseServerInfo info) {
		
		String initPort = "-ORBInitialPort";
		String initHost = "-ORBInitialHost";

		String[] args = new String[4];
		args[0] = initPort;
		if (info.getPort() <= 0) {
			args[1] = DEFAULT_PORT;
		} else {
			args[1] = Integer.toString(info.getPort());
		}
		args[2] = initHost;
		args[3] = info.getHost();

		orb = ORB.init(args, null);

		String namingService = "corbaloc::1.2@%s:%s/NameService";
		// args[1] is used here so that the naming URL and the ORB arguments share the same port,
		// including the default one.
		namingService = String.format(namingService, info.getHost(),
				args[1]);

		org.omg.CORBA.Object objRef = orb.string_to_object(namingService);
		// Narrowing to NamingContextExt provides resolve_str, which takes the plain string names
		// used below.
		rootContext = NamingContextExtHelper.narrow(objRef);
		
	}
	
	/**
	 * shutdown(true) waits for requests in progress to finish before destroy releases the ORB.
	 * Clearing orb makes a second call do nothing.
	 */
	public void disconnect() {
		if (orb != null) {
			orb.shutdown(true);
			orb.destroy();
		}
		orb = null;
	}
	
	/**
	 * Resolves the "B1LicenseServer2008Factory" name and then checks that the factory can actually
	 * hand out a server before returning it.
	 */
	public LicenseServerFactory getLicenseServerFactory(boolean doValidate) {
		try {
			org.omg.CORBA.Object obj = rootContext
					.resolve_str(LICENSE_SERVER_FACTORY_SERVERANT_NAME_2008);
			LicenseServerFactory licenseServerFactory = LicenseServerFactoryHelper.narrow(obj);

			/*
			 * Request a license server once to make sure the factory can
			 * actually provide one
			 */
			LicenseServer licenseServer = null;
			// The encoding is UTF32 when os.name is "Linux" and UTF16 otherwise. The server
			// obtained here is only checked and then dropped.
			if (isLinuxOS()) {
				licenseServer = licenseServerFactory.GetLicenseServer(LicenseClientUTFType.LIC_UTF32);
			} else {
				licenseServer = licenseServerFactory.GetLicenseServer(LicenseClientUTFType.LIC_UTF16);
			}

			if (licenseServer == null) {
				throw new LicenseClientException(
						"Failed to create license server instance");
			}

			return licenseServerFactory;
		} catch (NotFound e) {
			throw new LicenseServerException(e,
					LicenseServerException.ServerExceptionType.CorbaError);
		} catch (CannotProceed e) {
			throw new LicenseServerException(e,
					LicenseServerException.ServerExceptionType.CorbaError);
		} catch (InvalidName e) {
			throw new LicenseServerException(e,
					LicenseServerException.ServerExceptionType.CorbaError);
		}

	}
	
	public LicenseInfo getLicenseInfo() {
		return (LicenseInfo) getLicenseServant(LICENSE_INFO_SERVERANT_NAME,
				LicenseInfoHelper.class);
	}
	
	/**
	 * Calls the helper's static narrow(org.omg.CORBA.Object) through reflection, so a null target
	 * works for invoke. Any failure, whether in lookup, a missing method or the invocation, is
	 * wrapped as CorbaError.
	 */
	protected org.omg.CORBA.Object getLicenseServant(String servantName,
			Class<?> servantTypeHelper) {

		try {
			org.omg.CORBA.Object object = rootContext.resolve_str(servantName);
			Method method = servantTypeHelper.getMethod("narrow",
					new Class[] { org.omg.CORBA.Object.class });
			return (org.omg.CORBA.Object) method.invoke(null,
					new Object[] { object });

		} catch (Exception e) {
			throw new LicenseServerException(e,
					LicenseServerException.ServerExceptionType.CorbaError);
		}

	}
	
	private static boolean isLinuxOS() {
		// If os.name is absent, equalsIgnoreCase(null) returns false, so the code treats the OS as
		// not Linux.
		String os = System.getProperty("os.name");
		return "Linux".equalsIgnoreCase(os);
	}

}
