package com.sap.businessone.sld.constants;

/**
 * Commonly used SLD static strings.
 */

public final class SldConstants {

	// SLD trial customer
	public static final String	TRIAL_CUSTOMER	= "TrialCustomer";
	// SLD customer
	public static final String	CUSTOMER		= "Customer";
	
	// SLD param name of install type
	public static final String	INSTALLTYPE		= "INSTALLTYPE";
	}
