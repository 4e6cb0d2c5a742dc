/*
 * Client-side CORBA stub that turns each LicenseServer call into a two-way ORB request. It opens a
 * request stream with _request and writes the in-arguments in a fixed order: byte arrays through
 * usBufferHelper, ints as CORBA longs, booleans directly. It sends the request with _invoke, then
 * reads the int or boolean result followed by the out-values, which it stores in the caller's
 * holder objects. A server user exception is rebuilt through its helper when its repository id is
 * recognised and otherwise surfaces as MARSHAL, and a RemarshalException makes the method reissue
 * the same call. The only state is the delegate inherited from ObjectImpl, which every request
 * goes through and which readObject installs after deserialisation.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Implements LicenseServer so callers can hold the remote server through the interface. Extending
 * ObjectImpl supplies _request, _invoke, _releaseReply and the delegate they all depend on.
 */
public class _LicenseServerStub extends ObjectImpl implements LicenseServer{

	/**
	 * Sends User, Company, PCName, lDate and sInstallNo in that order. SessionE is out-only, so
	 * its current value is not sent, and it is filled from the reply after the int result.
	 */
	public int SBOConnect(byte[] User, byte[] Company, byte[] PCName,
		usBufferHolder SessionE, int lDate, byte[] sInstallNo)
			throws NotAuthenticated
	{
	    // $in stays null until _invoke returns a reply, so if marshalling or sending fails first,
	    // the finally block receives that null.
	    InputStream $in = null;
	    try {
		// The second argument true marks the request as expecting a reply, which this method needs
		// for its result and for SessionE.
		OutputStream $out = _request("SBOConnect",true);
		// The argument order here is the wire layout the server unmarshals. Reordering these
		// writes, or inserting one, would shift every later field on the server side.
		usBufferHelper.write($out,User);
		usBufferHelper.write($out,Company);
		usBufferHelper.write($out,PCName);
		// write_long emits a 32-bit CORBA long, which matches the Java int exactly, so no range
		// check is needed.
		$out.write_long(lDate);
		usBufferHelper.write($out,sInstallNo);
		// _invoke sends the request and waits for the reply. It throws ApplicationException when
		// the server reports a user exception, and RemarshalException when the ORB asks for the
		// request to be sent again.
		$in = _invoke($out);
		// The reply carries the return value first and the out-values after it, so the result must
		// be read before SessionE.
		int $result = $in.read_long();
		// The holder is assigned only after its buffer decodes. If that read fails, the caller's
		// SessionE keeps its previous value.
		SessionE.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		// Points $in at the exception's stream, so the finally block releases that stream instead
		// of the null left by the failed invoke.
		$in = $ex.getInputStream();
		// The repository id decides how the rest of the exception stream is decoded.
		String _id = $ex.getId();
		// NotAuthenticated is the only user exception declared for this operation. Any other id
		// cannot be decoded here and is reported as MARSHAL with the id as its message.
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		// Reissues the whole call with the same arguments, building a fresh request stream. Each
		// retry adds a stack frame, and the method itself sets no limit on how many times this
		// repeats.
		return SBOConnect(User,Company,PCName,SessionE,lDate,sInstallNo);
	    } finally {
		// Runs on success and on every exception path, handing the reply stream back to the ORB
		// once decoding is done or abandoned.
		_releaseReply($in);
	    }
	} // SBOConnect

