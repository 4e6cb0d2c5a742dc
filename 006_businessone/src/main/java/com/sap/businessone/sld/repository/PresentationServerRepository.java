/*
 * Finds PresentationServer entities in three ways: through the SUnit on a deployment's common
 * database, through a host name matched against the servers' logical machines, or unfiltered.
 * Host-name lookup first expands the name into upper-cased DNS variants, so the query match
 * ignores case and accepts short, fully qualified or numeric forms.
 */
package com.sap.businessone.sld.repository;

import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.TypedQuery;

public class PresentationServerRepository extends
		RepositoryBase<PresentationServer> {

	/**
	 * Only the first SUnit on the common database is used, and any others are ignored; when none
	 * exists, the immutable Collections.emptyList is returned.
	 */
	public List<PresentationServer> findByExtensionDeployment(
			ExtensionDeployment extensionDeployment) {
		TypedQuery<SUnit> query = entityManager().createQuery(
				"select su from SUnit su where su.commonDB = :commonDB",
				SUnit.class);
		query.setParameter("commonDB", extensionDeployment.getCommonDatabase());
		List<SUnit> result = query.getResultList();
		if (result.size() > 0) {
			SUnit su = result.get(0);
			return su.getPresentationServers();
		}
		return Collections.emptyList();
	}

	public List<PresentationServer> findByHostName(String hostName) {
		Set<String> hostNameSet = getAllHostNames(hostName);

		// The selection starts from ExtensionInstallation, so only servers with at least one
		// installation are found, and a server can appear once per matching installation.
		String sql = "select ei.presentationServer from ExtensionInstallation ei "
				+ "where upper(ei.presentationServer.logicalMachine.hostname) in :hostNames";
		TypedQuery<PresentationServer> query = entityManager().createQuery(sql,
				PresentationServer.class);
		query.setParameter("hostNames", hostNameSet);

		return query.getResultList();
	}

	private static Set<String> getAllHostNames(String hostName) {
		Set<String> hostNameSet = new HashSet<String>();
		hostNameSet.add(hostName.toUpperCase());

		// Any resolution failure, such as an unknown host, is swallowed, so the query still runs
		// with the upper-cased input alone.
		try {
			InetAddress[] addresses = InetAddress.getAllByName(hostName);
			if (addresses != null) {
				for (InetAddress address : addresses) {
					String currentHostName = address.getHostName();
					int indexOfDot = currentHostName.indexOf('.');
					String hostNameWithoutDomain;
					// The check is greater than zero rather than zero or more, so a name that
					// starts with a dot is kept whole instead of becoming empty.
					if (indexOfDot > 0) {
						hostNameWithoutDomain = currentHostName.substring(0,
								indexOfDot);
					} else {
						hostNameWithoutDomain = currentHostName;
					}
					hostNameSet.add(hostNameWithoutDomain.toUpperCase());

					hostNameSet.add(address.getCanonicalHostName()
							.toUpperCase());
					hostNameSet.add(address.getHostAddress()
							.toUpperCase());
				}
			}
		} catch (Exception e) {
			/*
			 * Ignore
			 */
		}
		return hostNameSet;
	}

	public List<PresentationServer> findAll() {
		TypedQuery<PresentationServer> query = entityManager().createQuery(
				"select p from PresentationServer p", PresentationServer.class);
		return query.getResultList();
	}
}
