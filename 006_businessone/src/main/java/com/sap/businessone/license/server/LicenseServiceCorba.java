/*
 * Connects the LicenseService operations to two CORBA stubs: a LicenseServer that handles most
 * calls, and a LicenseInfo that handles license checks, logged-in users and license-file loading.
 * Nearly every string argument passes through encodingParameter and nearly every buffer reply
 * through decodingReturn. Both use one EncryptionMarshaller, which is built at construction from
 * the algorithm the server reports and which handShake later gives a session key. Return codes are
 * read either by checkReturnCode, which throws on anything but L_OK, or by a local rule where -1
 * yields null and any other nonzero code is an internal error. Decoded reply text becomes model
 * objects through TransportObject.createTransportObject, and CORBA NotAuthenticated is rethrown as
 * LicenseServerException.
 */
package com.sap.businessone.license.server;

import com.sap.businessone.license.LicenseServerSession;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.NotAuthenticated;
import com.sap.businessone.license.corba.UserNotConnected;
import com.sap.businessone.license.corba.usBufferHolder;
import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.enums.Enums.Algorithm;
import com.sap.businessone.license.enums.Enums.LICENSE_ERROR;
import com.sap.businessone.license.enums.Enums.OP_TYPE;
import com.sap.businessone.license.enums.Enums.SERVER_TYPE;
import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.exception.LicenseErrorException;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.exception.LicenseServerException;
import com.sap.businessone.license.exception.LicenseServerException.ServerExceptionType;
import com.sap.businessone.license.marshaller.EncryptionMarshaller;
import com.sap.businessone.license.marshaller.EncryptionMarshallerWindows;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.to.AllModuleList.Modules;
import com.sap.businessone.license.CompanyCredential;
import com.sap.businessone.license.model.CompanyInfoGroup;
import com.sap.businessone.license.model.InstallationNumberList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.model.LicenseInformation;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.to.ModuleList.Module;
import com.sap.businessone.license.model.ServerInfoGroup;
import com.sap.businessone.license.model.TransportObject;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.license.model.UserList.User;
import com.sap.businessone.license.model.UserPermParams;
import com.sap.businessone.license.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only mutable state is the marshaller, so a session key set by handShake applies to every
 * later encode and decode on the same instance.
 */
public class LicenseServiceCorba implements LicenseService {

    private final static Logger logger=LoggerFactory.getLogger(LicenseServiceCorba.class);

    /**
     * Remote stub for most operations: sessions, companies, credentials, module and user license
     * data.
     */
    private LicenseServer serverDelegate;

    /**
     * Second remote stub, used only by IsUserLicensed, getLoggedInUsers and loadLicenseFile.
     */
    private LicenseInfo infoDelegate;

    /**
     * Shared by encodingParameter, decodingReturn, connect and handShake. It is assigned once in
     * prepare, during construction.
     */
    private EncryptionMarshaller encryptionMarshaller;

    /**
     * Used only when decoding replies, after their bytes have been swapped to big-endian order;
     * Java's UTF-16 decoder reads input without a byte order mark as big-endian.
     */
    private static final String defaultEncoding = "UTF-16";

    /**
     * Built by appending the string form of Utils.getOs() to the marshaller class-name prefix.
     */
    final String className = "com.sap.businessone.license.marshaller.EncryptionMarshaller"
            + Utils.getOs().toString();

    /**
     * Both delegates must be assigned before prepare runs, because prepare already makes a remote
     * call through serverDelegate.
     */
    public LicenseServiceCorba(LicenseServer serverDelegate, LicenseInfo infoDelegate) {

        this.serverDelegate = serverDelegate;

        this.infoDelegate = infoDelegate;

        prepare();

    }

    private void prepare () {

        // Asks the server for its algorithm through getEncryptionAlgorithm and converts that code
        // from this package's Algorithm enum to the api Algorithm enum that the marshaller takes.
        // Constructing the service therefore needs a reachable server.
        encryptionMarshaller = new EncryptionMarshallerWindows(com.sap.businessone.license.api.Enums.Algorithm.getAlgorithmByCode(getEncryptionAlgorithm().getAlgorithmCode()));

    }

