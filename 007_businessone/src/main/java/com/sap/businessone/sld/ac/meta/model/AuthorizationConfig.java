/*
 * Binds an Authorizations XML root holding repeated AuthorizationEntity and UserEntity children,
 * mapped through the annotated getters and their setters. After unmarshalling, validate checks
 * each authorization entity in turn. The index, size and lookup methods read the two lists
 * directly, so each needs its list to have been set.
 */
package com.sap.businessone.sld.ac.meta.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Authorizations")
public class AuthorizationConfig {

	private List<AuthorizationEntity> authorizations;

	private List<UserEntity> userEntities;

	@XmlElement(name = "AuthorizationEntity")
	public List<AuthorizationEntity> getAuthorizations() {
		return this.authorizations;
	}

	@XmlElement(name = "UserEntity")
	public List<UserEntity> getUserEntities() {
		return this.userEntities;
	}

	public void setAuthorizations(List<AuthorizationEntity> entityArray) {
		this.authorizations = entityArray;
	}

	public void setUserEntities(List<UserEntity> userEntities) {
		this.userEntities = userEntities;
	}

	/**
	 * Stops at the first entity whose own validate fails. A null or empty authorization list
	 * counts as valid, and user entities are not checked here.
	 */
	public boolean validate() {
		if ((this.authorizations != null) && !this.authorizations.isEmpty()) {
			for (AuthorizationEntity entity : this.authorizations) {
				boolean validate = entity.validate();
				if (!validate) {
					return false;
				}
			}
		}
		return true;
	}

	public AuthorizationEntity getAuthorizationEntity(int i) {
		return this.authorizations.get(i);
	}

	public UserEntity getUserEntity(int i) {
		return this.userEntities.get(i);
	}

	public int authorizationEntitySize() {
		return this.authorizations.size();
	}

	public int userEntitySize() {
		return this.userEntities.size();
	}

	@Override
	public String toString() {
		return "AuthorizationConfig [authorizations=" + this.authorizations + ", userEntities=" + this.userEntities
				+ "]";
	}

	/**
	 * Scans the list in order and returns the first entity whose id equals the name, or null if
	 * none does. The two lookups below work the same way on their own field.
	 */
	public AuthorizationEntity getAuthorizationEntityByName(String entityName) {
		for (AuthorizationEntity entity : this.authorizations) {
			if (entity.getId().equals(entityName)) {
				return entity;
			}
		}
		return null;
	}

	public UserEntity getUserEntityByName(String userEntityName) {
		for (UserEntity entity : this.userEntities) {
			if (entity.getId().equals(userEntityName)) {
				return entity;
			}
		}
		return null;
	}

	public AuthorizationEntity getAuthorizationEntityByResourceType(String resourceType) {
		for (AuthorizationEntity entity : this.authorizations) {
			if (entity.getResourceType().equals(resourceType)) {
				return entity;
			}
		}
		return null;
	}

}
