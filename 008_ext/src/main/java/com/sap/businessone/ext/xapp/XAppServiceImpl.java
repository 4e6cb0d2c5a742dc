/*
 * Handles extension deploy, undeploy and upgrade events by running the SAP HANA command-line tools
 * regi and hdbsql as child processes through ExecCommand. Each of these three handlers takes the
 * XApp delivery unit file out of the extension's installation package with XAppUtils. It acts only
 * when that file exists and the common database runs on HANA. Deploying imports the file with
 * regi, then unpacks it with tar and reads the delivery unit name and vendor from its manifest.
 * The handlers store those two values on the Extension so that a later undeploy can pass them back
 * to regi.
 */
package com.sap.businessone.ext.xapp;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.taskframework.core.TaskOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of XAPP Service.
 *
 */
public final class XAppServiceImpl implements XAppService {

	/**
	 * Logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(XAppServiceImpl.class);

	/**
	 * SAP HANA registry host name.
	 */
	private static final String REGI_HOST = "REGI_HOST";

	/**
	 * SAP HANA registry user.
	 */
	private static final String REGI_USER = "REGI_USER";

	/**
	 * SAP HANA registry password.
	 */
	private static final String REGI_PASSWD = "REGI_PASSWD";

	/**
	 * Assigns XAPP package to company.
	 * 
	 * @param extId
	 *            - extension deployment id.
	 * @param company
	 *            - company database name.
	 * @param duPath
	 *            - DU file path.
	 * @param hdbAddr
	 *            - SAP HANA address.
	 * @param hdbUser
	 *            - SAP HANA user name.
	 * @param hdbPwd
	 *            - SAP HANA user password
	 * @return @see XAppResult.
	 * @throws Exception
	 */
	private XAppResult assign(long extId, String company, String duPath, String hdbAddr, String hdbUser, String hdbPwd)
			throws Exception {
		return new XAppResult();
	}

	/**
	 * Unassign XAPP extension from company.
	 * 
	 * @param extId
	 *            - extension deployment id.
	 * @param Name
	 *            - extension assignment name.
	 * @param company
	 *            - company database name
	 * @param hdbAddr
	 *            - SAP HANA address.
	 * @param hdbUser
	 *            - SAP HANA user name.
	 * @param hdbPwd
	 *            - SAP HANA user password
	 * @throws Exception
	 */
	private void unassign(long extId, String Name, String company, String hdbAddr, String hdbUser, String hdbPwd)
			throws Exception {
	}

	/**
	 * Constructs company package.
	 * 
	 * @param pkgPath
	 *            - package path.
	 * @return @see XAppResult.
	 */
	private XAppResult constructCompanyPackage(final String pkgPath) {
		XAppResult xres = null;
		String manifest = "manifest.txt";
		// The trailing X characters form the template that mktemp replaces to make a unique folder
		// name under /tmp.
		String temp = File.separator + "tmp" + File.separator + "SBO_XAPP.XXXXXX";
		logger.info("XAPP: Starting to construct company package, package path: %s", pkgPath);
		logger.info("XAPP: Creating temp folder: tempFolder");
		// On success, mktemp -d prints the new folder's path on standard output, which is read
		// below.
		ExecCommand.CommandResult result = ExecCommand.executeCommand(null, new File(File.separator + "tmp"),
                "mktemp", "-d", temp);

		// This return comes before the try, so the cleanup in the finally block below does not run
		// when mktemp fails.
		if (result.getExitCode() != 0) {
			logger.error("XAPP: Cannot create temp folder: %s", temp);
			return null;
		}
		String tempPath = null;
		try {
			logger.info("XAPP: Extracting package to the temp folder");
			// ExecCommand appends a newline after each output line, so stripping CR, LF and tab
			// leaves the bare path, e.g. "/tmp/SBO_XAPP.a1b2c3\n" becomes "/tmp/SBO_XAPP.a1b2c3".
			tempPath = result.getOutput().replaceAll("\r|\n|\t", "");

			String extPath = tempPath + File.separator + "pkg";
			File tempFolder = new File(extPath);
			// The package is unpacked into a pkg subfolder, so the manifest is read from
			// <temp>/pkg/manifest.txt.
			tempFolder.mkdir();

			// tar runs with the pkg folder as its working directory, so the archive's relative
			// entries land there.
			result = ExecCommand.executeCommand(null, tempFolder, "tar", "xf", pkgPath);

            if (result.getExitCode() != 0) {
                logger.error("XAPP: Cannot extract package: %s", pkgPath);
                return null;
            }

            // A manifest that lacks the expected keys gives an XAppResult whose fields stay null,
            // not a null result.
            xres = getDuAndVendorName(extPath + File.separator + manifest);

		} catch (Exception e) {
			// Any exception, including a missing manifest, becomes a null return after logging;
			// the handlers store nothing when they get null.
			logger.error("XAPP: %s", e.getMessage());
			return null;
		} finally {
			try {
				// This sits in the finally block, so the temp folder is removed after success,
				// after a failed tar and after an exception alike; result is reused, so the exit
				// code checked next is the one from rm.
				result = ExecCommand.executeCommand(null, null, "rm", "-rf", tempPath);
			} catch (Exception e) {
				logger.error("XAPP: Failed to delete the temp folder: %s", e.getMessage());
			}
			if (result.getExitCode() != 0) {
				logger.error("XAPP: Failed to delete the temp folder with exit code: %s", result.getExitCode());
			}
		}
		return xres;
	}

