/*
 * A contract for finding solution packages under a path and returning them as a type chosen by the
 * implementation.
 */
package com.sap.businessone.sld.businesslogic;

public interface SolutionPackageExplorer<T> {
	public T getSolutionPackages(String path);
}
