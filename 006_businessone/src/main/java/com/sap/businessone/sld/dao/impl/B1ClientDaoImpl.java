/*
 * Keeps client installation records in step with what is actually installed on each logical
 * machine. It asks the machine for the version and bitness by sending helper commands through
 * `CommandService`, and parses the reply. It then links the client to the presentation servers or
 * BA servers on that machine whose client bitness matches. The refresh methods re-query the
 * version: they drop the client when the reply is "Unknown", and otherwise set each linked
 * server's status to "Maintenance" when its hosting unit no longer matches the client's version,
 * server type or bitness.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.uiadapter.binding.SBOClientRefreshResultParam;
import com.sap.businessone.sld.utils.VersionHelper;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("B1ClientDAO")
public class B1ClientDaoImpl extends GenericDAOImpl<B1Client> {
	
	@Autowired
	private CommandService cmdService;
	
	@Autowired
	private PresentationServerDaoImpl psDao;
	
	@Autowired
	private B1WebServerDaoImpl basDao;

	
	private final static Logger logger = LoggerFactory.getLogger(B1ClientDaoImpl.class);

	/**
	 * Holds a parsed version reply: `status` is "success", "Unknown" or the raw reply text;
	 * `version` and `serverType` are filled only on success.
	 */
	class VersionInfo {
		String status;
		String version;
		String serverType;
	}

	/**
	 * Parses replies of the form "success:<version>::<serverType>". For example "success:1.2::X"
	 * gives status "success", version "1.2" and serverType "X". "Unknown" gives status "Unknown".
	 * Any other non-empty reply becomes the status, with no version. A null or empty reply returns
	 * null.
	 */
	private VersionInfo parseVersionInfo(String version) {
		VersionInfo vInfo = new VersionInfo();
		if (version != null && !version.isEmpty()) {
			if ("Unknown".equals(version)) {
				vInfo.status = "Unknown";
				return vInfo;
			}
			else if (!version.startsWith("success:")) {
				logger.error("version::::" + version);
				vInfo.status = version;
				return vInfo;
			}
			vInfo.status = "success";
			version = version.substring("success:".length());
			String[] versiondata = version.split("::");
			if (versiondata.length > 0) {
				vInfo.version = versiondata[0];
				if (versiondata.length > 1) {
					vInfo.serverType = versiondata[1];
				}
			}
		} else {
			logger.error("version:::: Version is empty");
			vInfo = null;
		}
		return vInfo;
	}
	

	/**
	 * Resolves bitness in order: a stored 32 or 64, then the first presentation server on the
	 * machine, then the first BA server, then the bitnesses reported by the machine. One reported
	 * value is parsed. Two values give 32. Otherwise 0 is returned, which `persist` treats as a
	 * failure.
	 */
	private int getClientBitness(B1Client client) {
		LogicalMachine machine = client.getLogicalMachine();
		if (client.getBitness() == 32 || client.getBitness() == 64) {
			return client.getBitness();
		}
		List<PresentationServer> pServ = psDao.getPresentationServers(machine);
		if (CollectionUtils.isNotEmpty(pServ)) {
			return pServ.get(0).getClientBitness();
		}
		List<B1WebServer> baServ = basDao.getBAServers(machine);
		if (CollectionUtils.isNotEmpty(baServ)) {
			return baServ.get(0).getClientBitness();
		} 
		String[] bitnesses = getAllClientBitnessesOnMachine(client.getLogicalMachine());
		if (bitnesses == null || bitnesses.length == 0) {
			return 0;
		} else if (bitnesses.length == 1) {
			// The single token has already been restricted to "32" or "64" by
			// `getAllClientBitnessesOnMachine`, so parsing cannot fail here.
			return  Integer.parseInt(bitnesses[0]);
		} else if (bitnesses.length == 2) {
			return 32;
		}else {
			return 0;
		}
	}

	@Override
	public void persist(B1Client client) {
		LogicalMachine machine = client.getLogicalMachine();
		if (machine == null) {
			throw new ODataServiceException(1102);
		}
		if (client.getVersion() == null) {
			int bitness = getClientBitness(client);
			String version = getVersion(client, bitness);
			logger.error("version::::" + version);
			VersionInfo vInfo = parseVersionInfo(version);
			// Code 1101 with the hostname covers a missing reply, an "Unknown" status or an
			// undetermined bitness (0). Any other non-success reply is reported by code 1103 with
			// the raw text.
			if (vInfo == null || vInfo.status == null || "Unknown".equals(vInfo.status) || bitness == 0) {
				logger.error("version::::" + version);
				throw new ODataServiceException(1101, machine.getHostname());
			} else if (!"success".equals(vInfo.status)) {
				logger.error("version::::" + version);
				throw new ODataServiceException(1103,
						new ODataServiceExceptionData(version));
			}
			client.setVersion(vInfo.version);
			client.setServerType(vInfo.serverType);
			client.setBitness(bitness);
		}
		// Keeps a caller-supplied id; only a missing id is drawn from the shared generator.
		if (client.getId() == null) {
			client.setId(IdGenerator.getIdGenerator().getNextId(B1Client.class));
		}
		
		super.persist(client);
		// After the client is stored, servers of its kind on the same machine are pointed at it,
		// but only those whose client bitness equals the client's. For example, a 64-bit client is
		// not linked to a 32-bit presentation server.
		if (!client.isBAServer()) {
			List<PresentationServer> pses = psDao.getPresentationServers(machine);
			if (CollectionUtils.isNotEmpty(pses)) {
				for (PresentationServer ps : pses) {
					if (client.getBitness() == ps.getClientBitness()) {
						ps.setClient(client);
						em.merge(ps);
					}
				}
			}
		} else {
			List<B1WebServer> baServers = basDao.getBAServers(machine);
			if (CollectionUtils.isNotEmpty(baServers)) {
				for (B1WebServer bas : baServers) {
					if (client.getBitness() == bas.getClientBitness()) {
						bas.setClient(client);
						em.merge(bas);
					}
				}
			}
		}
	}

	/**
	 * Sends "SBOClientHelper -version <bitness>" to the station whose LogicalMachineID matches,
	 * with 25000 as the wait argument, and returns the reply string for `parseVersionInfo`.
	 */
	private String getVersion(B1Client client, int bitness) {
		LogicalMachine machine = client.getLogicalMachine();
		if (machine == null) {
			throw new ODataServiceException(1102);
		}

		Map<String, String> stationProperty = new HashMap<String, String>();
		stationProperty.put("LogicalMachineID", String.valueOf(machine.getId()));
		Command cmd = new Command(null, "SBOClientHelper -version " + bitness);
		return cmdService.insertCommand(stationProperty, cmd, false, 25000L);
	}

	/**
	 * Returns null when the reply is null, empty or "NotInstalled"; otherwise splits on "::". For
	 * example "32::64" yields two entries, and any token other than "32" or "64" throws
	 * `IllegalStateException`.
	 */
	public String[] getAllClientBitnessesOnMachine(LogicalMachine machine) {
		Map<String, String> stationProperty = new HashMap<String, String>();
		stationProperty.put("LogicalMachineID", String.valueOf(machine.getId()));
		Command cmd = new Command(null, "SBOClientHelper -clientBitness");
		String result = cmdService.insertCommand(stationProperty, cmd, false, 25000L);
		if (result == null || result.isEmpty() || "NotInstalled".equals(result)) {
			return null;
		}
		String[] bitnesses = result.split("::");
		for (String bitness : bitnesses) {
			if (!"32".equals(bitness) && !"64".equals(bitness)) {
				throw new IllegalStateException("Bitness can only be 32 or 64");
			}
		}
		return bitnesses;
	}

	/**
	 * Refreshes with the client's stored bitness and collects no per-server results.
	 */
	public boolean refreshVersion(B1Client client) {
		return refreshVersion(client, client.getBitness(), null);
	}

	/**
	 * Returns false only when the machine reports "Unknown" and the client is removed. A null
	 * reply or another failed status leaves everything unchanged and returns true. When `result`
	 * is non-null, an entry is added for each server put into maintenance.
	 */
	public boolean refreshVersion(B1Client client, int psClientBitness, List<SBOClientRefreshResultParam> result) {
		LogicalMachine machine = client.getLogicalMachine();
		if (machine == null) {
			throw new ODataServiceException(1102);
		}
		
		String version = getVersion(client, psClientBitness);
		VersionInfo vInfo = parseVersionInfo(version);
		if (vInfo != null) {
			// On "Unknown", every presentation server on the machine is unlinked. Those with a
			// hosting unit go to "Maintenance" with an empty client version in the result, and
			// then the client entity itself is removed.
			if ("Unknown".equals(vInfo.status)) {
				// Set all of presentation servers on machine to Maintenance as refresh failed
				List<PresentationServer> pses = psDao.getPresentationServers(machine);
				if (CollectionUtils.isNotEmpty(pses)) {
					for (PresentationServer ps : pses) {
						ps.setClient(null);
						if (ps.getHostingUnit() != null) {
							ps.setStatus("Maintenance");
							if (result != null) {
								SBOClientRefreshResultParam r = new SBOClientRefreshResultParam();
								r.setPsName(ps.getName());
								r.setClientVersion("");
								r.setSuName(ps.getHostingUnit().getName());
								r.setSuVersion(ps.getHostingUnit().getVersion());
								result.add(r);
							}
						}
						em.merge(ps);
					}
				}
				em.remove(client);
				return false;
			} else if ("success".equals(vInfo.status)) {
				List<PresentationServer> pses = psDao.getPresentationServers(machine);
				if (CollectionUtils.isNotEmpty(pses)) {
					for (PresentationServer ps : pses) {
						if (ps.getClient() == null) {
							ps.setClient(client);
							em.merge(ps);
						}
						if (ps.getHostingUnit() != null) {
							// The hosting unit's expected server type defaults to MSSQL and
							// becomes HANA only when its package repository has `hanaenabled` set
							// to true; a null flag counts as MSSQL.
							String huServerType = DBMServerType.MSSQL.getServerType();
							if (ps.getHostingUnit().getInstallationPackageRepository() != null &&
								ps.getHostingUnit().getInstallationPackageRepository().getHanaenabled() != null &&
								ps.getHostingUnit().getInstallationPackageRepository().getHanaenabled()) {
								huServerType = DBMServerType.HANA.getServerType();
							}

							// Compares against the client's stored bitness before it is updated
							// below; this loop must run first, or a bitness change would never put
							// a server into maintenance.
							if (VersionHelper.compare(ps.getHostingUnit().getVersion(), vInfo.version) != 0
									|| !huServerType.equals(vInfo.serverType) || psClientBitness!=client.getBitness()) {
								ps.setStatus("Maintenance");
								if (result != null) {
									SBOClientRefreshResultParam r = new SBOClientRefreshResultParam();
									r.setPsName(ps.getName());
									r.setClientVersion(version);
									r.setSuName(ps.getHostingUnit().getName());
									r.setSuVersion(ps.getHostingUnit().getVersion());
									result.add(r);
								}
								em.merge(ps);
							}
						}
					}
				}
				// The client is merged only when version (ignoring case), server type or bitness
				// changed, which avoids a write on an unchanged refresh.
				if (!vInfo.version.equalsIgnoreCase(client.getVersion())
						|| !Objects.equals(vInfo.serverType, client.getServerType()) || psClientBitness!=client.getBitness()) {
					client.setVersion(vInfo.version);
					client.setServerType(vInfo.serverType);
					client.setBitness(psClientBitness);
					em.merge(client);
				}
			}
		}
		return true;
	}

	/**
	 * Returns every client record, with no filter.
	 */
	public List<B1Client> getSBOClients() {
		return em.createQuery("select i from B1Client i", B1Client.class).getResultList();
	}

	/**
	 * Binds the machine id as positional parameter 1, so `machine` must not be null.
	 */
	public List<B1Client> getSBOClients(LogicalMachine machine) {
		return em.createQuery("select i from B1Client i where i.logicalMachine.id=?1", B1Client.class)
				.setParameter(1, machine.getId()).getResultList();
	}

	/**
	 * The BA-server form of `refreshVersion`, using the stored bitness and collecting no results.
	 */
	public boolean refreshBAServerVersion(B1Client client ) {
		return refreshBAServerVersion(client, client.getBitness(), null);
	}

	/**
	 * Follows the same steps as `refreshVersion` but for BA servers on the machine; result entries
	 * reuse the presentation-server name field for the BA server name.
	 */
	public boolean refreshBAServerVersion(B1Client client, int basClientBitness,List<SBOClientRefreshResultParam> result ) {
		LogicalMachine machine = client.getLogicalMachine();
		if (machine == null) {
			throw new ODataServiceException(1102);
		}

		String version = getVersion(client, basClientBitness);
		VersionInfo vInfo = parseVersionInfo(version);
		if (vInfo != null) {
			if ("Unknown".equals(vInfo.status)) {
				// Set all of ba servers on machine to Maintenance as refresh failed
				List<B1WebServer> baServers = basDao.getBAServers(machine);
				if (CollectionUtils.isNotEmpty(baServers)) {
					for (B1WebServer bas : baServers) {
						bas.setClient(null);
						if (bas.getHostingUnit() != null) {
							bas.setStatus("Maintenance");
							if (result != null) {
								SBOClientRefreshResultParam r = new SBOClientRefreshResultParam();
								r.setPsName(bas.getName());
								r.setClientVersion("");
								r.setSuName(bas.getHostingUnit().getName());
								r.setSuVersion(bas.getHostingUnit().getVersion());
								result.add(r);
							}
						}
						em.merge(bas);
					}
				}
				em.remove(client);
				return false;
			} else if ("success".equals(vInfo.status)) {
				List<B1WebServer> baServers = basDao.getBAServers(machine);
				if (CollectionUtils.isNotEmpty(baServers)) {
					for (B1WebServer bas : baServers) {
						if (bas.getClient() == null) {
							bas.setClient(client);
							em.merge(bas);
						}
						if (bas.getHostingUnit() != null) {
							String huServerType = DBMServerType.MSSQL.getServerType();
							if (bas.getHostingUnit().getInstallationPackageRepository() != null && 
								bas.getHostingUnit().getInstallationPackageRepository().getHanaenabled() != null &&
								bas.getHostingUnit().getInstallationPackageRepository().getHanaenabled()) {
								huServerType = DBMServerType.HANA.getServerType();
							}
							// As with presentation servers, the bitness comparison uses the stored
							// value before the client update below.
							if (VersionHelper.compare(bas.getHostingUnit().getVersion(), vInfo.version) != 0
									|| !huServerType.equals(vInfo.serverType) || client.getBitness()!=basClientBitness) {
								bas.setStatus("Maintenance");
								if (result != null) {
									SBOClientRefreshResultParam r = new SBOClientRefreshResultParam();
									r.setPsName(bas.getName());
									r.setClientVersion(version);
									r.setSuName(bas.getHostingUnit().getName());
									r.setSuVersion(bas.getHostingUnit().getVersion());
									result.add(r);
								}
								em.merge(bas);
							}
						}
					}
				}
				if (!vInfo.version.equalsIgnoreCase(client.getVersion())
						|| !Objects.equals(vInfo.serverType, client.getServerType()) || client.getBitness()!=basClientBitness) {
					client.setVersion(vInfo.version);
					client.setServerType(vInfo.serverType);
					client.setBitness(basClientBitness);
					em.merge(client);
				}
			}
		}
		return true;
	}
}
