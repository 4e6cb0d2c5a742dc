/*
 * Calls a remote license server over HTTP(S) with JSON, building each endpoint address by
 * appending an operation name to a base URL and mapping the replies back onto license model
 * objects. Each implemented operation fills a parameter object, wraps it with toJson, sends it
 * through sendPostRequest or sendGetRequest, and unwraps the reply with fromJson. Most operations
 * then pass the reply's ReturnCode to checkReturnCode, which turns any non-OK code into a
 * LicenseErrorException. Embedded string payloads become models through
 * TransportObject.createTransportObject. The HttpClient, base URL and Gson instance are set at
 * construction and never reassigned.
 */
package com.sap.businessone.license.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.businessone.license.LicenseServerSession;
import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseErrorException;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.exception.LicenseServerException;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.CompanyCredential;
import com.sap.businessone.license.model.CompanyInfoGroup;
import com.sap.businessone.license.model.InstallationNumberList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.model.LicenseInformation;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.model.ServerInfoGroup;
import com.sap.businessone.license.model.TransportObject;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.license.model.UserPermParams;
import com.sap.businessone.license.params.GetAllModulesStatusResult;
import com.sap.businessone.license.params.GetAllUsersLicenseInfoResult;
import com.sap.businessone.license.params.GetFutureExpiredParam;
import com.sap.businessone.license.params.GetFutureExpiredResult;
import com.sap.businessone.license.params.GetHardwareKeyResult;
import com.sap.businessone.license.params.GetInstallationNumberListResult;
import com.sap.businessone.license.params.GetLicenseFileGenInfoParam;
import com.sap.businessone.license.params.GetLicenseFileGenInfoResult;
import com.sap.businessone.license.params.GetUserLicenseInfoParam;
import com.sap.businessone.license.params.GetUserLicenseInfoResult;
import com.sap.businessone.license.params.GetVersionResult;
import com.sap.businessone.license.params.HandShakeParam;
import com.sap.businessone.license.params.HandShakeResult;
import com.sap.businessone.license.params.LoadLicenseFileParam;
import com.sap.businessone.license.params.LoadLicenseFileResult;
import com.sap.businessone.license.params.SetAllUsersLicenseInfoParam;
import com.sap.businessone.license.params.SetAllUsersLicenseInfoResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceHttps implements LicenseService {

	private static Logger logger = LoggerFactory.getLogger(LicenseServiceHttps.class);

	/**
	 * Shared by every request; each request releases its own connection in a finally block, but
	 * nothing here closes the client.
	 */
	private HttpClient client = null;

	/**
	 * Operation names are concatenated directly onto this value with no separator added, so a base
	 * ending in a slash plus "GetVersion" gives the full endpoint address.
	 */
	private String url = null;
	
	/**
	 * One Gson instance serves both toJson and fromJson, so both directions use the same default
	 * mapping rules.
	 */
	private Gson gson = new Gson();

	public LicenseServiceHttps(HttpClient client, String url) {
		this.client = client;
		this.url = url;
	}

	@Override
	public LicenseServerSession connect(String user, String company,
			String pcName, Date date, String installNo){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public String getHardwareKey(){
		// A GET with no body; the reply's pHK field carries the key string returned after the
		// return code is accepted.
		GetHardwareKeyResult result = fromJson(sendGetRequest("GetHardwareKey"),GetHardwareKeyResult.class);
		checkReturnCode(result.ReturnCode);
		return result.pHK;
	}

	@Override
	public boolean IsUserLicensed(String user, String module){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public List<ModuleList.Module> getUserLicensedModules(String user, String installNo){
		GetUserLicenseInfoParam param = new GetUserLicenseInfoParam();
		param.User = user;
		// The reply's ReturnCode is not passed to checkReturnCode here, so the pModules payload is
		// parsed whatever code came back.
		GetUserLicenseInfoResult result = fromJson(sendPostRequest("GetUserLicenseInfo", toJson(param)),GetUserLicenseInfoResult.class);
		ModuleList ml = TransportObject.createTransportObject(ModuleList.class, result.pModules);
		ArrayList<ModuleList.Module> rs = new ArrayList<ModuleList.Module>();
		for(ModuleList.Module m:ml.getModules()){
			// installNo must be non-null because equals is called on it; the match is
			// case-sensitive, so "ab12" does not match "AB12", unlike the case-insensitive filter
			// in getLicenseFilesInfo.
			if(installNo.equals(m.getInstallNo())){
				rs.add(m);
			}
		}
		return rs;
	}

	@Override
	public String[] getLoggedInUsers(){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public boolean isLicenseFileExist(){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public boolean isLicenseConcurrent(){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public Enums.LICENSE_ERROR isDevExist(String installNO){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public CompanyInfoGroup getListOfCompanies(Enums.SERVER_TYPE dbType, String server, boolean refresh){
		throw new UnsupportedOperationException("Not implemented for https yet");
	}
	
	@Override
	public UserList.User getUserLicenseInfo(String user){
		GetUserLicenseInfoParam param = new GetUserLicenseInfoParam();
		param.User = user;
		GetUserLicenseInfoResult result = fromJson(sendPostRequest("GetUserLicenseInfo", toJson(param)),GetUserLicenseInfoResult.class);
		checkReturnCode(result.ReturnCode);
		UserList.User u = new UserList.User();
		u.setUserName(user);
		// The boolean connection flag is stored as the string "1" or "0".
		if(result.pbIsConnected)
			u.setIsConnected("1");
		else 
			u.setIsConnected("0");
		// A null or zero-length module payload yields an empty ModuleList instead of being parsed,
		// so callers always get a non-null module list.
		if (null != result.pModules && result.pModules.length() > 0)
			u.setModules(TransportObject.createTransportObject(ModuleList.class, result.pModules));
		else
			u.setModules(new ModuleList());
		
		return u;
	}


	@Override
	public String getVersion(){
		GetVersionResult result = fromJson(sendGetRequest("GetVersion"),GetVersionResult.class);
		checkReturnCode(result.ReturnCode);
		return result.sVersion;
	}


	@Override
	public InstallationNumberList getInstallationNumberList(){
		GetInstallationNumberListResult result = fromJson(sendGetRequest("GetInstallationNumberList"),GetInstallationNumberListResult.class);
		checkReturnCode(result.ReturnCode);
		// The pInstNum payload string is parsed straight into the returned list model.
		return TransportObject.createTransportObject(InstallationNumberList.class, result.pInstNum);
	}

	@Override
	public LicenseInformation getLicenseInfo(String installationNumber){
		GetLicenseFileGenInfoParam param = new GetLicenseFileGenInfoParam();
		param.sInstallNo = installationNumber;
		GetLicenseFileGenInfoResult result = fromJson(sendPostRequest("GetLicenseFileGenInfo", toJson(param)),GetLicenseFileGenInfoResult.class);
		checkReturnCode(result.ReturnCode);
		// The parsed information is then stamped with the requested installation number;
		// getLicenseFilesInfo reads it back as the file name.
		LicenseInformation li = TransportObject.createTransportObject(LicenseInformation.class, result.sLicGenInfo);
		li.setInstallationNo(installationNumber);
		return li;
	}

	@Override
	public boolean authenticateSiteUser(String userName, String password)
			throws LicenseManagerException {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public String pollSession(String user, String sid) {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public void closeSession(String user, int sessionId) {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public String getSiteUserName() {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}
	
	@Override
	public boolean authenticateServiceUser(String userName, String password)
			throws LicenseManagerException {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public String getSystemNumber(String installNO)  {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public Enums.Algorithm getEncryptionAlgorithm(){
		// Fixed to 3DES, the same algorithm handShake announces.
		return Enums.Algorithm.ALG_3DES;
	}

	@Override
	public void handShake(){
		HandShakeParam param= new HandShakeParam();
		// The enum's ordinal is sent as the algorithm number, so reordering the constants of
		// Enums.Algorithm changes the number the server receives.
		param.algorithm = Enums.Algorithm.ALG_3DES.ordinal();
		param.publicKey = new String("It doesnt matter any more");
		HandShakeResult  result = fromJson(sendPostRequest("HandShake", toJson(param)),HandShakeResult.class);
		checkReturnCode(result.ReturnCode);
	}

	@Override
	public CompanyCredential getCompanyDbCredentials(
			Enums.SERVER_TYPE dbType, String server, String company,
			String user, String password) throws LicenseManagerException {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public CompanyCredential getDBCredentialsBySiteUser(
			Enums.SERVER_TYPE dbType, String server, String siteUser, String password) {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public ServerInfoGroup getListOfConfigedServer() {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public void requestNamedLicense(String user) {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public void updateUserPermission(List<UserPermParams> uppList) {
		throw new UnsupportedOperationException("Not implemented for https yet");
	}

	@Override
	public void setAllUsersLicenseInfo(String user, String userLiceFileXml) {
		SetAllUsersLicenseInfoParam param = new SetAllUsersLicenseInfoParam();
		param.User = user;
		param.UsersLicInfo = userLiceFileXml;
		// Posts the user together with the whole license-info XML. Success means only that the
		// return code was L_OK; nothing is returned.
		SetAllUsersLicenseInfoResult result = fromJson(sendPostRequest("SetAllUsersLicenseInfo", toJson(param)),SetAllUsersLicenseInfoResult.class);
		checkReturnCode(result.ReturnCode);
	}


	@Override
	public List<AllModuleList.Modules> getFutureExpired(int expireDate,
			String installationNumber) {
		GetFutureExpiredParam param = new GetFutureExpiredParam();
		param.sInstallNo = installationNumber;
		// The caller's date value goes out unchanged as lFutureDate.
		param.lFutureDate = expireDate;
		GetFutureExpiredResult result = fromJson(sendPostRequest("GetFutureExpired", toJson(param)),GetFutureExpiredResult.class);
		checkReturnCode(result.ReturnCode);
		// Modules are copied into a fresh ArrayList. This makes the result mutable, which
		// getLicenseFilesInfo depends on when it removes entries through an iterator.
		AllModuleList ml = TransportObject.createTransportObject(AllModuleList.class, result.pModules);
		ArrayList<AllModuleList.Modules> rs = new ArrayList<AllModuleList.Modules>();
		for(AllModuleList.Modules m:ml.getModules()){
			rs.add(m);
		}
		return rs;
	}

	@Override
	public LicenseFileInfo getLicenseFilesInfo(String installationNumber) {
		// Integer.MAX_VALUE is the largest date value the int parameter can hold, giving the
		// latest possible cutoff. This request happens before getLicenseInfo, so a failing return
		// code here stops the method before the second request is sent.
		List<AllModuleList.Modules> moduleList = getFutureExpired(Integer.MAX_VALUE, installationNumber); 
		LicenseInformation licinfo = getLicenseInfo(installationNumber);
		String localization = null;
		String licensee = null;
		String version = null;
		String licensor = null;
		// An explicit iterator is used so that entries for other installation numbers can be
		// removed during traversal; calling list.remove inside a for-each would throw
		// ConcurrentModificationException.
		for (Iterator<AllModuleList.Modules> it = moduleList.iterator();it.hasNext();){
			AllModuleList.Modules ml = it.next();
			ModuleList.Module m = ml.getModule();
			if(!m.getInstallNo().equalsIgnoreCase(installationNumber)){
				it.remove();
				continue;
			}
			// The four key types are checked independently. If a type appears more than once, the
			// last matching module wins: with two VERSION entries described "9.2" then "9.3",
			// version ends as "9.3".
			if(m.getKeyType().equalsIgnoreCase("LOCALIZATION")){
				localization = m.getKeyDesc();
			}
			if(m.getKeyType().equalsIgnoreCase("VERSION")){
				version = m.getKeyDesc();
			}
			if(m.getKeyType().equalsIgnoreCase("CUSTN")){
				licensee = m.getKeyDesc();
			}
			if(m.getKeyType().equalsIgnoreCase("LICENSOR")){
				licensor = m.getKeyDesc();
			}
		}
		LicenseFileInfo file = new LicenseFileInfo();
		// Because getLicenseInfo copied the argument into licinfo, the file name equals the
		// requested installation number.
		file.setFileName(licinfo.getInstallationNo());
		file.setInstallationNumber(installationNumber);
		file.setSystemNumber(licinfo.getSystemNumber());
		// StringUtils.isEmpty treats null and "" alike. A field missing from the modules, or
		// present with an empty description, falls back to the value from getLicenseInfo.
		file.setLocalization(StringUtils.isEmpty(localization)? licinfo.getLocalization():localization);
		file.setVersion(StringUtils.isEmpty(version)? licinfo.getVersion():version);
		file.setLicensee(StringUtils.isEmpty(licensee)? licinfo.getLicensee():licensee);
		file.setLicenseeDescription(licinfo.getLicenseeDescription());
		file.setLicensor(StringUtils.isEmpty(licensor)? licinfo.getLicensor():licensor);
		file.setLicensorName(licinfo.getLicensorName());
		// The list has been filtered in place, so only modules of this installation number are
		// attached.
		file.setLicenseModules(moduleList);
		return file;
	}

	@Override
	public List<AllModuleList.Modules> getAllModulesStatus() {
		// A GET with no body; the pModulesInfo payload is parsed and copied into a new mutable
		// list.
		GetAllModulesStatusResult result = fromJson(sendGetRequest("GetAllModulesStatus"),GetAllModulesStatusResult.class);
		checkReturnCode(result.ReturnCode);
		AllModuleList ml = TransportObject.createTransportObject(AllModuleList.class, result.pModulesInfo);
		ArrayList<AllModuleList.Modules> rs = new ArrayList<AllModuleList.Modules>();
		for(AllModuleList.Modules m:ml.getModules()){
			rs.add(m);
		}
		return rs;
	}

	@Override
	public List<UserList.User> getAllUsersLicenseInfo() {
		GetAllUsersLicenseInfoResult result = fromJson(sendGetRequest("GetAllUsersLicenseInfo"),GetAllUsersLicenseInfoResult.class);
		checkReturnCode(result.ReturnCode);
		// The pUsersLicInfo payload is parsed into a UserList, and its users are copied into a new
		// ArrayList.
		UserList ul = TransportObject.createTransportObject(UserList.class, result.pUsersLicInfo);
		ArrayList<UserList.User> rs = new ArrayList<UserList.User>();
		for(UserList.User u:ul.getUser()){
			rs.add(u);
		}
		return rs;
	}

	@Override
	public void loadLicenseFile(String licFileContent) {
		LoadLicenseFileParam param = new LoadLicenseFileParam();
		// The whole license file content travels in the NewLicenseFile field of a single POST.
		param.NewLicenseFile = licFileContent;
		LoadLicenseFileResult result = fromJson(sendPostRequest("LoadLicenseFile", toJson(param)),LoadLicenseFileResult.class);
		checkReturnCode(result.ReturnCode);
	}

	@Override
	public String getProtocol() {
		// Identifies this transport as "https" to callers that pick behaviour by protocol.
		return "https";
	}
	
	/**
	 * Posts a JSON body and asks for JSON back. Only status 200 returns the body; any other status
	 * logs the body and throws LicenseServerException of type NotAuthenticated. An IOException is
	 * wrapped as type HttpError.
	 */
	private String sendPostRequest(String path, String body){
		String fullURL = url+path;
		HttpPost p = new HttpPost(fullURL);
		p.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		p.setHeader("Accept",ContentType.APPLICATION_JSON.getMimeType());
		long startStamp = System.currentTimeMillis();
		HttpResponse r = null;
		try{
			r = client.execute(p);
			// The entity is read fully before the status check so that the body can be
			// debug-logged and, on failure, error-logged.
			String s = EntityUtils.toString(r.getEntity());
			if (logger.isDebugEnabled()) {
				logger.debug("Response for " + fullURL + " is: \n" + s);
			}
			if(r.getStatusLine().getStatusCode()==200){
				return s;
			}
			else{
				logger.error(s);
				throw new LicenseServerException(LicenseServerException.ServerExceptionType.NotAuthenticated);
			}
		}catch(IOException e){
			throw new LicenseServerException(e, LicenseServerException.ServerExceptionType.HttpError);
		}finally{
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("%s milliseconds spent for %s", System.currentTimeMillis() - startStamp, fullURL));
			}
			// Runs on success, on a non-200 reply and on IOException alike, so the connection is
			// always handed back to the client.
			p.releaseConnection();
		}
	}
	
	/**
	 * Mirrors sendPostRequest for body-less GETs. On a non-200 status only the path is logged, not
	 * the response body.
	 */
	private String sendGetRequest(String path){
		String fullURL = url+path;
		HttpGet g = new HttpGet(fullURL);
		g.setHeader("Accept",ContentType.APPLICATION_JSON.getMimeType());
		long startStamp = System.currentTimeMillis();
		try{
			HttpResponse r = client.execute(g);
			String s = EntityUtils.toString(r.getEntity());
			if (logger.isDebugEnabled()) {
				logger.debug("Response for " + fullURL + " is: \n" + s);
			}
			if(r.getStatusLine().getStatusCode()==200){
				return s;
			}
			else{
				logger.error("::LicenseServiceHttps::sendGetRequest::path:{}::",path);
				throw new LicenseServerException(LicenseServerException.ServerExceptionType.NotAuthenticated);
			}
		}catch(IOException e){
			throw new LicenseServerException(e, LicenseServerException.ServerExceptionType.HttpError);
		}finally{
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("%s milliseconds spent for %s", System.currentTimeMillis() - startStamp, fullURL));
			}
			g.releaseConnection();
		}
	}
	
	private void checkReturnCode(long returnCode) {
		// The long code is narrowed to int before lookup, so only its low 32 bits reach
		// getLicenseError.
		Enums.LICENSE_ERROR error = Enums.LICENSE_ERROR.getLicenseError((int) returnCode);
		// Any result other than L_OK is logged with the server URL and the raw code, then thrown
		// as a LicenseErrorException carrying the mapped error.
		if (Enums.LICENSE_ERROR.L_OK != error) {
			logger.warn(String.format("Error code from license %s is: %s ", url, returnCode));
			throw new LicenseErrorException(error);
		}
	}

	/** Reads the object stored under the uncapitalized simple class name of the target type. */
	private <T> T fromJson(String json, Class<T> clazz) {
		JsonParser parser = new JsonParser();
		// The cast requires the reply's top level to be a JSON object; a top-level array or
		// primitive throws ClassCastException.
		JsonObject rootObject = (JsonObject) parser.parse(json);
		// For GetVersionResult the key is "getVersionResult". If that key is absent, get returns
		// null, Gson yields null, and the caller's next access to ReturnCode throws
		// NullPointerException.
		String rootNode = StringUtils.uncapitalize(clazz.getSimpleName());
		return gson.fromJson(rootObject.get(rootNode), clazz);
	}
	
	/** Wraps the object under its uncapitalized simple class name. */
	private String toJson(Object o){
		// A HandShakeParam is sent as {"handShakeParam":{...}}, mirroring the envelope fromJson
		// expects on replies.
		JsonElement je = gson.toJsonTree(o);
		JsonObject  jo = new JsonObject();
		String rootNode = StringUtils.uncapitalize(o.getClass().getSimpleName());
		jo.add(rootNode, je);
		return gson.toJson(jo);
	}
}
