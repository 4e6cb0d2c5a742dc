/*
 * Holds one path: its own id, the id of the authorization entity it leads to, and the ordered list
 * of steps between them, set through the constructor or the setters.
 */
package com.sap.businessone.sld.ac.meta.model;

import java.util.List;

public class AuthorizationPath {

	private String id;

	private String authorizationEntityId;

	private List<String> path;

	public AuthorizationPath() {
	}

	public AuthorizationPath(String id, String authorizationEntityId, List<String> path) {
		this.id = id;
		this.authorizationEntityId = authorizationEntityId;
		this.path = path;
	}

	public String getId() {
		return this.id;
	}

	public String getAuthorizationEntityId() {
		return this.authorizationEntityId;
	}

	public List<String> getPath() {
		return this.path;
	}

	public String getPathEntity(int i) {
		return this.path.get(i);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAuthorizationEntityId(String authorizationEntityId) {
		this.authorizationEntityId = authorizationEntityId;
	}

	public void setPath(List<String> path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "AuthorizationPath [id=" + this.id + ", authorizationEntityId=" + this.authorizationEntityId + ", path="
				+ this.path + "]";
	}

	/**
	 * Returns true when the path's id equals its authorization entity id, e.g. id "A" with
	 * authorizationEntityId "A". authorizationEntityId must be non-null or this throws
	 * NullPointerException.
	 */
	public boolean isSelfAuthorized() {
		return this.authorizationEntityId.equals(this.id);
	}

}
