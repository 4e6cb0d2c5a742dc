/*
 * Finds, refreshes and manages SBO clients and browser access servers on logical machines, exposed
 * as OData operations. The refresh operations walk the stored presentation or BA servers and call
 * a per-machine retrieve step for each machine, sharing one result list. That step checks the
 * machine is Online and settles on a bitness. It then either refreshes the stored clients through
 * the DAO or persists a new default client. Session and kill operations send SBOClientHelper
 * commands through the command service, routed by LogicalMachineID, and accept only replies that
 * start with "success:". Deployment checks the existing clients against the force-update flag,
 * then hands off to the machine service.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1ClientDaoImpl;
import com.sap.businessone.sld.dao.impl.B1WebServerDaoImpl;
import com.sap.businessone.sld.dao.impl.PresentationServerDaoImpl;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.uiadapter.binding.SBOClientDeployParam;
import com.sap.businessone.sld.uiadapter.binding.SBOClientRefreshResultParam;
import com.sap.businessone.sld.uiadapter.binding.SBOClientSessionParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * This class is used to process business logic for SBO Client object.
 */
@Service("SBOClientService")
public class SBOClientService {
	private final Logger logger = LoggerFactory.getLogger(SBOClientService.class);

	@Autowired
	private CommandService cmdService;

	@Autowired
	private B1ClientDaoImpl b1ClientDao;

	@Autowired
	private LogicalMachineService machineService;
	
	@Autowired
	private PresentationServerDaoImpl psDao;
	
	@Autowired
	private B1WebServerDaoImpl basDao;

