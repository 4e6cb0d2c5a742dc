/*
 * Empty marker interface that the StandardInitOption enum implements.
 */
package com.sap.businessone.licenseProxy.service;

public interface InitOption {
	
}
