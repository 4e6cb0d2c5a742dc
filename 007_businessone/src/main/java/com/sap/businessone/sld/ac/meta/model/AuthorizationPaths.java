/*
 * Groups AuthorizationPath objects under one id. The list starts empty, so size, getPath and
 * addPath work without setup, and getPaths hands out that same list, which callers can change in
 * place.
 */
package com.sap.businessone.sld.ac.meta.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationPaths {
	private String id;
	private List<AuthorizationPath> paths = new ArrayList<AuthorizationPath>();

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int size() {
		return this.paths.size();
	}

	public AuthorizationPath getPath(int i) {
		return this.paths.get(i);
	}

	public void addPath(AuthorizationPath thisPath) {
		this.paths.add(thisPath);
	}

	public List<AuthorizationPath> getPaths() {
		return this.paths;
	}

	@Override
	public String toString() {
		return "AuthorizationPaths [id=" + this.id + ", paths=" + this.paths + "]";
	}

}
