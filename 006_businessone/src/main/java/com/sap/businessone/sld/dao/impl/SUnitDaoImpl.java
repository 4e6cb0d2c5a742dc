/*
 * Persists, merges, deletes and looks up service units through JPA, and branches on
 * SystemGlobalSetting.isOnPremise() at each write. In on-premise mode a write only detaches shared
 * components or child rows before calling the generic DAO. In the other mode, the unit is first
 * validated and checked for illegal purpose changes. After the write it grants or revokes
 * shared-folder access for its web servers, deploys built-in add-ons and re-points service layers
 * and mobile services at it. The class also acts as an authorization hook that blocks a reseller
 * group's access being removed while that reseller's tenants run on the unit. It offers finder
 * queries and a createDefault routine that builds a unit from a database server and its common
 * database.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityInvocationHandler;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.businesslogic.ExtensionDeploymentService;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1ServiceLayer;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.ImplementationRepository;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.MobileService;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.SharedFolder;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.WorkflowServer;
import com.sap.businessone.sld.model.XAppService;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;
import com.sap.businessone.sld.utils.VersionHelper;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for SUnit that also receives authorization events for it; every write goes
 * through the inherited entity manager em, and the injected DAOs below are used to merge or
 * persist related entities in the same flow.
 */
@Repository("SUnitDAO")
public class SUnitDaoImpl extends GenericDAOImpl<SUnit> implements IAuthorizationEvent<SUnit> {
    private static final Logger logger = LoggerFactory.getLogger(SUnitDaoImpl.class);

    /**
     * Collaborating DAOs used to re-point or detach components that reference the unit, to look up
     * defaults in createDefault, and to resolve the reseller in the unauthorize check.
     */
    @Autowired
    private PresentationServerDaoImpl presentationServerDao;
    @Autowired
    private B1WebServerDaoImpl b1WebServerDaoImpl;
    @Autowired
    private B1ServiceLayerDaoImpl b1ServiceLayerDaoImpl;
    @Autowired
    private MobileServiceDaoImpl mobileServiceDaoImpl;
    @Autowired
    private WorkflowServerDaoImpl wsDaoImpl;
    @Autowired
    private GrpDAOImpl grpDao;
    @Autowired
    private CompanyDBOperationHelper companyhelper;
    @Autowired
    private ExtensionDeploymentDaoImpl deploymentDao;
    @Autowired
    private ExtensionDeploymentService deploymentService;
    @Autowired
    private ExtensionDaoImpl extensionDao;
    @Autowired
    private ResellerDaoImpl resellerDao;
    @Autowired
    private B1ahServerDaoImpl b1aDAO;
    @Autowired
    private MailerServiceDaoImpl mailerDAO;
    @Autowired
    private LicenseServerDaoImpl licenseDAO;
    @Autowired
    private XAppServiceDAOImpl xappDAO;

    @Override
    public void persist(SUnit o) {
        // A creation date already set by the caller is kept; only a missing one is stamped with
        // the current time.
        if (null == o.getCreationDate())
            o.setCreationDate(new Date());
        if (SystemGlobalSetting.isOnPremise()) {
            // on premise
            unbindXApp(o);
            unbindB1A(o);
            super.persist(o);
            return;
        }

        // Validation runs before the save so an invalid unit throws an ODataServiceException and
        // nothing is written.
        this.validate(o, em);
        // The purpose-change and shared-folder checks apply only when the instance is already
        // managed, that is, when an existing unit is saved again; a brand-new unit has no old
        // purpose to compare and no tenants to sync.
        if (em.contains(o)) {
            checkPurposeValue(o);
            checkUpdateValue(o);
        }
        super.persist(o);
        // These follow-up steps need the saved unit: folder permissions for its web servers, one
        // deployment per built-in add-on of its version, and hosting links from its service layers
        // and mobile services back to it.
        setPermissionForWebServers(o);

        persistBuiltinAddons(o);
        bindingServiceLayer(o);
        bindingMobileService(o);
    }