	/**
	 * Same request pattern as SBOConnect with Identifier written first. The holders plSessionID
	 * and SessionE are not sent; the reply yields the result, then plSessionID as a long, then
	 * SessionE.
	 */
	public int AddOnGetLicense(byte[] Identifier, byte[] User,
		byte[] Company, byte[] PCName, IntHolder plSessionID,
			usBufferHolder SessionE, int lDate, byte[] sInstallNo)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("AddOnGetLicense",true);
		usBufferHelper.write($out,Identifier);
		usBufferHelper.write($out,User);
		usBufferHelper.write($out,Company);
		usBufferHelper.write($out,PCName);
		// lDate sits between PCName and sInstallNo, the same relative position it has in
		// SBOConnect.
		$out.write_long(lDate);
		usBufferHelper.write($out,sInstallNo);
		$in = _invoke($out);
		int $result = $in.read_long();
		// The read order must mirror the server's reply: plSessionID before SessionE. Swapping the
		// two reads would decode the wrong bytes into each holder.
		plSessionID.value = $in.read_long();
		SessionE.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		// The retry passes the same holder objects, so the values set by the attempt that succeeds
		// land in the caller's objects.
		return AddOnGetLicense(Identifier,User,Company,PCName,
			plSessionID,SessionE,lDate,sInstallNo);
	    } finally {
		_releaseReply($in);
	    }
	} // AddOnGetLicense

	/**
	 * Sends User, then SIDs, and returns the int result. RetE is out-only: its prior value is not
	 * sent and is replaced by the reply buffer.
	 */
	public int PollSession(byte[] User, byte[] SIDs,
		usBufferHolder RetE)
			throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("PollSession",true);
		usBufferHelper.write($out,User);
		usBufferHelper.write($out,SIDs);
		$in = _invoke($out);
		int $result = $in.read_long();
		// RetE is the last field of the reply, so nothing remains to be read after it.
		RetE.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return PollSession(User,SIDs,RetE);
	    } finally {
		_releaseReply($in);
	    }
	} // PollSession

	/**
	 * The in-argument SessionsInfo shares the method's name. Inside the body it denotes the byte
	 * array, which is written between User and lDate.
	 */
	public int SessionsInfo(byte[] User, byte[] SessionsInfo,
		usBufferHolder SessionsInfoE, int lDate)
			throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("SessionsInfo",true);
		usBufferHelper.write($out,User);
		usBufferHelper.write($out,SessionsInfo);
		$out.write_long(lDate);
		$in = _invoke($out);
		int $result = $in.read_long();
		SessionsInfoE.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		// This recursive call still resolves to the method, because Java looks up method names
		// separately from variables, while the argument passes the byte array.
		return SessionsInfo(User,SessionsInfo,SessionsInfoE,lDate);
	    } finally {
		_releaseReply($in);
	    }
	} // SessionsInfo

	/**
	 * Sends User, then lSessionID as a long. pSessionIdE is filled from the reply after the int
	 * result.
	 */
	public int SessionVerify(byte[] User, int lSessionID,
		usBufferHolder pSessionIdE)
			throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("SessionVerify",true);
		usBufferHelper.write($out,User);
		$out.write_long(lSessionID);
		$in = _invoke($out);
		int $result = $in.read_long();
		pSessionIdE.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return SessionVerify(User,lSessionID,pSessionIdE);
	    } finally {
		_releaseReply($in);
	    }
	} // SessionVerify

	/**
	 * Has no out-values, so the int read from the reply is all the caller receives. The call still
	 * waits for the reply because _request was made with a response expected.
	 */
	public int CloseSession(byte[] User, int lSessionId)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("CloseSession",true);
		usBufferHelper.write($out,User);
		$out.write_long(lSessionId);
		$in = _invoke($out);
		int $result = $in.read_long();
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return CloseSession(User,lSessionId);
	    } finally {
		_releaseReply($in);
	    }
	} // CloseSession

	/**
	 * Same wire layout as CloseSession (User, then lSessionID). Only the operation name passed to
	 * _request differs, and that name is what the server dispatches on.
	 */
	public int LockServer(byte[] User, int lSessionID)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("LockServer",true);
		usBufferHelper.write($out,User);
		$out.write_long(lSessionID);
		$in = _invoke($out);
		int $result = $in.read_long();
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return LockServer(User,lSessionID);
	    } finally {
		_releaseReply($in);
	    }
	} // LockServer

	/**
	 * Mirror of LockServer under its own operation name. The server tells the two apart only by
	 * that string, so it must match the server's operation name exactly.
	 */
	public int UnLockServer(byte[] User, int lSessionID)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("UnLockServer",true);
		usBufferHelper.write($out,User);
		$out.write_long(lSessionID);
		$in = _invoke($out);
		int $result = $in.read_long();
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return UnLockServer(User,lSessionID);
	    } finally {
		_releaseReply($in);
	    }
	} // UnLockServer

	/**
	 * Sends only User. The reply holds the int result, then the pModules buffer, then a boolean
	 * for pbIsConnected, read in that order.
	 */
	public int GetUserLicenseInfo(byte[] User,
		usBufferHolder pModules, BooleanHolder pbIsConnected)
			throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("GetUserLicenseInfo",true);
		usBufferHelper.write($out,User);
		$in = _invoke($out);
		int $result = $in.read_long();
		pModules.value = usBufferHelper.read($in);
		// If this boolean read fails, pModules has already been updated while pbIsConnected keeps
		// its old value.
		pbIsConnected.value = $in.read_boolean();
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return GetUserLicenseInfo(User,pModules,pbIsConnected);
	    } finally {
		_releaseReply($in);
	    }
	} // GetUserLicenseInfo

	/**
	 * Takes no in-arguments, so the request body is empty and only the operation name reaches the
	 * server. pModulesInfo is filled after the result.
	 */
	public int GetAllModulesStatus(usBufferHolder pModulesInfo)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("GetAllModulesStatus",true);
		$in = _invoke($out);
		int $result = $in.read_long();
		pModulesInfo.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return GetAllModulesStatus(pModulesInfo);
	    } finally {
		_releaseReply($in);
	    }
	} // GetAllModulesStatus

	/**
	 * Sends NewLicenseFile as a single buffer and returns the server's int. Nothing is written
	 * back into caller objects.
	 */
	public int LoadLicenseFile(byte[] NewLicenseFile)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("LoadLicenseFile",true);
		usBufferHelper.write($out,NewLicenseFile);
		$in = _invoke($out);
		int $result = $in.read_long();
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return LoadLicenseFile(NewLicenseFile);
	    } finally {
		_releaseReply($in);
	    }
	} // LoadLicenseFile

	/**
	 * No in-arguments; pHK receives the buffer that follows the int result.
	 */
	public int GetHardwareKey(usBufferHolder pHK)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("GetHardwareKey",true);
		$in = _invoke($out);
		int $result = $in.read_long();
		pHK.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return GetHardwareKey(pHK);
	    } finally {
		_releaseReply($in);
	    }
	} // GetHardwareKey

	/**
	 * pIdentifier sits between Addon and sInstallNo in the parameter list, but only the two
	 * in-arguments are written, Addon first. pIdentifier comes back after the result.
	 */
	public int CreateIdentifier(byte[] Addon,
		usBufferHolder pIdentifier, byte[] sInstallNo)
			throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("CreateIdentifier",true);
		usBufferHelper.write($out,Addon);
		usBufferHelper.write($out,sInstallNo);
		$in = _invoke($out);
		int $result = $in.read_long();
		pIdentifier.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return CreateIdentifier(Addon,pIdentifier,sInstallNo);
	    } finally {
		_releaseReply($in);
	    }
	} // CreateIdentifier

	/**
	 * No in-arguments; pUsersLicInfo receives the buffer that follows the int result.
	 */
	public  int GetAllUsersLicenseInfo(usBufferHolder pUsersLicInfo)
		throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("GetAllUsersLicenseInfo",true);
		$in = _invoke($out);
		int $result = $in.read_long();
		pUsersLicInfo.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return GetAllUsersLicenseInfo(pUsersLicInfo);
	    } finally {
		_releaseReply($in);
	    }
	} // GetAllUsersLicenseInfo

	/**
	 * Sends User, then UsersLicInfo, and fills pConnectedUser from the reply. This operation
	 * declares two user exceptions, so its handler checks two repository ids.
	 */
	public  int SetAllUsersLicenseInfo(byte[] User,
		byte[] UsersLicInfo, usBufferHolder pConnectedUser)
			throws NotAuthenticated, UserNotConnected
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("SetAllUsersLicenseInfo",true);
		usBufferHelper.write($out,User);
		usBufferHelper.write($out,UsersLicInfo);
		$in = _invoke($out);
		int $result = $in.read_long();
		pConnectedUser.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		// Each recognised id is decoded by its own helper from the same stream. An id matching
		// neither falls through to MARSHAL.
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else if (_id.equals("IDL:UserNotConnected:1.0"))
		    throw UserNotConnectedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return SetAllUsersLicenseInfo(User,UsersLicInfo,
			pConnectedUser);
	    } finally {
		_releaseReply($in);
	    }
	} // SetAllUsersLicenseInfo

  /**
   * Declares no user exceptions, so any ApplicationException, whatever its id, becomes MARSHAL
   * with the id as the message.
   */
  public int IsDevExist(byte[] sInstallNo)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("IsDevExist",true);
    usBufferHelper.write($out,sInstallNo);

    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    // The exception's stream is never read on this path; it is only released in finally.
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return IsDevExist(sInstallNo);
   } finally {
    _releaseReply($in);
   }
  } // IsDevExist

  /**
   * No in-arguments and no user exceptions; pInstNum is filled after the int result.
   */
  public int GetInstallationNumberList(usBufferHolder pInstNum)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetInstallationNumberList",true);

    $in = _invoke($out);
    int $result = $in.read_long();
    pInstNum.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetInstallationNumberList(pInstNum);
   } finally {
    _releaseReply($in);
   }
  } // GetInstallationNumberList

  /**
   * pSysNum comes first in the parameter list, but only sInstallNo is written; pSysNum is filled
   * from the reply.
   */
  public int GetSystemNumber(usBufferHolder pSysNum, byte[] sInstallNo)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetSystemNumber",true);
    usBufferHelper.write($out,sInstallNo);
    $in = _invoke($out);
    int $result = $in.read_long();
    pSysNum.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetSystemNumber(pSysNum, sInstallNo);
   } finally {
    _releaseReply($in);
   }
  } // GetSystemNumber

  /**
   * Writes lFutureDate as a long before sInstallNo. pModules, in the middle of the parameter list,
   * is out-only and is set from the reply.
   */
  public int GetFutureExpired(int lFutureDate, usBufferHolder pModules, byte[] sInstallNo)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetFutureExpired",true);
    $out.write_long(lFutureDate);
    usBufferHelper.write($out,sInstallNo);
    $in = _invoke($out);
    int $result = $in.read_long();
    pModules.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetFutureExpired(lFutureDate, pModules, sInstallNo);
   } finally {
    _releaseReply($in);
   }
  } // GetFutureExpired

  /**
   * Sends UserName and fills pRsltSessionsInfo after the int result. No user exceptions are
   * declared, so any that arrives becomes MARSHAL.
   */
  public  int GetUserSessionsInfo(byte[] UserName, usBufferHolder pRsltSessionsInfo)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetUserSessionsInfo",true);
    usBufferHelper.write($out,UserName);
    $in = _invoke($out);
    int $result = $in.read_long();
    pRsltSessionsInfo.value = usBufferHelper.read(
        $in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetUserSessionsInfo(UserName,pRsltSessionsInfo);
   } finally {
    _releaseReply($in);
   }
  } // GetUserSessionsInfo

	/**
	 * Wire order is User, Company, PCName, lNum, lDate, sInstallNo. pSessionsE sits among the
	 * parameters but is out-only and is filled after the result.
	 */
	public  int GetBIGSLicense(byte[] User,
		byte[] Company, byte[] PCName, int lNum,
			usBufferHolder pSessionsE, int lDate, byte[] sInstallNo)
				throws NotAuthenticated
	{
	    InputStream $in = null;
	    try {
		OutputStream $out = _request("GetBIGSLicense",true);
		usBufferHelper.write($out,User);
		usBufferHelper.write($out,Company);
		usBufferHelper.write($out,PCName);
		// Two longs are written back to back, so lNum must precede lDate; the server tells them
		// apart only by position.
		$out.write_long(lNum);
		$out.write_long(lDate);
		usBufferHelper.write($out,sInstallNo);
		$in = _invoke($out);
		int $result = $in.read_long();
		pSessionsE.value = usBufferHelper.read($in);
		return $result;
	    } catch (ApplicationException $ex) {
		$in = $ex.getInputStream();
		String _id = $ex.getId();
		if (_id.equals("IDL:NotAuthenticated:1.0"))
		    throw NotAuthenticatedHelper.read($in);
		else
		    throw new MARSHAL(_id);
	    } catch (RemarshalException $rm) {
		return GetBIGSLicense(User,Company,PCName,lNum,pSessionsE,lDate, sInstallNo);
	    } finally {
		_releaseReply($in);
	    }
	} // GetBIGSLicense

  /**
   * Unlike most operations, the result is a boolean read straight from the reply. There are no
   * arguments, no out-values and no declared user exceptions.
   */
  public boolean IsLicenseFileExist()
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("IsLicenseFileExist",true);
    $in = _invoke($out);
    boolean $result = $in.read_boolean();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return IsLicenseFileExist();
   } finally {
    _releaseReply($in);
   }
  } // IsLicenseFileExist

  /**
   * No in-arguments; sVersion is filled with the buffer after the int result.
   */
  public int GetVersion(usBufferHolder sVersion)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetVersion",true);
    $in = _invoke($out);
    int $result = $in.read_long();
    sVersion.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetVersion(sVersion);
   } finally {
    _releaseReply($in);
   }
  } // GetVersion

  /**
   * Sends only User and returns the int result. NotAuthenticated is the one user exception
   * decoded.
   */
  public int ClearUserLicenses(byte[] User) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("ClearUserLicenses",true);
    usBufferHelper.write($out,User);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return ClearUserLicenses(User);
   } finally {
    _releaseReply($in);
   }
  } // ClearUserLicenses


  /**
   * ModulesE's current value is not sent. The request carries User, lDate, lSessionID,
   * sCmpLocalization and sCmpVersion, and ModulesE is overwritten from the reply.
   */
  public int UpdateUserLicenses(byte[] User, usBufferHolder ModulesE,
      int lDate, int lSessionID, byte[] sCmpLocalization, byte[] sCmpVersion) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("UpdateUserLicenses",true);
    usBufferHelper.write($out,User);
    // lDate is written before lSessionID. Both are ints, so swapping these calls would silently
    // swap their meaning on the server with no error.
    $out.write_long(lDate);
    $out.write_long(lSessionID);
    usBufferHelper.write($out,sCmpLocalization);
    usBufferHelper.write($out,sCmpVersion);
    $in = _invoke($out);
    int $result = $in.read_long();
    ModulesE.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return UpdateUserLicenses(User,ModulesE,lDate,lSessionID, sCmpLocalization, sCmpVersion);
   } finally {
    _releaseReply($in);
   }
  } // UpdateUserLicenses

  /**
   * Same wire layout as UpdateUserLicenses. The operation name alone decides which server
   * operation handles the identical arguments.
   */
  public int RequestNamedLicenses(byte[] User, usBufferHolder ModulesE,
      int lDate, int lSessionID, byte[] sCmpLocalization, byte[] sCmpVersion) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("RequestNamedLicenses",true);
    usBufferHelper.write($out,User);
    $out.write_long(lDate);
    $out.write_long(lSessionID);
    usBufferHelper.write($out,sCmpLocalization);
    usBufferHelper.write($out,sCmpVersion);
    $in = _invoke($out);
    int $result = $in.read_long();
    ModulesE.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return RequestNamedLicenses(User,ModulesE,lDate,lSessionID, sCmpLocalization, sCmpVersion);
   } finally {
    _releaseReply($in);
   }
  } // RequestNamedLicenses

  /**
   * Returns the server's int with no arguments or out-values. NotAuthenticated is decoded from the
   * reply when the server reports it.
   */
  public int IsLicenseConcurrent() throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("IsLicenseConcurrent",true);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return IsLicenseConcurrent();
   } finally {
    _releaseReply($in);
   }
  } // IsLicenseConcurrent

  /**
   * Sends sInstallNo and fills sLicGenInfo after the result. No user exceptions are declared, so
   * every ApplicationException becomes MARSHAL.
   */
  public int GetLicenseFileGenInfo(byte[] sInstallNo, usBufferHolder sLicGenInfo)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetLicenseFileGenInfo",true);
    usBufferHelper.write($out,sInstallNo);
    $in = _invoke($out);
    int $result = $in.read_long();
    sLicGenInfo.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetLicenseFileGenInfo(sInstallNo,sLicGenInfo);
   } finally {
    _releaseReply($in);
   }
  } // GetLicenseFileGenInfo

  /**
   * Sends the int algorithm as a long, then publicKey. sessionKey is filled from the reply after
   * the int result.
   */
  public int HandShake(int algorithm, byte[] publicKey, usBufferHolder sessionKey) 
    throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("HandShake",true);
    $out.write_long(algorithm);
    usBufferHelper.write($out,publicKey);
    $in = _invoke($out);
    int $result = $in.read_long();
    sessionKey.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    // A retry sends the same publicKey again. sessionKey ends up holding only what the attempt
    // that succeeds returned.
    return HandShake(algorithm, publicKey, sessionKey);
   } finally {
    _releaseReply($in);
   }
  } // HandShake


  /**
   * Sends dbType, server, company, user and password. The reply holds the result, then dbUser,
   * dbPassword and a boolean for useTrusted, decoded in that order into the three holders.
   */
  public  int GetCompanyDBCredentials(int dbType, byte[] server,
      byte[] company, byte[] user, byte[] password, usBufferHolder dbUser,
      usBufferHolder dbPassword, BooleanHolder useTrusted) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetCompanyDBCredentials",true);
    $out.write_long  (dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,company);
    usBufferHelper.write($out,user);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    // The holders are set one by one. A decoding failure part way through leaves the earlier
    // holders updated and the later ones unchanged.
    dbUser.value = usBufferHelper.read($in);
    dbPassword.value = usBufferHelper.read($in);
    useTrusted.value = $in.read_boolean();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetCompanyDBCredentials(dbType,server,company,user,password,dbUser,dbPassword,useTrusted);
   } finally {
    _releaseReply($in);
   }
  } // GetCompanyDBCredentials

  /**
   * Like GetCompanyDBCredentials without the company argument, with siteUser in place of user. The
   * reply layout (result, dbUser, dbPassword, useTrusted) is the same.
   */
  public  int GetDBCredentials(int dbType, byte[] server,
      byte[] siteUser, byte[] password, usBufferHolder dbUser, usBufferHolder dbPassword, BooleanHolder useTrusted) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetDBCredentials",true);
    $out.write_long(dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    dbUser.value = usBufferHelper.read($in);
    dbPassword.value = usBufferHelper.read($in);
    useTrusted.value = $in.read_boolean();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetDBCredentials(dbType,server,siteUser,password,dbUser,dbPassword,useTrusted);
   } finally {
    _releaseReply($in);
   }
  } // GetDBCredentials

  /**
   * Same request as GetCompanyDBCredentials, but the reply carries no boolean after dbPassword, so
   * only two holders are filled.
   */
  public  int GetCompanyReadOnlyDBCredentials(int dbType, byte[] server,
      byte[] company, byte[] user, byte[] password, usBufferHolder dbUser,
      usBufferHolder dbPassword) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetCompanyReadOnlyDBCredentials",true);
    $out.write_long  (dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,company);
    usBufferHelper.write($out,user);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    dbUser.value = usBufferHelper.read($in);
    dbPassword.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetCompanyReadOnlyDBCredentials(dbType,server,company,user,password,dbUser,dbPassword);
   } finally {
    _releaseReply($in);
   }
  } // GetCompanyReadOnlyDBCredentials

  /**
   * The request matches GetDBCredentials; the reply ends after dbPassword, with no trusted flag.
   */
  public  int GetReadOnlyDBCredentials(int dbType, byte[] server,
      byte[] siteUser, byte[] password, usBufferHolder dbUser, usBufferHolder dbPassword) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetReadOnlyDBCredentials",true);
    $out.write_long(dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    dbUser.value = usBufferHelper.read($in);
    dbPassword.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetReadOnlyDBCredentials(dbType,server,siteUser,password,dbUser,dbPassword);
   } finally {
    _releaseReply($in);
   }
  } // GetReadOnlyDBCredentials

  /**
   * Writes dbType, server and refresh as a CORBA boolean. listOfCompanies is filled after the
   * result, and no user exceptions are declared.
   */
  public int GetListOfCompanies(int dbType, byte[] server, boolean refresh, usBufferHolder listOfCompanies)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetListOfCompanies",true);
    $out.write_long  (dbType);
    usBufferHelper.write($out,server);
    $out.write_boolean   (refresh);
    $in = _invoke($out);
    int $result = $in.read_long();
    listOfCompanies.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetListOfCompanies(dbType,server,refresh, listOfCompanies);
   } finally {
    _releaseReply($in);
   }
  } // GetListOfCompanies

  /**
   * Sends dbType, server, company, user and password. The reply gives the result, then algorithm
   * as a long into the IntHolder, then the key buffer.
   */
  public int GetCompanyEncryptionConfig(int dbType, byte[] server, byte[] company, 
      byte[] user, byte[] password, IntHolder algorithm, usBufferHolder key)
      throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetCompanyEncryptionConfig",true);
    $out.write_long  (dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,company);
    usBufferHelper.write($out,user);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    // The first long after the result belongs to algorithm. Reading key before it would misalign
    // the rest of the reply.
    algorithm.value = $in.read_long();
    key.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetCompanyEncryptionConfig(dbType,server,company,user,password,algorithm,key);
   } finally {
    _releaseReply($in);
   }
  } // GetCompanyEncryptionConfig

  /**
   * Sends only siteUser and password. The reply layout matches GetCompanyEncryptionConfig: result,
   * algorithm, key.
   */
  public  int GetEncryptionConfig(byte[] siteUser,
      byte[] password, IntHolder algorithm, usBufferHolder key) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetEncryptionConfig",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    algorithm.value = $in.read_long();
    key.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetEncryptionConfig(siteUser,password,algorithm,key);
   } finally {
    _releaseReply($in);
   }
  } // GetEncryptionConfig

  /**
   * No out-values. The write order is dbType, then six buffers (server, company, siteUser,
   * password, dbUser, dbPassword), then useTrusted.
   */
  public  int SetDBCredentials(int dbType, byte[] server, byte[] company,
      byte[] siteUser, byte[] password, byte[] dbUser, byte[] dbPassword, boolean useTrusted) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("SetDBCredentials",true);
    $out.write_long(dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,company);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    usBufferHelper.write($out,dbUser);
    usBufferHelper.write($out,dbPassword);
    // The boolean goes after all the buffers, matching its place at the end of the parameter list.
    $out.write_boolean(useTrusted);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return SetDBCredentials(dbType,server,company,siteUser,password,dbUser,dbPassword,useTrusted);
   } finally {
    _releaseReply($in);
   }
  } // SetDBCredentials

  /**
   * Sends dbType, server, siteUser and password, and returns only the int result.
   */
  public  int RemoveDBCredentials(int dbType, byte[] server,
      byte[] siteUser, byte[] password) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("RemoveDBCredentials",true);
    $out.write_long(dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return RemoveDBCredentials(dbType,server,siteUser,password);
   } finally {
    _releaseReply($in);
   }
  } // RemoveDBCredentials

  /**
   * version sits between server and commonDBName in the parameter list but is out-only, so
   * commonDBName is written directly after server. No user exceptions are declared.
   */
  public int GetServerVersion(int dbType, byte[] server, usBufferHolder version, byte[] commonDBName)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetServerVersion",true);
    $out.write_long  (dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,commonDBName);
    $in = _invoke($out);
    int $result = $in.read_long();
    version.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetServerVersion(dbType,server,version, commonDBName);
   } finally {
    _releaseReply($in);
   }
  } // GetServerVersion

  /**
   * Like SetDBCredentials without company and without the trailing boolean: dbType, then server,
   * siteUser, password, dbUser, dbPassword.
   */
  public int SetReadOnlyDBCredentials(int dbType, byte[] server,
      byte[] siteUser, byte[] password, byte[] dbUser, byte[] dbPassword) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("SetReadOnlyDBCredentials",true);
    $out.write_long(dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    usBufferHelper.write($out,dbUser);
    usBufferHelper.write($out,dbPassword);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return SetReadOnlyDBCredentials(dbType,server,siteUser,password,dbUser,dbPassword);
   } finally {
    _releaseReply($in);
   }
  } // SetReadOnlyDBCredentials

  /**
   * The string passed to _request is what the server dispatches on, so it must match the server's
   * operation name exactly. algorithm is written as a long after siteUser and password.
   */
  public int SetEncryptionAlghorithm(byte[] siteUser,
      byte[] password, int algorithm) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("SetEncryptionAlghorithm",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $out.write_long  (algorithm);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return SetEncryptionAlghorithm(siteUser,password,algorithm);
   } finally {
    _releaseReply($in);
   }
  } // SetEncryptionAlghorithm

  /**
   * Sends siteUser and password. Only the int result comes back; no key value is returned to the
   * caller.
   */
  public int GenerateEncryptionKey(byte[] siteUser, byte[] password) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GenerateEncryptionKey",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GenerateEncryptionKey(siteUser, password);
   } finally {
    _releaseReply($in);
   }
  } // GenerateEncryptionKey

  /**
   * Sends siteUser and password. servicesUser and servicesPassword are read in that order after
   * the result.
   */
  public int GetServicesUserCredentials(byte[] siteUser,
      byte[] password, usBufferHolder servicesUser, usBufferHolder servicesPassword) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetServicesUserCredentials",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    servicesUser.value = usBufferHelper.read($in);
    servicesPassword.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetServicesUserCredentials(siteUser,password,servicesUser, servicesPassword);
   } finally {
    _releaseReply($in);
   }
  } // GetServicesUserCredentials

  /**
   * Sends siteUser and password; the xmlSettings holder is filled with the buffer that follows the
   * result.
   */
  public int ExportSecuritySettings(byte[] siteUser,
      byte[] password, usBufferHolder xmlSettings) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("ExportSecuritySettings",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    xmlSettings.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return ExportSecuritySettings(siteUser,password,xmlSettings);
   } finally {
    _releaseReply($in);
   }
  } // ExportSecuritySettings

  /**
   * Here xmlSettings is an in-argument, written after siteUser and password. Only the int result
   * returns.
   */
  public int ImportSecuritySettings(byte[] siteUser,
      byte[] password, byte[] xmlSettings) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("ImportSecuritySettings",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    usBufferHelper.write($out,xmlSettings);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return ImportSecuritySettings(siteUser,password,xmlSettings);
   } finally {
    _releaseReply($in);
   }
  } // ImportSecuritySettings

  /**
   * No in-arguments or user exceptions; listOfServers is filled after the int result.
   */
  public int GetListOfConfiguredServers(usBufferHolder listOfServers)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetListOfConfiguredServers",true);
    $in = _invoke($out);
    int $result = $in.read_long();
    listOfServers.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetListOfConfiguredServers(listOfServers);
   } finally {
    _releaseReply($in);
   }
  } // GetListOfConfiguredServers

  /**
   * No in-arguments. The siteUser holder receives the buffer after the result, and any user
   * exception becomes MARSHAL.
   */
  public int GetSiteUserName(usBufferHolder siteUser)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetSiteUserName",true);
    $in = _invoke($out);
    int $result = $in.read_long();
    siteUser.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetSiteUserName(siteUser);
   } finally {
    _releaseReply($in);
   }
  } // GetSiteUserName

  /**
   * Sends siteUser and password. The reply holds the int result followed by a boolean stored in
   * the result holder, which is separate from the method's return value.
   */
  public int AuthenticateSiteUser(byte[] siteUser,
      byte[] password, BooleanHolder result) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("AuthenticateSiteUser",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    result.value = $in.read_boolean();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return AuthenticateSiteUser(siteUser,password,result);
   } finally {
    _releaseReply($in);
   }
  } // AuthenticateSiteUser

  /**
   * Identical wire layout to AuthenticateSiteUser; only the operation name differs.
   */
  public int AuthenticateServicesUser(byte[] siteUser,
      byte[] password, BooleanHolder result) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("AuthenticateServicesUser",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    result.value = $in.read_boolean();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return AuthenticateServicesUser(siteUser,password,result);
   } finally {
    _releaseReply($in);
   }
  } // AuthenticateServicesUser

  /**
   * Sends siteUser, oldPassword, then the new password. Both passwords are buffers, so their order
   * is the only thing that tells them apart on the server.
   */
  public int ChangeSiteUserPassword(byte[] siteUser,
      byte[] oldPassword, byte[] password) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("ChangeSiteUserPassword",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,oldPassword);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return ChangeSiteUserPassword(siteUser,oldPassword,password);
   } finally {
    _releaseReply($in);
   }
  } // ChangeSiteUserPassword

  /**
   * Sends dbType, server, dbUser, dbPassword and password in that order, and returns only the int
   * result.
   */
  public int ChangeSiteUserPasswordByDB(int dbType, byte[] server,
      byte[] dbUser, byte[] dbPassword, byte[] password) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("ChangeSiteUserPasswordByDB",true);
    $out.write_long(dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,dbUser);
    usBufferHelper.write($out,dbPassword);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return ChangeSiteUserPasswordByDB(dbType,server,dbUser,dbPassword,password);
   } finally {
    _releaseReply($in);
   }
  } // ChangeSiteUserPasswordByDB
    
  /**
   * Sends dbType, server, company, user and password; key is filled with the buffer after the
   * result.
   */
  public int GetCompanyStaticKey(int dbType, byte[] server,
      byte[] company, byte[] user, byte[] password,
      usBufferHolder key) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetCompanyStaticKey",true);
    $out.write_long  (dbType);
    usBufferHelper.write($out,server);
    usBufferHelper.write($out,company);
    usBufferHelper.write($out,user);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    key.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetCompanyStaticKey(dbType,server,company,user,password,key);
   } finally {
    _releaseReply($in);
   }
  } // GetCompanyStaticKey
    
  /**
   * Sends siteUser and password; key receives the buffer after the result.
   */
  public int GetStaticKey(byte[] siteUser, byte[] password,
      usBufferHolder key) throws NotAuthenticated
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetStaticKey",true);
    usBufferHelper.write($out,siteUser);
    usBufferHelper.write($out,password);
    $in = _invoke($out);
    int $result = $in.read_long();
    key.value = usBufferHelper.read($in);
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    if (_id.equals("IDL:NotAuthenticated:1.0"))
     throw NotAuthenticatedHelper.read($in);
    else
     throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetStaticKey(siteUser,password,key);
   } finally {
    _releaseReply($in);
   }
  } // GetStaticKey
    
  /**
   * No in-arguments. The reply holds two longs: the result, then the value stored in algorithm. No
   * user exceptions are declared.
   */
  public int GetEncryptionAlgorithm(IntHolder algorithm)
  {
   InputStream $in = null;
   try {
    OutputStream $out = _request("GetEncryptionAlgorithm",true);
    $in = _invoke($out);
    int $result = $in.read_long();
    algorithm.value = $in.read_long();
    return $result;
   } catch (ApplicationException $ex) {
    $in = $ex.getInputStream();
    String _id = $ex.getId();
    throw new MARSHAL(_id);
   } catch (RemarshalException $rm) {
    return GetEncryptionAlgorithm(algorithm);
   } finally {
    _releaseReply($in);
   }
  } // GetEncryptionAlgorithm

	// Type-specific CORBA::Object operations
	private static String[] ids = {
		"IDL:LicenseServer:1.0"
	};

	/**
	 * Returns a copy of the repository id array, so callers cannot alter the shared static array
	 * that identifies the interface this stub answers for.
	 */
	public String[] _ids() { return (String[])ids.clone(); }

	/**
	 * Java deserialisation hook. It restores the stub from the string written by writeObject by
	 * turning it back into an object reference through an ORB and adopting that reference's
	 * delegate, so later calls reach the same remote object.
	 */
	private void readObject(java.io.ObjectInputStream s)
		throws java.io.IOException
	{
		// Must read exactly what writeObject wrote: a single UTF string.
		String str = s.readUTF();
		String[] args = null;
		java.util.Properties props = null;
		// Null arguments and properties leave the ORB to its default configuration. ORB.init with
		// these arguments creates a new ORB instance on each deserialisation.
		org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, props);
		org.omg.CORBA.Object obj = orb.string_to_object(str);
		// The cast assumes the reference returned by the ORB is an ObjectImpl. Installing its
		// delegate is what lets _request and _invoke work on this stub afterwards.
		org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate();
		_set_delegate(delegate);
	}

	/**
	 * Serialises the stub as a stringified object reference produced by an ORB, rather than as its
	 * fields; readObject reverses this.
	 */
	private void writeObject(java.io.ObjectOutputStream s)
		throws java.io.IOException
	{
		String[] args = null;
		java.util.Properties props = null;
		org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, props);
		String str = orb.object_to_string(this);
		// writeUTF limits the encoded string to 65535 bytes and throws UTFDataFormatException
		// above that.
		s.writeUTF(str);
	}
} // class _LicenseServerStub
