/*
 * Wraps two remote license-server interfaces behind plain Java methods. Each call encodes its
 * string arguments, invokes a serverDelegate or infoDelegate operation that fills a CORBA holder,
 * checks the integer result, and then decodes the reply, often parsing it into transport objects.
 * String arguments travel as little-endian UTF-16 with a two-byte zero terminator, encrypted by
 * the shared encryptionMarshaller, and decodingReturn reverses that path for replies. The
 * marshaller is built during construction from the algorithm the server reports, and handShake
 * installs a session key in it. Remote failures are re-thrown as LicenseServerException,
 * LicenseErrorException or LicenseClientException.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.LicenseServerException.ServerExceptionType;
import com.sap.businessone.license.api.CompanyInfoGroup;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.api.Enums.LICENSE_ERROR;
import com.sap.businessone.license.api.Enums.OP_TYPE;
import com.sap.businessone.license.api.Enums.SERVER_TYPE;
import com.sap.businessone.license.api.LicenseManagerException;
import com.sap.businessone.license.api.ServerInfoGroup;
import com.sap.businessone.license.api.UserPermParams;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.NotAuthenticated;
import com.sap.businessone.license.corba.UserNotConnected;
import com.sap.businessone.license.corba.usBufferHolder;
import com.sap.businessone.license.marshaller.EncryptionMarshaller;
import com.sap.businessone.license.marshaller.EncryptionMarshallerWindows;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.to.InstallationNumberList;
import com.sap.businessone.license.to.LicenseInformation;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.to.ModuleList.Module;
import com.sap.businessone.license.to.TransportObject;
import com.sap.businessone.license.to.UserList;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class LicenseService {

	private final static Log logger = LogFactory.getLogger(LicenseService.class);
	/**
	 * Remote endpoint for most operations; its string arguments and replies pass through the
	 * encryption marshaller.
	 */
	private LicenseServer serverDelegate; 
	/**
	 * Second remote endpoint, used by IsUserLicensed, getLoggedInUsers and loadLicenseFile; the
	 * arguments sent to it are never passed through encodingParameter.
	 */
	private LicenseInfo infoDelegate;
	/**
	 * Used by every encode and decode step. It is created in prepare and receives its session key
	 * in handShake, so its state decides how all later buffers are read.
	 */
	private EncryptionMarshaller encryptionMarshaller;
	/**
	 * Charset for decoding replies; Java's "UTF-16" decoder reads big-endian when no byte order
	 * mark is present, which is why decodingReturn swaps bytes first.
	 */
	private static final String defaultEncoding = "UTF-16";
	
	private LicenseServerAdapter adapter=null;
	
	final String className="com.sap.businessone.license.marshaller.EncryptionMarshaller" + Utils.getOs().toString();
	
	/**
	 * prepare must run last because it queries serverDelegate for the algorithm, so the delegate
	 * has to be set and reachable when the object is built.
	 */
	LicenseService(LicenseServer serverDelegate,LicenseInfo infoDelegate,LicenseServerAdapter adapter) {
		
		this.serverDelegate = serverDelegate;
		this.infoDelegate = infoDelegate;
		this.adapter=adapter;
		this.prepare();
	}
	
	public LicenseServerAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * The marshaller's algorithm comes from the server, so client and server agree on it before
	 * any argument is encrypted.
	 */
	private void prepare() {
		this.encryptionMarshaller =new EncryptionMarshallerWindows(this.getEncryptionAlgorithm());
	}
		
	/**
	 * Logs a user in and turns the returned session buffer into a session object; an empty buffer
	 * is treated the same as a NotAuthenticated reply.
	 */
	public LicenseServerSession connect(String user, String company, String pcName, Date connectToLic, String installNo) {
				
		int expireSeconds = (int) connectToLic.getTime(); //time since January 1,1970 GMT
		usBufferHolder sessionID = new usBufferHolder(); 
		//login the user
		

		try {
			serverDelegate.SBOConnect(this.encodingParameter(user), this.encodingParameter(company), this.encodingParameter(pcName), sessionID, expireSeconds, this.encodingParameter(installNo));
		

		     if(sessionID.value.length==0){
				throw new LicenseServerException(ServerExceptionType.NotAuthenticated);
				}
			
			// The session bytes are decrypted and turned into text with the platform charset
			// rather than through decodingReturn, so no byte swap or terminator trimming happens
			// here.
			byte[] session=encryptionMarshaller.decrypt(sessionID.value);
			
			return new LicenseServerSession(new String(session));
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e,ServerExceptionType.NotAuthenticated);
		}
		

	}
	/**
	 * No return code is checked; the filled holder is decoded directly.
	 */
	public String getHardwareKey() {
		try {
			usBufferHolder key = new usBufferHolder();
		 this.serverDelegate.GetHardwareKey(key);
		return this.decodingReturn(key);
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated );
		}
	}
	
	/**
	 * Plain strings go straight to infoDelegate, with no encoding or encryption.
	 */
	public boolean IsUserLicensed(String user, String module) {

		return this.infoDelegate.IsUserLicensed(user, module, "SAP-INTERN");
	}
	
	/**
	 * Returns null when the server answers -1 and throws on any other non-zero code. On success it
	 * keeps only modules whose installation number equals installNo, so installNo must not be
	 * null. Example: modules numbered A, B, A with installNo A give two results.
	 */
	public List<ModuleList.Module> getUserLicensedModules(String user, String installNo){
		usBufferHolder holder = new usBufferHolder();
		BooleanHolder bholder=new BooleanHolder();

		try {
			int i = this.serverDelegate.GetUserLicenseInfo(this.encodingParameter(user), holder, bholder);	
			if(i == -1){
				return null;
			}else if (i != 0) {
				throw new LicenseServerException(
						ServerExceptionType.LicenseServerInternalError);
			}
			
			String moduleList = this.decodingReturn(holder);
			ModuleList ml=(ModuleList)TransportObject.createTransportObject(ModuleList.class, moduleList);
			List<Module> rs=new ArrayList<Module>();
	    	for (Module m : ml.getModules()) {
				if(installNo.equals(m.getInstallNo())){
					rs.add(m);
				}
			}
	    	return rs;
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}
	}
	public String[] getLoggedInUsers() {

        StringHolder users=new StringHolder();

		this.infoDelegate.GetLoggedInUsers(users);
		
		return null;
	}
	public boolean isLicenseFileExist() {
		return this.serverDelegate.IsLicenseFileExist();
	}
	/**
	 * Any return code other than L_OK yields false rather than an exception; only NotAuthenticated
	 * throws.
	 */
	public boolean isLicenseConcurrent() {
		try {
			int returnCode=this.serverDelegate.IsLicenseConcurrent();
			if (returnCode!=Enums.LICENSE_ERROR.L_OK.getCode()) {
				return false;
			}
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}
		
		return true;
	}
	public LICENSE_ERROR isDevExist(String installNO) {
		
		
		// Unlike most calls, the code is converted to an enum and handed back to the caller
		// instead of being checked.
		int intReturnCode =  this.serverDelegate.IsDevExist(this.encodingParameter(installNO));
		return LICENSE_ERROR.getLicenseError(intReturnCode);
	}
	/**
	 * The database type is sent as its enum ordinal, so the declaration order of SERVER_TYPE must
	 * match the server's numbering. A reply of -1 yields null, and any other non-zero code throws.
	 */
	public CompanyInfoGroup getListOfCompanies(SERVER_TYPE dbType, String server, boolean alwaysefresh) {
		usBufferHolder holder=new usBufferHolder();
		int  i = this.serverDelegate.GetListOfCompanies(dbType.ordinal(), this.encodingParameter(server), alwaysefresh, holder);
		if (i == -1) {
			return null;
		} else if (i != 0) {
			throw new LicenseServerException(ServerExceptionType.LicenseServerInternalError );
		}
		String companyList=this.decodingReturn(holder);
		if(logger.isDebugEnabled())
			logger.debug("Get company List from the license server: " +companyList);
		
		return (CompanyInfoGroup) TransportObject.createTransportObject(CompanyInfoGroup.class, companyList);
	}
	/**
	 * Here -1 is not special and every non-zero code throws; the decoded module text and
	 * connection flag are only logged.
	 */
	public void getUserLicenseInfo(String user){
		usBufferHolder pModules=new usBufferHolder();
		BooleanHolder pbIsConnected=new BooleanHolder();
		
		int i = 0;
		try {
			i = this.serverDelegate.GetUserLicenseInfo(this.encodingParameter(user), pModules, pbIsConnected);
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}

        if(i != 0){
        	throw new LicenseServerException(ServerExceptionType.LicenseServerInternalError);
        }
        
        logger.info(this.decodingReturn(pModules));
        logger.info(pbIsConnected.value+"");

	}
	
	/**
	 * Pattern shared with most getters below: checkReturnCode turns any non-L_OK code into
	 * LicenseErrorException before the buffer is decoded.
	 */
	public String getVersion(){
		usBufferHolder pVersion=new usBufferHolder();

		int requestResult=this.serverDelegate.GetVersion(pVersion);
		checkReturnCode(requestResult);
		return this.decodingReturn(pVersion);
	}
	


	public InstallationNumberList getInstallationNumberList() {
		usBufferHolder pInstallationNoList=new usBufferHolder();
		int returnCode=this.serverDelegate.GetInstallationNumberList(pInstallationNoList);
		checkReturnCode(returnCode);
		String installationNumbers=this.decodingReturn(pInstallationNoList);
		return (InstallationNumberList) TransportObject.createTransportObject(InstallationNumberList.class, installationNumbers);
	}
	/**
	 * After parsing, the requested installation number is set on the result, overwriting whatever
	 * value it held.
	 */
	public LicenseInformation getLicenseInfo(String installationNumber) {
		usBufferHolder pbufRsltLfgInfo=new usBufferHolder();
		int requestResult=this.serverDelegate.GetLicenseFileGenInfo(this.encodingParameter(installationNumber), pbufRsltLfgInfo );
		checkReturnCode(requestResult);
		LicenseInformation li= (LicenseInformation)TransportObject.createTransportObject(LicenseInformation.class, this.decodingReturn(pbufRsltLfgInfo));
		li.setInstallationNo(installationNumber);
		return li;
	}
	
	/**
	 * The outcome arrives in the BooleanHolder, so false means the credentials were rejected,
	 * while NotAuthenticated becomes an exception.
	 */
	public boolean authenticateSiteUser(String userName, String password) throws LicenseManagerException {
		try {
			BooleanHolder holder = new BooleanHolder();
			this.serverDelegate.AuthenticateSiteUser(this.encodingParameter(userName),this.encodingParameter(password),holder);
			return holder.value;
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(ServerExceptionType.NotAuthenticated);
		}
	}
	
	/**
	 * Both the user and the session id are sent as encoded strings here, whereas closeSession
	 * sends its id as a raw int.
	 */
	public String pollSession(String user, String sid){
		try {
			usBufferHolder info=new usBufferHolder();
			int returnCode= this.serverDelegate.PollSession(this.encodingParameter(user),this.encodingParameter(sid), info);
			checkReturnCode(returnCode);
			return this.decodingReturn(info);
			
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(ServerExceptionType.NotAuthenticated);
		}
	}
		
	public void closeSession(String user,int sid){
		try {
			int returnCode= this.serverDelegate.CloseSession(this.encodingParameter(user), sid);
			checkReturnCode(returnCode);
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(ServerExceptionType.NotAuthenticated);
		}
	}
	
	
	/**
	 * No return code is checked before decoding.
	 */
	public String getSiteUserName(){
		usBufferHolder pVal= new usBufferHolder();
		this.serverDelegate.GetSiteUserName(pVal);
		return this.decodingReturn(pVal);
	}


	
	public boolean authenticateServiceUser(String userName, String password) throws LicenseManagerException {
		BooleanHolder result = new BooleanHolder();
		try {
			this.serverDelegate.AuthenticateServicesUser(this.encodingParameter(userName),this.encodingParameter(password),result);
			return result.value;
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(ServerExceptionType.NotAuthenticated);
		}
	}
	
	/**
	 * The remote signature takes the output holder first and the encoded installation number
	 * second.
	 */
	public String getSystemNumber(String installationNUmber){
			usBufferHolder pSysNumber=new usBufferHolder();
			byte[] param=this.encodingParameter(installationNUmber);
			int returnCode=this.serverDelegate.GetSystemNumber(pSysNumber, param);
			checkReturnCode(returnCode);
			return this.decodingReturn(pSysNumber);
	}
	
	/**
	 * Called from the constructor through prepare; the server's integer code is mapped to an
	 * Algorithm constant.
	 */
	public Enums.Algorithm getEncryptionAlgorithm(){
		IntHolder holder=new IntHolder();
		this.serverDelegate.GetEncryptionAlgorithm(holder);
		return Enums.Algorithm.getAlgorithmByCode(holder.value);
	}
	
	/**
	 * Sends the marshaller's algorithm code and public key token, then stores the server's reply
	 * as the marshaller's session key. Every later encrypt and decrypt goes through this same
	 * marshaller.
	 */
	public void handShake(){
		try {
			int code =this.encryptionMarshaller.getAlgorithm().getAlgorithmCode();
			byte[] keyToken =this.encryptionMarshaller.getMSPublickKeyToken();
			usBufferHolder holder=new usBufferHolder();
			this.serverDelegate.HandShake(code, keyToken, holder);
			this.encryptionMarshaller.setSessionKey(holder.value);
			
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}
		
	}
	
	/**
	 * Returns the database user and password decoded from two holders, plus the trusted-connection
	 * flag; any non-L_OK code throws before anything is decoded.
	 */
	public CompanyCredential getCompanyDbCredentials(SERVER_TYPE dbType, String server, String company, String user, String password) throws LicenseManagerException {
		usBufferHolder dbUser=new usBufferHolder();
		usBufferHolder dbPassword=new usBufferHolder();
		BooleanHolder useTrusted=new BooleanHolder();
		
		try{
			int returnCode=
				this.serverDelegate.GetCompanyDBCredentials(dbType.ordinal(),this.encodingParameter(server),this.encodingParameter(company), this.encodingParameter(user), this.encodingParameter(password), dbUser, dbPassword, useTrusted);
			checkReturnCode(returnCode);
			return new CompanyCredential(this.decodingReturn(dbUser),this.decodingReturn(dbPassword),useTrusted.value);
		}catch(NotAuthenticated e)
		{
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}
	}
	
	/**
	 * Same as getCompanyDbCredentials, but authorised by a site user and with no company argument.
	 */
	public CompanyCredential getDBCredentialsBySiteUser(SERVER_TYPE dbType, String server, String siteUser, String password){
		usBufferHolder dbUser=new usBufferHolder();
		usBufferHolder dbPassword=new usBufferHolder();
		BooleanHolder useTrusted=new BooleanHolder();
		
		try{
			int returnCode=
				this.serverDelegate.GetDBCredentials(dbType.ordinal(),this.encodingParameter(server),this.encodingParameter(siteUser),this.encodingParameter(password), dbUser, dbPassword, useTrusted);
			checkReturnCode(returnCode);
			return new CompanyCredential(this.decodingReturn(dbUser),this.decodingReturn(dbPassword),useTrusted.value);
		}catch(NotAuthenticated e)
		{
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}
	}
	
	/**
	 * No return code is checked; the decoded reply is parsed straight into a ServerInfoGroup.
	 */
	public ServerInfoGroup getListOfConfigedServer() {
		usBufferHolder listOfServers=new usBufferHolder();
		this.serverDelegate.GetListOfConfiguredServers(listOfServers);
		
		return TransportObject.createTransportObject(ServerInfoGroup.class, this.decodingReturn(listOfServers));
	}
	
	
	/**
	 * Fetches the user's session information and only logs it; nothing is returned to the caller.
	 */
	public void requestNamedLicense(String user){
		usBufferHolder pRsltSessionsInfo = new usBufferHolder();
		this.serverDelegate.GetUserSessionsInfo(this.encodingParameter(user), pRsltSessionsInfo);
		
		logger.info(this.decodingReturn(pRsltSessionsInfo));
		
	}
	
	
	/**
	 * Central mapping for result codes: only L_OK passes, and every other code throws
	 * LicenseErrorException carrying the mapped error.
	 */
	private void checkReturnCode(int returnCode){
		Enums.LICENSE_ERROR error=Enums.LICENSE_ERROR.getLicenseError(returnCode);
		if(Enums.LICENSE_ERROR.L_OK!=error){
			throw new LicenseErrorException(error);
		}	
	}
	
	/**
	 * 
	 * update user permission from server
	 * @param uppList
	 */
	public void updateUserPermission(List <UserPermParams> uppList){		
		// Loads the complete user and module lists first; these two snapshots are edited in memory
		// and written back as a whole.
		List<UserList.User> userList = this.getAllUsersLicenseInfo();
		List<AllModuleList.Modules> moduleList=this.getAllModulesStatus();
		Map <String,ModuleList.Module> moduleMap=new HashMap();
		Map <String,UserList.User> userMap=new HashMap();
		//load module data into map,key=installNo+keyType
		for (AllModuleList.Modules modules : moduleList) {
			ModuleList.Module module=modules.getModule();
			// Modules are keyed by installation number concatenated with key type, so "100" and
			// "PRO" give "100PRO", matching the installNo plus licenseTypeName key built for each
			// request below.
			String key=module.getInstallNo()+module.getKeyType();
			moduleMap.put(key, module);
		}
		//load user data into map,key=userName
		for (UserList.User users : userList) {
			String key=users.getUserName();
			// A later user with the same name replaces an earlier one in the map.
			userMap.put(key, users);
		}
		boolean changed=false;
		for (UserPermParams parm : uppList) {			
			//get modules
			String instNo=parm.getInstallNo();
			String typeName=parm.getLicenseTypeName();
			String userName=parm.getUserName();
			OP_TYPE op=parm.getOperate();


			// Requests missing any of the three identifiers are skipped without notice.
			if(instNo==null||typeName==null||userName==null){
				continue;
			}

			String key=instNo+typeName;
			if(!moduleMap.containsKey(key)){//no findings,moving to next
				continue;
			}else{

				// Removing a module from a user the server does not list has nothing to act on, so
				// the request is skipped.
				if((!userMap.containsKey(userName))&&(op.equals(Enums.OP_TYPE.REMOVE))){
					continue;
				}
				//this is the module we matched
				ModuleList.Module module=moduleMap.get(key);
				//this is the user we matched
				UserList.User user=userMap.get(userName);

				List<Module> mList=user.getModules().getModules();
				// Membership rests on the list's contains and hence on Module equality. ASSIGN
				// adds only when the module is absent and REMOVE removes only when it is present,
				// so repeating a request changes nothing.
				boolean isExist=mList.contains(module);
				if(op.equals(Enums.OP_TYPE.ASSIGN)&&(!isExist)){
					mList.add(module);
					changed=true;
				}else if(op.equals(Enums.OP_TYPE.REMOVE)&&(isExist)){
					mList.remove(module);
					changed=true;
				}
				//reload module information to user
				user.getModules().setModules(mList);				
				userMap.put(userName, user);	
			}
		}

		//now we have new userlist, make xml string
		if(changed){
			List <UserList.User> uList =new ArrayList<UserList.User>();
			// Users are rebuilt from a HashMap, so their order in the uploaded XML need not match
			// the server's original order.
			for (Entry<String,UserList.User> entry : userMap.entrySet()) {
				uList.add(entry.getValue());
			}
			UserList ul=new UserList();
			ul.setUser(uList);
			String strxml=ul.toString();
			logger.info(strxml.trim());	
			// A null user makes setAllUsersLicenseInfo send an empty buffer, so the whole list is
			// uploaded without naming a user.
			this.setAllUsersLicenseInfo(null, strxml.trim());
		}

	}
	/**
	 * 
	 * set user license to server
	 * 
	 * @param user
	 * @param userLiceFileXml
	 * the underlying method is SetAllUsersLicenseInfo
	 */
	public void setAllUsersLicenseInfo(String user,String userLiceFileXml) {
		
		usBufferHolder pRsltMsg=new usBufferHolder();
		byte[] users=null;
		// A null or empty user yields an empty, unencrypted buffer, while any other name is
		// encoded and encrypted. The XML must not be null, since it is trimmed.
		if(user!=null&&!user.equals("")){
			users=this.encodingParameter(user);
		}else{//without a username, send an empty buffer
			users=new byte[] {};
		}
		try{
			int returnCode=this.serverDelegate.SetAllUsersLicenseInfo(users,this.encodingParameter(userLiceFileXml.trim()),pRsltMsg);
			logger.info("return code:"+returnCode);
			checkReturnCode(returnCode);
		}catch(NotAuthenticated e){
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}catch (UserNotConnected e){
			throw new LicenseServerException(e, ServerExceptionType.UserNotConnected);
		}
	}
	
	/**
	 * 
	 * host server method, get data of all modules 
	 */
	private List<AllModuleList.Modules> getAllModulesStatus(){		
		// Follows the same -1 and non-zero convention as getUserLicensedModules; the parsed
		// modules are copied into a new list.
		usBufferHolder holder = new usBufferHolder();
		try {
			int i = this.serverDelegate.GetAllModulesStatus(holder);	
			if(i == -1){
				return null;
			}else if (i != 0) {
				throw new LicenseServerException(
						ServerExceptionType.LicenseServerInternalError);
			}
			
			String moduleList = this.decodingReturn(holder);
			AllModuleList ml=(AllModuleList)TransportObject.createTransportObject(AllModuleList.class, moduleList);
			List<AllModuleList.Modules> rs=new ArrayList<AllModuleList.Modules>();
	    	for (AllModuleList.Modules m : ml.getModules()) {
	    	  rs.add(m);
			}
	    	return rs;
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}

	}
	/**
	 * 
	 * get users data from server
	 */
	public List<UserList.User> getAllUsersLicenseInfo(){
		
		usBufferHolder holder = new usBufferHolder();
		UserList ul=null;
		try {
			// Same -1 and non-zero convention; the result is a new list holding the parsed users.
			int i = this.serverDelegate.GetAllUsersLicenseInfo(holder);	
			if(i == -1){
				return null;
			}else if (i != 0) {
				throw new LicenseServerException(
						ServerExceptionType.LicenseServerInternalError);
			}
			String usersList = this.decodingReturn(holder);
			ul=(UserList)TransportObject.createTransportObject(UserList.class, usersList);
			System.out.println(ul);
			List<UserList.User> rs=new ArrayList<UserList.User>();
	    	for (UserList.User u : ul.getUser()) {
	    	  rs.add(u);
			}
	    	return rs;
		} catch (NotAuthenticated e) {
			throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
		}

	}
	
	/**
	 * 
	 * Load license file to host server
	 * @param fileFullPath
	 */
	public void loadLicenseFile(String fileFullPath){

		// A null or empty path is rejected with LicenseFileContentError before any file access.
		if(null == fileFullPath || fileFullPath.length() == 0){
			throw new LicenseServerException(ServerExceptionType.LicenseFileContentError);
		}
		
		File file = null;
		FileInputStream stream = null;
		ByteArrayOutputStream out = null;
		byte[] bytes = null;
		String licFileContent =null;
		try{
			file = new File(fileFullPath);
			stream = new FileInputStream(file);
			out = new ByteArrayOutputStream();
			// Reads the file in 1024-byte chunks until read returns -1, collecting every byte in
			// memory.
			byte[] b = new byte[1024];
			int n;
			while ((n = stream.read(b)) != -1) {
				out.write(b, 0, n);
			}
			stream.close();
			out.close();
			bytes = out.toByteArray();
			// The bytes become text with the platform default charset and are later re-encoded as
			// UTF-8. Any read or decode error here becomes LicenseFileContentError.
			licFileContent = new String(bytes);
			
			logger.info("licenseFile:" + licFileContent);
			
		}catch(Exception e){
			throw new LicenseServerException(e, ServerExceptionType.LicenseFileContentError);
		}
		try{
			// The content goes to infoDelegate as raw UTF-8, not through encodingParameter. Any
			// failure here, including a LicenseErrorException from checkReturnCode, is wrapped as
			// LicenseServerInternalError.
			int rc = this.infoDelegate.LoadLicenseFile(licFileContent.getBytes("utf-8"));
			
			logger.info("return code:" +rc);
			
			checkReturnCode(rc);
		}catch(Exception e){
			throw new LicenseServerException(e, ServerExceptionType.LicenseServerInternalError);
		}
	}

	
	/**
	 * Reverses encodingParameter. It decrypts, requires an even byte count (otherwise
	 * DataCorrupted), swaps each byte pair from little- to big-endian, and decodes all but the
	 * final two terminator bytes. Example: 41 00 42 00 00 00 becomes 00 41 00 42 00 00 and decodes
	 * as "AB".
	 */
	protected String decodingReturn(usBufferHolder holder){

		
		try {
			byte[] returns=this.encryptionMarshaller.decrypt(holder.value);
			if(returns.length%2!=0){
				throw new LicenseServerException(ServerExceptionType.DataCorrupted);
			}
			
			for (int i = 0; i < returns.length/2; i++) {
				byte temp = returns[i*2];
				returns[i*2] = returns[1+2*i];
				returns[1+2*i]=temp;
			}
			return new String(returns,0,returns.length-2,defaultEncoding);
			} catch (UnsupportedEncodingException e) {
				throw new LicenseClientException(e);
			}
		
	}
	
	/**
	 * Java's "utf-16" output starts with a two-byte big-endian byte order mark. The mark is
	 * dropped and the freed last two bytes become a zero terminator, so "AB" goes from FE FF 00 41
	 * 00 42 to 00 41 00 42 00 00. A null parameter throws NullPointerException.
	 */
	protected byte[] encodingParameter(String parameter){
		try {
			byte[] parameterBytes=parameter.getBytes("utf-16");
			byte[] cBytes=new byte[parameterBytes.length];
			System.arraycopy(parameterBytes, 2, cBytes, 0, parameterBytes.length-2);
			cBytes[cBytes.length-1]=(byte)0;
			cBytes[cBytes.length-2]=(byte)0;

			// Swapping each pair turns big-endian into little-endian, so 00 41 00 42 00 00 becomes
			// 41 00 42 00 00 00 before encryption.
			for (int i = 0; i < cBytes.length/2; i++) {
				byte temp = cBytes[i*2];
				cBytes[i*2] = cBytes[1+2*i];
				cBytes[1+2*i]=temp;
			}
			
			return this.encryptionMarshaller.encrypt(cBytes);
			} catch (UnsupportedEncodingException e) {
				throw new LicenseClientException(e);
			}
	}
	
	
}