    /**
     * Grants each web-server host's machine account access to the unit's shared folder, with all
     * grants sent in one changePermissions call.
     */
    private void setPermissionForWebServers(SUnit o) {
        SharedFolder folder = o.getSharedFolder();

        // A unit without a shared folder, or with an empty folder URI, gets no permission changes.
        if(folder == null || folder.getUri().isEmpty()){
            return;
        }

        FolderPermissionManager mgr = new FolderPermissionManager();
        List<B1WebServer> servers = o.getB1WebServers();

        if (CollectionUtils.isNotEmpty(servers)){
            List<PermissionItemPara> itemList = new ArrayList<>();
            String action = "setAccessPermission";
            for (B1WebServer s : servers) {
                LogicalMachine lm = s.getLogicalMachine();
                // Web servers without a logical machine have no host name, so they are skipped
                // rather than given a grant.
                if(lm != null) {
                    // machine account name of the web server host
                    String machineAsUser = s.getLogicalMachine().getHostname() + "$";
                    // The two numeric arguments are passed to PermissionItemPara as they stand;
                    // the revoke path below sends 0L for both.
                    PermissionItemPara item = new PermissionItemPara(folder.getUri(),
                            machineAsUser,
                            270467583L,
                            3L,
                            false, action);
                    itemList.add(item);
                }
            }
            // This can run with an empty list when every web server lacks a logical machine.
            mgr.changePermissions(itemList);
        }
    }

    /**
     * Each deployment is persisted on its own, and a failure is logged and swallowed, so one
     * add-on that fails to deploy neither stops the others nor fails the save of the unit.
     */
    private void persistBuiltinAddons(SUnit o) {
        List<ExtensionDeployment> deployments = createBuiltinAddOnDeployments(o);
        for (ExtensionDeployment deployment : deployments) {
            try {
                deploymentDao.persist(deployment);
            } catch (Exception e) {
                logger.error(LogUtils.getCurMethod() + "Failed to deploy sap builtin add-ons.", e);
            }
        }
    }

    /**
     * Builds one unsaved deployment for each built-in extension whose version matches the unit's
     * version, each bound to the unit's common database; no match gives an empty list and nothing
     * is deployed.
     */
    private List<ExtensionDeployment> createBuiltinAddOnDeployments(SUnit su) {
        CommonDB commonDatabase = su.getCommonDB();
        List<Extension> builtInAddOns = extensionDao.getBuiltInAddOnsByVersion(su.getVersion());

        List<ExtensionDeployment> deployments = new ArrayList<ExtensionDeployment>();
        for (Extension extension : builtInAddOns) {
            deployments.add(new ExtensionDeployment(extension, commonDatabase));
        }
        return deployments;
    }

    @Override
    public SUnit merge(SUnit o) {
        // The on-premise merge returns the argument o rather than the result of super.merge, so
        // callers get back the instance they passed in.
        if (SystemGlobalSetting.isOnPremise()) {
            // on premise
            unbindXApp(o);
            unbindB1A(o);
            super.merge(o);
            return o;
        }
        // The merge path checks the group, purpose and properties, but does not rerun the common
        // database, license server, version or uniqueness checks done by validate.
        if (o.getGrp() == null)
            throw new ODataServiceException(3024, new Object[]{o.getName()});
        this.checkPurposeValue(o);
        this.checkUpdateValue(o);
        this.validateProperties(o, em);
        SUnit returnObj = super.merge(o);
        // Permissions are granted again after every merge, so web servers added by the update also
        // get access to the shared folder.
        setPermissionForWebServers(o);
        return returnObj;
    }

    /**
     * Mirrors setPermissionForWebServers with the removeAccessPermission action and zero values;
     * it runs before the unit is deleted, while its shared folder and web-server list can still be
     * read.
     */
    private void removePermissionForWebServers(SUnit o) {
        SharedFolder folder = o.getSharedFolder();

        if(folder == null || folder.getUri().isEmpty()){
            return;
        }

        FolderPermissionManager mgr = new FolderPermissionManager();
        List<B1WebServer> servers = o.getB1WebServers();

        if (CollectionUtils.isNotEmpty(servers)){
            List<PermissionItemPara> itemList = new ArrayList<>();
            String action = "removeAccessPermission";
            for (B1WebServer s : servers) {
                LogicalMachine lm = s.getLogicalMachine();
                if(lm != null) {
                    String machineAsUser = s.getLogicalMachine().getHostname() + "$";
                    itemList.add(new PermissionItemPara(folder.getUri(),machineAsUser,0L,0L,false,action));
                }
            }
            mgr.changePermissions(itemList);
        }
    }

