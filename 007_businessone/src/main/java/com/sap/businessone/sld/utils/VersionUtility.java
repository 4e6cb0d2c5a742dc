/*
 * Orders version strings of any length part by part and tests whether a version falls inside one
 * or more validity ranges. compareVersion turns each string into a list of non-negative integers
 * through split, compares the shared prefix, and then treats missing parts as 0. Both isCompatible
 * overloads build on that comparison, and the list form accepts when any single range matches.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.model.ExtensionValidity;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VersionUtility {
	
	/**
	 * Compares the versions part by part.
	 * Accept versions with any parts; missing parts count as 0.
	 * @return 0 if v1 == v2
	 * 		           negative if v1 < v2
	 * 		           positive if v1 > v2
	 */
	public static int compareVersion(String v1, String v2) throws RuntimeException{
		// A null version sorts below any non-null one; two nulls cannot be ordered and throw.
		if (v1 == null && v2 != null){
			return -1;
		}else if (v1 != null && v2 == null){
			return 1;
		}else if (v1 == null && v2 == null){
			throw new RuntimeException("not valid version format");
		}
		
		List<Integer> v1List = split(v1);
		List<Integer> v2List = split(v2);
		int size1 = v1List.size();
		int size2 = v2List.size();
		for (int i=0; ; i++){
			int c;
			// Stops at the end of the shorter list, and the first differing part decides: 1.2
			// against 1.10 compares 2 with 10 as numbers, not as text.
			if (i >= size1 || i >= size2) break;
			c = v1List.get(i).compareTo(v2List.get(i));
			if (c != 0) return c;
		}
		
		if (size1 <= size2){
			for (int i=size1; i < size2; i++){
				int c = new Integer(0).compareTo(v2List.get(i));
				if (c != 0) return c;
			}
		}else{
			for (int i=size2; i < size1; i++){
				int c = v1List.get(i).compareTo(new Integer(0));
				if (c != 0) return c;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Checks the application version against the range of the validity.
	 * The comparison includes the boundaries; "*" means the bound is open.
	 * @return true if the sboVersion in the range of validity
	 */
	public static boolean isCompatible(String sboVersion, ExtensionValidity validity){
		boolean isAnyFrom = false, isAnyTo = false;
		String fromVersion = validity.getFromVersion();
		String toVersion = validity.getToVersion();
		// A bound of "*" skips that side's check, so "*" to "*" accepts every version.
		if (fromVersion.equals("*")){
			isAnyFrom = true;
		}
		if (toVersion.equals("*")){
			isAnyTo = true;
		}
		
		// Both bounds are inclusive: a version is rejected only when from is above sboVersion or
		// sboVersion is above to.
		if (!isAnyFrom && compareVersion(fromVersion, sboVersion) > 0){
			return false;
		}
		
		if (!isAnyTo && compareVersion(sboVersion, toVersion) > 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Support one ExtensionValidity or list of ExtensionValidity.
	 * @return true if the sboVersion in the range of any validity, or if there is no validity
	 */
	public static boolean isCompatible(String sboVersion, List<ExtensionValidity> validities){
		if (validities == null || validities.isEmpty()){
			return true;
		}
		for (ExtensionValidity validity : validities){
			if (isCompatible(sboVersion, validity)){
				return true;
			}
		}
		return false;
	}
	
	private static List<Integer> split(String v) throws RuntimeException{
		// StringTokenizer skips empty tokens between consecutive dots, and a non-numeric token
		// makes parseInt throw NumberFormatException.
		StringTokenizer st = new StringTokenizer(v, ".");
		
		List<Integer> result = new ArrayList<Integer>();
		while(st.hasMoreTokens()){
			Integer i = new Integer(Integer.parseInt(st.nextToken()));
			
			if (i < 0)
				throw new RuntimeException("version can not be less than 0");
			
			result.add(i);
		}
		
		return result;
	}
	
	/**
	 * The final check prints true because "882.071.09" equals both bounds of val1, even though
	 * val2, which is listed first, does not match.
	 */
	public static void main(String args[]){
		System.out.println(compareVersion("1.1", "1.1.0.0.0.0.0.0"));
		System.out.println(compareVersion("1.1.2", "1.1.0.0.0.0.0.0"));
		System.out.println(compareVersion("1.1", "1.1.0.0.0.0.0.0.2"));
		
		System.out.println(compareVersion("882.072.09", "882.072.09"));
		System.out.println(compareVersion("882.071.09", "882.072.09"));
		System.out.println(compareVersion("882.072.19", "882.072.09"));
		
		List<ExtensionValidity> list = new ArrayList<ExtensionValidity>();
		ExtensionValidity val1 = new ExtensionValidity();
		val1.setFromVersion("882.071.09");
		val1.setToVersion("882.071.09");
		ExtensionValidity val2 = new ExtensionValidity();
		val2.setFromVersion("882.071.10");
		val2.setToVersion("882.071.13");
		list.add(val2);
		list.add(val1);
		System.out.println(VersionUtility.isCompatible("882.071.09", list));
	}

}
