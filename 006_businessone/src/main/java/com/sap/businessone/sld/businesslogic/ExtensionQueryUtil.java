/*
 * Answers extension-management questions by running JPQL queries on the entity manager returned by
 * JPASession.currentEntityManager(). Most tier-scoped methods first turn a host name into matching
 * presentation servers and web servers through getAllHostNames and the two server-list queries.
 * They then use only the first match, with a presentation server taking precedence over a web
 * server. From that match they take either its hosting unit's common database or the server
 * itself, and run the actual extension, assignment or installation query. The class keeps no state
 * beyond its logger, so the methods can be called in any order.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businessmodel.ExtensionSBOScript;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.ExtensionRepository;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.utils.LogUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; each query method fetches the entity manager at call time, so results
 * come from whatever session the caller currently has.
 */
public class ExtensionQueryUtil {

    /**
     * Written to only by getAllHostNames, when name resolution throws.
     */
    private static final Logger logger = LoggerFactory.getLogger(ExtensionQueryUtil.class);

    /**
     * Returns the extensions assigned to companyName through deployments on the tier's common
     * database. A null extensionType drops the type filter, so every type is returned. Throws
     * ODataServiceException(9031) when the host matches neither a presentation server nor a web
     * server.
     */
    public static List<Extension> getTenantExtensionList(String hostName, String companyName, String extensionType) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        List<B1WebServer> wList = getB1WebServerList(hostName);
        // This check is what makes the get(0) calls below safe.
        if (pList.isEmpty() && wList.isEmpty()) {
            throw new ODataServiceException(9031);
        }

