/*
 * Provides OData actions for presentation servers: one checks whether a server can be reached, the
 * other streams a remote desktop connection file for a host and user. The reachability test picks
 * a TCP port from the server type (3389 for "RDS", 1494 for "Citrix") and opens a socket with a
 * 3-second timeout. "Unknown" or any other type leaves the port null and falls back to
 * InetAddress.isReachable. The file action writes straight to the current HTTP response.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("PresentationServerService")
public class PresentationServerService {
	private final Logger logger = LoggerFactory.getLogger(PresentationServerService.class);

	@Autowired
	private SBOClientService clientService;

	public PresentationServerService() {
	}

	@WebMethod(name = "TestPresentationServerConnection", entityType = PresentationServer.class, parameters = { "ServerName","ServerType" }, isBindable = true, isSideEffecting = false)
	public boolean testPresentationServerConnection(String serverName, String serverType) {
		// Both parameters must be non-blank after trimming, so whitespace-only values fail the
		// same way as null.
		if(null == serverName || serverName.trim().isEmpty()){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if(null == serverType || serverType.trim().isEmpty()){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		//connect to the server using a socket to see if it is reachable
		//for that type, choose the correct port to connect to, for citrix: 1494 and for RDP: 3389
		//for unknown type, just use ping to test if it is reachable
		boolean status = false;
		Integer port = null;
		// Matching is exact and case-sensitive, so "rds" also gets no port and takes the
		// isReachable path.
		if(serverType.equals("Unknown")){
			port = null;
		} else if(serverType.equals("RDS")){
			port = 3389;
		} else if(serverType.equals("Citrix")){
			port = 1494;
		}
		Socket client = null;
		InetSocketAddress address = null;
		try{
			if(null == port){
				// isReachable waits at most 3000 ms and returns false if the host does not answer;
				// an unresolvable host name throws and is caught below.
				status = InetAddress.getByName(serverName).isReachable(3000);
			} else {
				address = new InetSocketAddress(serverName, port);
				client = new Socket();
				client.connect(address, 3000);
				status = true;
			}
		} catch (Exception ex){
			status = false;
			logger.error(LogUtils.getCurMethod()+"socket connect failed, server: "+serverName+"; type: "+serverType+"::", ex);
		} finally {
			try{
				// Only a connected socket is closed; if closing fails, an otherwise successful
				// result becomes false.
				if(null != client&& client.isConnected()){
					client.close();
				}
			}catch(Exception ex){
				status = false;
				logger.error(LogUtils.getCurMethod()+"socket closing failed::", ex);
			}
		}
		
		return status;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetPresentationServerConnectionFile", entityType = PresentationServer.class, parameters = { "Hostname", "Username" }, isBindable = true, isSideEffecting = false)
	public void getPresentationServerConnectionFile(String hostname, String username) {
		HttpServletResponse response = WebContext.getHttpServletResponse();

		// The attachment header makes the client save the body as ServiceConnection.rdp instead of
		// showing it.
		response.setContentType("APPLICATION/X-RDP");
		response.setHeader("Content-Disposition", "attachment; filename=ServiceConnection.rdp");

		try {
			ServletOutputStream out = response.getOutputStream();
			// Each setting is one "name:s:value" line, so the caller's values go through
			// singleLine first.
			out.println("full address:s:" + singleLine(hostname));
			
			out.println("username:s:" + singleLine(username));
			out.println("alternate shell:s:||SAP Business One");
			out.println("remoteapplicationprogram:s:||SAP Business One");
			out.println("remoteapplicationname:s:SAP Business One");
			
			out.close();
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod()+"ouptut stream error; hostname: "+hostname+"; username: "+username+"::", e);
		}
	}

	private static String singleLine(String value) {
		// Removes every line break and control character, so a value such as
		// "host\r\nusername:s:x" becomes "hostusername:s:x" and cannot start a new setting line;
		// null stays null.
		return value == null ? null : value.replaceAll("\\R|\\p{Cntrl}", "");
	}

}
