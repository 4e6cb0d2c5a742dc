/*
 * Repository for shared user-storage folders that validates their network path and keeps folder
 * contents and file-system permissions in step with the entity. Merge and persist both trim and
 * check the main URI first. A new storage then has its second URI checked and becomes the storage
 * of every reseller and of each customer without another storage. An existing storage whose URI
 * changed has its old folder copied to the new location before permissions are rebuilt. Permission
 * entries for the root folder, per-user subfolders and web-server machine accounts are gathered in
 * a list and handed to FolderPermissionManager in one call.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.function.UrlValidateService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.utils.IgnoreAuthorityValidator;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("UsersStorageDAO")
public class UsersStorageDaoImpl extends GenericDAOImpl<UsersStorage> {
    private static final Logger logger = LoggerFactory.getLogger(UsersStorageDaoImpl.class);
    @Autowired
    private UrlValidateService urlvalidateservice;

    @Autowired
    private MessageService msgService;

    @Autowired
    private UserManager userMgr;

    @Override
    public UsersStorage merge(UsersStorage o) {
        // The path check runs first, so the URI compared with the old one is the value already
        // rewritten by checkURIUnique.
        checkNetworkPath(o);
        checkUpdateURI(o);
        return super.merge(o);
    }

    @Override
    public void persist(UsersStorage o) {
        checkNetworkPath(o);
        // em.contains separates an already managed entity, handled as an update, from a new one. A
        // new entity is written through em.persist inside setFolderPermission rather than through
        // super.persist.
        if (em.contains(o)) {
            checkUpdateURI(o);
        } else {
            checkURI(o);
            setFolderPermission(o);
        }
    }

    /**
     * Trims the URI, validates its form, checks that the folder is reachable with the stored
     * credentials, then stores whatever checkURIUnique returns. The saved URI can therefore differ
     * from the input.
     */
    private void checkNetworkPath(UsersStorage usersStorage) {
        String uri = usersStorage.getUri().trim();
        urlvalidateservice.checkURI(uri);
        urlvalidateservice.checkFileExist(uri, usersStorage.getUserName(), usersStorage.getUserPassword());
        uri = urlvalidateservice.checkURIUnique(usersStorage, uri, usersStorage.getId());
        usersStorage.setUri(uri);
    }

    /**
     * Trims the second URI and writes it back. A blank value skips every check. A non-blank value
     * fails with code 538 if it does not parse, if it carries a query or fragment, or if it is
     * rejected by UrlValidator.
     */
    private void checkURI(UsersStorage usersStorage) {
        String uriStr = usersStorage.getUri2().trim();
        usersStorage.setUri2(uriStr);
        if (StringUtils.isNotBlank(uriStr)) {
            try {
                URI uri = new URI(uriStr);
                if (StringUtils.isNotBlank(uri.getQuery()) || StringUtils.isNotBlank(uri.getFragment())) {
                    throw new ODataServiceException(538);
                }
            } catch (URISyntaxException e) {
                throw new ODataServiceException(538, e);
            }
            // The option value 5 combines the UrlValidator flags ALLOW_ALL_SCHEMES (1) and
            // NO_FRAGMENTS (4).
            UrlValidator validator = new UrlValidator(new IgnoreAuthorityValidator(), 5);
            if (!validator.isValid(uriStr)) {
                throw new ODataServiceException(538);
            }
        }
    }

    private void checkUpdateURI(UsersStorage o) {
        // Only proxies carry the old entity, so a plain entity skips the change check. The
        // comparison ignores case, so going from "\\Srv\Share" to "\\srv\share" does not move the
        // folder.
        if (o instanceof EntityProxy) {
            EntityProxy<UsersStorage> proxyEntity = (EntityProxy<UsersStorage>) o;
            UsersStorage old = proxyEntity.getOldEntity();

            if (!old.getUri().equalsIgnoreCase(o.getUri())) {
                afterUpdateURI(o, old.getUri());
            }
        }
    }

    /**
     * Copies the old folder into the new URI with the same credentials, then deletes the old
     * folder. A copy error stops the update; otherwise permissions are reapplied on the new path.
     */
    private void afterUpdateURI(UsersStorage o, String oldFolder) {
        checkURI(o);
        SharedFolderDestination srcFolder = new SharedFolderDestination();
        srcFolder.setURI(oldFolder);
        srcFolder.setLoginUserName(o.getUserName());
        srcFolder.setLoginUserPassword(o.getUserPassword());

        SharedFolderDestination destFolder = new SharedFolderDestination();
        destFolder.setURI(o.getUri());
        destFolder.setLoginUserName(o.getUserName());
        destFolder.setLoginUserPassword(o.getUserPassword());

        // Source and destination use the same login, the one stored on the updated entity.
        SharedFolderHandler destHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(destFolder);
        SharedFolderHandler srcHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(srcFolder);
        try {

            destHandler.open();
            srcHandler.open();
            // If the old folder is missing, nothing is copied, but permissions are still set
            // afterwards. A failed delete of the old folder only raises warning 8209, and the
            // update goes on.
            if (srcHandler.exists()) {
                if (!destHandler.exists())
                    destHandler.mkdirs();
                destHandler.copyDirectory(srcFolder);
                if (!srcHandler.deleteFile())
                    msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(8209).getLocalizedMessage());
            }

        } catch (IOException e) {
            logger.error("Error when copy directory from " + oldFolder + " to " + o.getUri(), e.getStackTrace());
            msgService.warn(MessageCategory.APPLICATION, e.getMessage());
            // I/O errors and all other exceptions are handled the same way. Each is logged, sent
            // as a warning message and rethrown as IllegalStateException, so setFolderPermission
            // is not reached and the update stops.
            throw new IllegalStateException(e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Error when copy directory from " + oldFolder + " to " + o.getUri(), e.getStackTrace());
            msgService.warn(MessageCategory.APPLICATION, e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // Both handlers are closed whether the copy succeeded or failed.
            destHandler.close();
            srcHandler.close();
            srcFolder = null;
            destFolder = null;
            destHandler = null;
            srcHandler = null;
        }
        setFolderPermission(o);

    }

    /**
     * Persists the storage first, then assigns it to every reseller and to customers without
     * another storage. All permission entries are collected and applied in one batch at the end.
     */
    private void setFolderPermission(UsersStorage o) {
        // The storage is made managed before resellers and customers are pointed at it.
        em.persist(o);
        List<Reseller> resellers = em.createQuery("select c from Reseller c", Reseller.class).getResultList();

        // A proxy is unwrapped so that the relations reference the underlying entity, not the
        // wrapper.
        if (o instanceof EntityProxy<?>) {
            o = (UsersStorage) ((EntityProxy<?>) o).getEntity();
        }
        if (CollectionUtils.isNotEmpty(resellers)) {
            for (Reseller reseller : resellers) {
                reseller.setUsersStorage(o);
            }
        }
        List<Customer> customers = em.createQuery("select c from Customer c", Customer.class).getResultList();

        String tmpPath = o.getUri();
        if(!tmpPath.endsWith("\\"))
        	tmpPath += "\\";

        List<PermissionItemPara> permissionItemList = new ArrayList<PermissionItemPara>();
        String action = "setAccessPermission";

        FolderPermissionManager mgr = new FolderPermissionManager();

        try {
            // The root entry grants "Users" on the root path. If building it throws, the error is
            // logged and the remaining entries are still applied.
            PermissionItemPara parent = new PermissionItemPara(tmpPath, "Users", 270467583, 0, true, action);
            permissionItemList.add(parent);
        } catch (Exception ex) {
            logger.error(LogUtils.getCurMethod() + "error setting permission. Path: "
                    + tmpPath + "; UserStorage: " + (o == null ? "" : o.getUri() + "::"), ex);
        }
        if (CollectionUtils.isNotEmpty(customers)) {
        	
        for (Customer customer : customers) {
        	
            // Customers that already have another storage are skipped entirely, so their users get no
            // entries in this pass.
            if (customer.getUsersStorage() != null
                    && !Objects.equals(customer.getUsersStorage().getId(), o.getId()))
                continue;
            // Only customers with no storage, or with this same storage, reach this point and are
            // assigned it.
            customer.setUsersStorage(o);
            Grp grp = customer.getGrp();
            List<User> users = grp.getUsers();
            SharedFolderDestination folder = new SharedFolderDestination();
            String path = tmpPath;
            folder.setURI(path);
            folder.setLoginUserName(o.getUserName());
            folder.setLoginUserPassword(o.getUserPassword());
            // Each customer opens its own handler on the same root path. An open failure is only
            // logged, and a missing root is created with mkdirs.
            SharedFolderHandler folderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folder);
            
            try {
                folderHandler.open();
                if (!folderHandler.exists()) {
                    folderHandler.mkdirs();
                }
            } catch (IOException e) {
                logger.error(LogUtils.getCurMethod() + "error when open filehandler", e);
            }
            // For each group user that has a binding to a non-deleted user, the first binding's OS
            // user names that user's subfolder and grantee.
            for (User u : users) {
                OSUserBinding osUserBinding = null;
                String querySql = "select o from OSUserBinding o left join FETCH o.user where o.user.id = :id and o.user.deleted=false";
                TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("id", u.getId());
                List<OSUserBinding> resultList = query.getResultList();
                if (CollectionUtils.isNotEmpty(resultList)) {
                    osUserBinding = resultList.get(0);
                    String realPath = folderHandler.getReachablePathBySLDOS() + osUserBinding.getOsUser();
                    String permissionPath = path + osUserBinding.getOsUser();
                    try {
                    	// The folder is created through java.io.File at the path reachable from
                    	// this host. The permission entry, by contrast, uses the storage's own URI
                    	// path.
                    	File realPathFile = new File(realPath);
                		if(!realPathFile.exists()) {
                			realPathFile.mkdirs();
                		}
                        PermissionItemPara child = new PermissionItemPara(permissionPath, osUserBinding.getOsUser(),
                                270467583, 3, false, action);
                        permissionItemList.add(child);
                    } catch (Exception ex) {
                        logger.error(LogUtils.getCurMethod() + "error setting permission. Path: "
                                + realPath + "; OsUser: " + (osUserBinding == null ? "" : osUserBinding.getOsUser() + "::"), ex);
                    }
                }
            }

            // Closed once per customer, after all of that group's users have been handled.
            folderHandler.close();
        }
        }

        // This second pass covers every user that userMgr reports as an operator or reseller,
        // whatever their customer. A user reached in both passes is added to the list twice.
        List<User> users = em.createQuery("select u from User u", User.class).getResultList();
        if (CollectionUtils.isNotEmpty(users)) {
            SharedFolderDestination folder = new SharedFolderDestination();
            String path = tmpPath;
            folder.setURI(path);
            folder.setLoginUserName(o.getUserName());
            folder.setLoginUserPassword(o.getUserPassword());
            SharedFolderHandler folderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folder);
            try {
                folderHandler.open();
            } catch (IOException e) {
                logger.error(LogUtils.getCurMethod() + "error when open filehandler", e);
            }
            // Here exists and mkdirs sit outside the try, so they run even after a failed open.
            if (!folderHandler.exists()) {
                folderHandler.mkdirs();
            }
            for (User u : users) {
                if (!(userMgr.isOperator(u.getId(), em) || userMgr.isReseller(u.getId(), em)))
                    continue;
                OSUserBinding osUserBinding = null;
                String querySql = "select o from OSUserBinding o left join FETCH o.user where o.user.id = :id and o.user.deleted=false";
                TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("id", u.getId());
                List<OSUserBinding> resultList = query.getResultList();
                if (CollectionUtils.isNotEmpty(resultList)) {
                    osUserBinding = resultList.get(0);
                    String realPath = folderHandler.getReachablePathBySLDOS() + osUserBinding.getOsUser();
                    String permissionPath = path + osUserBinding.getOsUser();

                    try {
                    	File realPathFile = new File(realPath);
                		if(!realPathFile.exists()) {
                			realPathFile.mkdirs();
                		}
                        PermissionItemPara child = new PermissionItemPara(permissionPath, osUserBinding.getOsUser(),
                                270467583, 3, false, action);
                        permissionItemList.add(child);
                    } catch (Exception ex) {
                        logger.error(LogUtils.getCurMethod() + "error setting permission. Path: "
                                + realPath + "; OsUser: " + (osUserBinding == null ? "" : osUserBinding.getOsUser() + "::"), ex);
                    }
                }
            }

            folderHandler.close();
        }

        // Every web server with a logical machine gets a root-path entry for its host name plus
        // "$". For example, host "b1web" becomes "b1web$". Servers without a machine are skipped.
        List<B1WebServer> servers = em.createQuery("select s from B1WebServer s", B1WebServer.class).getResultList();
        if (CollectionUtils.isNotEmpty(servers)) {
        	for (B1WebServer s : servers) {
        		LogicalMachine lm = s.getLogicalMachine();
        		if(lm == null) {
        			continue;
        		}
        		String machineAsUser = s.getLogicalMachine().getHostname() + "$";
                try {
                    PermissionItemPara child = new PermissionItemPara(tmpPath, machineAsUser, 270467583, 3, false, action);
                    permissionItemList.add(child);
                } catch (Exception ex) {
                    logger.error(LogUtils.getCurMethod() + "error setting permission. Path: "
                            + tmpPath + "; machineAsUser: " + machineAsUser + "::", ex);
                }
                
        	}
        }
        // All gathered entries are applied in one call. This happens even when only the root entry
        // was added.
        mgr.changePermissions(permissionItemList);
    }

}