        // When both lists are non-empty the presentation server wins; only element 0 is used, so
        // with several matches the unordered query result decides which hosting unit is taken.
        CommonDB commonDB = pList.isEmpty() ? wList.get(0).getHostingUnit().getCommonDB() : pList.get(0).getHostingUnit()
                .getCommonDB();
        EntityManager em = JPASession.currentEntityManager();
        // There is no DISTINCT, so an extension reached through several matching assignment rows
        // appears once per row.
        String sqlString = "select a.extensionDeployment.extension from ExtensionAssignment a where a.extensionDeployment.commonDatabase =:commonDB and a.companyDatabase.companyName = :companyName";
        // This check and the one before setParameter must stay paired, because JPA rejects setting
        // a parameter name that the query does not contain.
        if (extensionType != null) {
            sqlString += " and a.extensionDeployment.extension.type = :extensionType";
        }
        TypedQuery<Extension> query = em.createQuery(sqlString, Extension.class);
        query.setParameter("commonDB", commonDB);
        query.setParameter("companyName", companyName);
        if (extensionType != null) {
            query.setParameter("extensionType", extensionType);
        }
        return query.getResultList();
    }

    /**
     * Same tier and common-database resolution as getTenantExtensionList, restricted to SCRIPT
     * extensions, with each result wrapped in an ExtensionSBOScript.
     */
    public static List<ExtensionSBOScript> getTenantSBOScripts(String hostName, String companyName) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        List<B1WebServer> wList = getB1WebServerList(hostName);
        if (pList.isEmpty() && wList.isEmpty()) {
            throw new ODataServiceException(9031);
        }

        CommonDB commonDB = pList.isEmpty() ? wList.get(0).getHostingUnit().getCommonDB() : pList.get(0).getHostingUnit()
                .getCommonDB();
        EntityManager em = JPASession.currentEntityManager();
        // The constructor expression builds new, unmanaged Extension objects through a
        // six-argument constructor, carrying the assignment's enabled flag alongside extension
        // columns; the second entity is joined by id equality in the WHERE clause.
        String sqlString = "select new com.sap.businessone.sld.model.Extension(e.id, e.name, e.vendor, e.version, e.bindingObject, a.enabled) " +
                "from ExtensionAssignment a, Extension e where a.extensionDeployment.commonDatabase =:commonDB " +
                "and a.companyDatabase.companyName = :companyName and a.extensionDeployment.extension.id = e.id " +
                "and e.type = :type";
        TypedQuery<Extension> query = em.createQuery(sqlString, Extension.class);
        query.setParameter("commonDB", commonDB);
        query.setParameter("companyName", companyName);
        // The type column is compared with the SCRIPT constant's name string, not the enum itself.
        query.setParameter("type", ExtensionType.SCRIPT.getName());
        List<Extension> result = query.getResultList();
        List<ExtensionSBOScript> scriptList = new ArrayList<ExtensionSBOScript>(result.size());
        for (Extension element : result) {
            scriptList.add(new ExtensionSBOScript(element));
        }
        return scriptList;
    }

    /**
     * Like getTenantSBOScripts, but keeps only scripts bound to bindingForm whose assignment's
     * enabled flag equals status. Passing false therefore returns the disabled ones.
     */
    public static List<ExtensionSBOScript> getFormBoundSBOScripts(String bindingForm, boolean status, String hostName,
            String companyName) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        List<B1WebServer> wList = getB1WebServerList(hostName);
        if (pList.isEmpty() && wList.isEmpty()) {
            throw new ODataServiceException(9031);
        }

        CommonDB commonDB = pList.isEmpty() ? wList.get(0).getHostingUnit().getCommonDB() : pList.get(0).getHostingUnit()
                .getCommonDB();
        EntityManager em = JPASession.currentEntityManager();
        // This uses the eight-argument constructor, so path and auxiliaryProperties are also
        // filled, which the per-element update below reads.
        String sqlString = "select new com.sap.businessone.sld.model.Extension(e.id, e.name, e.vendor, e.version, e.bindingObject, a.enabled, e.path, e.auxiliaryProperties) " +
                "from ExtensionAssignment a, Extension e where a.extensionDeployment.commonDatabase =:commonDB " +
                "and a.companyDatabase.companyName = :companyName and a.extensionDeployment.extension.id = e.id " +
                "and e.type = :type and e.bindingObject =:bindingForm and a.enabled = :status";
        TypedQuery<Extension> query = em.createQuery(sqlString, Extension.class);
        query.setParameter("commonDB", commonDB);
        query.setParameter("companyName", companyName);
        query.setParameter("type", ExtensionType.SCRIPT.getName());
        query.setParameter("bindingForm", bindingForm);
        query.setParameter("status", status);
        List<Extension> result = query.getResultList();
        List<ExtensionSBOScript> scriptList = new ArrayList<ExtensionSBOScript>(result.size());
        for (Extension ext : result) {
            // The objects come from a constructor expression and are not managed, so changes made
            // to them here are not tracked or flushed by the entity manager; the update must
            // precede wrapping so the wrapper sees it.
            ExtensionManager.updateEditableAuxiliaryPropsFromFile(ext);
            scriptList.add(new ExtensionSBOScript(ext));
        }
        return scriptList;
    }

    /**
     * Get Extension assignments.
     * @param extensionId The extension internal id.
     * @return A list of ExtensionAssignment.
     */
    public static List<ExtensionAssignment> getExtensnionAssignments(Integer extensionId) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionAssignment> query = em.createQuery(
                "select a from ExtensionAssignment a where a.extensionDeployment.extension.id = :ExtensionId",
                ExtensionAssignment.class);
        query.setParameter("ExtensionId", extensionId);
        // Copying into a new ArrayList gives the caller a list it can modify independently of the
        // provider's result.
        return new ArrayList<ExtensionAssignment>(query.getResultList());
    }

    /**
     * Returns one extension matching vendor, name and version exactly, or null when none does.
     */
    public static Extension getExtension(String vendor, String name, String version) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<Extension> query = em
                .createQuery(
                        "select e from Extension e where e.vendor = :vendor and e.name = :name and e.version = :version",
                        Extension.class);
        query.setParameter("vendor", vendor);
        query.setParameter("name", name);
        query.setParameter("version", version);
        // Caps the fetch at one row; with duplicate matches and no ORDER BY, which row comes back
        // is unspecified.
        query.setMaxResults(1);
        List<Extension> extlist = query.getResultList();
        if (extlist.size() > 0) {
            return extlist.get(0);
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no extension has this version, so callers must
     * null-check.
     */
    public static List<Extension> getExtensionsByVersion(String version) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<Extension> query = em.createQuery("select e from Extension e where e.version = :version", Extension.class);
        query.setParameter("version", version);
        List<Extension> extlist = query.getResultList();
        if (extlist.size() > 0) {
            return extlist;
        }
        return null;
    }

    /**
     * Returns the first ExtensionRepository row, or null on an empty table; with no ordering,
     * multiple rows give an arbitrary one.
     */
    public static ExtensionRepository getExtensionRepository() {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionRepository> query = em.createQuery("select e from ExtensionRepository e", ExtensionRepository.class);
        List<ExtensionRepository> list = query.setMaxResults(1).getResultList();
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Matches by entity reference; the result is empty, not null, when nothing is assigned.
     */
    public static List<ExtensionAssignment> getExtensionAssignment(ExtensionDeployment extDeploy) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionAssignment> query = em.createQuery(
                "select e from ExtensionAssignment e where e.extensionDeployment = :extDeploy", ExtensionAssignment.class);
        query.setParameter("extDeploy", extDeploy);
        return query.getResultList();
    }

    /**
     * Lists every deployment of the given extension, across all common databases.
     */
    public static List<ExtensionDeployment> getExtensionDeployment(Extension ext) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionDeployment> query = em.createQuery(
                "select e from ExtensionDeployment e where e.extension = :extension", ExtensionDeployment.class);
        query.setParameter("extension", ext);
        return query.getResultList();
    }

    /**
     * Finds presentation servers whose logical machine host name, uppercased, is in the expanded
     * name set. For example, "host01" puts "HOST01" in the set, so a stored "Host01" matches.
     * Because it selects through ExtensionInstallation, a server appears once per installation
     * row, and a server with no installation is not found.
     */
    public static List<PresentationServer> getPresentationServerList(String hostName) {
    	
    	Set<String> hostNameSet = getAllHostNames(hostName);
    	
        EntityManager em = JPASession.currentEntityManager();
        String sql = "select ei.presentationServer from ExtensionInstallation ei where upper(ei.presentationServer.logicalMachine.hostname) in :hostNames";
        TypedQuery<PresentationServer> query = em.createQuery(sql, PresentationServer.class);
        query.setParameter("hostNames", hostNameSet);
        return query.getResultList();
    }

    /**
     * Web-server counterpart of getPresentationServerList, with the same uppercased matching and
     * the same one-row-per-installation behaviour.
     */
    public static List<B1WebServer> getB1WebServerList(String hostName) {
    	
    	Set<String> hostNameSet = getAllHostNames(hostName);
    	
        EntityManager em = JPASession.currentEntityManager();
        String sql = "select ei.b1WebServer from ExtensionInstallation ei where upper(ei.b1WebServer.logicalMachine.hostname) in :hostNames";
        TypedQuery<B1WebServer> query = em.createQuery(sql, B1WebServer.class);
        query.setParameter("hostNames", hostNameSet);
        return query.getResultList();
    }

    /**
     * Exact match on the stored path; returns an empty list when nothing matches.
     */
    public static List<Extension> getExtensionsByPath(String path) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<Extension> query2 = em.createQuery("select e from Extension e where e.path = :path", Extension.class);
        return query2.setParameter("path", path).getResultList();
    }

    /**
     * Returns all user preferences recorded for the assignment with this id.
     */
    public static List<ExtensionUserPreference> getExtensionUserPreferenceList(Integer extAssignmentId) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionUserPreference> query = em.createQuery(
                "select u from ExtensionUserPreference u where u.extensionAssignment.id = :assignmentId",
                ExtensionUserPreference.class);
        query.setParameter("assignmentId", extAssignmentId);
        return query.getResultList();
    }

    public static List<ExtensionAssignment> getExtensionAssignmentListByCompanyDB(CompanyDB companyDatabase) {
        // A null company database short-circuits to null without querying; otherwise the result
        // may be empty but is not null.
        if (companyDatabase == null) {
            return null;
        }
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionAssignment> query = em.createQuery(
                "select e from ExtensionAssignment e where e.companyDatabase = :companyDatabase", ExtensionAssignment.class);
        query.setParameter("companyDatabase", companyDatabase);
        return query.getResultList();
    }

    /**
     * Selects by the common database's id rather than by entity, so the caller needs only the key.
     */
    public static List<ExtensionDeployment> getExtensionDeploymentList(Integer commonDBId) {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionDeployment> query = em.createQuery(
                "select e from ExtensionDeployment e where e.commonDatabase.id = :commonDatabaseId", ExtensionDeployment.class);
        query.setParameter("commonDatabaseId", commonDBId);
        return query.getResultList();
    }

    /**
     * Whether the Extension Deployment is exist or not
     *
     * @param deployment
     *            object
     * @return return true if exist
     */
    public static boolean isExtensionDeploymentExist(ExtensionDeployment deployment) {
        // LIGHT_WEIGHT_MV extensions are reported as absent without any query being run.
        if(deployment.getExtension().getExtensionType() == ExtensionType.LIGHT_WEIGHT_MV) {
            return false;
        }   
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionDeployment> query = em.createQuery(
                "select e from ExtensionDeployment e where e.extension.id = :extId and e.commonDatabase.id = :commonDbId",
                ExtensionDeployment.class);
        // Both getExtension() and getCommonDatabase() must be non-null here, or a
        // NullPointerException is thrown before the query runs.
        query.setParameter("extId", deployment.getExtension().getId()).setParameter("commonDbId",
                deployment.getCommonDatabase().getId());
        // PESSIMISTIC_READ asks for a shared lock on matching rows until the transaction ends; JPA
        // requires an active transaction for a locked query and throws
        // TransactionRequiredException otherwise.
        return !query.setLockMode(LockModeType.PESSIMISTIC_READ).getResultList().isEmpty();
    }

    /**
     * Whether the Extension assignment is exist or not
     *
     * @param assignment
     *            object
     * @return return true if exist
     */
    public static boolean isExtensionAssignmentExist(ExtensionAssignment assignment) {
        // Compares by the company database and deployment entity references, without a lock.
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<ExtensionAssignment> query = em.createQuery("select e from ExtensionAssignment e where "
                + "e.companyDatabase = :companyDatabase and e.extensionDeployment = :deployment", ExtensionAssignment.class);
        query.setParameter("companyDatabase", assignment.getCompanyDatabase()).setParameter("deployment",
                assignment.getExtensionDeployment());
        return !query.getResultList().isEmpty();
    }

    /**
     * Returns every package repository row, unfiltered.
     */
    public static List<B1InstallationPackageRepository> getB1InstallationPacageRepositoryList() {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<B1InstallationPackageRepository> query = em.createQuery("select r from B1InstallationPackageRepository r",
                B1InstallationPackageRepository.class);
        return query.getResultList();
    }

    /**
     * List of CommonDBs in current SLD DB
     * 
     * @return list of CommonDBs
     */
    public static List<CommonDB> getCommonDBlist() {
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<CommonDB> query = em.createQuery("select c from CommonDB c", CommonDB.class);
        return query.getResultList();
    }
    
    /**
     * Builds the set of names that the tier lookups compare against upper(hostname). The name as
     * passed, uppercased, is always added first, so the set is never empty, even when name
     * resolution fails.
     * Every name derived from an address is uppercased to fit that comparison.
     */
    private static Set<String> getAllHostNames(String hostName) {
    	// A HashSet removes duplicates, e.g. when the short name and the passed name are the same.
    	Set<String> hostNameSet = new HashSet<>();
    	// A null hostName throws NullPointerException here, outside the try block. toUpperCase
    	// uses the default locale.
    	hostNameSet.add(hostName.toUpperCase());
    	try {
	    	// Failures here, such as UnknownHostException, go to the catch below, leaving only the
	    	// names added so far.
	    	InetAddress[] addresses = InetAddress.getAllByName(hostName);
	    	if (addresses != null) {
	    		for (InetAddress address : addresses) {
	    			String currentHostName = address.getHostName();
	    			// Strips the domain: "box.lan" yields "BOX". indexOf > 0 keeps a name that
	    			// starts with a dot whole, since substring(0, 0) would be empty.
	    			int indexOfDot = currentHostName.indexOf('.');
	    			String hostNameWithoutDomain;
	    			if (indexOfDot > 0) {
	    				hostNameWithoutDomain = currentHostName.substring(0, indexOfDot);
	    			} else {
	    				hostNameWithoutDomain = currentHostName;
	    			}
	    			hostNameSet.add(hostNameWithoutDomain.toUpperCase());
					hostNameSet.add(address.getCanonicalHostName().toUpperCase());
					hostNameSet.add(address.getHostAddress().toUpperCase());
	    		}
	    	}
    	} catch (Exception e) {
    		// Every exception is logged and swallowed, and names already added stay in the set.
    		logger.error(LogUtils.getCurMethod() + "error getting hostnames for host: "+hostName+"::" , e);
    	}
    	return hostNameSet;
    }
    /**
     * get deployed extensions for a corresponding tier
     * @param hostName tier host name
     * @return deployed extension list
     */
    public static List<Extension> getDeployedExtensionList(String hostName) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        List<B1WebServer> wList = getB1WebServerList(hostName);
        if (pList.isEmpty() && wList.isEmpty()) {
            throw new ODataServiceException(9031);
        }
        // Both lists start empty, so a tier type that did not match contributes nothing to the
        // merge.
        List<Extension> pExts = new ArrayList<Extension>();
        List<Extension> wExts = new ArrayList<Extension>();
        // Only the first presentation server's installations are considered.
        if (0 < pList.size()) {
            PresentationServer presentationServer = pList.get(0);
            EntityManager em = JPASession.currentEntityManager();
            // Status is matched as a literal string; any status not in this exclusion list,
            // including unknown values, counts as deployed.
            String sqlString = "select e.extensionDeployment.extension from "
                    + "ExtensionInstallation e where e.presentationServer = :presentationServer and "
                    + "e.status <> 'ToUninstall' and e.status <> 'Uninstalling' and e.status <> 'Uninstalled' "
                    + "and e.status <> 'InstallationFailed' and e.status <> 'UpgradeFailed' and e.status <> 'UninstallationFailed' "
                    + "and e.status <> 'PlatformMismatched'";
            TypedQuery<Extension> query = em.createQuery(sqlString, Extension.class).setParameter("presentationServer",
                    presentationServer);
            pExts = query.getResultList();
        }

        if (0 < wList.size()) {
            B1WebServer b1WebServer = wList.get(0);
            EntityManager em = JPASession.currentEntityManager();

            String sqlString = "select e.extensionDeployment.extension from " + "ExtensionInstallation e where "
                    + "e.b1WebServer = :b1WebServer and " + 
                    "e.status <> 'ToUninstall' and e.status <> 'Uninstalling' and e.status <> 'Uninstalled' "
                            + "and e.status <> 'InstallationFailed' and e.status <> 'UpgradeFailed' and e.status <> 'UninstallationFailed' "
                            + "and e.status <> 'PlatformMismatched'";
            TypedQuery<Extension> query = em.createQuery(sqlString, Extension.class).setParameter("b1WebServer", b1WebServer);
            wExts = query.getResultList();
        }
        // Appends web-server extensions not already present according to Extension.equals, keeping
        // presentation-server results first. Duplicates within the presentation-server result
        // itself are not removed.
        for (Extension extension : wExts) {
            if (!pExts.contains(extension)) {
                pExts.add(extension);
            }
        }

        return pExts;
    }
    
    /**
     * Checks presentation servers only, so a host known only as a web server throws
     * ODataServiceException(9031).
     */
    public static List<Extension> getUninstallingExtensions(String presentationServerHostName) {
        List<PresentationServer> pList = getPresentationServerList(presentationServerHostName);
        if (pList.isEmpty()) {
            throw new ODataServiceException(9031);
        }
        PresentationServer presentationServer = pList.get(0);
        EntityManager em = JPASession.currentEntityManager();
        // Selects only the two in-progress removal statuses, so completed or failed uninstalls are
        // excluded.
        String sqlString = "select e.extensionDeployment.extension from ExtensionInstallation e where e.presentationServer = :presentationServer"
                + " and e.status in ('ToUninstall', 'Uninstalling')";
        TypedQuery<Extension> query = em.createQuery(sqlString, Extension.class).setParameter("presentationServer", presentationServer);
        return query.getResultList();
    }

    /**
     * Returns the first installation of an extension named extName, matched by name alone so any
     * version qualifies. The presentation server is searched first and the web server only if that
     * finds nothing. Throws 9031 when no tier matches and 9082 when neither tier has the
     * extension.
     */
    public static ExtensionInstallation getExtensionInstallation(String extName, String hostName) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        List<B1WebServer> wList = getB1WebServerList(hostName);
        if (pList.isEmpty() && wList.isEmpty()) {
            throw new ODataServiceException(9031);
        }
        // One variable is reused for both queries; each branch returns as soon as its own result
        // is non-empty.
        List<ExtensionInstallation> psvrExts = null;
        if (!pList.isEmpty()) {
            PresentationServer presentationServer = pList.get(0);
            EntityManager em = JPASession.currentEntityManager();

            String sqlString = "select e from ExtensionInstallation e where "
                    + "e.presentationServer = :presentationServer and e.extensionDeployment.extension.name = :name ";
            TypedQuery<ExtensionInstallation> query = 
                    em.createQuery(sqlString, ExtensionInstallation.class)
                        .setParameter("presentationServer", presentationServer)
                        .setParameter("name", extName);
            psvrExts = query.getResultList();
            if (!psvrExts.isEmpty()) {
               return psvrExts.get(0);
            }
        }
        if (!wList.isEmpty()) {
            B1WebServer b1WebServer = wList.get(0);
            EntityManager em = JPASession.currentEntityManager();

            String sqlString = "select e from ExtensionInstallation e where "
                    + "e.b1WebServer = :b1WebServer and e.extensionDeployment.extension.name = :name ";
            TypedQuery<ExtensionInstallation> query = 
                    em.createQuery(sqlString, ExtensionInstallation.class)
                        .setParameter("b1WebServer", b1WebServer)
                        .setParameter("name", extName);
            psvrExts = query.getResultList();
            if (!psvrExts.isEmpty()) {
                return psvrExts.get(0);
            }
        }
        throw new ODataServiceException(9082);
    }
    
    /**
     * Same search order as getExtensionInstallation, but by extension id, and it returns only the
     * installation's status string. It throws the same 9031 and 9082 codes.
     */
    public static String getExtensionStatus(int extensionId, String hostName) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        List<B1WebServer> wList = getB1WebServerList(hostName);
        if (pList.isEmpty() && wList.isEmpty()) {
            throw new ODataServiceException(9031);
        }
        List<ExtensionInstallation> psvrExts = null;
        if (!pList.isEmpty()) {
            PresentationServer presentationServer = pList.get(0);
            EntityManager em = JPASession.currentEntityManager();

            String sqlString = "select e from ExtensionInstallation e where "
                    + "e.presentationServer = :presentationServer and e.extensionDeployment.extension.id = :id ";
            TypedQuery<ExtensionInstallation> query = 
                    em.createQuery(sqlString, ExtensionInstallation.class)
                        .setParameter("presentationServer", presentationServer)
                        .setParameter("id", extensionId);
            psvrExts = query.getResultList();
            if (!psvrExts.isEmpty()) {
               return psvrExts.get(0).getStatus();
            }
        }
        if (!wList.isEmpty()) {
            B1WebServer b1WebServer = wList.get(0);
            EntityManager em = JPASession.currentEntityManager();

            String sqlString = "select e from ExtensionInstallation e where "
                    + "e.b1WebServer = :b1WebServer and e.extensionDeployment.extension.id = :id ";
            TypedQuery<ExtensionInstallation> query = 
                    em.createQuery(sqlString, ExtensionInstallation.class)
                        .setParameter("b1WebServer", b1WebServer)
                        .setParameter("id", extensionId);
            psvrExts = query.getResultList();
            if (!psvrExts.isEmpty()) {
                return psvrExts.get(0).getStatus();
            }
        }
        throw new ODataServiceException(9082);
    }
    
    /**
     * Unlike the other tier lookups this never throws: it returns the first presentation server's
     * bitness, else the first web server's, else 0. The web-server query runs only when no
     * presentation server matched.
     */
    public static int getSBOClientBitness(String hostName) {
        List<PresentationServer> pList = getPresentationServerList(hostName);
        if(!pList.isEmpty()) {
            PresentationServer presentationServer = pList.get(0);
            return presentationServer.getClientBitness();
        }
        List<B1WebServer> wList = getB1WebServerList(hostName);
        if(!wList.isEmpty()) {
            B1WebServer b1WebServer = wList.get(0);
            return b1WebServer.getClientBitness();
        }
        
        return 0;   
    }
}
