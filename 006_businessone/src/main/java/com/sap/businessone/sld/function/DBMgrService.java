/*
 * Administers SQL Server from the surrounding service: it finds instances on the local network by
 * a UDP broadcast, grants or removes a Windows login's access to a company database, and switches
 * a database between single-user and multi-user modes or drops it through an
 * ExternalDatabaseClient chosen by server type. Each login method opens its own JDBC connection,
 * trusted or with the given credentials, and closes its statements and connection in a finally
 * block. All four public login overloads lock the same class object, so login additions and
 * deletions in this JVM run one at a time. The database methods connect to the system schema, act,
 * and always disconnect.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.dbconnection.ExternalDatabaseClient;
import com.sap.businessone.dbconnection.ExternalDatabaseClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.NetworkUtils;
import com.sap.businessone.sld.utils.ValueChecker;
import com.sap.odataframework.annotation.Mock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Mock
@Service("DBManagerService")
public class DBMgrService {
	private final Logger logger = LoggerFactory
			.getLogger(DBMgrService.class);

	/**
	 * Milliseconds that each socket receive waits for another broadcast reply before discovery
	 * ends.
	 */
	private static final int DEFAULT_RECV_TIMEOUT = 1000;

	/**
	 * Retrieve SQL server instances list in local network.
	 * 
	 * @param hostName
	 *            resolvable host name.
	 * @return 
	 *            SQL server instances list. 
	 * @throws Exception
	 *             retrieve SQL server instance failed.
	 */
	public StringBuffer retrieveSQLInstances(String hostName) throws Exception{
		return retrieveSQLInstances(hostName,DEFAULT_RECV_TIMEOUT);
	}

	/**
	 * Retrieve SQL server instances list in local network
	 * 
	 * @param hostName
	 *            resolvable host name.
	 * @param timeout
	 *            timeout for receiving the replies to the broadcast.
	 * @return
	 *            SQL server instances list.
	 * @throws Exception
	 *             query failed.
	 */
	public StringBuffer retrieveSQLInstances(String hostName, int timeout)
			throws Exception {
		DatagramSocket socket = null;
		byte[] data = { 0x02 };
		List<String> dbInsts=null;

		try {
			// Binds a fixed local port and enables broadcast so the one-byte request in data can
			// be sent to the limited broadcast address.
			socket = new DatagramSocket(14331);
			socket.setBroadcast(true);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName("255.255.255.255"), 1434);
			socket.send(packet);
			dbInsts = new ArrayList<String>(100);
			logger.info("Begin send broadcast to query available sql instances...");
			// The timeout applies to each receive separately, so collection ends only when no
			// reply arrives within timeout ms of the previous one.
			socket.setSoTimeout(timeout);
			try {
				// Stores one string per reply datagram; the loop exits only on the timeout below
				// or on another exception, which goes to the outer catch.
				while (true) {
					// A fresh buffer per reply; only getLength() bytes are decoded, using the
					// platform default charset.
					byte[] buffer = new byte[2048 * 32 - 29];
					DatagramPacket receivedpacket = new DatagramPacket(buffer,
							buffer.length);
					socket.receive(receivedpacket);
					String s = new String(receivedpacket.getData(), 0,
							receivedpacket.getLength());
					dbInsts.add(s);
				}
			} catch (SocketTimeoutException timeoutException) {
				logger.error(LogUtils.getCurMethod() + "socket receive failed::",
						timeoutException);
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "retrieve SQL Instances failed::", e);
			throw e;
		} finally {
			if (socket != null)
				socket.close();
		}

		// Each reply is split on ';' and rendered as the host field, then '\' and the instance
		// name unless that name equals MSSQLSERVER ignoring case, then ';'. For example
		// items[1]="H1" and items[3]="SQLEXPRESS" give "H1\SQLEXPRESS;", while
		// items[3]="MSSQLSERVER" gives "H1;".
		StringBuffer buf = new StringBuffer();
		// With a null or blank host name, every reply is included.
		if (hostName == null || hostName.trim().isEmpty()) {
			for (String info : dbInsts) {
				String[] items = info.split("\\;");
				buf.append(items[1]);
				if (!items[3].equalsIgnoreCase("MSSQLSERVER"))
					buf.append("\\").append(items[3]);
				buf.append(";");
				// One reply can describe several instances: each later "ServerName" token starts a
				// group whose host is the next field and whose instance name is the third field
				// after it, formatted the same way.
				for (int i = 4; i < items.length; i++) {
					if (items[i].equals("ServerName")) {
						buf.append(items[i + 1]);
						if (!items[i + 3].equalsIgnoreCase("MSSQLSERVER"))
							buf.append("\\").append(items[i + 3]);
						buf.append(";");
					}
				}
			}
		} else {
			// The given name is first normalized through NetworkUtils, and only replies whose host
			// field matches it ignoring case are used.
			String realHostName=NetworkUtils.getHostName(hostName);
			logger.info("realHostName="+realHostName);
			for (String info : dbInsts) {
				String[] items = info.split("\\;");
				if (!realHostName.equalsIgnoreCase(items[1]))
					continue;
				buf.append(items[1]);
				if (!items[3].equalsIgnoreCase("MSSQLSERVER"))
					buf.append("\\").append(items[3]);
				buf.append(";");
				for (int i = 4; i < items.length; i++) {
					if (items[i].equals("ServerName")) {
						buf.append(items[i + 1]);
						if (!items[i + 3].equalsIgnoreCase("MSSQLSERVER"))
							buf.append("\\").append(items[i + 3]);
						buf.append(";");
					}
				}
				// Only the first matching reply is used; later replies from the same host are
				// ignored.
				break;
			}
		}
		logger.info("dbInsts.size="+dbInsts.size()+",Servers:"+buf.toString());
		return buf;
	}
	
	/**
	 * Add Database login.
	 * 
	 * @param serverName
	 * @param newLoginName
	 * @param companyDBName
	 * @param userName
	 * @param userPasswd
	 *            if either userName or userPasswd is null or blank, it will use trusted
	 *            connection.
	 * @return
	 */
	public int addDatabaseLogin(String serverName, String newLoginName,
			String companyDBName, String userName, String userPasswd){
		// Locks the class rather than the instance, so this call excludes the other login
		// overloads across all instances of the service.
		synchronized (DBMgrService.class){
			// A missing or blank user name or password switches to a trusted connection; for
			// example user "sa" with an empty password connects trusted.
			boolean useTrustedConn=(userName==null || userName.trim().equals(""))
					||(userPasswd==null || userPasswd.trim().equals(""))?true:false;
			return addDatabaseLogin(serverName,newLoginName,companyDBName,userName,userPasswd,useTrustedConn);
		}
	}
	
	/**
	 * Add Database login using a trusted connection.
	 * 
	 * @param serverName
	 * @param newLoginName
	 * @param companyDBName
	 * @return
	 */
	public int addDatabaseLogin(String serverName, String newLoginName,
			String companyDBName){
		synchronized (DBMgrService.class){
			return addDatabaseLogin(serverName,newLoginName,companyDBName,null,null,true);
		}
	}
	/**
	 * Add Database login for certain Database. 
	 * If the login is mapped to another db user, it will drop that db user and create one from the login.
	 * @param serverName
	 * @param newLoginName		
	 * @param companyDBName
	 * @param userName		
	 * @param userPasswd
	 * @param useTrustedConn
	 * @return
	 * 0
	 */
	private int addDatabaseLogin(String serverName, String newLoginName,
			String companyDBName,String userName, String userPasswd,
			boolean useTrustedConn) {
		logger.info("Begin addLogin...");
		// Inputs are validated before any connection opens, and a rejected value is reported as an
		// ODataServiceException carrying that value.
		if(!ValueChecker.checkDatabaseLogin(newLoginName))
			throw new ODataServiceException(811, new Object[]{newLoginName});
		if(!ValueChecker.checkDatabaseName(companyDBName))
			throw new ODataServiceException(810, new Object[]{companyDBName});
		int ret = 0;
		Connection dbConn = null;
		Statement stmt = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		CallableStatement cstmt = null;

		StringBuffer sql = null;
		try {
			// Connects to the company database, so unqualified statements run there until a USE
			// changes it.
			ExternalDBConnection externalDBConnection=new ExternalDBConnection(serverName, companyDBName, userName, userPasswd);
			if(useTrustedConn)
				dbConn = externalDBConnection.connectTrustedDB();
			else 
				dbConn = externalDBConnection.connectDB();
			
			stmt = dbConn.createStatement();
			// Checks at server level by name; an existing login is reused and only a missing one
			// is created.
			String querySQL="Select 1 from sys.server_principals where name=?";
			ps1=dbConn.prepareStatement(querySQL);
			ps1.setString(1, newLoginName);
			rs1=ps1.executeQuery();
			if(rs1.next()){
				logger.info("Login ["+newLoginName+"] already exist.");
			}else {
				// FROM WINDOWS makes newLoginName a Windows account name rather than a SQL Server
				// password login.
				sql = new StringBuffer("CREATE LOGIN [").append(newLoginName)
						.append("] from windows ");
				stmt.executeUpdate(sql.toString());
				logger.info("Create login ["+newLoginName+"] successfully!");
			}
			
			/*create db user for the login*/
			sql = new StringBuffer("use [").append(companyDBName)
					.append("];CREATE USER [").append(newLoginName)
					.append("] FOR LOGIN [").append(newLoginName)
					.append("]");
			// Finds the database user mapped to the login by security identifier, whatever its
			// name; the CREATE USER text built above runs only on the branches that need it.
			querySQL="Select u.name from ["+companyDBName+"].sys.database_principals u, sys.server_principals l where u.sid = l.sid and l.name = ?";
			ps2=dbConn.prepareStatement(querySQL);
			ps2.setString(1, newLoginName);
			rs2=ps2.executeQuery();
			if (rs2.next()) {
				String dbUserForLogin=rs2.getString(1);
				// A mapped user with another name is dropped and recreated under the login name,
				// except dbo, which returns 0 early and skips the role grants. A mapped user with
				// the same name is left as is and still gets roles.
				if (!dbUserForLogin.equalsIgnoreCase(newLoginName)) {
					if (dbUserForLogin.equalsIgnoreCase("dbo")) {
						logger.warn("Database "+companyDBName+" already exists another user "+dbUserForLogin+" belonging to login "+newLoginName+".");
						return 0;
					}
					String dropsql = new StringBuffer("use [").append(companyDBName).append("]; DROP user [")
							.append(dbUserForLogin).append("]").toString();
					stmt.executeUpdate(dropsql);
					stmt.executeUpdate(sql.toString());
				}
				}else {					
					// When nothing is mapped to the login, any user already holding that name is
					// dropped first so the CREATE USER does not fail on a duplicate name.
					querySQL="Select 1 from ["+companyDBName+"].sys.database_principals u where u.name = ?";
					ps3=dbConn.prepareStatement(querySQL);
					ps3.setString(1, newLoginName);
					rs3=ps3.executeQuery();
					if (rs3.next()) {
						String dropsql = new StringBuffer("use [").append(companyDBName).append("]; DROP user [")
								.append(newLoginName).append("]").toString();
						stmt.executeUpdate(dropsql);
					}
					stmt.executeUpdate(sql.toString());
			}

			// The name dbo gets no role grants.
			if (!newLoginName.equalsIgnoreCase("dbo")) {
				// USE changes the connection's current database, so the procedure calls that
				// follow add role members in the company database rather than the connection's
				// default.
				sql = new StringBuffer("use [").append(companyDBName + "]");
				stmt.executeUpdate(sql.toString());
				// Seven sp_addrolemember calls are sent as one batch; a failure in any of them
				// raises an exception that is wrapped below.
				cstmt = dbConn.prepareCall("{call sp_addrolemember(?,?)}");
				cstmt.setString(1, "db_accessadmin");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.setString(1, "db_backupoperator");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.setString(1, "db_datareader");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.setString(1, "db_datawriter");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.setString(1, "db_ddladmin");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.setString(1, "db_owner");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.setString(1, "db_securityadmin");
				cstmt.setString(2, newLoginName);
				cstmt.addBatch();
				cstmt.executeBatch();
				logger.info("Add roles for user [" + newLoginName + "] successfully!");
			}
		} catch (ODataServiceException oe) {
			throw oe;
		}catch (Exception e) {
			logger.error("addDBLogin exception:"+e.getMessage(), e);
			throw new ODataServiceException(807, e, new Object[]{newLoginName});
		} finally {
			if(rs1!=null){
				try {
					rs1.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if(rs2!=null){
				try {
					rs2.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if(rs3!=null){
				try {
					rs3.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if (ps3 != null) {
				try {
					ps3.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
			if (dbConn != null) {
				try {
					dbConn.close();
				} catch (SQLException e) {
					logger.warn(LogUtils.getCurMethod()+"::",e);
				}
			}
		}
		logger.info("End addLogin");
		// ret is never reassigned, so every path that does not throw returns 0.
		return ret;
	}
	
	/**
	 * Delete database login.
	 * 
	 * @param serverName
	 * @param loginName
	 * @param companyDBName
	 * @param userName
	 * @param userPasswd
	 * @return
	 * successful 0; 
	 * -1 if the db user does not exist; 
	 */
	public int deleteDatabaseLogin(String serverName, String loginName,
			String companyDBName,String userName, String userPasswd) {
		// Shares the class lock with the add overloads, so a delete never runs alongside an add in
		// this JVM.
		synchronized (DBMgrService.class){
			boolean useTrustedConn=(userName==null || userName.trim().equals(""))
					|| (userPasswd==null || userPasswd.trim().equals(""))?true:false;
			return deleteDatabaseLogin(serverName,loginName,companyDBName,userName,userPasswd,useTrustedConn);
		}
	}
	
	/**
	 * Delete database login using a trusted connection.
	 * 
	 * @param serverName
	 * @param loginName
	 * @param companyDBName
	 * @return
	 */
	public int deleteDatabaseLogin(String serverName, String loginName,
			String companyDBName) {
		synchronized (DBMgrService.class){
			return deleteDatabaseLogin(serverName,loginName,companyDBName,null,null,true);
		}
	}

	/**
	 * Drop User for certain Database. System administrators are left untouched.
	 * @param serverName
	 * @param loginName
	 * @param companyDBName 
	 * @param userName
	 * @param userPasswd
	 * @param useTrustedConn
	 * @return successful 0; 
	 * -1 if the db user does not exist; 
	 */
	private int deleteDatabaseLogin(String serverName,
			String loginName, String companyDBName,
			String userName, String userPasswd, boolean useTrustedConn) {
		logger.info("Begin deleteDatabaseLogin...");
		if(!ValueChecker.checkDatabaseLogin(loginName))
			throw new ODataServiceException(811, new Object[]{loginName});
		if(!ValueChecker.checkDatabaseName(companyDBName))
			throw new ODataServiceException(810, new Object[]{companyDBName});
		// Sysadmin members are never dropped and the call reports success. If the check itself
		// fails an exception is thrown and nothing is dropped.
		if(isSystemAdmin(serverName, loginName, userName, userPasswd, useTrustedConn))
			return 0;
		int ret = 0;
		StringBuffer sql = null;
		Connection dbConn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ExternalDBConnection externalDBConnection=new ExternalDBConnection(serverName, companyDBName, userName, userPasswd);
			if(useTrustedConn)
				dbConn = externalDBConnection.connectTrustedDB();
			else 
				dbConn = externalDBConnection.connectDB();
			
			stmt = dbConn.createStatement();
			// Existence is checked by user name in the company database, unlike the add path,
			// which matches by security identifier.
			ps=dbConn.prepareStatement("Select 1 from ["+companyDBName+"].sys.database_principals where name=?");
			ps.setString(1, loginName);
			rs=ps.executeQuery();
			if (rs.next()) {
				// For an ordinary company database only the database user is dropped and the
				// server login stays. For SBO-COMMON or master the server login itself is dropped,
				// and for SBO-COMMON its user there too; for example "master" runs only DROP
				// LOGIN.
				if (!companyDBName.equals("SBO-COMMON") && !companyDBName.equals("master")){
					sql = new StringBuffer("use [" + companyDBName + "]; DROP user [")
							.append(loginName).append("]");
					stmt.executeUpdate(sql.toString());
				}
				else{
					sql = new StringBuffer("DROP LOGIN [").append(loginName).append("]");
					stmt.executeUpdate(sql.toString());
					if (companyDBName.equals("SBO-COMMON")){
						sql = new StringBuffer("use [SBO-COMMON]; DROP user [").append(loginName).append("]");
						stmt.executeUpdate(sql.toString());
					}
				}
				logger.info("Drop DB login [" + loginName + "] successfully!");
			} else {
				logger.info("Login(DB user) [" + loginName + "] not exist.");
				// When no such user exists nothing is dropped and the caller gets -1.
				ret = -1;
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod()+"::",e);
			throw new ODataServiceException(808, e, new Object[]{loginName});
		} finally {
			try {
				if(rs!=null)
					rs.close();
				if(ps!=null)
					ps.close();
				if(stmt!=null)
					stmt.close();
				if(dbConn!=null)
					dbConn.close();
			} catch (SQLException e) {
				logger.error(LogUtils.getCurMethod()+"connection close failed::",e);
			}
		}
		logger.info("End deleteDatabaseLogin");
		return ret;
	}
	
	/**
	 * Judge that loginName is system administrator group member of server
	 * 
	 * @param serverName
	 * @param loginName
	 * @param userName
	 * @param userPasswd
	 * @param useTrustedConn
	 * @return true or false
	 */
	private boolean isSystemAdmin(String serverName, String loginName,
			String userName, String userPasswd, boolean useTrustedConn) {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			// The check always runs against master, whatever company database the caller targets.
			if (useTrustedConn)
				conn = new ExternalDBConnection(serverName, "master").connectTrustedDB();
			else
				conn = new ExternalDBConnection(serverName, "master", userName,
						userPasswd).connectDB();
			
			// IS_SRVROLEMEMBER yields 1, 0 or SQL NULL; getInt reads NULL as 0, so an unknown
			// login counts as not sysadmin.
			final String query = "SELECT IS_SRVROLEMEMBER( 'sysadmin', ? )";
			st = conn.prepareStatement(query);
			st.setString(1, loginName);
			
			rs = st.executeQuery();
			if (rs.next()) 
				return rs.getInt(1) == 1;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod()+"query failed::",e);
			// A failed check throws rather than returning false, so the caller stops before
			// dropping anything.
			throw new ODataServiceException(808, e, new Object[]{loginName});
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogUtils.getCurMethod()+"resultSet close failed::",e);
				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.error(LogUtils.getCurMethod()+"statement close failed::",e);
				}
			}
			
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(LogUtils.getCurMethod()+"disconnect failed::",e);
				}
			}
		}

		// Reached only if the query returns no row.
		return false;
	}

	/**
	 * Delete database of B1 system.
	 * 
	 * @param dbInst
	 * @param dbName
	 * @return true if deleted, false on SQL failure
	 */
	public boolean deleteDatabase(DBServerInstance dbInst, String dbName) {
		logger.info("Drop database [" + dbName + "]");	
		// The client implementation depends on the instance's server type, so the same calls work
		// for each supported database kind.
		ExternalDatabaseClient client = ExternalDatabaseClientFactory.createExternalDatabaseClient(dbInst.getServerType());
		try {
			connectToSystemSchema(client,dbInst);
			// Single-user mode is set before the existence check and the drop.
			client.setSingleUser(dbName);
			if (client.schemaExists(dbName)) {
				client.deleteSchema(dbName);
			}
			return true;
		} catch (SQLException e) {
			logger.error(LogUtils.getCurMethod()+"delete database failed for "+ dbName +" of "+dbInst.getName()+"::",e);
			try {
				client.setMultiUser(dbName);
			} catch (SQLException e1) {
				logger.error(LogUtils.getCurMethod()+"set multi user failed for "+ dbName +" of "+dbInst.getName()+"::",e1);
			}
		} finally {
			// disconnect
			try {
				// Disconnect runs on every path, including a successful return and a propagating
				// exception.
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod()+"disconnect failed for "+ dbName +" of "+dbInst.getName()+"::",e);
			}
		}
		return false;
	}

	/**
	 * Set db to single-user mode. 
	 * @param dbInst
	 * @param dbName
	 * @return true on success, false otherwise
	 */
	public boolean setSingleUser(DBServerInstance dbInst, String dbName){
		logger.info("Set SingleUser for "+dbName+" of "+dbInst.getName());
		ExternalDatabaseClient client = ExternalDatabaseClientFactory.createExternalDatabaseClient(dbInst.getServerType());
		try{
			connectToSystemSchema(client,dbInst);
			client.setSingleUser(dbName);
			return true;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod()+"set single user failed for ["+ dbName +"] of ["+dbInst.getName()+"]::",e);
		} finally {
			// disconnect
			try {
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod()+"disconnect failed for ["+ dbName +"] of ["+dbInst.getName()+"]::",e);
			}
		}
		return false;
	}
	
	
	/**
	 * Return Multi-User mode to the db.
	 * @param dbInst
	 * @param dbName
	 * @return true on success, false otherwise
	 */
	public boolean setMultiUser(DBServerInstance dbInst, String dbName){
		logger.info("Set MultiUser for "+dbName+" of "+dbInst.getName());
		ExternalDatabaseClient client = ExternalDatabaseClientFactory.createExternalDatabaseClient(dbInst.getServerType());
		try{
			connectToSystemSchema(client,dbInst);
			client.setMultiUser(dbName);
			return true;
		} catch (Exception e) {
			// Any exception is logged and turned into false, and the finally block still
			// disconnects.
			logger.error(LogUtils.getCurMethod()+"set multi user failed for ["+ dbName +"] of ["+dbInst.getName()+"]::",e);
		} finally {
			// disconnect
			try {
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod()+"disconnect failed for ["+ dbName +"] of ["+dbInst.getName()+"]::",e);
			}
		}
		return false;
	}
	
	private void connectToSystemSchema(ExternalDatabaseClient client,
			DBServerInstance dbserver) throws SQLException{
		// All three database methods connect through this delegate, so they reach the server the
		// same way.
		client.connectToSystemSchema(dbserver);
		
	}
}
