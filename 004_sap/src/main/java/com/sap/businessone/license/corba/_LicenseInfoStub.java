/*
 * Turns LicenseInfo calls into CORBA requests. Each method opens a request named after the
 * operation, writes its in-parameters, invokes it and reads the reply in the server's order, with
 * holder arguments receiving their out-values after the int or boolean result. All methods share
 * one error path: a user exception in the reply becomes a MARSHAL carrying its repository id, and
 * a RemarshalException repeats the same call. The finally block always hands the reply stream back
 * to the ORB, even when it is null.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client-side proxy for the LicenseInfo interface, in the pattern of _LicenseServerStub: each
 * method writes its in-parameters in declaration order, then reads the result followed by the
 * out-parameters. Strings travel as IDL strings, the licence file as LicenseFileData.
 */
public class _LicenseInfoStub extends ObjectImpl implements LicenseInfo {

	public boolean IsUserLicensed(String userName, String licenseKey, String role) {
		InputStream $in = null;
		try {
			// The true flag marks the request as expecting a reply; the three strings must go out
			// in the order the server reads them.
			OutputStream $out = _request("IsUserLicensed", true);
			$out.write_string(userName);
			$out.write_string(licenseKey);
			$out.write_string(role);
			// Sends the request and waits for the reply stream, which the finally block must
			// release.
			$in = _invoke($out);
			// The whole answer is a single boolean; unlike most operations here, there is no int
			// status code.
			boolean $result = $in.read_boolean();
			return $result;
		} catch (ApplicationException $ex) {
			// The reply stream is kept so that finally releases it; callers only see a MARSHAL
			// whose message is the exception's repository id.
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			// A remarshal request repeats the whole call with the same arguments as a new
			// recursive call, with no retry limit of its own.
			return IsUserLicensed(userName, licenseKey, role);
		} finally {
			// Runs on success, failure and retry alike; after a retry, the inner call has released
			// its own reply and this call releases null.
			_releaseReply($in);
		}
	}

	public int GetHardwareKey(StringHolder hardwareKey) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetHardwareKey", true);
			$in = _invoke($out);
			// The status code comes first and the out-string second; reading them in the other
			// order would misread the reply.
			int $result = $in.read_long();
			hardwareKey.value = $in.read_string();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetHardwareKey(hardwareKey);
		} finally {
			_releaseReply($in);
		}
	}

	public int GetInstallationNumberList(StringHolder installationNumbers) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetInstallationNumberList", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			// The list arrives as one string in the holder; the int result is returned separately
			// and not interpreted here.
			installationNumbers.value = $in.read_string();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetInstallationNumberList(installationNumbers);
		} finally {
			_releaseReply($in);
		}
	}

	public int GetSystemNumber(StringHolder systemNumber, String hardwareKey) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetSystemNumber", true);
			// Only the hardware key is sent; systemNumber is out-only and is filled from the
			// reply.
			$out.write_string(hardwareKey);
			$in = _invoke($out);
			int $result = $in.read_long();
			systemNumber.value = $in.read_string();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetSystemNumber(systemNumber, hardwareKey);
		} finally {
			_releaseReply($in);
		}
	}

	public int GetLicenseInfo(String systemNumber, IntHolder licenseNum, IntHolder activeNum, IntHolder temporarylicenses, IntHolder expiredlicenses, String type) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetLicenseInfo", true);
			// systemNumber and type are sent back to back even though type is the last Java
			// parameter, because the four IntHolders between them are out-only.
			$out.write_string(systemNumber);
			$out.write_string(type);
			$in = _invoke($out);
			int $result = $in.read_long();
			// After the status, the four counts are read in declaration order: licenseNum,
			// activeNum, temporarylicenses, expiredlicenses.
			licenseNum.value = $in.read_long();
			activeNum.value = $in.read_long();
			temporarylicenses.value = $in.read_long();
			expiredlicenses.value = $in.read_long();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetLicenseInfo(systemNumber, licenseNum, activeNum, temporarylicenses, expiredlicenses, type);
		} finally {
			_releaseReply($in);
		}
	}

	public int GetLoggedInUsers(StringHolder loggedInUsers) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetLoggedInUsers", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			loggedInUsers.value = $in.read_string();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetLoggedInUsers(loggedInUsers);
		} finally {
			_releaseReply($in);
		}
	}

	public int StartLogging() {
		InputStream $in = null;
		try {
			// No in- or out-parameters: the request body is empty and the reply holds only the
			// status.
			OutputStream $out = _request("StartLogging", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return StartLogging();
		} finally {
			_releaseReply($in);
		}
	}

	public int StopLogging() {
		InputStream $in = null;
		try {
			OutputStream $out = _request("StopLogging", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return StopLogging();
		} finally {
			_releaseReply($in);
		}
	}

	public int GetLicenseNum(String hwKey, String licenseType) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetLicenseNum", true);
			$out.write_string(hwKey);
			$out.write_string(licenseType);
			$in = _invoke($out);
			int $result = $in.read_long();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetLicenseNum(hwKey, licenseType);
		} finally {
			_releaseReply($in);
		}
	}

	public int GetLogFileName(StringHolder logFileName) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetLogFileName", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			logFileName.value = $in.read_string();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetLogFileName(logFileName);
		} finally {
			_releaseReply($in);
		}
	}

	public boolean GetIsLogging() {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetIsLogging", true);
			$in = _invoke($out);
			// The reply holds only a boolean, with no status code before it.
			boolean $result = $in.read_boolean();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetIsLogging();
		} finally {
			_releaseReply($in);
		}
	}

	public int LoadLicenseFile(byte[] licenseFile) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("LoadLicenseFile", true);
			// The file goes out as LicenseFileData, length first; the helper sends a null array as
			// an empty sequence.
			LicenseFileDataHelper.write($out, licenseFile);
			$in = _invoke($out);
			int $result = $in.read_long();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return LoadLicenseFile(licenseFile);
		} finally {
			_releaseReply($in);
		}
	}

	public boolean IsLicenseFileExist() {
		InputStream $in = null;
		try {
			OutputStream $out = _request("IsLicenseFileExist", true);
			$in = _invoke($out);
			boolean $result = $in.read_boolean();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return IsLicenseFileExist();
		} finally {
			_releaseReply($in);
		}
	}

	public int ResetAllLicenses() {
		InputStream $in = null;
		try {
			OutputStream $out = _request("ResetAllLicenses", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return ResetAllLicenses();
		} finally {
			_releaseReply($in);
		}
	}

	public int GetVersion(StringHolder version) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetVersion", true);
			$in = _invoke($out);
			int $result = $in.read_long();
			// Like the other string getters, the version text follows the status code in the
			// reply.
			version.value = $in.read_string();
			return $result;
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetVersion(version);
		} finally {
			_releaseReply($in);
		}
	}

	/**
	 * Repository ids this proxy reports; _ids returns a clone, so callers cannot alter the shared
	 * array.
	 */
	private static String[] ids = { "IDL:LicenseInfo:1.0" };

	public String[] _ids() {
		return (String[]) ids.clone();
	}
}
