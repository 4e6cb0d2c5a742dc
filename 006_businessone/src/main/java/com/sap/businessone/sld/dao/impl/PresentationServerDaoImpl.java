/*
 * Keeps presentation-server records consistent with their machine, their B1 client and their
 * extension installations. persist and merge trim the name, reject a client bitness the machine
 * does not support, auto-assign a matching B1 client, and enforce status-change rules on proxied
 * entities. After saving, they create or remove ExtensionInstallation rows to match the hosting
 * unit. persist also requires a registered workstation for the machine. delete refuses servers
 * that still have a hosting unit and detaches or deletes their installations. Query helpers list
 * servers by unit, machine or host name, or find one by name.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.ExtensionPlatform;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.function.ServiceUnitService;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("PresentationServerDAO")
public class PresentationServerDaoImpl extends GenericDAOImpl<PresentationServer>
{
	@Autowired
	private SBOClientService clientService;
	
	@Autowired
	private ExtensionDaoImpl extensionDao;
	
	@Autowired
	private ExtensionInstallationDaoImpl installationDao;
	
	@Override
	public void persist(PresentationServer instance)
	{
		if(instance.getName()!=null){
			instance.setName(instance.getName().trim());
		}
		// The client lookup runs on every persist. When no client matches the machine and bitness,
		// the existing client is left unchanged.
		retrieveB1Client(instance);
		// The status-change check runs only for instances the EntityManager already manages; new
		// ones skip it.
		if(em.contains(instance)) 
		{
			checkUpdateValue(instance);
		}
		
		LogicalMachine lm = instance.getLogicalMachine();
		Integer machineID = lm.getId();
		// Error 1129 carries the rejected bitness and the label "Presentation Server".
		if (!clientService.isBitnessSupported(lm, instance.getClientBitness()))
		{
			throw new ODataServiceException(1129, new Object[]{Integer.valueOf(instance.getClientBitness()), "Presentation Server"});
		}
		super.persist(instance);
		// The workstation check runs after super.persist. A machine with no workstation (looked up
		// with -1 as the second argument) raises 1120 with the host name.
		if(WorkstationManager.INSTANCE.getWorkstation(machineID.intValue(), -1) == null)
		{
			throw new ODataServiceException(1120, new Object[]{lm.getHostname()});
		}
		// Workstation type 0 is set only when the deployment is not single-agent; delete sets type
		// 1.
		if(!Workstation.isSingleAgentDeployment())
		{
			 WorkstationManager.INSTANCE.setWorkstationsType(machineID, 0);
		}
		
		// Create extension installation
		createRemoveExtensionInstallation(instance);
	}
	
	@Override
	public PresentationServer merge(PresentationServer ps)
	{
		if(ps.getName()!=null){
			ps.setName(ps.getName().trim());
		}
		if (!clientService.isBitnessSupported(ps.getLogicalMachine(), ps.getClientBitness()))
		{
			throw new ODataServiceException(1129, new Object[]{Integer.valueOf(ps.getClientBitness()), "Presentation Server"});
		}
		//if the assigned client does not match the bitness, unassign it from the ps
		//and try to assign another client.
		if(ps.getClient()!=null && ps.getClientBitness()!=ps.getClient().getBitness()){
			ps.setClient(null);
			retrieveB1Client(ps);
		}
		checkUpdateValue(ps);
		// Installations are synced against the instance merge returns, not the one passed in.
		ps = super.merge(ps);
		createRemoveExtensionInstallation(ps);
		return ps;
	}
	
	@SuppressWarnings("unchecked")
	private void checkUpdateValue(PresentationServer o)
	{
		// Only an EntityProxy carries the previous entity, so plain instances skip every status
		// rule.
		if (o instanceof EntityProxy)
		{
			EntityProxy<PresentationServer> proxyEntity = (EntityProxy<PresentationServer>)o;
			PresentationServer old = proxyEntity.getOldEntity();
			// A status change is allowed when the old or new lifecycle is Running. When the new
			// lifecycle is Deploying, it is allowed only if the machine has no pending or
			// processing DeploySBOClient task, and the lifecycle is then forced to Running. Any
			// other status change raises 1115 with the old name.
			if (!old.getStatus().equals(o.getStatus()))
			{
				if ("Running".equalsIgnoreCase(old.getLifeCycleStatus()) || "Running".equalsIgnoreCase(o.getLifeCycleStatus()))
				{
					// status change is allowed while running
				}
				else if ("Deploying".equalsIgnoreCase(o.getLifeCycleStatus()))
				{
					List<Task> tasks = em.createQuery("select t from Task t where (t.status='Pending' or t.status='Processing') and t.taskType='DeploySBOClient' and t.resourceType='Machine' and t.resourceID=:machineId", Task.class).setParameter("machineId", o.getLogicalMachine().getId()).getResultList();
				
					if (!CollectionUtils.isEmpty(tasks))
					{
						throw new ODataServiceException(1115, new Object[]{old.getName()});
					}
					o.setLifeCycleStatus("Running");
				}
				else
				{
					throw new ODataServiceException(1115, new Object[]{old.getName()});
				}
			}
		}
	}
	
	private void createRemoveExtensionInstallation(PresentationServer instance)
	{
		EntityManager em = getEntityManager();
		
		SUnit serviceUnit = instance.getHostingUnit();
		// A server without a hosting unit loses its installations.
		if (serviceUnit == null)
		{
			removeExtensionInstallations(instance);
		}
		else
		{
			List<ExtensionInstallation> currentInstallations = getExtensionInstallations(instance, em);
			if (CollectionUtils.isNotEmpty(currentInstallations)) 
			{
				// Only the first installation's common database is checked, and it is compared by
				// reference, not with equals. On a mismatch the installations are removed, and new
				// ones are not created in this call.
				ExtensionInstallation ee = currentInstallations.iterator().next();
				CommonDB commonDatabase1 = ee.getExtensionDeployment().getCommonDatabase();
				CommonDB commonDatabase2 = serviceUnit.getCommonDB();
				if (commonDatabase1 != commonDatabase2)
				{
					removeExtensionInstallations(instance);
				}
			}
			else
			{
				// Installations are created only when the server has none yet. Existing ones whose
				// database matches stay untouched.
				createExtensionInstallations(serviceUnit, instance, em);
			}
		}
	}
	
	private void removeExtensionInstallations(PresentationServer ps)
	{
		List<ExtensionInstallation> installations = getExtensionInstallations(ps, em);
		if(CollectionUtils.isEmpty(installations)){
			return;
		}
		for (ExtensionInstallation installation : installations) 
		{
			// An installation also used by a B1 web server is kept and only unlinked from this
			// server; the others are deleted.
			if(null==installation.getB1WebServer()){
				installationDao.delete(installation);
			}else{
				//merge to the b1ws
				installation.setPresentationServer(null);
				installationDao.merge(installation);
			}
		}
	}
	
	private void createExtensionInstallations(SUnit hostingUnit, PresentationServer ps, EntityManager em)
	{
		List<ExtensionDeployment> deployments = ServiceUnitService.getDeployments(hostingUnit, em);
		// With no deployments on the unit, or no client assigned, nothing is created.
		if (CollectionUtils.isEmpty(deployments) || ps.getClient() == null)
			return;
		String platform = null;
		int clientBitness = ps.getClientBitness();
		
		for (ExtensionDeployment deployment : deployments)
		{
			if (deployment.getExtension().getExtensionType() == ExtensionType.SCRIPT)
				continue;
			platform = deployment.getExtension().getPlatform();
			// Unknown and any-CPU extensions always match, X86 only a 32-bit client, and X64 only
			// a 64-bit one. For example, a 64-bit client skips an X86 extension.
			if ((platform.equalsIgnoreCase(ExtensionPlatform.UNKNOWN.getName())) || (platform.equalsIgnoreCase(ExtensionPlatform.ANY_CPU.getName())) || (platform.equalsIgnoreCase(ExtensionPlatform.X86.getName()) && (clientBitness == 32)) || (platform.equalsIgnoreCase(ExtensionPlatform.X64.getName()) && (clientBitness == 64)))
			{
				// An installation already present for this deployment on the same host name is
				// reused and relinked to this server; otherwise a new one is built.
				ExtensionInstallation ei = extensionDao.getExtensionInstallation(deployment, ps.getLogicalMachine().getHostname());
				if(null==ei){
					ei = new ExtensionInstallation(deployment, ps);
				}
				ei.setPresentationServer(ps);
				
				Extension extension = deployment.getExtension();
				// Built-in extensions, identified by name and vendor, are marked installed right
				// away.
				if (ExtensionManager.isBuiltInExtension(extension.getName(), extension.getVendor())) {
					ei.setStatus(ExtensionStatus.INSTALLED.VALUE);
				}
				
				installationDao.persist(ei);
			}
		}
	}
	
	private static List<ExtensionInstallation> getExtensionInstallations(PresentationServer ps, EntityManager em)
	{
		TypedQuery<ExtensionInstallation> query = em.createQuery("select ei from ExtensionInstallation ei where ei.presentationServer = :presentationServer", ExtensionInstallation.class);
		query.setParameter("presentationServer", ps);
		return query.getResultList();
	}
	
	@Override
	public void delete(PresentationServer ps)
	{
		if(ps.getHostingUnit()!=null){
			// A server still assigned to a hosting unit cannot be deleted; error 3100 names it.
			throw new ODataServiceException(3100, new Object[]{ps.getName()});
		}
		// The machine's workstation type is reset to 1 and the installations are cleaned up before
		// the row itself is deleted.
		WorkstationManager.INSTANCE.setWorkstationsType(ps.getLogicalMachine().getId(),1);
		removeExtensionInstallations(ps);
		super.delete(ps);
	}
	
	public List<PresentationServer> getPresentationServers()
	{
		TypedQuery<PresentationServer> query = getEntityManager().createQuery("select ps from PresentationServer ps", PresentationServer.class);
		return query.getResultList();
	}
	
	public List<PresentationServer> getPresentationServers(SUnit su)
	{
		TypedQuery<PresentationServer> query = getEntityManager().createQuery("select ps from PresentationServer ps where ps.hostingUnit = :hostingUnit", PresentationServer.class).setParameter("hostingUnit", su);
		return query.getResultList();
	}
	
	public List<PresentationServer> getPresentationServers(LogicalMachine lm)
	{
		TypedQuery<PresentationServer> query = getEntityManager().createQuery("select ps from PresentationServer ps where ps.logicalMachine = :lm", PresentationServer.class).setParameter("lm", lm);
		return query.getResultList();
	}
	
	public List<PresentationServer> getPresentationServers(String hostname)
	{
		TypedQuery<PresentationServer> query = getEntityManager().createQuery("select ps from PresentationServer ps where ps.logicalMachine.hostname = :hostname", PresentationServer.class).setParameter("hostname", hostname);
		return query.getResultList();
	}
	
	public PresentationServer getByName(String name)
	{
		TypedQuery<PresentationServer> query = getEntityManager().createQuery("select ps from PresentationServer ps where ps.name = :name", PresentationServer.class).setParameter("name", name);
		List<PresentationServer> result = query.getResultList();
		
		// When several servers share the name, the first is returned; with none, null.
		return CollectionUtils.isEmpty(result)?null:result.get(0);
	}
	
	private void retrieveB1Client(PresentationServer instance)
	{
		//auto match b1client according to the system platform and bitness.
		List<B1Client> clients = clientService.retrieveSBOClients(instance.getLogicalMachine().getId(),instance.getClientBitness());
		if(CollectionUtils.isNotEmpty(clients)){
			// The first client returned is taken. With no candidates, the server keeps whatever
			// client it had.
			instance.setClient(clients.get(0));
		}
	}
}
