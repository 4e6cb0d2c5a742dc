package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@SuppressWarnings("Duplicates")
@Repository("ExtensionDAO")
public class ExtensionDaoImpl extends GenericDAOImpl<Extension> {
    private static final Logger logger = LoggerFactory.getLogger(ExtensionDaoImpl.class);

    @Autowired
    private ExtensionPropertyDaoImpl extPropDao;

    /**
     * Both checks run before the directory is cleaned, so a rejected delete leaves the extension
     * files in place. The cleaning happens before the entity itself is removed in delete.
     */
    private void preRemove(Extension extension) {
        // built-in extensions and extensions in use cannot be deleted
        if (extension.isBuiltin()) {
            throw new ODataServiceException(9102);
        }
        // the in-use query reads the database: write the removals this persistence context holds
        // (e.g. of the extension's deployment) first, since flush mode COMMIT writes them only at commit
        em.flush();
        if (ExtensionManager.isExtensionInUse(extension)) {
            throw new ODataServiceException(9103);
        }
        ExtensionManager.cleanExtensionDirectory(extension);
    }

    @Override
    public void delete(Extension extension) {
        // The guard avoids building the toString message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Delete " + extension.toString());
        }

        // Throws for built-in or in-use extensions, in which case nothing is deleted.
        preRemove(extension);
        super.delete(extension);
    }

    private void prePersist(Extension o) {
        ExtensionManager.validateExtensionAttrs(o);
        validateExtensionProperties(o);
    }

    @Override
    public void persist(Extension o) {
        if (logger.isDebugEnabled()) {
            logger.debug("Persist " + o.toString());
        }
        // Validation throws before anything is persisted, so an invalid extension never reaches
        // the entity manager.
        prePersist(o);
        super.persist(o);
    }

    @Override
    public Extension merge(Extension o) {
        if (logger.isDebugEnabled()) {
            logger.debug("Merge " + o.toString());
        }
        // Only the attributes are validated here. Property values are checked on persist, not on
        // merge.
        ExtensionManager.validateExtensionAttrs(o);
        return super.merge(o);
    }

    private void validateExtensionProperties(Extension ext) {
        List<ExtensionProperty> extPropList = ext.getProperties();
        // A null or empty property list skips validation. Otherwise each property value is checked
        // and the first invalid one throws.
        if (extPropList != null && extPropList.size() > 0) {
            for (ExtensionProperty prop : extPropList) {
                extPropDao.checkValueValidity(prop);
            }
        }
    }

    /**
     * Get a list of extensions deployed to a common database
     * 
     * @param commonDb
     *            common database
     * @return list of extensions
     */
    public List<Extension> getDeployedExtensionList(CommonDB commonDb) {
        TypedQuery<Extension> query = em
                .createQuery("select ed.extension from ExtensionDeployment ed where ed.commonDatabase =:commonDatabase",
                        Extension.class)
                .setParameter("commonDatabase", commonDb);

        List<Extension> result = query.getResultList();
        // Returns a new ArrayList so callers get a modifiable list detached from the query result.
        return new ArrayList<Extension>(result);
    }

    /**
     * Get a list of all deployable extensions.<br>
     * Deployable extensions are extensions with type NOT SCRIPT.
     * 
     * @return list of deployable extensions
     */
    public List<Extension> getAllDeployableExtensionList() {
        TypedQuery<Extension> query = em
                .createQuery("select e from Extension e where e.type <> :type", Extension.class)
                .setParameter("type", ExtensionType.SCRIPT.getName());

        List<Extension> result = query.getResultList();
        return new ArrayList<Extension>(result);
    }

    /**
     * Get a list of all deployable extensions with type NOT SCRIPT and in specific database type.
     * 
     * @param dbVersion
     *            database version
     * @return list of deployable extensions
     */
    public List<Extension> getAllDeployableExtensionListWithDbType(String dbVersion) {
        TypedQuery<Extension> query = em
                .createQuery("select e from Extension e where e.type <> :type and e.dbVersion = :dbVersion",
                        Extension.class)
                .setParameter("type", ExtensionType.SCRIPT.getName()).setParameter("dbVersion", dbVersion);

        List<Extension> result = query.getResultList();
        return new ArrayList<Extension>(result);
    }

    /**
     * @return all assigned extensions of a tenant
     */
    public List<ExtensionAssignment> getExtensionAssignments(Tenant t) {
        TypedQuery<ExtensionAssignment> query = em
                .createQuery("select ea from ExtensionAssignment ea where ea.companyDatabase = :companyDatabase",
                        ExtensionAssignment.class)
                .setParameter("companyDatabase", t.getCompanyDB());

        List<ExtensionAssignment> result = query.getResultList();
        return new ArrayList<ExtensionAssignment>(result);
    }

    /**
     * @return all extension deployment of the common database the tenant is on
     */
    public List<ExtensionDeployment> getExtensionDeployments(Tenant t) {
        TypedQuery<ExtensionDeployment> query = em
                .createQuery("select ed from ExtensionDeployment ed where ed.commonDatabase = :commonDatabase",
                        ExtensionDeployment.class)
                .setParameter("commonDatabase", t.getHostingUnit().getCommonDB());
        List<ExtensionDeployment> result = query.getResultList();
        return new ArrayList<ExtensionDeployment>(result);
    }

    /**
     * @param ed
     *            extension deployment
     * @param ps
     *            presentation server
     * @return extension installation of a presentation server from an extension deployment
     */
    public ExtensionInstallation getExtensionInstallation(ExtensionDeployment ed, PresentationServer ps) {
        TypedQuery<ExtensionInstallation> query = em
                .createQuery(
                        "select ei from ExtensionInstallation ei where ei.extensionDeployment = :extensionDeployment and ei.presentationServer = :presentationServer",
                        ExtensionInstallation.class)
                .setParameter("extensionDeployment", ed).setParameter("presentationServer", ps);

        List<ExtensionInstallation> result = query.getResultList();
        // Returns the first row if several match, or null when there is none.
        if (result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    public ExtensionInstallation getExtensionInstallation(ExtensionDeployment ed, String hostName) {
        TypedQuery<ExtensionInstallation> query = em
                .createQuery(
                        "select ei from ExtensionInstallation ei where ei.extensionDeployment = :extensionDeployment and ei.presentationServer.logicalMachine.hostname = :hostname",
                        ExtensionInstallation.class)
                .setParameter("extensionDeployment", ed).setParameter("hostname", hostName);

        // Only the first match is used. If the host has both a presentation server and a B1 web
        // server installation, the presentation server one wins.
        List<ExtensionInstallation> result = query.getResultList();
        if (result.size() > 0) {
            return result.get(0);
        }

        // Fallback: the same host name is looked up as a B1 web server. The method returns null
        // only when neither query finds a row.
        query = em.createQuery(
                "select ei from ExtensionInstallation ei where ei.extensionDeployment = :extensionDeployment and ei.b1WebServer.logicalMachine.hostname = :hostname",
                ExtensionInstallation.class);
        query.setParameter("extensionDeployment", ed).setParameter("hostname", hostName);
        result = query.getResultList();
        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Get presentation server or B1 web server installation status.<br>
     * This API will try the B1 web server if the presentation server doesn't have valid extension installation info.
     * 
     * @param extensionId
     *            ID of the extension
     * @param hostName
     *            host name of presentation server or B1 web server
     * @return extension installation
     */
    public ExtensionInstallation getExtensionInstallation(int extensionId, String hostName) {
        TypedQuery<ExtensionInstallation> query = em.createQuery(
                "select ei from ExtensionInstallation ei where ei.extensionDeployment.extension.id = :extensionId and ei.presentationServer.logicalMachine.hostname = :hostname",
                ExtensionInstallation.class);
        query.setParameter("extensionId", extensionId).setParameter("hostname", hostName);
        List<ExtensionInstallation> result = query.getResultList();
        if (result.size() > 0) {
            return result.get(0);
        }

        // Fallback to the B1 web server for this host, as in the deployment-based overload above.
        query = em.createQuery(
                "select ei from ExtensionInstallation ei where ei.extensionDeployment.extension.id = :extensionId and ei.b1WebServer.logicalMachine.hostname = :hostname",
                ExtensionInstallation.class);
        query.setParameter("extensionId", extensionId).setParameter("hostname", hostName);
        result = query.getResultList();
        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Get extension installation status of a B1 web server.
     * 
     * @param ed
     *            extension deployment
     * @param pws
     *            B1 web server
     * @return extension installation
     */
    public ExtensionInstallation getExtensionInstallation(ExtensionDeployment ed, B1WebServer pws) {
        TypedQuery<ExtensionInstallation> query = em
                .createQuery(
                        "select ei from ExtensionInstallation ei where ei.extensionDeployment = :extensionDeployment and ei.b1WebServer = :b1WebServer",
                        ExtensionInstallation.class)
                .setParameter("extensionDeployment", ed).setParameter("b1WebServer", pws);
        List<ExtensionInstallation> result = query.getResultList();
        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Get compatible built-in add-on and light add-on extensions with given B1 version.<br>
     * For add-on extension, all extensions of the given version will be returned without compatibility check.<br>
     * For light add-on extension, only the most current compatible extension will be returned.
     * 
     * @param version
     *            B1 version
     * @return list of built-in add-on and light add-on extensions
     */
    public List<Extension> getBuiltInAddOnsByVersion(String version) {
        // fetch built-in add-on and light add-on extensions
        TypedQuery<Extension> query = em.createQuery(
                "select e from Extension e where e.isBuiltIn = true and ((e.type = 'AddOn' and e.version = :version) or e.type = 'LightAddOn')",
                Extension.class);
        // The version parameter only restricts add-ons. Light add-ons of every version are fetched
        // and then filtered below.
        query.setParameter("version", version);

        List<Extension> result = query.getResultList();
        Map<String, Extension> addOnMap = new HashMap<>();
        List<Extension> addOnList = new ArrayList<>();

        for (Extension extension : result) {
            // Add-ons already matched the exact version in the query, so they are added without
            // any compatibility check and are never reduced to one per name.
            if (extension.getExtensionType() == ExtensionType.ADD_ON) {
                // add-on extension will not be filtered out
                addOnList.add(extension);
                continue;
            }

            // A light add-on is kept only when the given B1 version is compatible with its
            // validities. Per extension name only the highest version survives. If two have equal
            // versions, the one read first is kept, since the comparison is strict.
            if (VersionUtility.isCompatible(version, extension.getExtensionValidities())) {
                Extension other = addOnMap.get(extension.getName());
                if (other == null) {
                    addOnMap.put(extension.getName(), extension);
                    continue;
                }

                if (VersionUtility.compareVersion(extension.getVersion(), other.getVersion()) > 0) {
                    addOnMap.put(extension.getName(), extension);
                }
            }
        }

        // Add-ons come first in query order, followed by the chosen light add-ons in the map's
        // iteration order, which is not defined.
        addOnList.addAll(addOnMap.values());

        return addOnList;
    }
}