    @Override
    public void delete(SUnit o) {
        if (SystemGlobalSetting.isOnPremise()) {
            // on premise
            unbindServiceLayer(o);

            unbindMobileService(o);
            // delete tenant
            List<Tenant> tenants = o.getTenants();
            for (Tenant t : tenants)
                em.remove(t);
            super.delete(o);
            return;
        }
        // validateDelete throws when tenants remain, and otherwise clears every link other
        // entities hold to this unit, so super.delete does not leave dangling references.
        this.validateDelete(o);
        Grp sunitGroup = o.getGrp();
        // The group is cleared from its roles and unlinked, and the unlinked unit is merged before
        // deletion, so the unit no longer points at the group when grpDao deletes it at the end.
        if (null != sunitGroup) {
            sunitGroup.setRoles(null);
            o.setGrp(null);
            super.merge(o);
        }

        // Deployments on the unit's common database are removed before the unit itself is deleted.
        deploymentService.deleteByCommonDatabase(o.getCommonDB());
        removePermissionForWebServers(o);
        super.delete(o);
        grpDao.delete(sunitGroup);

    }

    /**
     * Points every service layer listed on the unit back at it as hosting unit and merges each
     * one; an empty list changes nothing.
     */
    private void bindingServiceLayer(SUnit o) {
        List<B1ServiceLayer> sls = o.getB1ServiceLayers();
        if (sls.size() > 0) {
            for (B1ServiceLayer sl : sls) {
                sl.setHostingUnit(o);
                this.b1ServiceLayerDaoImpl.merge(sl);
            }
        }
    }

    /**
     * Same re-pointing as bindingServiceLayer, applied to the unit's mobile services.
     */
    private void bindingMobileService(SUnit o) {
        List<MobileService> mbs = o.getMobileServices();
        if (mbs.size() > 0) {
            for (MobileService mb : mbs) {
                mb.setHostingUnit(o);
                this.mobileServiceDaoImpl.merge(mb);
            }
        }
    }

    private void checkUpdateValue(SUnit o) {
        this.syncShareFolderToCompanyDB(o);

    }

    /**
     * Checks run in a fixed order and the first failure throws: group present (3024), common
     * database present (3002) and Online (3007), license server present (525) and Online (1008),
     * unit version equal to the common database version (3004), then uniqueness and properties.
     */
    public void validate(SUnit su, EntityManager em) {
        if (su.getGrp() == null)
            throw new ODataServiceException(3024, new Object[]{su.getName()});
        CommonDB commondb = su.getCommonDB();
        if (commondb == null)
            throw new ODataServiceException(3002, new Object[]{su.getName()});
        // Status and version are compared with equals, so the match is exact and case-sensitive;
        // "online" or a different version string fails.
        if (!commondb.getStatus().equals("Online")) {
            throw new ODataServiceException(3007, new Object[]{commondb.getName()});
        }
        LicenseServer licenseServer = su.getLicenseServer();
        if (licenseServer == null)
            throw new ODataServiceException(525);
        if (!licenseServer.getStatus().equals("Online"))
            throw new ODataServiceException(1008);
        if (!su.getVersion().equals(commondb.getVersion())) {
            throw new ODataServiceException(3004);
        }
        // The common database must be unique to one unit; the integration component and mailer are
        // checked only when they are set.
        validateUnique(su, "commonDB", commondb.getId(), "Common database", commondb.getName(), em);
        if (su.getB1iServer() != null)
            validateUnique(su, "b1iServer", su.getB1iServer().getId(),
                "IntegrationComponent", su.getB1iServer().getName(), em);
        if (su.getMailerService() != null)
            validateUnique(su, "mailerService", su.getMailerService().getId(),
                "Mailer", su.getMailerService().getName(), em);
        validateProperties(su, em);
    }