    public LicenseServerSession connect(String user, String company, String pcName, Date date, String installNo) {

        int time = (int) date.getTime();

        usBufferHolder holder = new usBufferHolder();

        try {

            // Every string argument is encoded and encrypted, and the server fills the holder with
            // the encrypted session data.
            serverDelegate.SBOConnect(encodingParameter(user), encodingParameter(company),
                    encodingParameter(pcName), holder, time, encodingParameter(installNo));

            // An empty reply cannot be decrypted and means the connection was refused
            if(holder.value.length == 0) {
            	throw new LicenseServerException(ServerExceptionType.NotAuthenticated);
            }
            // Unlike decodingReturn, the session bytes are only decrypted: no byte swap, no
            // terminator removal, and new String uses the platform default charset.
            byte[] session = encryptionMarshaller.decrypt(holder.value);
            return new LicenseServerSession(new String(session));
        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
        }

    }

    public String getHardwareKey() {

        try {

            usBufferHolder holder = new usBufferHolder();

            // The return value of GetHardwareKey is not checked; the key comes only from the
            // decoded holder.
            serverDelegate.GetHardwareKey(holder);

            return decodingReturn(holder);

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);

        }

    }

    public boolean IsUserLicensed(String user, String module) {

        // Goes to infoDelegate, and the strings are passed as plain values rather than through
        // encodingParameter.
        return infoDelegate.IsUserLicensed(user, module, "SAP-INTERN");

    }

    public List<Module> getUserLicensedModules(String user,String installNo) {

        usBufferHolder holder = new usBufferHolder();

        BooleanHolder bholder = new BooleanHolder();

        try {

            // Return code -1 yields null, any other nonzero code throws an internal error, and
            // only 0 goes on to parse the module list.
            int returnCode=serverDelegate.GetUserLicenseInfo(encodingParameter(user), holder,bholder);

            if(returnCode==-1){

                return null;

            }

            if(returnCode!=0){

                throw new LicenseServerException(ServerExceptionType.LicenseServerInternalError);

            }

            String moduleList = decodingReturn(holder);

            ModuleList ml = (ModuleList) TransportObject.createTransportObject(ModuleList.class, moduleList);


            ArrayList<Module> rs=new ArrayList<Module>();

            // Keeps only the modules of the requested installation number. For example, if the
            // user holds modules under installations X and Y and installNo is X, only the X
            // modules are returned.
            for(Module m: ml.getModules()){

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

        StringHolder holder = new StringHolder();

        // The holder filled by the remote call is not read; the method returns null in all cases.
        infoDelegate.GetLoggedInUsers(holder);

        return null;

    }

    public boolean isLicenseFileExist() {

        return serverDelegate.IsLicenseFileExist();

    }

    public boolean isLicenseConcurrent() {

        try {

            int returnCode =serverDelegate.IsLicenseConcurrent();

            // Only the L_OK code counts as concurrent. Any other code, including errors, yields
            // false rather than an exception.
            if(returnCode==Enums.LICENSE_ERROR.L_OK.getCode()){

                return true;

            }

            else{

                return false;

            }

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);

        }

    }

    public Enums.LICENSE_ERROR isDevExist(String installNO) {

        // The raw code is mapped to a LICENSE_ERROR and returned rather than passed to
        // checkReturnCode, so the caller decides how to treat failures.
        int intReturnCode = serverDelegate.IsDevExist(encodingParameter(installNO));

        return LICENSE_ERROR.getLicenseError(intReturnCode);

    }

    public CompanyInfoGroup getListOfCompanies(Enums.SERVER_TYPE dbType, String server, boolean refresh) {

        usBufferHolder holder = new usBufferHolder();

        // The enum ordinal is sent as the database type, so reordering SERVER_TYPE constants
        // changes the number the server receives.
        int returnCode=serverDelegate.GetListOfCompanies(dbType.ordinal(), encodingParameter(server), refresh, holder);

        if(returnCode==-1){

            return null;

        }

        if(returnCode!=0){

            throw new LicenseServerException(ServerExceptionType.LicenseServerInternalError);

        }

        String companyList = decodingReturn(holder);

        return TransportObject.createTransportObject(CompanyInfoGroup.class, companyList);

    }

    public UserList.User getUserLicenseInfo(String user) {

        usBufferHolder pModules = new usBufferHolder();

        BooleanHolder pbIsConnected = new BooleanHolder();

        int returnCode = 0;

        try {

            // This call is the same one getUserLicensedModules makes, but here any non-OK code
            // throws a LicenseErrorException through checkReturnCode instead of producing null.
            returnCode = serverDelegate.GetUserLicenseInfo(encodingParameter(user), pModules, pbIsConnected);

            this.checkReturnCode(returnCode);


            User u=new User();

            u.setUserName(user);



            // The connection flag is stored as the string "1" or "0", the form User carries;
            // changeUserLicense uses "0" for the users it creates.
            if(pbIsConnected.value==true){

                u.setIsConnected("1");

            } else{

                u.setIsConnected("0");

            }

            String modules = decodingReturn(pModules);

            // An empty decoded string is not parsed; it becomes an empty ModuleList, so callers
            // always get a non-null module holder.
            if(modules.length()>0){

                u.setModules((ModuleList)TransportObject.createTransportObject(ModuleList.class, modules));

            }else{

                u.setModules(new ModuleList());

            }

            return u;

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);

        }

    }

    public String getVersion() {

        usBufferHolder holder = new usBufferHolder();

        // The version text is decoded only after checkReturnCode confirms L_OK, so a failing code
        // never reaches decodingReturn.
        int returnCode= serverDelegate.GetVersion(holder);

        this.checkReturnCode(returnCode);

        return decodingReturn(holder);

    }

    public InstallationNumberList getInstallationNumberList() {

        usBufferHolder holder = new usBufferHolder();

        int returnCode=serverDelegate.GetInstallationNumberList(holder);


        this.checkReturnCode(returnCode);

        String installationNumbers = decodingReturn(holder);

        return (InstallationNumberList) TransportObject.createTransportObject(

                InstallationNumberList.class, installationNumbers);

    }

    public LicenseInformation getLicenseInfo(String installationNumber) {

        usBufferHolder holder = new usBufferHolder();

        // The installation number is encoded into the request, and the reply is parsed into
        // LicenseInformation.
        int returnCode=serverDelegate.GetLicenseFileGenInfo(encodingParameter(installationNumber), holder);

        this.checkReturnCode(returnCode);

        LicenseInformation li = 
            (LicenseInformation) TransportObject
            .createTransportObject(LicenseInformation.class, decodingReturn(holder));
        // Overwrites the installation number with the argument, so callers get the number they
        // asked for. getLicenseFilesInfo relies on this when it fills in the file name.
        li.setInstallationNo(installationNumber);
        return li;

    }

    public boolean authenticateSiteUser(String userName, String password) throws LicenseManagerException {

        try{

            BooleanHolder holder=new BooleanHolder();

            serverDelegate.AuthenticateSiteUser(encodingParameter(userName), encodingParameter(password), holder);

            // The boolean holder is the outcome. A false result is returned normally; only a CORBA
            // NotAuthenticated becomes an exception.
            return holder.value;

        }catch(NotAuthenticated e){

            throw new LicenseServerException(ServerExceptionType.NotAuthenticated);

        }

    }

    public String pollSession(String user, String sid){

        try{

            usBufferHolder holder=new usBufferHolder();

            // Both user and session id are encoded strings here, whereas closeSession takes the
            // session id as a plain int.
            int returnCode=serverDelegate.PollSession(encodingParameter(user),encodingParameter(sid),holder);		

            this.checkReturnCode(returnCode);

            return decodingReturn(holder);

        }catch(NotAuthenticated e){

            throw new LicenseServerException(ServerExceptionType.NotAuthenticated);	

        }

    }

    public void closeSession(String user, int sessionId){

        try{

            // The numeric session id is passed unencoded; only the user name goes through
            // encodingParameter.
            int returnCode=serverDelegate.CloseSession(encodingParameter(user), sessionId);		

            this.checkReturnCode(returnCode);

        }catch(NotAuthenticated e){

            throw new LicenseServerException(ServerExceptionType.NotAuthenticated);	

        }

    }

    public String getSiteUserName() {

        usBufferHolder holder = new usBufferHolder();

        // The return value of GetSiteUserName is ignored, and the name is read only from the
        // decoded holder.
        serverDelegate.GetSiteUserName(holder);

        return decodingReturn(holder);

    }

    /**
     * Authenticate Service Account
     */
    public boolean authenticateServiceUser(String userName,	String password) throws LicenseManagerException {

        BooleanHolder result= new BooleanHolder();

        try {

            // The AuthenticateServicesUser counterpart of authenticateSiteUser. The result comes
            // from the boolean holder, and NotAuthenticated is rethrown without its cause.
            serverDelegate.AuthenticateServicesUser(encodingParameter(userName),encodingParameter(password), result);

            return result.value;

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(ServerExceptionType.NotAuthenticated);

        }

    }

    public String getSystemNumber(String installNO) {

        usBufferHolder holder = new usBufferHolder();

        byte[] param = encodingParameter(installNO);

        // The out-holder comes first and the encoded installation number second, the reverse of
        // most other calls here.
        int returnCode = serverDelegate.GetSystemNumber(holder, param);

        this.checkReturnCode(returnCode);

        return decodingReturn(holder);

    }

    public Algorithm getEncryptionAlgorithm() {

        IntHolder holder = new IntHolder();

        // Called from prepare before any session key exists, so the algorithm is exchanged as a
        // plain int rather than through the marshaller.
        serverDelegate.GetEncryptionAlgorithm(holder);

        return Enums.Algorithm.getAlgorithmByCode(holder.value);

    }

    public void handShake () {

        try {

            // Sends the marshaller's algorithm code and public key token. The buffer the server
            // returns is stored as the marshaller's session key, the same marshaller that
            // encodingParameter and decodingReturn use.
            int code = encryptionMarshaller.getAlgorithm().getAlgorithmCode();

            byte[] keyToken = encryptionMarshaller.getMSPublickKeyToken();

            usBufferHolder holder = new usBufferHolder();

            serverDelegate.HandShake(code, keyToken, holder);

            encryptionMarshaller.setSessionKey(holder.value);

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
        }

    }

    public CompanyCredential getCompanyDbCredentials(SERVER_TYPE dbType,
            String server,
            String company,
            String user,
            String password) throws LicenseManagerException {
        usBufferHolder dbUser = new usBufferHolder();
        usBufferHolder dbPassword = new usBufferHolder();
        BooleanHolder useTrusted = new BooleanHolder();
        int returnCode;
        try {
            // Five encoded inputs go out; the server fills the database user and password buffers
            // and the trusted-connection flag, and checkReturnCode must pass before they are
            // decoded.
            returnCode = serverDelegate.GetCompanyDBCredentials(dbType.ordinal(), 
                    encodingParameter(server), 
                    encodingParameter(company), 
                    encodingParameter(user), 
                    encodingParameter(password), 
                    dbUser, 
                    dbPassword, 
                    useTrusted);

            this.checkReturnCode(returnCode);

            // Both credential buffers go through decodingReturn, so each must decrypt to an
            // even-length, null-terminated UTF-16 text.
            return new CompanyCredential(decodingReturn(dbUser), 
                    decodingReturn(dbPassword),
                    useTrusted.value);

        } catch (NotAuthenticated e) {
            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
        }
    }

    public CompanyCredential getDBCredentialsBySiteUser(SERVER_TYPE dbType, 
            String server, 
            String siteUser, 
            String password){
        usBufferHolder dbUser = new usBufferHolder();
        usBufferHolder dbPassword = new usBufferHolder();
        BooleanHolder useTrusted = new BooleanHolder();
        int returnCode;
        try {
            // The same pattern as getCompanyDbCredentials, keyed by site user instead of company
            // user, and without a company name.
            returnCode=serverDelegate.GetDBCredentials(dbType.ordinal(), 
                    encodingParameter(server), 
                    encodingParameter(siteUser), 
                    encodingParameter(password), 
                    dbUser, 
                    dbPassword, 
                    useTrusted);

            this.checkReturnCode(returnCode);

            return new CompanyCredential(decodingReturn(dbUser), 
                    decodingReturn(dbPassword), 
                    useTrusted.value);

        } catch (NotAuthenticated e) {
            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);
        }
    }

    public ServerInfoGroup getListOfConfigedServer() {

        usBufferHolder listOfServers = new usBufferHolder();

        // The return value is not checked, so the decoded buffer is parsed into a ServerInfoGroup
        // whatever the call returned.
        serverDelegate.GetListOfConfiguredServers(listOfServers);

        return TransportObject.createTransportObject(ServerInfoGroup.class, decodingReturn(listOfServers));

    }

    public void requestNamedLicense(String user) {

        usBufferHolder pRsltSessionsInfo = new usBufferHolder();

        // Only the remote call is made; the session info written into the holder is not read.
        serverDelegate.GetUserSessionsInfo(encodingParameter(user), pRsltSessionsInfo);

    }

    private void checkReturnCode(int returnCode) {

        // Maps the raw int to a LICENSE_ERROR. Every value except L_OK is logged with its numeric
        // code and thrown as a LicenseErrorException that carries the mapped error.
        Enums.LICENSE_ERROR error = Enums.LICENSE_ERROR.getLicenseError(returnCode);

        if (LICENSE_ERROR.L_OK != error) {

            logger.error("License server error return code: " + returnCode);

            throw new LicenseErrorException(error);

        }

    }

    public void updateUserPermission(List<UserPermParams> uppList) {

        // Reads the current module and user license data fresh from the server, so each update
        // starts from the server's state and not from a cache.
        List<Modules> moduleList=getAllModulesStatus();

        List<User> userList=getAllUsersLicenseInfo();

        Map<String, Module> mlsfMap= getModuleLicStatusFileMap(moduleList);

        Map<String, User> upiMap=getUserPermInfoMap(userList);

        // Applies each request to the user map in memory and records the outcome of each rejected
        // request on its UserPermParams, so the caller can inspect them after the call returns.
        boolean changed=changeUserLicense(mlsfMap, upiMap,uppList);

        if(changed){

            // Only send a single user's entry when every request targets the same user
            String user=uppList.get(0).getUserName();

            for(UserPermParams p:uppList){

                if(!user.equals(p.getUserName())){

                    user=null;

                    break;

                }

            }

            List<User> uList=new ArrayList<User>();

            for(Map.Entry<String, User> entry:upiMap.entrySet()){

                // With a single target user, only that user's entry is sent; with null, every user
                // in the map is sent. For example, after assigning to A alone, uList holds only A.
                if(null==user||user.equals(entry.getKey())){

                    uList.add(entry.getValue());

                }

            }

            UserList ul=new UserList();

            ul.setUser(uList);

            String strxml=ul.toString();

            // A null user makes setAllUsersLicenseInfo send an empty user buffer, which pairs with
            // the full user list built above.
            setAllUsersLicenseInfo(user,strxml.trim());

        }

    }

    /**
     * Processes the requests in order, and later requests see the map changes made by earlier
     * ones. Returns true if at least one assign or remove took effect.
     */
    private boolean changeUserLicense(Map<String, Module> mlsfMap,
            Map<String, User> upiMap, List<UserPermParams> uppList) {

        boolean changed=false;

        for(UserPermParams parm:uppList){

            String instNo=parm.getInstallNo();

            String typeName=parm.getLicenseTypeName();

            String userName=parm.getUserName();

            OP_TYPE op=parm.getOperate();

            // A request missing any of the three keys is marked Inconsistent and skipped, so it
            // cannot reach the key concatenation or the map lookup.
            if(instNo==null||typeName==null||userName==null){

                parm.setDescription(Enums.RESULT_DESCRIPTION.UserNameEmpty);

                parm.setResultStatus(Enums.RESULT_STATUS.Inconsistent);

                continue;

            }

            // Must be built the same way as in getModuleLicStatusFileMap, install number followed
            // by key type, or no module will be found.
            String key=instNo+typeName;

            if(!mlsfMap.containsKey(key)){

                parm.setDescription(Enums.RESULT_DESCRIPTION.LicenseModuleNotExist);

                parm.setResultStatus(Enums.RESULT_STATUS.Inconsistent);

                continue;

            }

            // Only removal needs an existing user. An assign to an unknown user falls through and
            // creates that user below.
            if(!upiMap.containsKey(userName)&&op.equals(Enums.OP_TYPE.REMOVE)){

                parm.setDescription(Enums.RESULT_DESCRIPTION.UserNotExist);

                parm.setResultStatus(Enums.RESULT_STATUS.Inconsistent);

                continue;

            }

            ModuleList.Module module = mlsfMap.get(key);

            UserList.User user = upiMap.get(userName);

            boolean isExist=false;

            List<ModuleList.Module> mList=new ArrayList<ModuleList.Module>();

            // A new user starts disconnected with an empty ModuleList; mList stays the fresh list
            // created above.
            if(user==null){

                user=new User();

                user.setUserName(userName);

                user.setIsConnected("0");

                ModuleList modulesList = new ModuleList();

                user.setModules(modulesList);

            }else{

                // For an existing user, mList is the user's own module list, so the add or remove
                // below changes that list directly. The membership test relies on Module's equals.
                mList=user.getModules().getModules();

                isExist=mList.contains(module);

            }

            // Assign adds and remove deletes only when that changes something. Assigning an
            // already present module or removing an absent one is reported as AlreadyAssigned or
            // AlreadyRemoved, and changed is not set.
            if(op.equals(Enums.OP_TYPE.ASSIGN)&&!isExist){

                mList.add(module);

                changed=true;

            }else if(op.equals(Enums.OP_TYPE.REMOVE)&&isExist){

                mList.remove(module);

                changed=true;

            }else if(op.equals(Enums.OP_TYPE.REMOVE)&&!isExist){

                parm.setDescription(Enums.RESULT_DESCRIPTION.AlreadyRemoved);

                parm.setResultStatus(Enums.RESULT_STATUS.Inconsistent);

                continue;

            }else if(op.equals(Enums.OP_TYPE.ASSIGN)&&isExist){

                parm.setDescription(Enums.RESULT_DESCRIPTION.AlreadyAssigned);

                parm.setResultStatus(Enums.RESULT_STATUS.Inconsistent);

                continue;

            }

            // Storing the list and the user again is what adds a newly created user to upiMap; for
            // existing users it repeats the same references.
            user.getModules().setModules(mList);

            upiMap.put(userName, user);

        }

        return changed;

    }

    private Map<String, User> getUserPermInfoMap(List<User> userList) {

        Map<String, User> upiMap=new HashMap<String,User>();

        // Keyed by user name. If two entries share a name, the later one replaces the earlier one.
        for(User users : userList){

            String key=users.getUserName();

            upiMap.put(key, users);

        }

        return upiMap;

    }

    private Map<String, Module> getModuleLicStatusFileMap(List<Modules> moduleList) {

        Map<String, ModuleList.Module> mlsfMap=new HashMap<String,ModuleList.Module>();

        for(Modules modules : moduleList){

            Module module = modules.getModule();

            // Key is install number followed by key type; for duplicate keys, the last module in
            // the list wins.
            String key = module.getInstallNo() + module.getKeyType();

            mlsfMap.put(key, module);

        }

        return mlsfMap;

    }

    public void setAllUsersLicenseInfo(String user, String userLiceFileXml){

        usBufferHolder holder = new usBufferHolder();

        byte[] users=null;

        // Null or empty user becomes an empty byte array instead of an encoded string, which
        // updateUserPermission uses to send the whole user list.
        if (user==null || user.equals("")){

            users = new byte[0];

        } else{

            users = encodingParameter(user);

        }

        try{
            // The XML text is trimmed again before encoding, so callers that do not trim still
            // send no surrounding whitespace.
            int returnCode=serverDelegate.SetAllUsersLicenseInfo(users, encodingParameter(userLiceFileXml.trim()), holder);
            this.checkReturnCode(returnCode);
        } catch(NotAuthenticated e){

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);

        } catch(UserNotConnected e){

            // UserNotConnected is declared only by this remote call and maps to its own exception
            // type.
            throw new LicenseServerException(e, ServerExceptionType.UserNotConnected);

        }

    }

    public List<Modules> getFutureExpired(int expireDate,String installationNumber) {

        usBufferHolder holder = new usBufferHolder();

        // Unlike the other list readers, any non-OK code here throws through checkReturnCode
        // instead of returning null.
        int returnCode=serverDelegate.GetFutureExpired(expireDate,holder,encodingParameter(installationNumber));

        this.checkReturnCode(returnCode);

        String moduleList = decodingReturn(holder);

        AllModuleList ml = (AllModuleList) TransportObject.createTransportObject(AllModuleList.class, moduleList);

        // Copies into a new ArrayList, so callers such as getLicenseFilesInfo can remove entries
        // through its iterator.
        ArrayList<Modules> rs=new ArrayList<Modules>();

        for(Modules m: ml.getModules()){

            rs.add(m);

        }

        return rs;

    }

    public LicenseFileInfo getLicenseFilesInfo(String installationNumber) {

        long startStamp = System.currentTimeMillis();

        // Passes the largest int as the expiry argument, then filters the result below. Both
        // remote reads happen before any header field is chosen.
        List<Modules> moduleList = getFutureExpired(Integer.MAX_VALUE, installationNumber);

        LicenseInformation licinfo = getLicenseInfo(installationNumber);

        String localization = null;

        String licensee = null;

        String version = null;

        String licensor = null;

        for (Iterator<Modules> it = moduleList.iterator();it.hasNext();) {

            Modules ml = it.next();

            Module m = ml.getModule();

            // Modules of other installation numbers, compared ignoring case, are removed in place,
            // because this same list becomes the file's module list.
            if (!m.getInstallNo().equalsIgnoreCase(installationNumber)) {

                it.remove();

                continue;

            }

            // These four key types give header values. If several modules share a key type, the
            // last one in list order wins.
            if(m.getKeyType().equalsIgnoreCase("LOCALIZATION")) {

                localization = m.getKeyDesc();

            }

            if(m.getKeyType().equalsIgnoreCase("VERSION")) {

                version = m.getKeyDesc();

            }

            if(m.getKeyType().equalsIgnoreCase("CUSTN")) {

                licensee = m.getKeyDesc();

            }

            if(m.getKeyType().equalsIgnoreCase("LICENSOR")) {

                licensor = m.getKeyDesc();

            }

        }

        LicenseFileInfo file = new LicenseFileInfo();

        // getLicenseInfo set the installation number to the argument, so the file name ends up
        // equal to installationNumber.
        file.setFileName(licinfo.getInstallationNo());

        file.setInstallationNumber(installationNumber);

        file.setSystemNumber(licinfo.getSystemNumber());

        // A module-derived value wins when present. A null or empty one falls back to
        // LicenseInformation; for example, no LOCALIZATION module means licinfo.getLocalization()
        // is used.
        file.setLocalization(StringUtils.isEmpty(localization)?licinfo.getLocalization():localization);

        file.setVersion(StringUtils.isEmpty(version)?licinfo.getVersion():version);

        file.setLicensee(StringUtils.isEmpty(licensee)?licinfo.getLicensee():licensee);

        file.setLicenseeDescription(licinfo.getLicenseeDescription());

        file.setLicensor(StringUtils.isEmpty(licensor)?licinfo.getLicensor():licensor);

        file.setLicensorName(licinfo.getLicensorName());

        file.setLicenseModules(moduleList);

        if(logger.isDebugEnabled()){

            logger.debug(String.format("%s milliseconds spent for %s",

                    System.currentTimeMillis() - startStamp, "getLicenseFilesInfo"));

        }

        return file;

    }

    public List<AllModuleList.Modules> getAllModulesStatus() {

        usBufferHolder holder = new usBufferHolder();

        try{

            int returnCode=serverDelegate.GetAllModulesStatus(holder);

            // Same code rule as getAllUsersLicenseInfo: -1 yields null, other nonzero codes throw
            // an internal error, and only 0 is parsed.
            if(returnCode==-1){
                return null;
            }
            if(returnCode!=0){
                throw new LicenseServerException(ServerExceptionType.LicenseServerInternalError);
            }

            String moduleList = decodingReturn(holder);

            AllModuleList ml = (AllModuleList) TransportObject.createTransportObject(AllModuleList.class, moduleList);

            ArrayList<Modules> rs=new ArrayList<Modules>();

            for(Modules m: ml.getModules()){

                rs.add(m);

            }

            return rs;

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);

        }

    }

    public List<User> getAllUsersLicenseInfo() {

        long startStamp = System.currentTimeMillis();

        usBufferHolder holder = new usBufferHolder();

        UserList ul = null;


        try {

            int returnCode=serverDelegate.GetAllUsersLicenseInfo(holder);

            // A -1 code returns null before any timing is logged; the debug timing below covers
            // only the successful path.
            if(returnCode==-1){

                return null;

            }

            if(returnCode!=0){

                throw new LicenseServerException(ServerExceptionType.LicenseServerInternalError);

            }

            String usersList = decodingReturn(holder);

            ul = (UserList) TransportObject.createTransportObject(UserList.class, usersList);


            ArrayList<User> rs=new ArrayList<User>();

            for(User u: ul.getUser()){

                rs.add(u);

            }

            if(logger.isDebugEnabled()){

                logger.debug(String.format("%s milliseconds spent for %s",

                        System.currentTimeMillis() - startStamp, "getAllUsersLicenseInfo"));

            }

            return rs;

        } catch (NotAuthenticated e) {

            throw new LicenseServerException(e, ServerExceptionType.NotAuthenticated);

        }

    }

    public void loadLicenseFile(String licFileContent) {

        // Null or empty content is rejected before any remote call, with a
        // LicenseFileContentError.
        if(null==licFileContent||licFileContent.length()==0){

            throw new LicenseServerException(ServerExceptionType.LicenseFileContentError);

        }

        try{

            // The file content is sent as plain UTF-8 bytes to infoDelegate, not through
            // encodingParameter.
            int rc=infoDelegate.LoadLicenseFile(licFileContent.getBytes("utf-8"));

            this.checkReturnCode(rc);

        } catch(Exception e){

            // Every failure in the block, including the LicenseErrorException from checkReturnCode
            // and the charset exception, is rewrapped as an internal error with the original as
            // its cause.
            throw new LicenseServerException(e, ServerExceptionType.LicenseServerInternalError);

        }

    }

    public String getProtocol(){

        // Names the transport this implementation uses.
        return "corba";

    }

    /*
     * Decrypts the reply, swaps each byte pair to big-endian order and
     * drops the trailing null character.
     */
    protected String decodingReturn(usBufferHolder holder){

        try{

            byte[] returns= encryptionMarshaller.decrypt(holder.value);

            // UTF-16 needs whole two-byte units, so an odd length is reported as DataCorrupted
            // before any swapping.
            if(returns.length % 2 != 0){

                throw new LicenseServerException(ServerExceptionType.DataCorrupted);

            }

            // For example, decrypted bytes 41 00 00 00 (A plus terminator, low byte first) become
            // 00 41 00 00.
            for (int i = 0; i < returns.length / 2; i++) {

                byte temp = returns[i * 2];

                returns[i * 2] = returns[i * 2 + 1];

                returns[i * 2 + 1] = temp;

            }

            // The last two bytes, the terminator, are left out, so 00 41 00 00 decodes to "A".
            return new String(returns, 0, returns.length-2,defaultEncoding);

        }catch(UnsupportedEncodingException e){

            throw new LicenseClientException(e);

        }

    }

    /*
     * Encodes the parameter as null-terminated little-endian UTF-16
     * (the byte order mark is dropped) and encrypts it.
     */
    protected byte[] encodingParameter(String parameter) {

        try {

            // Java's UTF-16 encoder writes a two-byte byte order mark followed by big-endian
            // units; for "A" that is FE FF 00 41.
            byte[] parameterBytes = parameter.getBytes("utf-16");

            // Same length as the encoded form: the mark's two bytes are dropped at the front, and
            // two bytes are added at the end for the terminator.
            byte[] cBytes = new byte[parameterBytes.length];

            // Shifts the units left past the mark, so "A" gives 00 41 followed by two unset bytes.
            System.arraycopy(parameterBytes, 2, cBytes, 0, parameterBytes.length-2);

            cBytes[cBytes.length - 1] = 0;

            cBytes[cBytes.length - 2] = 0;

            // Swapping each pair turns 00 41 00 00 into 41 00 00 00, the form decodingReturn
            // expects to reverse.
            for (int i = 0; i < cBytes.length / 2; i++) {

                byte temp = cBytes[i * 2];

                cBytes[i * 2] = cBytes[i * 2 + 1];

                cBytes[i * 2 + 1] = temp;

            }

            return encryptionMarshaller.encrypt(cBytes);

        } catch (UnsupportedEncodingException e) {

            throw new LicenseClientException(e);

        }

    }

}
