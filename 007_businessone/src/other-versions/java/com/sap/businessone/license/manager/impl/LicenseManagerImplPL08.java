/*
 * Rewrites users' license-module assignments on the license server for one installation number,
 * while holding the inherited server write lock. Both methods follow the same path. They ping the
 * server and index this file's modules by key type. They then fetch each named user's current
 * license info once and edit that user's module list in memory. Finally they serialize every
 * touched user into one UserList and push it with a single setAllUsersLicenseInfo call. The
 * constructor takes its connection state from a default manager, so the two managers share the
 * same adapter, service and lock objects.
 */
package com.sap.businessone.license.manager.impl;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.model.AllModuleList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.model.ModuleList;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.sld.model.LicenseAssignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImplPL08 extends LicenseManagerImplDefault {
	private static Logger logger = LoggerFactory
			.getLogger(LicenseManagerImplPL08.class);

	/**
	 * LicenseManagerImplPL08 customized constructor
	 * @param defaultManager default manager whose connection state is copied
	 */
	public LicenseManagerImplPL08(LicenseManagerImplDefault defaultManager) {
		// The reference fields are assigned from defaultManager, so both managers work through the
		// same service object and the same serverLock, and their write-lock sections exclude each
		// other.
		this.adapter = defaultManager.adapter;
		this.host = defaultManager.host;
		this.port = defaultManager.port;
		this.isConnected = defaultManager.isConnected;
		this.licenseServer = defaultManager.licenseServer;
		this.serverLock = defaultManager.serverLock;
		this.service = defaultManager.service;
	}

	/**
	 * Replace semantics: for every user named in assignments, all modules of this installation
	 * number are dropped and only the listed ones are added back, while modules from other
	 * installation numbers are kept. An assignment with an empty module type therefore leaves the
	 * user with none from this file. Returns false only for an empty list, otherwise true or an
	 * exception.
	 */
	@Override
	/**
	 * Assign user to modules for PL8. Single append mode.
	 * @param assignments assignments list for modules and users
	 * @param installationNumber license file information
	 * @return assignment result
	 */
	public boolean assignLicenseModule(List<LicenseAssignment> assignments,
			String installationNumber) throws LicenseManagerException {
		if(logger.isDebugEnabled()) logger.debug("Update module assignment to License server");
		// An empty list returns false before the lock is taken or the server is contacted.
		if (assignments.size() == 0)
			return false;
		// The lock is held across fetch, edit and push, so no other caller on this lock runs
		// between reading and writing the users' lists; the finally block releases it on every
		// path.
		this.serverLock.writeLock().lock();
		try {
			ping();
			boolean result = true;
			List<AllModuleList.Modules> allModules = service
					.getFutureExpired(Integer.MAX_VALUE, installationNumber);
			if(logger.isDebugEnabled()) logger.debug("Got license modules for this file: "+allModules.size());
			// Keyed by key type, so an assignment's module type resolves to the module object
			// added to the user; with duplicate key types the later entry wins.
			Map<String, ModuleList.Module> moduleMaps = new HashMap<String, ModuleList.Module>();
			
			for (Iterator<AllModuleList.Modules> it = allModules.iterator(); it
					.hasNext();) {
				AllModuleList.Modules m = it.next();
				moduleMaps.put(m.getModule().getKeyType(), m.getModule());
			}

			// avoid duplicated modules assignment in the same license file
			Map<String,Integer> processedUserModules = new HashMap<String,Integer>();

			// Holds one User per user name, fetched on first sight; later assignments for that
			// name edit this cached object, and only these users are pushed.
			Map<String, UserList.User> processedUsers = new HashMap<String, UserList.User>();
			for (LicenseAssignment assignment : assignments) {
				// Types accepted by isFakeModule are skipped before the duplicate check, so they
				// neither fetch nor change a user.
				if (LicenseFileInfo.isFakeModule(assignment.getModuleType())) {
					// Fake modules needn't assignment
					continue;
				}

				// Ensure not assigning the same module to the same user twice
				String userModuleKey = installationNumber + "+"
						+ assignment.getModuleType() + "+"
						+ assignment.getB1UserName();
				
				// The key is lowercased, so "INST1+ModA+user1" and "inst1+moda+user1" count as one
				// pair and the second is skipped, while processedUsers below is keyed on the exact
				// user name.
				if(null!=processedUserModules.get(userModuleKey.toLowerCase())){
					logger.warn("The module "+assignment.getModuleType()
							+" for user "+assignment.getB1UserName()
							+" assigned more than once, will be skiped");
					continue;
				}
				processedUserModules.put(userModuleKey.toLowerCase(), 1);

				// Only the first occurrence of a user fetches and strips this file's modules;
				// later assignments for the same user only add to that list.
				if (null == processedUsers.get(assignment.getB1UserName())) {
					if(logger.isDebugEnabled()) logger.debug("Trying to get existing assimgnets for user  "
							+assignment.getB1UserName());
					// The corresponding modules list will be entirely replaced
					// by
					// this operation
					processedUsers.put(assignment.getB1UserName(),
							service.getUserLicenseInfo(assignment
									.getB1UserName()));
					if(logger.isDebugEnabled()) logger.debug("Update assignments for user "
							+assignment.getB1UserName());

					// clear modules of this installation number, keep other
					// instance modules undisturbed
					List<ModuleList.Module> existedModules = processedUsers
							.get(assignment.getB1UserName()).getModules()
							.getModules();

					// A fresh ModuleList replaces the old one and only modules of other
					// installation numbers are copied back; existedModules still refers to the old
					// list, so the loop reads the old list while writing the new one.
					if (existedModules.size() > 0) {
						processedUsers.get(assignment.getB1UserName())
								.setModules(new ModuleList());
						for (ModuleList.Module m : existedModules) {
							if (!m.getInstallNo().equals(installationNumber)) {
								if(logger.isDebugEnabled()) logger.debug("Found modules of other license file "
										+m.getInstallNo()
										+"|"
										+m.getKeyType());
								processedUsers
										.get(assignment.getB1UserName())
										.getModules().getModules().add(m);
							}
						}
					}
				}

				// A non-empty type adds the module looked up by exact key type; an empty type adds
				// nothing, which leaves only the other files' modules.
				if (!assignment.getModuleType().equalsIgnoreCase("")) {
					processedUsers.get(assignment.getB1UserName()).getModules()
							.getModules()
							.add(moduleMaps.get(assignment.getModuleType()));
					if(logger.isDebugEnabled()) logger.debug("Module will be assigned: "
							+assignment.getB1UserName()
							+"|"
							+assignment.getModuleType());
				} else {
					// remove all assignment for this user
					// we don't need anything for this operation, just skip to
					// the next one.
					if(logger.isDebugEnabled()) logger.debug("Remove all license assignments for user "
							+assignment.getB1UserName());
				}

			}

			try {
				// Nothing is sent when no user was touched, for example when every assignment was
				// a fake module.
				List<UserList.User> uList = new ArrayList<UserList.User>();
				for (Map.Entry<String, UserList.User> entry : processedUsers
						.entrySet()) {
					uList.add(entry.getValue());
				}

				UserList ul = new UserList();
				ul.setUser(uList);
				// The request body is whatever text UserList's toString produces.
				String strxml = ul.toString();
				if (uList.size() > 0)
					service.setAllUsersLicenseInfo(null, strxml);
			} catch (Exception e) {
				// Any failure while building or pushing becomes LicenseManagerException 1032 with
				// the host as its argument; the cause is only logged.
				logger.error("Exception happened",e);
				throw new LicenseManagerException(
						1032,
						"Failed to push license assignments to license server ",
						new Object[]{host});
			}

			// result is only ever assigned true, so reaching this line always returns true.
			return result;
		} finally {
			this.serverLock.writeLock().unlock();
		}

	}

	/**
	 * Assign or Remove user to modules for PL8, single append mode
	 * 
	 */
	@Override
	public boolean assignLicenseModule(List<LicenseAssignment> assignments,
			String installationNumber, Enums.OP_TYPE type) throws LicenseManagerException {
		// Incremental variant: ASSIGN adds a module only if the user has no entry with this
		// installation number and key type, and REMOVE deletes one matching entry; all other
		// modules are untouched. Returns false for an empty list, true otherwise.
		if (assignments.size() == 0)
			return false;
		this.serverLock.writeLock().lock();
		try {
			ping();
			List<AllModuleList.Modules> allModules = service
					.getFutureExpired(Integer.MAX_VALUE, installationNumber);
			if(logger.isDebugEnabled()) logger.debug("Got license modules for this file: "+allModules.size());

			Map<String, ModuleList.Module> moduleMaps = new HashMap<String, ModuleList.Module>();
			for (Iterator<AllModuleList.Modules> it = allModules.iterator(); it
					.hasNext();) {
				AllModuleList.Modules m = it.next();
				moduleMaps.put(m.getModule().getKeyType(), m.getModule());
			}

			Map<String, UserList.User> processedUsers = new HashMap<String, UserList.User>();
			for (LicenseAssignment assignment : assignments) {
				if (LicenseFileInfo.isFakeModule(assignment.getModuleType())) {
					// Fake modules needn't assignment
					continue;
				}
				// Fetched once per user name; later edits for that user go to the same cached
				// object.
				if (null == processedUsers.get(assignment.getB1UserName()))
					processedUsers.put(assignment.getB1UserName(), service
							.getUserLicenseInfo(assignment.getB1UserName()));

				// Any other OP_TYPE value changes nothing, but the fetched user is still pushed
				// back unchanged.
				if (type.equals(Enums.OP_TYPE.ASSIGN)) {
					boolean isFound = false;
					// Both installNo and key type are compared exactly and case-sensitively.
					for (ModuleList.Module module : processedUsers.get(
							assignment.getB1UserName()).getModules()
							.getModules()) {
						if (module.getInstallNo().equals(installationNumber)
								&& module.getKeyType().equals(
										assignment.getModuleType())) {
							isFound = true;
						}
					}
					if (!isFound)
						processedUsers
								.get(assignment.getB1UserName())
								.getModules()
								.getModules()
								.add(moduleMaps.get(assignment.getModuleType()));
					else
						logger.warn("Module for user has already assigned "
								+ assignment.getB1UserName() + "|"
								+ assignment.getModuleType());

				} else if (type.equals(Enums.OP_TYPE.REMOVE)) {
					// The scan keeps the last matching index, so with matches at 1 and 3 only
					// index 3 is removed for each REMOVE entry.
					int foundIndex = -1;
					int index = 0;
					for (ModuleList.Module module : processedUsers.get(
							assignment.getB1UserName()).getModules()
							.getModules()) {
						if (module.getInstallNo().equals(installationNumber)
								&& module.getKeyType().equals(
										assignment.getModuleType())) {
							foundIndex = index;
						}
						index++;
					}

					// With no match the method warns and moves on; the user stays in
					// processedUsers and is still pushed.
					if (foundIndex == -1) {
						logger.warn("Can't find license module for user "
								+ assignment.getB1UserName() + "|"
								+ assignment.getModuleType());
						continue;
					}

					// remove(int) removes by position, which is why foundIndex is an int.
					processedUsers.get(assignment.getB1UserName())
							.getModules().getModules().remove(foundIndex);
				}
			}

			// The push matches the replacing variant: one call for all touched users, with
			// failures mapped to code 1032.
			try {
				List<UserList.User> uList = new ArrayList<UserList.User>();
				for (Map.Entry<String, UserList.User> entry : processedUsers
						.entrySet()) {
					uList.add(entry.getValue());
				}

				UserList ul = new UserList();
				ul.setUser(uList);
				String strxml = ul.toString();
				if (uList.size() > 0)
					service.setAllUsersLicenseInfo(null, strxml);
			} catch (Exception e) {
				logger.error("Exception happened",e);
				throw new LicenseManagerException(
						1032,
						"Failed to push license assignments to license server ",
						new Object[]{host});
			}

			return true;
		} finally {
			this.serverLock.writeLock().unlock();
		}

	}

}