    /**
     * Enforces the minimum version for Trial units and drops repository links that are not
     * allowed, changing su in place instead of throwing for the repositories.
     */
    private void validateProperties(SUnit su, EntityManager em) {
        if ("Trial".equals(su.getPurpose())) {
            // For example, a Trial unit that VersionHelper ranks below 882.070.07 is refused with
            // 3023; purposes other than "Trial" skip this check (the comparison is
            // case-sensitive).
            if (VersionHelper.compare(su.getVersion(), "882.070.07") < 0) {
                throw new ODataServiceException(3023);
            }
        }


        // repositories owned by a reseller are not assigned to the service unit
        if (su.getImplementationRepository() != null) {
            // The repository is reloaded by id so the owner check uses the stored row; an id that
            // matches no row also clears the link.
            ImplementationRepository ip = em.find(ImplementationRepository.class, su.getImplementationRepository().getId());
            if (ip == null) {
                su.setImplementationRepository(null);
            } else {
                if (ip.getReseller() != null) {
                    su.setImplementationRepository(null);
                }
            }
        }

        if (su.getCompanyTemplateRepository() != null) {
            // Same rule for the company template repository: missing or reseller-owned means the
            // unit keeps no link to it.
            CompanyTemplateRepository ip = em.find(CompanyTemplateRepository.class, su.getCompanyTemplateRepository().getId());
            if (ip == null) {
                su.setCompanyTemplateRepository(null);
            } else {
                if (ip.getReseller() != null) {
                    su.setCompanyTemplateRepository(null);
                }
            }
        }

    }

    /**
     * Throws 3114 when another unit (different id) already references the same component id in
     * colName; a match on the unit itself is ignored, so re-validating an existing unit passes.
     * colName is joined into the JPQL text and is a fixed literal in each call here.
     */
    private void validateUnique(SUnit su, String colName, Integer cid, String name, String value, EntityManager em) {
        List<SUnit> sunits = em.createQuery("select s from SUnit s where s." + colName + ".id=:cid", SUnit.class).setParameter("cid", cid).getResultList();
        if (CollectionUtils.isNotEmpty(sunits)) {
            for (SUnit sunit : sunits) {
                if (sunit.getId().intValue() != su.getId().intValue()) {
                    throw new ODataServiceException(3114, new Object[]{name, value, sunit.getName()});
                }
            }
        }
    }

