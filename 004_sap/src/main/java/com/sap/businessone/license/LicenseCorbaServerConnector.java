/*
 * Opens a CORBA connection to a license server's naming service and resolves named servants from
 * it. The constructor starts an ORB aimed at the given host and port, then narrows the NameService
 * reference to a root naming context. The getters look up servants by name in that context and
 * narrow them to their typed interfaces, turning naming failures into LicenseServerException of
 * type CorbaError. disconnect shuts the ORB down, so it must come after any use of the objects
 * obtained here.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.LicenseServerException.ServerExceptionType;
import com.sap.businessone.license.corba.LicenseClientUTFType;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseInfoHelper;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.LicenseServerFactory;
import com.sap.businessone.license.corba.LicenseServerFactoryHelper;

import java.lang.reflect.Method;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class LicenseCorbaServerConnector {


	/**
	 * Created once per connector in the constructor and released only by disconnect.
	 */
	private ORB orb;
	private NamingContextExt rootContext;

	public static final String LICENSE_SERVER_FACTORY_SERVERANT_NAME = "B1LicenseServerFactory";
	public static final String LICENSE_SERVER_FACTORY_SERVERANT_NAME_2008 = "B1LicenseServer2008Factory";
	public static final String LICENSE_INFO_SERVERANT_NAME = "B1LicenseInfo";
	public static final String DEFAULT_PORT = "30000";

	/**
	 * A port of zero or less falls back to DEFAULT_PORT, and the chosen port string is reused both
	 * as the ORB initial port and in the corbaloc address.
	 */
	public LicenseCorbaServerConnector(LicenseServerInfo serrveIno) {
		String[] args = new String[4];
		args[0] = "-ORBInitialPort";
		if(serrveIno.getPort() <= 0) {
			args[1] = DEFAULT_PORT;
		} else {
			args[1] = Integer.toString(serrveIno.getPort());
		}
		
		args[2] = "-ORBInitialHost";
		args[3] = serrveIno.getHost();


		orb = ORB.init(args, null);

		// For example, host "lichost" with port 0 gives "corbaloc::1.2@lichost:30000/NameService",
		// an IIOP 1.2 reference to the naming service.
		String name = String.format("corbaloc::1.2@%s:%s/NameService",serrveIno.getHost(),args[1]);
		org.omg.CORBA.Object objRef = orb
				.string_to_object(name);
		rootContext = NamingContextExtHelper.narrow(objRef);
	}

	/**
	 * Resolves the factory bound under the 2008 name and asks it for a license server once, only
	 * to confirm that one can be created. That server is discarded and the factory is returned.
	 * Linux hosts request the UTF-32 client type and all others UTF-16.
	 */
	public LicenseServerFactory getLicenseServerFactory(boolean doValidate) {
		try {
			org.omg.CORBA.Object object = rootContext
					.resolve_str(LICENSE_SERVER_FACTORY_SERVERANT_NAME_2008);

			LicenseServerFactory licenseServerFactory = LicenseServerFactoryHelper
					.narrow(object);

			LicenseServer licenseServer = null;

			if (isLinuxOS()) {
				licenseServer = licenseServerFactory
						.GetLicenseServer(LicenseClientUTFType.LIC_UTF32);
			} else {
				licenseServer = licenseServerFactory
						.GetLicenseServer(LicenseClientUTFType.LIC_UTF16);
			}

			if (licenseServer == null) {
				throw new LicenseClientException(
						"Failed to create license server instance");
			}

			return licenseServerFactory;

		} catch (NotFound e) {
			throw new LicenseServerException(e,ServerExceptionType.CorbaError);
		} catch (CannotProceed e) {
			throw new LicenseServerException(e,ServerExceptionType.CorbaError);
		} catch (InvalidName e) {
			throw new LicenseServerException(e,ServerExceptionType.CorbaError);
		}
	}

	public LicenseInfo getLicenseInfo() {
		return (LicenseInfo) getLicenseServant(LICENSE_INFO_SERVERANT_NAME,LicenseInfoHelper.class);
	}
	
	
	/**
	 * Calls the helper class's static narrow(org.omg.CORBA.Object) by reflection, so
	 * servantTypeHelper must have that method. Any failure, whether in name resolution or in
	 * reflection, becomes a CorbaError.
	 */
	protected org.omg.CORBA.Object getLicenseServant(String servantName, Class<?> servantTypeHelper) {
		try {
			org.omg.CORBA.Object object = rootContext.resolve_str(servantName);
	
			Method method = servantTypeHelper.getMethod("narrow", org.omg.CORBA.Object.class);
			return (org.omg.CORBA.Object)method.invoke(null, object);
			
		}
		catch (Exception e){
			throw new LicenseServerException(e,ServerExceptionType.CorbaError);
		}
	}

	
	/**
	 * Matches only an os.name equal to "Linux" ignoring case; a null property gives false.
	 */
	private static boolean isLinuxOS() {
		String os = System.getProperty("os.name");
		if ("Linux".equalsIgnoreCase(os))
			return true;
		return false;
	}

	/**
	 * shutdown(true) waits for in-progress requests before destroy, and clearing orb makes later
	 * calls do nothing.
	 */
	public void disconnect() {
		if (orb != null) {
			orb.shutdown(true);
			orb.destroy();
		}
		orb = null;
	}

}