	/**
	 * Gets DU name and vendor name.
	 * 
	 * @param path
	 * @return @see XAppResult.
	 * @throws Exception
	 */
	private XAppResult getDuAndVendorName(String path) throws Exception {

		// Reads the manifest twice in UTF-8, once per key, line by line. Every line containing the
		// key sets the field again, so the last matching line wins.
		XAppResult xres = new XAppResult();
		String du = "delivery_unit = ";
		String vendor = "vendor = ";
		String ENCODING = "UTF-8";
		String duName = null;
		String vendorName = null;
		FileInputStream read = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			read = new FileInputStream(path);
			isr = new InputStreamReader(read, ENCODING);
			br = new BufferedReader(isr);

			// Reading for DU
			while (br.ready()) {
				String ctt = br.readLine();
				Matcher m = Pattern.compile(du).matcher(ctt);
				while (m.find()) {
					String temp = ctt.substring(m.start(), m.end());
					// The match text equals the key, so temp.indexOf(du) is 0 and the line is cut
					// at the key length minus one, e.g. "delivery_unit = ABC" is cut at index 15
					// to " ABC", which trims to "ABC".
					duName = ctt.substring(temp.indexOf(du) + du.length() - 1).trim();
					xres.setDuName(duName);
				}
			}
			// The first set of readers is closed before the file is opened again; the finally
			// block closes whichever set the variables point to last.
			close(br, isr, read);

			// Reading for Vendor
			read = new FileInputStream(path);
			isr = new InputStreamReader(read, ENCODING);
			br = new BufferedReader(isr);

			while (br.ready()) {
				String ctt = br.readLine();
				Matcher m = Pattern.compile(vendor).matcher(ctt);
				while (m.find()) {
					String temp = ctt.substring(m.start(), m.end());
					// For example, "vendor = acme" is cut at index 8 to " acme", which trims to
					// "acme".
					vendorName = ctt.substring(temp.indexOf(vendor) + vendor.length() - 1).trim();
					xres.setVendor(vendorName);
				}
			}
		} catch (Exception e) {
			logger.error("XAPP: %s", e.getMessage());
			// The exception is rethrown after logging, and the catch in constructCompanyPackage
			// turns it into a null result.
			throw e;
		} finally {
			close(br, isr, read);
		}