    /**
     * Despite its name, this method also changes data: after the tenant check passes it detaches
     * every presentation server, web server, service layer, mobile service, workflow server and
     * referencing unit from su.
     */
    public void validateDelete(SUnit su) {

        List<Tenant> tenants = su.getTenants();

        // Any tenant still on the unit blocks deletion with 3015 before any link is cleared.
        if (null != tenants && tenants.size() > 0) {
            throw new ODataServiceException(3015, new Object[]{su.getName()});
        }

        // other references
        List<PresentationServer> resultList = em.createQuery("select t from PresentationServer t where t.hostingUnit =:hostingUnit", PresentationServer.class).setParameter("hostingUnit", su).getResultList();

        if (CollectionUtils.isNotEmpty(resultList)) {
            for (PresentationServer server : resultList) {
                // The presentation server and web server loops wrap each entity in a proxy before
                // clearing its hosting unit, then merge the proxy instead of the plain entity.
                PresentationServer proxyed = (PresentationServer) new EntityInvocationHandler(server).getProxyEntity();
                server.setHostingUnit(null);
                this.presentationServerDao.merge(proxyed);
            }
        }

        List<B1WebServer> basList = em.createQuery("select t from B1WebServer t where t.hostingUnit =:hostingUnit", B1WebServer.class).setParameter("hostingUnit", su).getResultList();

        if (CollectionUtils.isNotEmpty(basList)) {
            for (B1WebServer server : basList) {
                B1WebServer proxyed = (B1WebServer) new EntityInvocationHandler(server).getProxyEntity();
                server.setHostingUnit(null);
                this.b1WebServerDaoImpl.merge(proxyed);
            }
        }

        List<B1ServiceLayer> slsList = em.createQuery("select t from B1ServiceLayer t where t.hostingUnit =:hostingUnit", B1ServiceLayer.class).setParameter("hostingUnit", su).getResultList();
        if (CollectionUtils.isNotEmpty(slsList)) {
            for (B1ServiceLayer sls : slsList) {
                sls.setHostingUnit(null);
                this.b1ServiceLayerDaoImpl.merge(sls);
            }
        }

        List<MobileService> mbsList = em.createQuery("select t from MobileService t where t.hostingUnit =:hostingUnit", MobileService.class).setParameter("hostingUnit", su).getResultList();
        if (CollectionUtils.isNotEmpty(mbsList)) {
            for (MobileService mb : mbsList) {
                mb.setHostingUnit(null);
                this.mobileServiceDaoImpl.merge(mb);
            }
        }

        List<WorkflowServer> wsList = em.createQuery("select t from WorkflowServer t where t.hostingUnit =:hostingUnit", WorkflowServer.class).setParameter("hostingUnit", su).getResultList();
        if (CollectionUtils.isNotEmpty(wsList)) {
            for (WorkflowServer ws : wsList) {
                ws.setHostingUnit(null);
                this.wsDaoImpl.merge(ws);
            }
        }

        // Other units that use this one as reference unit keep existing; only their reference is
        // cleared.
        List<SUnit> suList = em.createQuery("select t from SUnit t where t.referenceSU = :hostingUnit", SUnit.class).setParameter("hostingUnit", su).getResultList();
        if (CollectionUtils.isNotEmpty(suList)) {
            for (SUnit sunit : suList) {
                sunit.setReferenceSU(null);
                super.merge(sunit);
            }
        }
    }

    /**
     * For each tenant, pushes the full path of its shared folder, resolved through
     * SBOSharedFolderUtil, into that tenant's company database; no tenants means no calls.
     */
    private void syncShareFolderToCompanyDB(SUnit o) {
        List<Tenant> tenants = o.getTenants();
        if (CollectionUtils.isNotEmpty(tenants)) {
            for (Tenant t : tenants) {
                this.companyhelper.syncSBOSharedFolderTo(t.getCompanyDB(), SBOSharedFolderUtil.getFullPath(em, t.getB1SharedFolder()));
            }
        }
    }

    /**
     * The arguments are ignored; every unit is returned.
     */
    public List<SUnit> findAll(Object... objects) {
        return em.createQuery("select s from SUnit s", SUnit.class).getResultList();
    }

