/*
 * Gathers a list of solution package parameters and a path string, both bound to data-service
 * columns.
 */
package com.sap.businessone.ext.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.businessmodel.SolutionPackageParam;

import java.util.ArrayList;
import java.util.List;

public class SolutionPackagesParam {

	@DataServiceColumn(name = "SolutionPackage")
	private List<SolutionPackageParam> solutionPackage = new ArrayList<SolutionPackageParam>();

	@DataServiceColumn(name = "Path")
	private String path;

	/**
	 * The remove runs first, so a package equal to one already held replaces it and moves to the
	 * end; added only here, no two entries are equal.
	 */
	public void addSolutionPackage(SolutionPackageParam pack) {
		solutionPackage.remove(pack);
		solutionPackage.add(pack);
	}

	public void removeSolutionPackage(SolutionPackageParam pack) {
		solutionPackage.remove(pack);
	}

	/**
	 * Returns the held list itself, so changes made through it change this object.
	 */
	public List<SolutionPackageParam> getSolutionPackages() {
		return this.solutionPackage;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
