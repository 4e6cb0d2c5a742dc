/*
 * Sorting ServiceMethod handlers with this puts lower order values first; Integer.compare cannot
 * overflow as subtraction could.
 */
package com.sap.businessone.odata4j.config;

import java.util.Comparator;

/**
 * Orders before/after handlers by their order value, lowest first.
 */
public class ComparatorServiceMethod implements Comparator<ServiceMethod> {

	@Override
	public int compare(ServiceMethod first, ServiceMethod second) {
		return Integer.compare(first.getOrder(), second.getOrder());
	}
}
