/*
 * Grants privileges for a tenant by choosing a path from the credential strategy read once at
 * construction. Under Company_Level and Instance_Level a single user's worker acts for the whole
 * tenant. SBOUser_Level builds one job per user and runs them through batchProcess, which folds
 * their boolean results together. Explicit permission maps are applied only under SBOUser_Level;
 * the other strategies report success without doing anything.
 */
package com.sap.businessone.model.renew.permission.impl;

import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.permission.ModelPermission;
import com.sap.businessone.model.renew.permission.ModelUserInfo;
import com.sap.businessone.model.renew.permission.PermissionService;
import com.sap.businessone.model.renew.sdk.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLogger(PermissionServiceImpl.class);

	/**
	 * One thread, so per-user jobs run one at a time in submission order.
	 */
	private static final int POOL_SIZE = 1;

	private ConnectionProvider cp;

	private String schemaName;

	/**
	 * Cached here, while each PermissionWorker queries the strategy again for its own user's
	 * company.
	 */
	private DBCredentialStrategy strategy;

	public PermissionServiceImpl(ConnectionProvider cp, String schemaName) {
		this.cp = cp;
		this.schemaName = schemaName;
		this.strategy = cp.getTenantCredentialStategy(schemaName);
	}

	@Override
	public boolean applyDefaultPrivilege(final List<ModelUserInfo> users) {
		boolean result = true;
		switch (this.strategy) {

		case Company_Level:
		case Instance_Level:
			// Only the first user is used; an empty or null list leaves the result true with
			// nothing granted.
			if (users != null && users.size() > 0) {
				PermissionWorker worker = new PermissionWorker(cp, users.get(0));
				result &= worker.applyDefaultPrivileges();
			}
			break;
		case SBOUser_Level:
			List<Callable<Boolean>> jobs = new ArrayList<Callable<Boolean>>();
			for (final ModelUserInfo user : users) {
				jobs.add(new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						PermissionWorker worker = new PermissionWorker(cp, user);
						return worker.applyDefaultPrivileges();
					}
				});
			}
			// result starts true, so this yields the batch outcome: false if any user's job
			// returns false or throws.
			result &= batchProcess(jobs);
			break;
		}

		return result;
	}

	@Override
	public boolean applyPrivileges(final Map<ModelUserInfo, List<ModelPermission>> permissions) {
		return _apply(permissions);
	}

	private boolean _apply(final Map<ModelUserInfo, List<ModelPermission>> permissions) {
		// Nothing to apply counts as success, e.g. the null map returned for an empty absEntry.
		if (permissions == null || permissions.size() == 0) {
			return true;
		}

		final Set<ModelUserInfo> users = permissions.keySet();
		
		boolean result = true;
		switch (this.strategy) {

		case Company_Level:
		case Instance_Level:
			return true;
		case SBOUser_Level:
			List<Callable<Boolean>> jobs = new ArrayList<>();
			
			// Jobs capture the map and read it later on the pool thread, so it must not change
			// until batchProcess returns.
			for (final ModelUserInfo user : users) {
				jobs.add(new Callable<Boolean>() {
					
					@Override
					public Boolean call() throws Exception {
						List<ModelPermission> modelPerms = permissions.get(user);
						PermissionWorker worker = new PermissionWorker(cp, user);
						return worker.apply(modelPerms);
					}
				});
			}
			result &= batchProcess(jobs);
			break;
		}

		return result;

	}

	@Override
	public boolean revokePrivileges(String companyName) {
		throw new UnsupportedOperationException("revokePrivileges was not supported yet");
	}

	@Override
	public boolean applyDefaultPrivilegeToModel(final List<Model> models, List<ModelUserInfo> users) {
		boolean result = true;
		switch (this.strategy) {

		case Company_Level:
		case Instance_Level:
			// Grants go through the first super user found; if the list holds none, nothing is
			// granted and true is returned.
			for (ModelUserInfo user : users) {
				if (user.isSuperUser()) {
					PermissionWorker worker = new PermissionWorker(cp, user);
					result &= worker.applyModelPrivileges(models);
					break;
				}
			}
			break;
		case SBOUser_Level:
			List<Callable<Boolean>> jobs = new ArrayList<Callable<Boolean>>();
			for (final ModelUserInfo user : users) {
				jobs.add(new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						PermissionWorker worker = new PermissionWorker(cp, user);
						return worker.applyModelPrivileges(models);
					}
				});
			}
			result &= batchProcess(jobs);
			break;
		}

		return result;
	}

	private boolean batchProcess(List<Callable<Boolean>> jobs) {
		// A new pool per batch; shutdownNow in finally discards it even when a job fails.
		ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
		List<Future<Boolean>> resultCollector = new ArrayList<Future<Boolean>>();
		boolean ret = true;
		try {
			for (Callable<Boolean> job : jobs) {
				resultCollector.add(executor.submit(job));
			}
			// Results are awaited in submission order. A false result keeps the loop going, but a
			// job that throws makes get raise ExecutionException, returning false at once while
			// shutdownNow interrupts the rest.
			for (Future<Boolean> result : resultCollector) {
				ret &= result.get();
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			return false;
		} catch (ExecutionException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			executor.shutdownNow();
		}
		return ret;
	}
}