    /**
     * Returns the first unit with that exact name, or null when none matches.
     */
    public SUnit getByName(String name) {
        List<SUnit> list = em.createQuery("select s from SUnit s where s.name = :name", SUnit.class).setParameter("name", name).getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Only proxied instances carry the old state, so a plain SUnit skips these checks. Trial and
     * Staging are locked in both directions, compared case-insensitively: for example, old
     * "Production" and new "trial" throws 3040 with "Production", while old "Staging" and new
     * "Production" throws 3041 with "Production".
     */
    private void checkPurposeValue(SUnit o) {
        if (o instanceof EntityProxy) {
            EntityProxy<SUnit> proxyEntity = (EntityProxy<SUnit>) o;
            final SUnit old = proxyEntity.getOldEntity();
            if ("Trial".equalsIgnoreCase(old.getPurpose())) {
                if (!"Trial".equalsIgnoreCase(o.getPurpose())) {
                    throw new ODataServiceException(3039, new Object[]{o.getPurpose()});
                }
            }
            if (!"Trial".equalsIgnoreCase(old.getPurpose())) {
                if ("Trial".equalsIgnoreCase(o.getPurpose())) {
                    throw new ODataServiceException(3040, new Object[]{old.getPurpose()});
                }
            }
            if ("Staging".equalsIgnoreCase(old.getPurpose())) {
                if (!"Staging".equalsIgnoreCase(o.getPurpose())) {
                    throw new ODataServiceException(3041, new Object[]{o.getPurpose()});
                }
            }
            if (!"Staging".equalsIgnoreCase(old.getPurpose())) {
                if ("Staging".equalsIgnoreCase(o.getPurpose())) {
                    throw new ODataServiceException(3042, new Object[]{old.getPurpose()});
                }
            }
        }
    }

    @Override
    public void beforeAuthorize(SUnit instance, Integer targetGroupId, String params) {

    }

    @Override
    public void afterAuthorize(SUnit instance, Integer targetGroupId, String params) {

    }

    /**
     * Builds a UserGroup holding only the target id so the reseller can be found by group; a group
     * that belongs to no reseller can always be unauthorized.
     */
    @Override
    public void beforeUnauthorize(SUnit instance, Integer targetGroupId) {
        UserGroup grp = new UserGroup();
        grp.setId(targetGroupId);
        Reseller reseller = this.resellerDao.findByGrp(grp);
        if (null == reseller)
            return;

        // refuse if any tenant of the reseller's customers is hosted on this service unit
        List<Customer> customers = em.createQuery("select c from Customer c where c.reseller.id=:id", Customer.class).setParameter("id", reseller.getId()).getResultList();
        if (CollectionUtils.isNotEmpty(customers)) {
            for (Customer customer : customers) {
                boolean isUsed = false;
                List<Tenant> tenants = em.createQuery("select t from Tenant t where t.customer.id=:customerId", Tenant.class).setParameter("customerId", customer.getId()).getResultList();
                if (CollectionUtils.isNotEmpty(tenants)) {
                    for (Tenant tenant : tenants) {
                        if (tenant.getHostingUnit().getId().intValue() == instance.getId().intValue()) {
                            isUsed = true;
                            break;
                        }
                    }
                }
                if (isUsed) {
                    throw new ODataServiceException(10014);
                }
            }
        }
    }

    @Override
    public void afterUnauthorize(SUnit instance, Integer targetGroupId) {

    }

    /**
     * Uses only the first common database of the instance; an instance with an empty list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public SUnit getByDBInstance(DBServerInstance dbinstance) {
        return this.getServiceUnitByCommonDB(dbinstance.getCommonDBs().get(0).getId());
    }

    /**
     * Returns the first unit bound to that common database, or null; uniqueness of that link is
     * enforced by validate.
     */
    public SUnit getServiceUnitByCommonDB(int commonDBId) {
        List<SUnit> resultList = this.getEntityManager().createQuery("select s from SUnit s where s.commonDB.id = :commonDBId", SUnit.class).
                setParameter("commonDBId", commonDBId).getResultList();
        if (CollectionUtils.isNotEmpty(resultList))
            return resultList.get(0);
        return null;
    }

    /**
     * Returns null, not an empty list, when no unit uses the XApp service, so callers must check
     * for null.
     */
    public List<SUnit> getByXAPPID(final Integer componentID) {

        List<SUnit> list = em.createQuery("select s from SUnit s where s.xappService.id =:id", SUnit.class).setParameter("id", componentID).getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list;

    }

    /**
     * Same null-on-empty contract as getByXAPPID, keyed on the B1ah server.
     */
    public List<SUnit> getByB1AHID(final Integer componentID) {

        List<SUnit> list = em.createQuery("select s from SUnit s where s.b1ahServer.id =:id", SUnit.class).setParameter("id", componentID).getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list;

    }

    /**
     * Returns the first unit using the given installation package repository, or null.
     */
    public SUnit getServiceUnitBySW(B1InstallationPackageRepository sw) {
        List<SUnit> resultList = this.em.createQuery("select s from SUnit s where s.installationPackageRepository = :installationPackageRepository", SUnit.class)
                .setParameter("installationPackageRepository", sw).getResultList();
        if (CollectionUtils.isNotEmpty(resultList))
            return resultList.get(0);
        return null;
    }

    // for on premise
    private void unbindXApp(SUnit sunit) {
        XAppService xapp = sunit.getXappService();
        if (xapp == null) {
            return;
        }

        List<SUnit> others = em.createQuery("SELECT s FROM SUnit s WHERE s.id<>:id and s.xappService.id=:xappid", SUnit.class)
            .setParameter("id", sunit.getId())
            .setParameter("xappid", xapp.getId())
            .getResultList();
        for (SUnit s : others) {
            s.setXappService(null);
            em.persist(s);
        }
    }

    /**
     * Same one-owner rule as unbindXApp, applied to the B1ah server.
     */
    private void unbindB1A(SUnit sunit) {
        B1ahServer b1a = sunit.getB1ahServer();
        if (b1a == null) {
            return;
        }
        List<SUnit> others = em.createQuery("SELECT s FROM SUnit s WHERE s.id<>:id and s.b1ahServer.id=:b1aid", SUnit.class)
            .setParameter("id", sunit.getId())
            .setParameter("b1aid", b1a.getId())
            .getResultList();
        for (SUnit s : others) {
            s.setB1ahServer(null);
            em.persist(s);
        }
    }

    /**
     * A unit without an id has never been stored, so no service layer can reference it and the
     * query is skipped.
     */
    private void unbindServiceLayer(SUnit sunit) {
        if (sunit == null || sunit.getId() == null) {
            return;
        }

        List<B1ServiceLayer> serviceLayers = em.createQuery("SELECT s FROM B1ServiceLayer s WHERE s.hostingUnit.id =:hostId", B1ServiceLayer.class)
        .setParameter("hostId", sunit.getId())
        .getResultList();
        
        for (B1ServiceLayer service : serviceLayers) {
            service.setHostingUnit(null);
            em.merge(service);
        }
    }

    /**
     * Same guard and detach loop as unbindServiceLayer, for mobile services.
     */
    private void unbindMobileService(SUnit sunit) {
        if (sunit == null || sunit.getId() == null) {
            return;
        }

        List<MobileService> mobileServices = em.createQuery("SELECT s FROM MobileService s WHERE s.hostingUnit.id =:hostId", MobileService.class)
        .setParameter("hostId", sunit.getId())
        .getResultList();
        
        for (MobileService service : mobileServices) {
            service.setHostingUnit(null);
            em.merge(service);
        }
    }

    /**
     * Turns a null or empty list into null and otherwise returns the first element, so
     * createDefault leaves a link empty when no candidate exists.
     */
    private static <T> T getFirstOrNull(final List<T> list) {
        return Optional.ofNullable(list).orElse(Collections.emptyList()).stream().findFirst().orElse(null);
    }

    /**
     * Does nothing when either argument is null or a unit already uses the common database, so
     * repeated calls create at most one unit per common database.
     */
    public final void createDefault(final DBServerInstance dbServer, final CommonDB commondb) {
        if (null == dbServer || null == commondb) {
            return;
        }
        final SUnit existing = getServiceUnitByCommonDB(commondb.getId());
        if (null != existing) {
            return;
        }

        LogicalMachine logicalMachine = dbServer.getLogicalMachine();

        final SUnit unit = new SUnit();
        // The id is taken from IdGenerator before saving, so the unit goes to persist with an id
        // already set.
        unit.setId(IdGenerator.getIdGenerator().getNextId(SUnit.class));
        unit.setCreationDate(new Date());
        unit.setName(dbServer.getName());
        unit.setCommonDB(commondb);
        unit.setVersion(commondb.getVersion());
        // The license server and mailer are the first ones found anywhere, while the B1ah server
        // and XApp service are the first found on the database server's own logical machine.
        unit.setLicenseServer(getFirstOrNull(licenseDAO.getAllLicenseServer()));
        unit.setB1ahServer(getFirstOrNull(b1aDAO.getByMachine(logicalMachine)));
        unit.setMailerService(getFirstOrNull(mailerDAO.getAll()));
        unit.setXappService(getFirstOrNull(xappDAO.getByMachine(logicalMachine)));

        // Goes through this class's persist, so the on-premise or validating path is chosen by the
        // current deployment mode.
        persist(unit);
    }
}
