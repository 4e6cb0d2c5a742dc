/*
 * Holds a path and a list of solution package parameters, both mapped as data service columns,
 * where adding a package first removes an equal entry so that it ends up last.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.List;

public class SolutionPackagesParam {
	@DataServiceColumn(name = "SolutionPackage")
	private List<SolutionPackageParam> solutionPackage = new ArrayList<SolutionPackageParam>();

	@DataServiceColumn(name = "Path")
	private String path;

	public void addSolutionPackage(SolutionPackageParam pack) {
		// Removing first means an entry equal to pack is replaced and moved to the end of the
		// list, so adding through this method never leaves two equal entries.
		this.solutionPackage.remove(pack);
		this.solutionPackage.add(pack);
	}

	public void removeSolutionPackage(SolutionPackageParam pack) {
		this.solutionPackage.remove(pack);
	}

	/**
	 * Returns the live backing list, so changes made by callers change this object.
	 */
	public List<SolutionPackageParam> getSolutionPackages() {
		return this.solutionPackage;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
