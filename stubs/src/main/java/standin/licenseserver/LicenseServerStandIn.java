/*
 * Stand-in for the licence server (CORBA). It serves a naming service on this machine and, under
 * the names the licence clients resolve, the servants B1LicenseServer2008Factory (factory of the
 * licence server object) and B1LicenseInfo. It ALWAYS refuses: every licence server operation that
 * can report NotAuthenticated raises it, every other one (and every LicenseInfo operation) raises
 * NO_PERMISSION. It only names the encryption algorithm (3DES) and hands out the licence server
 * object, so that a client reaches the point where it is refused. It uses no generated IDL
 * classes: the servants are stream-based skeletons (InvokeHandler).
 *
 * Run: java standin.licenseserver.LicenseServerStandIn [port]   (default 30000, host localhost)
 */
package standin.licenseserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

public class LicenseServerStandIn {
	public static final String FACTORY_NAME = "B1LicenseServer2008Factory";
	public static final String INFO_NAME = "B1LicenseInfo";
	static final String NOT_AUTHENTICATED_ID = "IDL:NotAuthenticated:1.0";
	/** The 3DES code of the clients' algorithm list. */
	static final int ALGORITHM_3DES = 2;
	static final String GMBAL_SKIP_PROPERTY = "org.glassfish.gmbal.no.multipleUpperBoundsException";

	/** Licence server operations whose IDL declares no NotAuthenticated. */
	private static final Set<String> WITHOUT_NOT_AUTHENTICATED = new HashSet<String>(Arrays.asList("IsDevExist",
			"GetInstallationNumberList", "GetSystemNumber", "GetFutureExpired", "GetUserSessionsInfo",
			"IsLicenseFileExist", "GetVersion", "GetLicenseFileGenInfo", "GetListOfCompanies", "GetServerVersion",
			"GetListOfConfiguredServers", "GetSiteUserName"));

	private final ORB orb;
	private final AtomicInteger refusals;

	private LicenseServerStandIn(ORB orb, AtomicInteger refusals) {
		this.orb = orb;
		this.refusals = refusals;
	}

	/** How many requests this stand-in has refused so far. */
	public int refusals() {
		return refusals.get();
	}

	/**
	 * Starts the naming service and the servants on localhost:port; requests are served on the
	 * ORB's own threads until stop().
	 */
	public static LicenseServerStandIn start(int port) throws Exception {
		// the ORB's management layer cannot describe JDK 17's classes unless told to skip them
		if (System.getProperty(GMBAL_SKIP_PROPERTY) == null) {
			System.setProperty(GMBAL_SKIP_PROPERTY, "true");
		}
		Properties props = new Properties();
		props.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
		props.put("org.omg.CORBA.ORBServerId", "1000000");
		props.put("org.omg.CORBA.ORBInitialHost", "localhost");
		props.put("org.omg.CORBA.ORBInitialPort", Integer.toString(port));
		props.put("com.sun.corba.ee.ORBServerHost", "localhost");
		props.put("com.sun.corba.ee.POA.ORBPersistentServerPort", Integer.toString(port));
		ORB orb = ORB.init(new String[0], props);

		TransientNameService nameService = new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb, "NameService");
		NamingContextExt naming = NamingContextExtHelper.narrow(nameService.initialNamingContext());

		POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		rootPoa.the_POAManager().activate();
		AtomicInteger refusals = new AtomicInteger();
		org.omg.CORBA.Object server = rootPoa.servant_to_reference(new RefusingLicenseServer(refusals));
		org.omg.CORBA.Object factory = rootPoa.servant_to_reference(new LicenseServerFactory(server));
		org.omg.CORBA.Object info = rootPoa.servant_to_reference(new RefusingLicenseInfo(refusals));
		naming.rebind(naming.to_name(FACTORY_NAME), factory);
		naming.rebind(naming.to_name(INFO_NAME), info);
		return new LicenseServerStandIn(orb, refusals);
	}

	public void stop() {
		orb.shutdown(true);
		orb.destroy();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30000;
		LicenseServerStandIn standIn = start(port);
		System.out.println("Licence server stand-in (always refuses) listening on localhost:" + port);
		standIn.orb.run();
	}

	private static NO_PERMISSION refused(String operation) {
		return new NO_PERMISSION("Licence server stand-in refuses " + operation, 0, CompletionStatus.COMPLETED_NO);
	}

	/** Hands out the one licence server object, whatever string encoding is asked for. */
	private static class LicenseServerFactory extends Servant implements InvokeHandler {
		private final org.omg.CORBA.Object server;

		LicenseServerFactory(org.omg.CORBA.Object server) {
			this.server = server;
		}

		@Override
		public String[] _all_interfaces(POA poa, byte[] objectId) {
			return new String[] { "IDL:LicenseServerFactory:1.0" };
		}

		@Override
		public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
			if (!"GetLicenseServer".equals(method)) {
				throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_NO);
			}
			in.read_long(); // LicenseClientUTFType
			OutputStream out = handler.createReply();
			out.write_Object(server);
			return out;
		}
	}

	/** The licence server object: names its algorithm, refuses everything else. */
	private static class RefusingLicenseServer extends Servant implements InvokeHandler {
		private final AtomicInteger refusals;

		RefusingLicenseServer(AtomicInteger refusals) {
			this.refusals = refusals;
		}

		@Override
		public String[] _all_interfaces(POA poa, byte[] objectId) {
			return new String[] { "IDL:LicenseServer:1.0" };
		}

		@Override
		public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
			if ("GetEncryptionAlgorithm".equals(method)) {
				OutputStream out = handler.createReply();
				out.write_long(0);
				out.write_long(ALGORITHM_3DES);
				return out;
			}
			refusals.incrementAndGet();
			if (WITHOUT_NOT_AUTHENTICATED.contains(method)) {
				throw refused(method);
			}
			OutputStream out = handler.createExceptionReply();
			out.write_string(NOT_AUTHENTICATED_ID);
			return out;
		}
	}

	/** The licence information object: refuses every operation. */
	private static class RefusingLicenseInfo extends Servant implements InvokeHandler {
		private final AtomicInteger refusals;

		RefusingLicenseInfo(AtomicInteger refusals) {
			this.refusals = refusals;
		}

		@Override
		public String[] _all_interfaces(POA poa, byte[] objectId) {
			return new String[] { "IDL:LicenseInfo:1.0" };
		}

		@Override
		public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
			refusals.incrementAndGet();
			throw refused(method);
		}
	}
}
