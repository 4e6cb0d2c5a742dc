/*
 * Manager used for servers newer than the version threshold. It takes over the connection state of
 * an existing default manager. Both assignLicenseModule overloads ping the server and load the
 * module catalogue for the installation, keyed by module key type. They then build an edited
 * module list for each affected user and send every edited user to the server in one XML payload
 * through setAllUsersLicenseInfo. The boolean overload replaces each user's assignments for the
 * installation, while the OP_TYPE overload adds or removes single modules. A push failure is
 * wrapped in LicenseManagerException code 1032 with the host.
 */
package com.sap.businessone.license.manager.impl;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.sld.changelog.DefaultChangeLogPersistence;
import com.sap.businessone.sld.model.LicenseAssignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImplPL08 extends LicenseManagerImplDefault {

    private static Logger logger = LoggerFactory.getLogger(LicenseManagerImplPL08.class);

    /**
     * Copies the protected fields of an already built default manager, so that manager's service
     * must be ready before this constructor runs.
     */
    public LicenseManagerImplPL08(LicenseManagerImplDefault d) {
        this.adapter = d.adapter;
        this.host = d.host;
        this.port = d.port;
        this.isConnected = d.isConnected;
        this.licenseServer = d.licenseServer;
        this.service = d.service;
    }

    @Override
    public boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber, boolean logLicenseAssigments)
            throws LicenseManagerException {
        if (logger.isDebugEnabled())
            logger.debug("Update module assignment to License server");
        // An empty list returns false before any server call is made.
        if (assignments.size() == 0)
            return false;
        // Exceptions from ping propagate before any server data is read.
        ping();
        boolean result = true;
        List<AllModuleList.Modules> allModules = service.getFutureExpired(Integer.MAX_VALUE, installationNumber);
        if (logger.isDebugEnabled())
            logger.debug("Got license modules for this file: " + allModules.size());
        List<UserList.User> users = service.getAllUsersLicenseInfo();
        if (logger.isDebugEnabled())
            logger.debug("Got all users assignments from this license server: " + users.size());
        // Users are indexed by name. If the server reports two users with the same name, the later
        // one wins.
        Map<String, UserList.User> userMaps = new HashMap<>();
        for (UserList.User u : users)
            userMaps.put(u.getUserName(), u);
        Map<String, ModuleList.Module> moduleMaps = new HashMap<>();
        for (AllModuleList.Modules m : allModules)
            moduleMaps.put(m.getModule().getKeyType(), m.getModule());
        // processedUsers only ever holds users that already exist on the server.
        // processedUserModules catches duplicates case-insensitively: "INST+PRO+Ann" and
        // "inst+pro+ann" both become the key "inst+pro+ann", so the second one is skipped.
        Map<String, UserList.User> processedUsers = new HashMap<>();
        Map<String, Integer> processedUserModules = new HashMap<>();
        for (LicenseAssignment assignment : assignments) {
            if (LicenseFileInfo.isFakeModule(assignment.getModuleType()))
                continue;
            String userModuleKey = installationNumber + "+" + assignment.getModuleType() + "+" + assignment.getB1UserName();
            if (null != processedUserModules.get(userModuleKey.toLowerCase())) {
                logger.warn("The module " + assignment.getModuleType() + " for user " + assignment.getB1UserName()
                        + " assigned more than once, will be skiped");
                continue;
            }
            processedUserModules.put(userModuleKey.toLowerCase(), 1);
            UserList.User user = processedUsers.get(assignment.getB1UserName());
            // On the first assignment for a user, that user's modules from this installation are
            // dropped and modules from other installations are kept. For example, a user holding
            // modules from installations A and B, updated for A, keeps only B's modules before the
            // incoming A modules are added. Later assignments for the same user add to this
            // cleared list.
            if (null == user) {
                user = userMaps.get(assignment.getB1UserName());
                // Assignments for users unknown to the server are silently left out of the push.
                if (user != null) {
                    List<ModuleList.Module> existedModules = user.getModules().getModules();
                    if (existedModules.size() > 0) {
                        // remove all assignments for the incoming license file
                        user.setModules(new ModuleList());
                        for (ModuleList.Module m : existedModules)
                            if (!m.getInstallNo().equals(installationNumber)) {
                                if (logger.isDebugEnabled())
                                    logger.debug("Found modules of other license file " + m.getInstallNo() + "|" + m.getKeyType());
                                user.getModules().getModules().add(m);
                            }
                    }
                    processedUsers.put(assignment.getB1UserName(), user);
                }
            }
            // An empty module type adds nothing. Because the user's modules for this installation
            // were already cleared, pushing that user removes all their assignments for the
            // installation.
            if (!assignment.getModuleType().equalsIgnoreCase("")) {
                user = processedUsers.get(assignment.getB1UserName());
                if (user != null) {
                    user.getModules().getModules().add(moduleMaps.get(assignment.getModuleType()));
                    if (logger.isDebugEnabled())
                        logger.debug("Module will be assigned: " + assignment.getB1UserName() + "|" + assignment.getModuleType());
                }
                if (logger.isDebugEnabled())
                    logger.debug("No license module for user code as " + assignment.getB1UserName());
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("Remove all license assignments for user " + assignment.getB1UserName());
            }
        }
        try {
            List<UserList.User> uList = new ArrayList<>();
            for (Map.Entry<String, UserList.User> entry : processedUsers.entrySet())
                uList.add(entry.getValue());
            UserList ul = new UserList();
            ul.setUser(uList);
            String strxml = ul.toString();
            // Nothing is sent when no known user was touched. Any exception while building or
            // sending the payload becomes error 1032.
            if (uList.size() > 0)
                service.setAllUsersLicenseInfo(null, strxml);
        } catch (Exception e) {
            logger.error("::LicenseManagerImplPL08::assignLicenseModule::installationNumber:{}::", installationNumber, e);
            throw new LicenseManagerException(1032,
                    "Failed to push license assignments to license server ", new Object[]{host});
        }
        // Consecutive entries for the same user are merged into one change-log entry whose module
        // types are joined with commas. For example, [u1:A, u1:B, u2:C] logs u1 as "A,B" and u2 as
        // "C". The merge runs setModuleType on the caller's own list elements, and non-adjacent
        // entries for one user are logged separately. The entry id is the hash of the user name.
        if (logLicenseAssigments) {
            DefaultChangeLogPersistence cl = new DefaultChangeLogPersistence();
            LicenseAssignment licenseAssigment = assignments.get(0);
            for (LicenseAssignment las : assignments) {
                if (licenseAssigment.getB1UserName().equals(las.getB1UserName())) {
                    if (!licenseAssigment.getModuleType().equals(las.getModuleType()))
                        licenseAssigment.setModuleType(licenseAssigment.getModuleType() + "," + las.getModuleType());
                } else {
                    licenseAssigment.setId(licenseAssigment.getB1UserName().hashCode());
                    cl.onPersist(licenseAssigment);
                    licenseAssigment = las;
                }
            }
            licenseAssigment.setId(licenseAssigment.getB1UserName().hashCode());
            cl.onPersist(licenseAssigment);
        }
        // Reaching this point means any push succeeded, and the result is true.
        return result;
    }

    @Override
    public boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber, Enums.OP_TYPE type)
            throws LicenseManagerException {
        if (assignments.size() == 0)
            return false;
        ping();
        List<AllModuleList.Modules> allModules = service.getFutureExpired(Integer.MAX_VALUE, installationNumber);
        if (logger.isDebugEnabled())
            logger.debug("Got license modules for this file: " + allModules.size());
        Map<String, ModuleList.Module> moduleMaps = new HashMap<>();
        for (AllModuleList.Modules m : allModules)
            moduleMaps.put(m.getModule().getKeyType(), m.getModule());

        Map<String, UserList.User> processedUsers = new HashMap<>();
        for (LicenseAssignment a : assignments) {
            if (LicenseFileInfo.isFakeModule(a.getModuleType()))
                continue;
            // Each user's current assignments are fetched from the server once. Repeated entries
            // for that user then edit the same cached object.
            if (null == processedUsers.get(a.getB1UserName()))
                processedUsers.put(a.getB1UserName(), service.getUserLicenseInfo(a.getB1UserName()));
            // ASSIGN adds the catalogue module only when no module with the same installation
            // number and key type is already present.
            if (type.equals(Enums.OP_TYPE.ASSIGN)) {
                boolean isFound = false;
                for (ModuleList.Module module : processedUsers.get(a.getB1UserName()).getModules().getModules())
                    if (module.getInstallNo().equals(installationNumber) && module.getKeyType().equals(a.getModuleType()))
                        isFound = true;
                if (!isFound)
                    processedUsers.get(a.getB1UserName()).getModules().getModules().add(moduleMaps.get(a.getModuleType()));
                else
                    logger.warn("Module for user has already assigned " + a.getB1UserName() + "|" + a.getModuleType());
            } else if (type.equals(Enums.OP_TYPE.REMOVE)) {
                // REMOVE finds the last matching module by position and removes one entry for each
                // assignment. A missing module is logged and skipped.
                int foundIndex = -1;
                int index = 0;
                for (ModuleList.Module module : processedUsers.get(a.getB1UserName()).getModules().getModules()) {
                    if (module.getInstallNo().equals(installationNumber) && module.getKeyType().equals(a.getModuleType()))
                        foundIndex = index;
                    index++;
                }
                if (foundIndex == -1) {
                    logger.warn("Can't find license module for user " + a.getB1UserName() + "|" + a.getModuleType());
                    continue;
                }
                // foundIndex is an int, so this calls List.remove by position, not by object.
                processedUsers.get(a.getB1UserName()).getModules().getModules().remove(foundIndex);
            }
        }
        try {
            List<UserList.User> uList = new ArrayList<>();
            for (Map.Entry<String, UserList.User> entry : processedUsers.entrySet())
                uList.add(entry.getValue());
            UserList ul = new UserList();
            ul.setUser(uList);
            String strxml = ul.toString();
            // Returns true even when nothing was pushed, for example when every assignment was a
            // fake module. For any other OP_TYPE, the fetched users are pushed back unchanged.
            if (uList.size() > 0)
                service.setAllUsersLicenseInfo(null, strxml);
            return true;
        } catch (Exception e) {
            logger.error("::LicenseManagerImplPL08::assignLicenseModule::installationNumber:{}::", installationNumber, e);
            throw new LicenseManagerException(1032,
                    "Failed to push license assignments to license server ", new Object[]{host});
        }
    }
}