		return xres;
	}

	/**
	 * Closes BufferedReader, InputStreamReader, and FileInputStream.
	 * 
	 * @param br
	 *            - @see BufferedReader
	 * @param isr
	 *            - @see InputStreamReader
	 * @param fi
	 *            - @see FileInputStream
	 */
	private void close(BufferedReader br, InputStreamReader isr, FileInputStream fi) {
		// Each close has its own try, so a failure in one does not skip the others, and null
		// arguments are skipped; closing br also closes the streams it wraps.
		try {
			if (br != null)
				br.close();
		} catch (Exception ex) {
			// Do nothing.
		}
		try {
			if (isr != null)
				isr.close();
		} catch (Exception ex) {
			// Do nothing.
		}
		try {
			if (fi != null)
				fi.close();
		} catch (Exception ex) {
			// Do nothing.
		}
	}

	/**
	 * Deploys DU package to SAP HANA.
	 * 
	 * @param extId
	 *            - extension id
	 * @param duPath
	 *            - DU file path.
	 * @param hanaAddr
	 *            - SAP HANA address
	 * @param dbUser
	 *            - SAP HANA database user
	 * @param password
	 *            - SAP HANA database user password
	 * @return @see XAppResult
	 * @throws Exception
	 */
	private XAppResult deploy(long extId, String duPath, String hanaAddr, String dbUser, String password)
			throws Exception {
		logger.info("XAPP: Starting to deploy du package: %s", duPath);

		// The host, user and password reach the child process only through these environment
		// variables, which ExecCommand adds on top of the inherited environment.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(REGI_HOST, hanaAddr);
		envMap.put(REGI_USER, dbUser);
		envMap.put(REGI_PASSWD, password);

		logger.info("XAPP: Importing package: %s", duPath);
		ExecCommand.CommandResult result = ExecCommand.executeCommand(envMap, null, "regi", "import", duPath);
		if (result.getExitCode() != 0) {
			logger.error("XAPP: Import package failed with errorcode: %l, errormsg: %s", result.getExitCode(),
					result.getErrorMsg());
            // A non-zero exit aborts the deploy, using the captured stderr text as the message;
            // String.valueOf turns a null into "null".
            throw new Exception(String.valueOf(result.getErrorMsg()));
		} else {
		    logger.info("XAPP: du package: %s deployed successfully", duPath);
      }

      // Runs only after a successful import and unpacks the same DU file to read its name and
      // vendor; a null here means the import succeeded but the names are unknown.
      return constructCompanyPackage(duPath);
	}

	/**
	 * Undeploy DU package from SAP HANA.
	 * 
	 * @param extId
	 *            - extension id
	 * @param duName
	 *            - DU package name.
	 * @param vendorName
	 *            - DU vendor name
	 * @param hanaAddr
	 *            - SAP HANA address
	 * @param dbUser
	 *            - SAP HANA database user
	 * @param password
	 *            - SAP HANA database user password
	 * @throws Exception
	 */
	private void undeploy(long extId, String duName, String vendorName, String hanaAddr, String dbUser, String password)
			throws Exception {
		String hanaVersionInfo = null;

        // hdbsql -version runs only to learn the client version, which decides below how the
        // vendor is passed to regi.
        ExecCommand.CommandResult result  = ExecCommand.executeCommand(null, null, "hdbsql", "-version");
		// The output is split on single whitespace characters, and the third token (index 2) is
		// taken as the version string.
		String[] msgs = result.getOutput().split("\\s");
		if (result.getExitCode() != 0 || msgs.length < 3) {
			logger.error("XAPP: Cannot get SAP HANA client version info: %s", result.getErrorMsg());
			throw new Exception("Cannot get SAP HANA client version info");
		} else {
			hanaVersionInfo = msgs[2];
			// The version must have at least three dot-separated parts; the third part is compared
			// below.
			String[] preVersions = hanaVersionInfo.split("[.]");
            if (preVersions.length < 3) {
                logger.error("XAPP: Cannot get SAP HANA client details version info");
                throw new Exception("Cannot get SAP HANA client details version info...");
			}

			int preVersion = 0;
			try {
				preVersion = Integer.parseInt(preVersions[2]);
				if (preVersion >= 70)
					vendorName = "--vendor=" + vendorName;
			} catch (Exception e) {
				logger.error("XAPP: Cannot get SAP HANA client details version info");
				throw new Exception(e);
			}

			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(REGI_HOST, hanaAddr);
			envMap.put(REGI_USER, dbUser);
			envMap.put(REGI_PASSWD, password);

			logger.info("XAPP: undeploying package: %l of vendor: %s", duName, vendorName);
            // duName and the possibly rewritten vendorName are the last two arguments of regi
            // undeploy deliveryUnit.
            result = ExecCommand.executeCommand(envMap, null, "regi", "undeploy", "deliveryUnit", duName, vendorName);
			if (result.getExitCode() != 0) {
				logger.error("XAPP: Import package failed with errorcode: %l, errormsg: %s", result.getExitCode(),
						result.getErrorMsg());
                // A non-zero exit throws, using regi's stderr text as the message.
                throw new Exception(String.valueOf(result.getErrorMsg()));
			} else {
				logger.info("XAPP: du package: %l of vendor: %s undeploy successfully", duName, vendorName);
			}
		}
	}

	@SuppressWarnings("all")
	public static void main(String[] args) {
		// Calls undeploy directly with fixed connection values, outside any event.
		XAppServiceImpl impl = new XAppServiceImpl();
		try {
			impl.undeploy(0, "SBOXAPP", "sap_business_one", "203.0.113.10:30015", "SYSTEM", "<password>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onExtensionAssigned(Object... parameters) {
	}

	@Override
	public void onExtensionUnAssigned(Object... parameters) {
	}

	/**
	 * @see com.sap.businessone.ext.xapp.XAppService#onExtensionDeployed(Object...)
	 */
	@Override
	public void onExtensionDeployed(Object... parameters) {
		try {
			// parameters must hold an Extension, an ExtensionDeployment and a TaskOperation in
			// that order; a wrong type or a shorter array throws, and the catch below wraps that
			// in a RuntimeException.
			Extension extension = (Extension) parameters[0];
			ExtensionDeployment extensionDeployment = (ExtensionDeployment) parameters[1];
			TaskOperation taskOperation = (TaskOperation) parameters[2];

			// Unpacks the installation package bytes into a new folder under java.io.tmpdir; an
			// empty return means the package has no XApp file, so nothing is deployed.
			String duPath = XAppUtils.ExtractXAppFromExtension(extension.getInstallationPackageStream(),
					System.getProperty("java.io.tmpdir"));
			DBServerInstance dbServerInstance = extensionDeployment.getCommonDatabase().getDbSvrInstance();
			DBMServerType dbType = DBMServerType.get(dbServerInstance.getServerType());

			// A non-HANA common database is left alone even when the package has an XApp file.
			if (null != duPath && 0 < duPath.length() && dbType == DBMServerType.HANA) {
				logger.info(String.format("Assigning XApp with DUPath: %s", duPath));
				// The server instance name is passed to regi as the host address.
				XAppResult xres = deploy(extension.getId(), duPath, dbServerInstance.getName(),
						dbServerInstance.getUserName(), dbServerInstance.getPassword());

				// A null result leaves the Extension unchanged; otherwise the DU name and vendor
				// are saved so that undeploy can use them later.
				if (null != xres) {
					extension.setXappDUName(xres.getDuName());
					extension.setXappVendor(xres.getVendor());

					// The merge runs in its own BO transaction, begun and committed here on the
					// task operation.
					taskOperation.beginBOTransaction();
					taskOperation.getBOEntityManager().merge(extension);
					taskOperation.commitBOTransaction();
				}
			}
		} catch (Exception e) {
			// Every failure, including a failed regi import, reaches the caller as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onExtensionUnDeployed(Object... parameters) {
		try {
			Extension extension = (Extension) parameters[0];
			ExtensionDeployment extensionDeployment = (ExtensionDeployment) parameters[1];
			TaskOperation taskOperation = (TaskOperation) parameters[2];

			// The package is unpacked only to check that it still has an XApp file; undeploy
			// itself uses the DU name and vendor stored on the Extension by an earlier deploy or
			// upgrade.
			String duPath = XAppUtils.ExtractXAppFromExtension(extension.getInstallationPackageStream(),
					System.getProperty("java.io.tmpdir"));
			DBServerInstance dbSvrInst = extensionDeployment.getCommonDatabase().getDbSvrInstance();
			DBMServerType dbType = DBMServerType.get(dbSvrInst.getServerType());

			if (null != duPath && 0 < duPath.length() && dbType == DBMServerType.HANA) {
				logger.info(String.format("Undeploy XApp with DUPath: %s", duPath));

				undeploy(extension.getId(), extension.getXappDUName(), extension.getXappVendor(), dbSvrInst.getName(),
						dbSvrInst.getUserName(), dbSvrInst.getPassword());
			}
		} catch (Exception e) {
			// Failures reach the caller as a RuntimeException, as in the deploy handler.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onExtensionUpgraded(Object... parameters) {
		try {
			Extension extension = (Extension) parameters[0];
			ExtensionDeployment extensionDeployment = (ExtensionDeployment) parameters[1];
			TaskOperation taskOperation = (TaskOperation) parameters[2];

			String duPath = XAppUtils.ExtractXAppFromExtension(extension.getInstallationPackageStream(),
					System.getProperty("java.io.tmpdir"));

			// Follows the same steps as onExtensionDeployed and overwrites the stored name and
			// vendor, but here the XApp check comes before the server instance is looked up.
			if (null != duPath && 0 < duPath.length()) {
				DBServerInstance dbServerInstance = extensionDeployment.getCommonDatabase().getDbSvrInstance();
				logger.info(String.format("Re-Deploying XApp to Server: %s with DUPath: %s", dbServerInstance.getName(), duPath));
				DBMServerType dbType = DBMServerType.get(dbServerInstance.getServerType());
				if (dbType == DBMServerType.HANA) {
					// The new package is imported directly, with no undeploy step before it.
					XAppResult xres = deploy(extension.getId(), duPath, dbServerInstance.getName(),
							dbServerInstance.getUserName(), dbServerInstance.getPassword());

					if (null != xres) {
						extension.setXappDUName(xres.getDuName());
						extension.setXappVendor(xres.getVendor());

						taskOperation.beginBOTransaction();
						taskOperation.getBOEntityManager().merge(extension);
						taskOperation.commitBOTransaction();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
