/*
 * Works out where a tenant's SBO shared folder lives and checks whether it can be reached.
 * getFullPath and getSharedFolderFullPath both end in join, which puts the URI of the hosting
 * unit's shared folder in front of a relative folder URI. getSBOSharedFolderFullPath puts a
 * leading double backslash in front of a result that is still relative. exists opens the path
 * through a SharedFolderHandler and closes the handler on every path out.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paths of a tenant's SBO shared folder. A tenant's folder is registered with the company
 * database name as its URI, relative to the shared folder of the tenant's service unit; a URI that
 * is already absolute (UNC, "/..." or a drive letter) stands for itself.
 */
public class SBOSharedFolderUtil {

	private static final Logger logger = LoggerFactory.getLogger(SBOSharedFolderUtil.class);

	public static String getFullPath(EntityManager em, B1SharedFolder folder) {
		if (folder == null) {
			return null;
		}
		Tenant tenant = folder.getTenant();
		// The folder may have no tenant set on it. The tenant is then found by a query on the
		// folder id, which needs both an entity manager and a stored id; without them the tenant
		// stays null and join returns the URI unchanged.
		if (tenant == null && em != null && folder.getId() != null) {
			List<Tenant> tenants = em.createQuery("select t from Tenant t where t.b1SharedFolder.id = :id", Tenant.class)
					.setParameter("id", folder.getId()).setMaxResults(1).getResultList();
			// setMaxResults(1) caps the lookup, so when several tenants point at the folder, only
			// the first row the query returns is used.
			tenant = tenants.isEmpty() ? null : tenants.get(0);
		}
		return join(tenant, folder.getUri());
	}

	/**
	 * The full path of the tenant's SBO shared folder, as SLD reaches it.
	 */
	public static String getSharedFolderFullPath(Tenant tenant) {
		B1SharedFolder folder = tenant.getB1SharedFolder();
		return join(tenant, folder == null ? null : folder.getUri());
	}

	/**
	 * The full path of the tenant's SBO shared folder in UNC form ("\\host\share\DBNAME"), as file
	 * permissions are granted on it.
	 */
	public static String getSBOSharedFolderFullPath(Tenant tenant) {
		String path = getSharedFolderFullPath(tenant);
		// Example: base host\share joined with DBNAME gives host\share\DBNAME, which becomes
		// \\host\share\DBNAME. A result that already starts with \\, / or a drive letter is left
		// as it is.
		if (path != null && !isAbsolute(path)) {
			path = "\\\\" + path;
		}
		return path;
	}

	/**
	 * Whether the folder can be reached through a shared folder handler.
	 */
	public static boolean exists(String path) {
		SharedFolderDestination destination = new SharedFolderDestination();
		destination.setURI(path);
		SharedFolderHandler handler = SharedFolderHandlerBuilder.createSharedFolderHandler(destination);
		// No handler could be built for this URI, so the folder counts as unreachable and nothing
		// needs closing.
		if (handler == null) {
			return false;
		}
		try {
			handler.open();
			return handler.exists();
		} catch (IOException e) {
			logger.warn(LogUtils.getCurMethod() + "opening " + path + " failed::", e);
			return false;
		} finally {
			// Runs when open throws as well, so close is called on a handler that may never have
			// opened.
			handler.close();
		}
	}

	private static String join(Tenant tenant, String uri) {
		// An absolute URI or null passes through without the tenant being looked at.
		if (uri == null || isAbsolute(uri)) {
			return uri;
		}
		SUnit unit = tenant == null ? null : tenant.getHostingUnit();
		// If the tenant, unit, shared folder or its URI is missing, the relative URI is returned
		// as given.
		if (unit == null || unit.getSharedFolder() == null || unit.getSharedFolder().getUri() == null) {
			return uri;
		}
		String base = unit.getSharedFolder().getUri();
		// The separator follows the base, and a base with any backslash counts as Windows style.
		// Example: \\srv\b1 plus SBODEMO gives \\srv\b1\SBODEMO, while /mnt/b1/ plus SBODEMO gives
		// /mnt/b1/SBODEMO without a doubled slash.
		String separator = base.contains("\\") ? "\\" : "/";
		return base.endsWith(separator) ? base + uri : base + separator + uri;
	}

	private static boolean isAbsolute(String uri) {
		// A letter and a colon at the start count, as in C:\B1 or c:, and so does a leading / or
		// \\. A single leading backslash does not count.
		return uri.startsWith("\\\\") || uri.startsWith("/") || uri.matches("^[A-Za-z]:.*");
	}
}