	/**
	 * Each presentation server's machine is processed with that server's own bitness, so a machine
	 * hosting several presentation servers is processed once per server. An offline or missing
	 * machine throws and stops the whole refresh.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RefreshSBOClients", entityType = B1Client.class, isBindable = true, isSideEffecting = true)
	public List<SBOClientRefreshResultParam> refreshSBOClients() {
		List<SBOClientRefreshResultParam> result = new ArrayList<SBOClientRefreshResultParam>();
		List<PresentationServer> pses = psDao.getPresentationServers();
		if(CollectionUtils.isNotEmpty(pses)) {
			for(PresentationServer ps : pses) {
				retrieveSBOClients(ps.getLogicalMachine().getId(), result, ps.getClientBitness());
			}
		}

		return result;
	}

	/**
	 * Get SBO Clients installed on the machine
	 * 
	 * @param machineID
	 *            the machine that SBO Client installed on
	 * @param clientBitness
	 *            the client bitness; if not 32 or 64, it is taken from the
	 *            servers on the machine
	 * @return the SBO Clients on the machine
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RetrieveSBOClients", entityType = B1Client.class, parameters = { "MachineID", "ClientBitness" }, isBindable = true, isSideEffecting = true)
	public List<B1Client> retrieveSBOClients(Integer machineID,
			Integer clientBitness) {

		// A null bitness becomes 0, which the private overload treats as "derive from the
		// machine's servers". No result collector is passed to the DAO.
		if (clientBitness != null) {
			return retrieveSBOClients(machineID, null, clientBitness);
		} else {
			return retrieveSBOClients(machineID, null, 0);
		}

	}

	/**
	 * Shared by the public retrieve, the refresh and deployment. When the result list is non-null,
	 * it is handed to the DAO for each stored client.
	 */
	private List<B1Client> retrieveSBOClients(Integer machineID,
			List<SBOClientRefreshResultParam> result, int clientBitness) {
		if (machineID == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// 1. GET LogicalMachine.
		EntityManager em = JPASession.currentEntityManager();

		LogicalMachine machine = em.find(
				LogicalMachine.class, machineID);
		if (machine == null) {
			throw new ODataServiceException(1100, machineID);
		}
		// Only the exact status "Online" passes; a null status is rejected too.
		if (!"Online".equals(machine.getStatus())) {
			throw new ODataServiceException(1111,
					machine.getHostname());
		}

		int bitnessOnMachine = 0;
		// Only 32 or 64 is taken as given. Any other value, such as 0, triggers a lookup: the
		// first presentation server's bitness wins, then the first BA server's. If the machine has
		// neither, the bitness stays 0.
		if (clientBitness == 32 || clientBitness == 64) {
			bitnessOnMachine = clientBitness;
		} else {
			List<PresentationServer> pServers = psDao
					.getPresentationServers(machine);
			List<B1WebServer> baServers = basDao.getBAServers(machine);

			if (CollectionUtils.isNotEmpty(pServers)) {
				bitnessOnMachine = pServers.get(0).getClientBitness();
			} else if (CollectionUtils.isNotEmpty(baServers)) {
				bitnessOnMachine = baServers.get(0).getClientBitness();
			}
		}

		// GET B1Clients
		List<B1Client> clients = new ArrayList<B1Client>();
		List<B1Client> b1s = b1ClientDao.getSBOClients(machine);
		if (CollectionUtils.isNotEmpty(b1s)) {
			
			// The loop runs over this snapshot rather than the DAO's list, so it is not disturbed
			// if that list changes during the refresh.
			List<B1Client> t = new ArrayList<B1Client>();
			for(B1Client b1 : b1s) {
				t.add(b1);
			}
			
			for (B1Client b1 : t) {
				// Only clients for which the version refresh returns true are returned; the others
				// stay stored but are left out of the result.
				if(b1ClientDao.refreshVersion(b1, bitnessOnMachine, result)) {
					clients.add(b1);
				}
			}
			
			// The early return limits the default-client creation below to machines with no stored
			// clients.
			return clients;
		} 
			// The new record has status Running, the machine and the chosen bitness. If persisting
			// fails, the error is logged and an empty list is returned.
			try {
			
			B1Client client = new B1Client();
			// set the default values
			client.setLifeCycleStatus("Running");
			client.setLogicalMachine(machine);
			client.setBitness(bitnessOnMachine);
			
			b1ClientDao.persist(client);
			
			clients.add(client);
			} catch(Exception ex) {
				logger.warn("There isn't any SBO client in presentation server: " + machine + "::", ex);
			}
	
		
		return clients;

	}

	@WebMethod(name = "RetrieveSBOClientSessions", parameters = { "SBOClient" }, isBindable = true, isSideEffecting = false)
	public List<SBOClientSessionParam> retrieveSBOClientSessions(B1Client client) {
		if (client == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (!"Online".equals(client.getStatus())) {
			throw new ODataServiceException(1112, client.getId());
		}

		// go to call command framework to get returned sessions
		List<SBOClientSessionParam> sessions = new ArrayList<SBOClientSessionParam>();
		Map<String, String> stationProperty = new HashMap<String, String>();
		// The station property selects which machine's agent runs the helper command.
		stationProperty.put("LogicalMachineID", String.valueOf(client.getLogicalMachine().getId()));
		Command cmd = new Command(null, "SBOClientHelper -retrieveSession");
		// The call waits up to 150000 ms. A null, empty or non-"success:" reply leads to error
		// 1104, carrying the raw reply.
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false,
				150000L); // 2.5mins
		logger.info(sessionRawData);
		if (sessionRawData != null && !sessionRawData.isEmpty()
				&& sessionRawData.startsWith("success:")) {
			sessionRawData = sessionRawData
					.substring("success:".length());
			// Each line holds four quoted fields. For example, "B1.exe","1234","Running","manager"
			// gives name B1.exe, pid 1234, status Running and username manager. Lines shorter than
			// 2 characters or with fewer than 4 fields are skipped. A non-numeric pid throws
			// NumberFormatException.
			String[] s = sessionRawData.split("\n");
			for (int i = 0; i < s.length; i++) {
				s[i] = s[i].trim();
				if (s[i].length() < 2) {
					continue;
				}
				// Removes the outer quote characters so that splitting on "," (quote, comma,
				// quote) leaves bare values.
				s[i] = s[i].substring(1, s[i].length() - 1);
				String[] part = s[i].split("\",\"");
				if (part.length < 4) {
					continue;
				}
				SBOClientSessionParam para = new SBOClientSessionParam();
				para.setName(part[0]);
				para.setPid(Integer.parseInt(part[1]));
				para.setStatus(part[2]);
				para.setUsername(part[3]);
				sessions.add(para);
			}

		} else {
			throw new ODataServiceException(1104,
					new ODataServiceExceptionData(sessionRawData));
		}
		return sessions;
	}

	/**
	 * Uses the same fallback as the retrieve step: the first presentation server, then the first
	 * BA server, else 0.
	 */
	public int getBitnessForMachine(LogicalMachine machine) {
		int bitness = 0;
		List<PresentationServer> pServers = psDao.getPresentationServers(machine);
		List<B1WebServer> baServers = basDao.getBAServers(machine);
		if (CollectionUtils.isNotEmpty(pServers)) {
			bitness = pServers.get(0).getClientBitness();
		} else if (CollectionUtils.isNotEmpty(baServers)) {
			bitness = baServers.get(0).getClientBitness();
		}
		return bitness;
	}
	
	/**
	 * Returns true only when every presentation and BA server on the machine has the given
	 * bitness, including when the machine has none.
	 */
	public Boolean isBitnessSupported(LogicalMachine machine, int bitness) {
		List<PresentationServer> pServers = psDao.getPresentationServers(machine);
		for(PresentationServer pServer : pServers) {
			if(pServer.getClientBitness() != bitness) {
				return false;
			}
		}
		
		List<B1WebServer> baServers = basDao.getBAServers(machine);
		for(B1WebServer baServer : baServers) {
			if(baServer.getClientBitness() != bitness) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gatekeeper sessions are killed first. If that step throws, the client sessions are not
	 * touched. Otherwise the method returns true, unless the second step throws.
	 */
	public Boolean killAllSBOClientAndGKSessions(B1Client client) {
		killAllGatekeeperSessions(client);
		killAllSBOClientSessions(client);
		return true;
	}


	@WebMethod(name = "IsGKInstalled", parameters = { "SBOClient" }, isBindable = true, isSideEffecting = false)
	public Boolean isGKInstalled(B1Client client) {

		// go to call command framework to get the installed GK GUID;
		Map<String, String> stationProperty = new HashMap<String, String>();
		// Unlike the other command methods, this one does not check for a null client or its
		// Online status before building the command.
		stationProperty.put("LogicalMachineID", String.valueOf(client.getLogicalMachine().getId()));
		Command cmd = new Command(null, "SBOClientHelper -getGKInstalledGUID");
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false,
				25000L); // 25s
		logger.info(sessionRawData);
		if (sessionRawData == null || sessionRawData.isEmpty()
				|| !sessionRawData.startsWith("success:")) {
			throw new ODataServiceException(1126,
					new ODataServiceExceptionData(sessionRawData));
		} else {
			sessionRawData = sessionRawData
					.substring("success:".length());
			// The GK counts as installed when the text after "success:" is non-empty and is not
			// the word "null" in any letter case.
			return !sessionRawData.equalsIgnoreCase("null")
					&& sessionRawData.length() > 0;
			
		}

	}
	
	@WebMethod(name = "KillAllSBOClientSessions", parameters = { "SBOClient" }, isBindable = true, isSideEffecting = false)
	public Boolean killAllSBOClientSessions(B1Client client) {
		if (client == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (!"Online".equals(client.getStatus())) {
			throw new ODataServiceException(1112, client.getId());
		}

		// go to call command framework to kill all sessions;
		Map<String, String> stationProperty = new HashMap<String, String>();
		// Same command routing as session retrieval, but with a 25000 ms wait. A failed reply
		// leads to error 1105.
		stationProperty.put("LogicalMachineID", String.valueOf(client.getLogicalMachine().getId()));
		Command cmd = new Command(null, "SBOClientHelper -killAllSession");
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false,
				25000L); // 25s
		logger.info(sessionRawData);
		if (sessionRawData == null || sessionRawData.isEmpty()
				|| !sessionRawData.startsWith("success:")) {
			throw new ODataServiceException(1105,
					new ODataServiceExceptionData(sessionRawData));
		} else {
			sessionRawData = sessionRawData
					.substring("success:".length());
			// The payload after the prefix is not inspected; any success reply yields true.
			return true;
		}

	}

	public Boolean killAllGatekeeperSessions(B1Client client) {
		if (client == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (!"Online".equals(client.getStatus())) {
			throw new ODataServiceException(1112, client.getId());
		}
		// go to call command framework to kill all gatekeeper sessions;
		Map<String, String> stationProperty = new HashMap<String, String>();
		stationProperty.put("LogicalMachineID", String.valueOf(client.getLogicalMachine().getId()));
		Command cmd = new Command(null, "SBOClientHelper -killAllGatekeeper");
		// Gatekeeper shutdown is given up to 120000 ms. A failed reply leads to error 1125.
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false,
				120000L); // 2mins
		logger.info(sessionRawData);
		if (sessionRawData == null || sessionRawData.isEmpty()
				|| !sessionRawData.startsWith("success:")) {
			throw new ODataServiceException(1125,
					new ODataServiceExceptionData(sessionRawData));
		} else {
			sessionRawData = sessionRawData
					.substring("success:".length());
			return true;
		}

	}
	
	public Integer deploySBOClientAsync(LogicalMachine lm, String path,
			SBOClientDeployParam param) {

		// A null force-update flag is a separate error (1117), checked before any machine lookup.
		if(lm == null || param == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (param.getForceUpdate() == null) {
			throw new ODataServiceException(1117);
		}

		int bitness = getBitnessForMachine(lm);
		// This is captured before retrieving, because retrieving persists a default client when
		// none exist. Without it, the list below would be non-empty even on a first deployment.
		boolean hadClients = CollectionUtils.isNotEmpty(b1ClientDao.getSBOClients(lm));
		List<B1Client> clients = retrieveSBOClients(lm.getId(), bitness);
		// With force update, there must be clients after retrieval, otherwise error 1107. Without
		// it, deployment is refused with 1108 only when clients existed beforehand. So a first
		// deployment with force update false passes even though retrieval just created a default
		// client.
		if (param.getForceUpdate()) {
			if (clients == null || CollectionUtils.isEmpty(clients)) {
				throw new ODataServiceException(1107);
			}
		} else {
			if (hadClients && CollectionUtils.isNotEmpty(clients)) {
				throw new ODataServiceException(1108);
			}
		}

		// Passes the bitness already found for the machine, and returns whatever the machine
		// service returns.
		return machineService.deploySBOClientAsync(lm, path, param, bitness);

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RefreshBAServers", entityType = B1Client.class, isBindable = true, isSideEffecting = true)
	public List<SBOClientRefreshResultParam> refreshBAServers() {
		List<SBOClientRefreshResultParam> result = new ArrayList<SBOClientRefreshResultParam>();
		// Mirrors the SBO client refresh, but is driven by the stored BA servers and uses each
		// one's bitness.
		List<B1WebServer> baservers = basDao.getBAServers();
		if(CollectionUtils.isNotEmpty(baservers)) {
			for(B1WebServer bas : baservers) {
				retrieveBAServers(bas.getLogicalMachine().getId(), result, bas.getClientBitness());
			}
		}
		return result;
	}
	
	/**
	 * Public and otherwise the same as the private retrieve step, with two differences. It
	 * refreshes through the BA-server version check. A newly created default record is flagged as
	 * a BA server.
	 */
	public List<B1Client> retrieveBAServers(Integer machineID, List<SBOClientRefreshResultParam> result, int clientBitness) {
		if (machineID == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// 1. GET LogicalMachine.
		EntityManager em = JPASession.currentEntityManager();

		LogicalMachine machine = em.find(
				LogicalMachine.class, machineID);
		if (machine == null) {
			throw new ODataServiceException(1100, machineID);
		}
		if (!"Online".equals(machine.getStatus())) {
			throw new ODataServiceException(1111,
					machine.getHostname());
		}

		int bitnessOnMachine = 0;
		if (clientBitness == 32 || clientBitness == 64) {
			bitnessOnMachine = clientBitness;
		} else {
			List<PresentationServer> pServers = psDao
					.getPresentationServers(machine);
			List<B1WebServer> baServers = basDao.getBAServers(machine);

			if (CollectionUtils.isNotEmpty(pServers)) {
				bitnessOnMachine = pServers.get(0).getClientBitness();
			} else if (CollectionUtils.isNotEmpty(baServers)) {
				bitnessOnMachine = baServers.get(0).getClientBitness();
			}
		}

		// GET B1Clients
		List<B1Client> clients = new ArrayList<B1Client>();
		List<B1Client> b1s = b1ClientDao.getSBOClients(machine);
		// There is no early return here; both branches fall through to the single return at the
		// end.
		if (CollectionUtils.isNotEmpty(b1s)) {
			
			List<B1Client> t = new ArrayList<B1Client>();
			for(B1Client b1 : b1s) {
				t.add(b1);
			}
			
			for (B1Client b1 : t) {
				if(b1ClientDao.refreshBAServerVersion(b1, bitnessOnMachine, result)) {
					clients.add(b1);
				}
			}
			
		} else {
			try {
				B1Client client = new B1Client();
				// set the default values
				
				client.putBAServer(true);
				client.setLifeCycleStatus("Running");
				client.setLogicalMachine(machine);
				client.setBitness(bitnessOnMachine);

				// If persisting fails, the error is logged and an empty list is returned.
				b1ClientDao.persist(client);

				clients.add(client);
				
			} catch(Exception ex) {
				logger.warn("There isn't any GUI server in browser access server: " + machine + "::", ex);
			}
		}

		return clients;
	}
}
