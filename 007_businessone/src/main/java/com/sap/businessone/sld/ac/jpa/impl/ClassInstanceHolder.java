/*
 * Hands out instance names per class by lower-casing the class name and appending a counter that
 * starts at 1, so "Order" yields "order1" and then "order2".
 */
package com.sap.businessone.sld.ac.jpa.impl;

import java.util.HashMap;
import java.util.Map;

class ClassInstanceHolder {
	private Map<String , Integer> classCount = new HashMap<String , Integer>();
	
	public String newInstanceName(String className) {
		if (this.classCount.get(className) == null) {
			this.classCount.put(className , 1);
		}
		
		Integer count = this.classCount.get(className);
		String newInstanceName = className.toLowerCase() + count;
		this.classCount.put(className , count + 1);
		
		return newInstanceName;
	}
}
