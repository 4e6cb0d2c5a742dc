/*
 * Holds a user's id, name, status, role ids and group memberships, and answers role and
 * primary-group questions. addGroup collects raw Grp references. The first call to getGroups or
 * getPrimaryGroup turns them into UserGroup objects. That step reloads each Grp with its roles
 * through the current JPA EntityManager, inside the authorization service's
 * doWithoutAccessControl. Once the group list is non-empty it is never rebuilt, so addGroup calls
 * must come before the first read.
 */
package com.sap.businessone.base;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.odataframework.ac.auth.IAction;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;

public class BaseUser implements UserInfo, Serializable {

	private static final long serialVersionUID = 1422093156181730917L;

	/**
	 * 表ID
	 */
	private Integer id;

	/**
	 * 用户名
	 */
	private String name;

	/**
	 * 状态 （A(Active)，B，...）
	 */
	private String status;
	private Boolean deleted;
	private Integer[] roleId;
	/**
	 * Filled only by populateUserGroup; Grp entries added after it becomes non-empty are not
	 * reflected here.
	 */
	private List<UserGroup> groups = new LinkedList<UserGroup>();
	/**
	 * Raw groups from addGroup; only their ids are used, and each one is reloaded as an entity
	 * with its roles fetched.
	 */
	private List<Grp> grpsContainer = new LinkedList<Grp>();
	private User user;

	public Integer[] getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer[] roleId) {
		this.roleId = roleId;
	}

	/**
	 * @return Returns the id.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public List<UserGroup> getGroups() {

		return this.getUserGroupList();
	}

	/**
	 * Synchronized so that two first reads cannot both fill the list; the emptiness check is
	 * repeated here because the caller tested it without the lock.
	 */
	private synchronized void populateUserGroup() {
		if (!groups.isEmpty()) {
			return;
		}
		AuthorizationServiceImpl auth = WebContext.getBeanFactory().getBean(AuthorizationServiceImpl.class);
		EntityManager em = JPASession.currentEntityManager();
		auth.doWithoutAccessControl(new IAction<Boolean>() {

			@Override
			public Boolean excute() {
				grpsContainer.stream().forEach(grp -> {
					List<Grp> grpList = em
							.createQuery("select grp from Grp grp where grp.id=:id", Grp.class)
							.setParameter("id", grp.getId())
							.setHint("eclipselink.left-join-fetch", "grp.roles").getResultList();
					// An id with no matching row is skipped, so groups may stay empty, and then
					// the next read queries again.
					if (grpList == null || grpList.isEmpty())
						return;
					Grp grpEntity = grpList.get(0);
					UserGroup theGroup = new UserGroup(grpEntity.getId(), grpEntity.getName());
					List<Role> roles = grpEntity.getRoles();
					theGroup.setGroupType(roles);
					groups.add(theGroup);
				});
				return Boolean.TRUE;
			}
		});
	}

	public void addGroup(Grp group) {
		grpsContainer.add(group);
	}

	private List<UserGroup> getUserGroupList() {
		if (groups.isEmpty()) {
			this.populateUserGroup();
		}
		return groups;
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.base.UserInfo#isCloudOperator()
	 */
	@Override
	public boolean isCloudOperator() {
		// roleId must be set before this is called; an empty array gives false.
		for (Integer sinRole : roleId) {
			if (sinRole == com.sap.businessone.sld.constants.Role.ONDEMAND_OPERATOR) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isReseller() {
		for (Integer sinRole : roleId) {
			if (sinRole == com.sap.businessone.sld.constants.Role.RESELLER) {
				return true;
			}
		}
		return false;
	}
	/* (non-Javadoc)
	 * @see com.sap.businessone.base.UserInfo#getPrimaryGroup()
	 */
	@Override
	public UserGroup getPrimaryGroup() {
		// Sorts the cached list in place by UserGroup's natural order, so the shared list keeps
		// that order, and returns its first element; returns null when the user has no groups.
		if (CollectionUtils.isEmpty(this.getUserGroupList())) {
			return null;
		}
		Collections.sort(this.getUserGroupList());
		return this.getUserGroupList().get(0);
	}
}
